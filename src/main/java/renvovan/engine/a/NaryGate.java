package renvovan.engine.a;

/**
 * An and / or gate over two or more non-constant inputs, made by a circuit factory {@link CircuitFactory}.
 */
final class NaryGate extends BooleanValue {

	private final GateKind kind;
	private final BooleanValue[] inputs;

	NaryGate(int id, GateKind kind, BooleanValue[] inputs) {
		super(id);
		this.kind = kind;
		this.inputs = inputs;
	}

	@Override
	public GateKind kind() {
		return kind;
	}

	@Override
	public int size() {
		return inputs.length;
	}

	@Override
	public BooleanValue input(int i) {
		return inputs[i];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < inputs.length; i++)
			sb.append(i == 0 ? "" : kind == GateKind.AND ? " & " : " | ").append(inputs[i]);
		return sb.append(")").toString();
	}
}
