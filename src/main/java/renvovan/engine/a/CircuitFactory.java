package renvovan.engine.a;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Circuit factory: makes the boolean values ({@link BooleanValue}) and two's-complement integers
 * ({@link BitVector}) of one circuit. Gates fold constants (so a constant input never reaches a gate) and
 * drop repeated inputs. Integers are {@link #width} bits wide unless an operand is wider.
 */
public class CircuitFactory {

	private static final Comparator<BooleanValue> BY_ID = new Comparator<BooleanValue>() {
		@Override
		public int compare(BooleanValue x, BooleanValue y) {
			return Integer.compare(x.id, y.id);
		}
	};

	/** Gates with equal kind and inputs are built once when this is positive. */
	private final int sharing;
	final int width;
	private int variables;
	private int nodes;
	private final Map<Integer, BooleanVariable> vars = new HashMap<Integer, BooleanVariable>();
	private final Map<List<Object>, BooleanValue> gates = new HashMap<List<Object>, BooleanValue>();

	/**
	 * A factory whose variables 1..numberOfVariables are known in advance, building integers of
	 * the given bit width.
	 */
	CircuitFactory(int numberOfVariables, int sharing, int width) {
		this.variables = numberOfVariables;
		this.sharing = sharing;
		this.width = width;
	}

	/**
	 * A factory sized up front: the number of variables expected (more are added as
	 * {@link CircuitFactory#variable(int)} asks for them), the sharing of equal gates (positive: on), and the bit width
	 * of integers.
	 */
	public static final class Sized extends CircuitFactory {
		public Sized(int numberOfVariables, int sharing, int width) {
			super(numberOfVariables, sharing, width);
		}
	}

	/**
	 * Returns the number of variables: at least the number given at construction, and every
	 * number given to {@link #variable(int)}.
	 */
	public int numberOfVariables() {
		return variables;
	}

	/**
	 * Returns the variable with the given number (from 1), the same object for the same number.
	 */
	public BooleanVariable variable(int id) {
		if (id < 1)
			throw new IllegalArgumentException("variable numbers start at 1: " + id);
		BooleanVariable v = vars.get(id);
		if (v == null) {
			v = new BooleanVariable(nodes++, id);
			vars.put(id, v);
			variables = Math.max(variables, id);
		}
		return v;
	}

	/**
	 * Returns the constant integer of the given value (wider than {@link #width} if needed).
	 */
	public BitVector constant(BigInteger value) {
		BooleanValue[] bits = new BooleanValue[Math.max(width, value.bitLength() + 1)];
		for (int i = 0; i < bits.length; i++)
			bits[i] = value.testBit(i) ? BooleanConstant.TRUE : BooleanConstant.FALSE;
		return new ArrayBitVector(this, bits);
	}

	/**
	 * Returns the integer that is 1 when the given value is true, else 0.
	 */
	public BitVector fromBit(BooleanValue bit) {
		BooleanValue[] bits = new BooleanValue[Math.max(width, 2)];
		Arrays.fill(bits, BooleanConstant.FALSE);
		bits[0] = bit;
		return new ArrayBitVector(this, bits);
	}

	/**
	 * Returns the gate of the accumulator's kind over its inputs.
	 */
	public BooleanValue accumulate(GateAccumulator acc) {
		return gate(acc.kind, acc.inputs);
	}

	/**
	 * Returns x and y.
	 */
	public BooleanValue and(BooleanValue x, BooleanValue y) {
		return gate(GateKind.AND, Arrays.asList(x, y));
	}

	/**
	 * Returns x or y.
	 */
	public BooleanValue or(BooleanValue x, BooleanValue y) {
		return gate(GateKind.OR, Arrays.asList(x, y));
	}

	/**
	 * Returns not x.
	 */
	public BooleanValue not(BooleanValue x) {
		if (x == BooleanConstant.TRUE)
			return BooleanConstant.FALSE;
		if (x == BooleanConstant.FALSE)
			return BooleanConstant.TRUE;
		if (x.negation == null)
			x.negation = new NotGate(nodes++, x);
		return x.negation;
	}

	/**
	 * Returns x xor y.
	 */
	BooleanValue xor(BooleanValue x, BooleanValue y) {
		if (x == BooleanConstant.FALSE)
			return y;
		if (x == BooleanConstant.TRUE)
			return not(y);
		if (y == BooleanConstant.FALSE)
			return x;
		if (y == BooleanConstant.TRUE)
			return not(x);
		if (x == y)
			return BooleanConstant.FALSE;
		if (x.negation == y)
			return BooleanConstant.TRUE;
		return or(and(x, not(y)), and(not(x), y));
	}

	/**
	 * Returns if cond then t else e.
	 */
	BooleanValue ite(BooleanValue cond, BooleanValue t, BooleanValue e) {
		if (cond == BooleanConstant.TRUE || t == e)
			return t;
		if (cond == BooleanConstant.FALSE)
			return e;
		if (t == BooleanConstant.TRUE)
			return or(cond, e);
		if (t == BooleanConstant.FALSE)
			return and(not(cond), e);
		if (e == BooleanConstant.TRUE)
			return or(not(cond), t);
		if (e == BooleanConstant.FALSE)
			return and(cond, t);
		return or(and(cond, t), and(not(cond), e));
	}

	/**
	 * Returns the and (kind GateKind.AND) or the or (kind GateKind.OR) of the inputs, folding constants, repeated
	 * inputs and an input next to its negation.
	 */
	private BooleanValue gate(GateKind kind, Collection<BooleanValue> inputs) {
		final BooleanValue identity = kind == GateKind.AND ? BooleanConstant.TRUE : BooleanConstant.FALSE, absorber = kind == GateKind.AND ? BooleanConstant.FALSE : BooleanConstant.TRUE;
		BooleanValue[] in = new BooleanValue[inputs.size()];
		int size = 0;
		for (BooleanValue x : inputs) {
			if (x == absorber)
				return absorber;
			if (x != identity)
				in[size++] = x;
		}
		// sorted by id, repeated inputs are neighbours
		Arrays.sort(in, 0, size, BY_ID);
		int distinct = 0;
		for (int i = 0; i < size; i++) {
			if (distinct == 0 || in[distinct - 1] != in[i])
				in[distinct++] = in[i];
		}
		in = Arrays.copyOf(in, distinct);
		for (BooleanValue x : in) {
			if (x.negation != null && Arrays.binarySearch(in, x.negation, BY_ID) >= 0)
				return absorber;
		}
		if (in.length == 0)
			return identity;
		if (in.length == 1)
			return in[0];
		if (sharing <= 0)
			return new NaryGate(nodes++, kind, in);
		List<Object> key = new ArrayList<Object>(in.length + 1);
		key.add(kind);
		for (BooleanValue x : in)
			key.add(x.id);
		BooleanValue gate = gates.get(key);
		if (gate == null) {
			gate = new NaryGate(nodes++, kind, in);
			gates.put(key, gate);
		}
		return gate;
	}
}
