package renvovan.engine.a;

/**
 * A boolean variable of a circuit, numbered like the SAT solver's variables (from 1). Made by
 * {@link CircuitFactory#variable(int)}.
 */
public final class BooleanVariable extends BooleanValue {

	private final int label;

	BooleanVariable(int id, int label) {
		super(id);
		this.label = label;
	}

	/**
	 * Returns the number of this variable, which is also its SAT solver variable.
	 */
	public int label() {
		return label;
	}

	@Override
	public String toString() {
		return "v" + label;
	}
}
