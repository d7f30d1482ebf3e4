package renvovan.engine.a;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Map;

import cyvavik.dd.Assignment;

/**
 * A boolean value of a circuit: a constant ({@link BooleanConstant}), a variable ({@link BooleanVariable}), or a gate made by
 * a circuit factory {@link CircuitFactory}: the negation of a value, or an and / or over values. The factory
 * folds constants, so a gate never has a constant input.
 */
public abstract class BooleanValue {

	/** Number of this value in its factory's creation order; gates are keyed and ordered by it. */
	final int id;

	/** The negation of this value once built, so that negating twice gives this value back. */
	BooleanValue negation;

	BooleanValue(int id) {
		this.id = id;
	}

	/**
	 * Returns the kind of this gate: {@link GateKind#NOT} for a negation, {@link GateKind#AND} for and, {@link GateKind#OR}
	 * for or; null for a variable or a constant.
	 */
	public GateKind kind() {
		return null;
	}

	/**
	 * Returns the number of inputs of this gate, 0 for a variable or a constant.
	 */
	public int size() {
		return 0;
	}

	/**
	 * Returns input i of this gate, for 0 <= i < size().
	 */
	public BooleanValue input(int i) {
		throw new IndexOutOfBoundsException(String.valueOf(i));
	}

	/**
	 * Returns the values of the given roots under the given model. The circuit is walked without
	 * recursion, as adder and divider chains are deep.
	 */
	static boolean[] evaluate(BooleanValue[] roots, Assignment model) {
		Map<BooleanValue, Boolean> values = new IdentityHashMap<BooleanValue, Boolean>();
		values.put(BooleanConstant.TRUE, Boolean.TRUE);
		values.put(BooleanConstant.FALSE, Boolean.FALSE);
		Deque<BooleanValue> stack = new ArrayDeque<BooleanValue>();
		boolean[] result = new boolean[roots.length];

		for (int r = 0; r < roots.length; r++) {
			stack.push(roots[r]);
			while (!stack.isEmpty()) {
				BooleanValue top = stack.peek();
				if (values.containsKey(top)) {
					stack.pop();
					continue;
				}
				if (top instanceof BooleanVariable) {
					values.put(top, model.valueOf(((BooleanVariable) top).label()));
					stack.pop();
					continue;
				}
				boolean ready = true;
				for (int i = 0; i < top.size(); i++) {
					if (!values.containsKey(top.input(i))) {
						stack.push(top.input(i));
						ready = false;
					}
				}
				if (!ready)
					continue;
				stack.pop();
				boolean value;
				if (top.kind() == GateKind.NOT) {
					value = !values.get(top.input(0));
				} else {
					// and is true unless an input is false; or is false unless an input is true
					boolean and = top.kind() == GateKind.AND;
					value = and;
					for (int i = 0; i < top.size(); i++) {
						if (values.get(top.input(i)) != and) {
							value = !and;
							break;
						}
					}
				}
				values.put(top, value);
			}
			result[r] = values.get(roots[r]);
		}
		return result;
	}
}
