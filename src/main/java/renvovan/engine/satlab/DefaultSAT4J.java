package renvovan.engine.satlab;

import org.sat4j.core.VecInt;
import org.sat4j.specs.ContradictionException;
import org.sat4j.specs.ISolver;
import org.sat4j.specs.TimeoutException;

/**
 * An {@link AssumptionSolver} on a SAT4J solver. Variables are 1-based and literals are signed
 * ints, as {@link SATSolver} says.
 */
public class DefaultSAT4J implements AssumptionSolver {

	private final ISolver solver;
	private int vars;
	/** Set once an added clause contradicts the clauses before it: no model exists any more. */
	private boolean unsat;
	/** True while the last call to solve found a model. */
	private boolean sat;

	/**
	 * Wraps the given SAT4J solver, which must hold no variables or clauses yet.
	 */
	DefaultSAT4J(ISolver solver) {
		this.solver = solver;
	}

	@Override
	public int numberOfVariables() {
		return vars;
	}

	@Override
	public void addVariables(int amount) {
		if (amount < 0)
			throw new IllegalArgumentException("amount < 0: " + amount);
		sat = false;
		vars += amount;
		solver.newVar(vars);
	}

	/**
	 * Adds the clause and returns true, or returns false if the clause makes the problem
	 * unsatisfiable on its own or with the clauses before it.
	 */
	@Override
	public boolean addClause(int[] lits) {
		sat = false;
		if (unsat)
			return false;
		try {
			// SAT4J may keep and reorder the vector, so it gets a copy of the caller's array.
			solver.addClause(new VecInt(lits.clone()));
			return true;
		} catch (ContradictionException e) {
			unsat = true;
			return false;
		}
	}

	@Override
	public boolean solve(int[] assumptions) {
		sat = false;
		if (unsat)
			return false;
		try {
			sat = solver.isSatisfiable(new VecInt(assumptions.clone()));
		} catch (TimeoutException e) {
			throw new IllegalStateException("SAT4J timed out", e);
		}
		return sat;
	}

	/**
	 * Returns the value of the given variable in the model of the last call to solve, which must
	 * have returned true with no variables or clauses added since.
	 */
	@Override
	public boolean valueOf(int variable) {
		if (!sat)
			throw new IllegalStateException("no model: the last solve call did not return true");
		if (variable < 1 || variable > vars)
			throw new IllegalArgumentException("no such variable: " + variable);
		return solver.model(variable);
	}
}
