package cyvavik.dd;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A pair of diagrams bounding a value: the value lies within [lower, upper]. The bounds are
 * diagrams, so they may still depend on free variables and function symbols.
 */
public class Bounds implements Serializable {
	private final Diagram lower;
	private final Diagram upper;

	/**
	 * The interval [lower, upper].
	 */
	public Bounds(Diagram lower, Diagram upper) {
		this.lower = lower;
		this.upper = upper;
	}

	/**
	 * The interval holding exactly the value of the given diagram: it is its own lower and upper
	 * bound.
	 */
	public Bounds(Diagram value) {
		this(value, value);
	}

	/**
	 * The interval holding exactly the given constant.
	 */
	public Bounds(BigInteger value) {
		this(Diagram.constant(value));
	}

	/**
	 * The interval with the constant bounds of the given interval.
	 */
	Bounds(Interval range) {
		this(Diagram.constant(range.lower()), Diagram.constant(range.upper()));
	}

	public Diagram getLower() {
		return lower;
	}

	public Diagram getUpper() {
		return upper;
	}

	/**
	 * Returns the smallest interval that contains this and other: the minimum of the lower bounds
	 * and the maximum of the upper bounds.
	 */
	public Bounds union(Bounds other) {
		return new Bounds(lower.minWith(other.lower), upper.maxWith(other.upper));
	}

	/**
	 * Holds when both bounds are constants within [0, 1], i.e. the value is Boolean.
	 */
	public boolean isBinary() {
		BigInteger l = lower.constantValue(), u = upper.constantValue();
		return l != null && u != null && l.signum() >= 0 && u.compareTo(BigInteger.ONE) <= 0;
	}

	@Override
	public String toString() {
		return "[" + lower + ", " + upper + "]";
	}
}
