/*
 * Negation gate of a circuit: one input, reported as kind NOT, size 1 and input(0), printed as "!"
 * before it.
 */
package renvovan.engine.a;

/**
 * The negation of a value, made by {@link CircuitFactory#not(BooleanValue)}.
 */
final class NotGate extends BooleanValue {

	private final BooleanValue input;

	NotGate(int id, BooleanValue input) {
		super(id);
		this.input = input;
		// Records the input as this gate's negation in the inherited field.
		this.negation = input;
	}

	@Override
	public GateKind kind() {
		return GateKind.NOT;
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public BooleanValue input(int i) {
		if (i != 0)
			throw new IndexOutOfBoundsException(String.valueOf(i));
		return input;
	}

	@Override
	public String toString() {
		return "!" + input;
	}
}
