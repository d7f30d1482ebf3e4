package cyvavik.dd;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A closed interval [lower, upper] over big integers.
 * 
 */
class Interval implements Serializable {
	private final BigInteger lower;
	private final BigInteger upper;

	/**
	 * Constructs a new range with the given lower and upper bounds.
	 * 
	 * @ensures this.lower' = lower && this.upper' = upper
	 */
	public Interval(BigInteger lower, BigInteger upper) {
		// Both bounds must be non-null. lower > upper is not rejected, and size() then reports
		// zero.
		assert lower != null && upper != null;
		this.lower = lower;
		this.upper = upper;
	}

	public Interval(BigInteger constant) {
		this(constant, constant);
	}

	/**
	 * Constructs the smallest interval that can accommodate bitWidth bits. If
	 * signed is true, then the lower bound is negative (two's complement
	 * representation is implied).
	 * 
	 * @ensures this.lower' = minValue(signed, bitWidth) && this.upper' = maxValue(signed, bitWidth)
	 */
	public Interval(boolean signed, int bitWidth) {
		this(minValue(signed, bitWidth), maxValue(signed, bitWidth));
	}

	/**
	 * Returns the lower bound of this interval.
	 * 
	 * @ensures result = lower
	 */
	public BigInteger lower() {
		return lower;
	}

	/**
	 * Returns the upper bound of this interval.
	 * 
	 * @ensures result = upper
	 */
	public BigInteger upper() {
		return upper;
	}

	/**
	 * Returns the smallest interval that contains this and right.
	 * 
	 * @ensures result.lower' = min(lower, right.lower) && result.upper' = max(upper,
	 *          right.upper)
	 */
	public Interval union(Interval right) {
		return new Interval(lower.min(right.lower), upper.max(right.upper));
	}

	/**
	 * Returns the smallest interval that contains this and n.
	 * 
	 * @ensures result.lower' = min(lower, n) && result.upper' = max(upper, n)
	 */
	public Interval extend(BigInteger n) {
		// Returns an equal interval if n already lies inside.
		return new Interval(lower.min(n), upper.max(n));
	}

	/**
	 * Returns true if this interval contains at least one negative integer.
	 * 
	 * @ensures result = (this.lower < 0)
	 */
	public boolean isNegative() {
		return lower.compareTo(BigInteger.ZERO) < 0;
	}

	/**
	 * Returns the number of bits needed for the values of this interval; one
	 * less than magnitudeBits() if no value is negative.
	 */
	public int bitWidth() {
		// Example: [0, 7] has magnitudeBits 4 and bitWidth 3. [-8, 7] has magnitudeBits 4 and
		// bitWidth 4, since the sign needs a bit.
		return isNegative() ? magnitudeBits() : magnitudeBits() - 1;
	}

	public int magnitudeBits() {
		// Adds one bit to the longer bitLength of the two bounds. For [0, 7], 7 has bitLength 3,
		// which gives 4.
		return Math.max(lower.bitLength(), upper.bitLength()) + 1;
	}

	public BigInteger size() {
		// upper - lower + 1, clamped at zero. [3, 5] has size 3, and [5, 3] has size 0.
		return upper.subtract(lower).add(BigInteger.ONE).max(BigInteger.ZERO);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Interval))
			return false;
		Interval range = (Interval) obj;
		return lower.equals(range.lower) && upper.equals(range.upper);
	}

	public int hashCode() {
		return lower.hashCode() + Diagram.hashMultiplier * upper.hashCode();
	}

	public String toString() {
		return new StringBuilder("[").append(lower.toString()).append(", ")
				.append(upper.toString()).append("]").toString();
	}

	private static BigInteger minValue(boolean signed, int bitWidth) {
		if (!signed)
			return BigInteger.ZERO;
		else
			return BigInteger.valueOf(2).pow(bitWidth - 1).negate();
	}

	private static BigInteger maxValue(boolean signed, int bitWidth) {
		// A sign bit takes one bit, so signed 8 bits gives 127 and unsigned 8 bits gives 255.
		if (signed)
			bitWidth--;
		return BigInteger.valueOf(2).pow(bitWidth)
				.subtract(BigInteger.ONE);
	}
}
