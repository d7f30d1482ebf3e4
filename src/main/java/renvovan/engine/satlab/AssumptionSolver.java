package renvovan.engine.satlab;

/**
 * A {@link SATSolver} that also solves under assumption literals.
 * 
 * @see SATFactory
 */
public interface AssumptionSolver extends SATSolver {

	/**
	 * Returns true if the clauses added so far, together with the given assumption literals
	 * (signed 1-based variables, as in clauses), are satisfiable. The assumptions hold for this
	 * call only; an empty array solves the clauses alone. After a true result,
	 * {@link #valueOf(int)} reads the model found.
	 */
	boolean solve(int[] assumptions);
}
