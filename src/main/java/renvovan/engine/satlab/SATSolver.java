package renvovan.engine.satlab;

/**
 * Provides a general interface for SAT solvers. 
 * Clauses are added via the {@link #addClause(int[])}
 * method and variables are added using {@link #addVariables(int)}.
 * {@link #numberOfVariables()} returns the number of variables in
 * the problem and {@link #valueOf(int)} is used to retrieve the
 * current value of a variable.
 * 
 * @see SATFactory
 * 
 */
public interface SATSolver{
	
	/**
	 * Returns the current number of variables in the SAT problem.
	 * @return the current number of variables in the SAT problem.
	 */
	int numberOfVariables( );
	
	/**
	 * Adds a clause made of the given literals.
	 */
	boolean addClause(int[] lits );

	/**
	 * Increments the number of variables in this SAT problem by amount.
	 */
	void addVariables(int amount );

	/**
	 * Returns the value of the given variable.
	 */
	boolean valueOf( int variable );

}
