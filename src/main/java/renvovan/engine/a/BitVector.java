package renvovan.engine.a;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cyvavik.dd.Assignment;

/**
 * A two's-complement integer of boolean values, least significant bit first; the last bit is the
 * sign. Operations work at the factory's width (or the wider operand's), sign-extending the
 * operands, and agree with BigInteger arithmetic truncated to that width: division truncates
 * toward zero and the remainder has the sign of the dividend. (Where BigInteger throws on a zero
 * divisor, the quotient is 1 for a negative dividend, else -1, and the remainder is the dividend.)
 */
public abstract class BitVector {

	final CircuitFactory factory;
	final BooleanValue[] bits;

	BitVector(CircuitFactory factory, BooleanValue[] bits) {
		this.factory = factory;
		this.bits = bits;
	}

	/**
	 * Returns the bits, least significant first.
	 */
	public List<BooleanValue> bits() {
		return Collections.unmodifiableList(Arrays.asList(bits));
	}

	/**
	 * Returns true if every bit is a constant.
	 */
	public boolean isConstant() {
		for (BooleanValue bit : bits) {
			if (!(bit instanceof BooleanConstant))
				return false;
		}
		return true;
	}

	/**
	 * Returns the value of this constant integer (see {@link #isConstant()}).
	 */
	public int value() {
		if (!isConstant())
			throw new IllegalStateException("not a constant: " + this);
		boolean[] values = new boolean[bits.length];
		for (int i = 0; i < bits.length; i++)
			values[i] = bits[i] == BooleanConstant.TRUE;
		return toBigInteger(values).intValue();
	}

	/**
	 * Returns the value of this integer under the given model of the circuit's variables.
	 */
	public BigInteger evaluate(Assignment model) {
		return toBigInteger(BooleanValue.evaluate(bits, model));
	}

	private static BigInteger toBigInteger(boolean[] values) {
		BigInteger result = BigInteger.ZERO;
		for (int i = 0; i < values.length; i++) {
			if (values[i])
				result = result.setBit(i);
		}
		if (values.length > 0 && values[values.length - 1])
			result = result.subtract(BigInteger.ONE.shiftLeft(values.length));
		return result;
	}

	/**
	 * Returns this plus y.
	 */
	public BitVector plus(BitVector y) {
		int w = width(y);
		return new ArrayBitVector(factory, sum(extend(w), y.extend(w), false, BooleanConstant.FALSE, w));
	}

	/**
	 * Returns this minus y.
	 */
	public BitVector minus(BitVector y) {
		int w = width(y);
		return new ArrayBitVector(factory, sum(extend(w), y.extend(w), true, BooleanConstant.TRUE, w));
	}

	/**
	 * Returns this times y.
	 */
	public BitVector multiply(BitVector y) {
		int w = width(y);
		BooleanValue[] x = extend(w), v = y.extend(w), product = new BooleanValue[w];
		Arrays.fill(product, BooleanConstant.FALSE);
		for (int i = 0; i < w; i++) {
			// adds y shifted left by i when bit i of this is set; bits below i stay as they are
			BooleanValue[] row = new BooleanValue[w - i], high = Arrays.copyOfRange(product, i, w);
			for (int j = 0; j < row.length; j++)
				row[j] = factory.and(x[i], v[j]);
			System.arraycopy(sum(high, row, false, BooleanConstant.FALSE, w - i), 0, product, i, w - i);
		}
		return new ArrayBitVector(factory, product);
	}

	/**
	 * Returns this divided by y, truncated toward zero.
	 */
	public BitVector div(BitVector y) {
		return new ArrayBitVector(factory, divide(y)[0]);
	}

	/**
	 * Returns the remainder of this divided by y, with the sign of this.
	 */
	public BitVector mod(BitVector y) {
		return new ArrayBitVector(factory, divide(y)[1]);
	}

	/**
	 * Returns true iff this equals y.
	 */
	public BooleanValue eq(BitVector y) {
		int w = Math.max(bits.length, y.bits.length);
		GateAccumulator acc = GateAccumulator.of(GateKind.AND);
		for (int i = 0; i < w; i++)
			acc.add(factory.not(factory.xor(bit(i), y.bit(i))));
		return factory.accumulate(acc);
	}

	/**
	 * Returns true iff this is less than y.
	 */
	public BooleanValue lt(BitVector y) {
		return compare(y, BooleanConstant.FALSE);
	}

	/**
	 * Returns true iff this is less than or equal to y.
	 */
	public BooleanValue lte(BitVector y) {
		return compare(y, BooleanConstant.TRUE);
	}

	/**
	 * Returns this if cond holds, else y.
	 */
	public BitVector choice(BooleanValue cond, BitVector y) {
		int w = width(y);
		BooleanValue[] result = new BooleanValue[w];
		for (int i = 0; i < w; i++)
			result[i] = factory.ite(cond, bit(i), y.bit(i));
		return new ArrayBitVector(factory, result);
	}

	/**
	 * Returns true iff this is less than y, or equal to it when ifEqual is true. Scans from the
	 * least significant bit; at the sign bit a set bit means the smaller value.
	 */
	private BooleanValue compare(BitVector y, BooleanValue ifEqual) {
		int w = Math.max(bits.length, y.bits.length);
		BooleanValue result = ifEqual;
		for (int i = 0; i < w; i++) {
			BooleanValue xi = bit(i), yi = y.bit(i), smaller = i == w - 1 ? factory.and(xi, factory.not(yi))
					: factory.and(factory.not(xi), yi);
			result = factory.or(smaller, factory.and(factory.not(factory.xor(xi, yi)), result));
		}
		return result;
	}

	/**
	 * Returns quotient and remainder of this divided by y: the magnitudes are divided unsigned,
	 * then the quotient is negated when the signs differ and the remainder takes the sign of this.
	 */
	private BooleanValue[][] divide(BitVector y) {
		int w = width(y);
		BooleanValue[] x = extend(w), v = y.extend(w);
		BooleanValue signX = x[w - 1], signY = v[w - 1];
		// |min| = 2^(w-1) still fits w bits read unsigned
		BooleanValue[] dividend = negateIf(x, signX), divisor = negateIf(v, signY);
		BooleanValue[] quotient = new BooleanValue[w];
		// the partial remainder stays below the divisor, so shifted left it fits w + 1 bits
		BooleanValue[] rem = new BooleanValue[w + 1], wideDivisor = Arrays.copyOf(divisor, w + 1);
		Arrays.fill(rem, BooleanConstant.FALSE);
		wideDivisor[w] = BooleanConstant.FALSE;
		for (int i = w - 1; i >= 0; i--) {
			System.arraycopy(rem, 0, rem, 1, w);
			rem[0] = dividend[i];
			BooleanValue[] diff = sum(rem, wideDivisor, true, BooleanConstant.TRUE, w + 2);
			// the carry out of rem + ~divisor + 1 is set iff rem >= divisor
			BooleanValue fits = diff[w + 1];
			quotient[i] = fits;
			for (int j = 0; j <= w; j++)
				rem[j] = factory.ite(fits, diff[j], rem[j]);
		}
		return new BooleanValue[][] { negateIf(quotient, factory.xor(signX, signY)),
				negateIf(Arrays.copyOf(rem, w), signX) };
	}

	/**
	 * Returns -x if neg holds, else x, at x's width.
	 */
	private BooleanValue[] negateIf(BooleanValue[] x, BooleanValue neg) {
		// -x = ~x + 1, so with neg as carry-in each bit is flipped iff neg holds
		BooleanValue[] result = new BooleanValue[x.length];
		BooleanValue carry = neg;
		for (int i = 0; i < x.length; i++) {
			BooleanValue flipped = factory.xor(x[i], neg);
			result[i] = factory.xor(flipped, carry);
			carry = factory.and(flipped, carry);
		}
		return result;
	}

	/**
	 * Returns the first n bits of x + (y or ~y) + carry, where x and y have equal length; bit
	 * x.length of the result (when n exceeds it) is the carry out.
	 */
	private BooleanValue[] sum(BooleanValue[] x, BooleanValue[] y, boolean invertY, BooleanValue carry, int n) {
		BooleanValue[] result = new BooleanValue[n];
		int len = Math.min(n, x.length);
		for (int i = 0; i < len; i++) {
			BooleanValue yi = invertY ? factory.not(y[i]) : y[i];
			BooleanValue t = factory.xor(x[i], yi);
			result[i] = factory.xor(t, carry);
			carry = factory.or(factory.and(x[i], yi), factory.and(t, carry));
		}
		if (n > x.length)
			result[x.length] = carry;
		return result;
	}

	private int width(BitVector y) {
		return Math.max(factory.width, Math.max(bits.length, y.bits.length));
	}

	/**
	 * Returns bit i, the sign bit beyond the last.
	 */
	private BooleanValue bit(int i) {
		if (bits.length == 0)
			return BooleanConstant.FALSE;
		return bits[Math.min(i, bits.length - 1)];
	}

	/**
	 * Returns the bits sign-extended (or truncated) to w.
	 */
	private BooleanValue[] extend(int w) {
		BooleanValue[] result = new BooleanValue[w];
		for (int i = 0; i < w; i++)
			result[i] = bit(i);
		return result;
	}

	@Override
	public String toString() {
		return bits().toString();
	}
}
