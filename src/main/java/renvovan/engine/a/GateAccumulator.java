package renvovan.engine.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the inputs of one and / or gate; {@link CircuitFactory#accumulate(GateAccumulator)} builds the gate.
 */
public final class GateAccumulator {

	final GateKind kind;
	final List<BooleanValue> inputs = new ArrayList<BooleanValue>();

	private GateAccumulator(GateKind kind) {
		this.kind = kind;
	}

	/**
	 * Returns an empty accumulator for a gate of the given kind, {@link GateKind#AND} (and) or {@link GateKind#OR}
	 * (or).
	 */
	public static GateAccumulator of(GateKind kind) {
		if (kind == GateKind.NOT)
			throw new IllegalArgumentException("not an and / or kind: " + kind);
		return new GateAccumulator(kind);
	}

	/**
	 * Adds an input to the gate.
	 */
	public void add(BooleanValue input) {
		inputs.add(input);
	}
}
