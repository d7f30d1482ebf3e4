package cyvavik.dd;

/**
 * A model of the SAT solver: the value of each solver variable, variable i at index i - 1 (solver
 * variables are 1-based). {@link renvovan.engine.a.BitVector#evaluate(Assignment)} reads circuits under it.
 */
public class Assignment {
	private final boolean[] values;

	public Assignment(boolean[] values) {
		this.values = values;
	}

	/**
	 * Returns the value of the given solver variable (from 1).
	 */
	public boolean valueOf(int variable) {
		return values[variable - 1];
	}
}
