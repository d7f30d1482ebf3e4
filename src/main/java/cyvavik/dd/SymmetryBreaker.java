package cyvavik.dd;

import java.math.BigInteger;
import java.util.Set;

/**
 * Bounds of one scope level. The open function symbols whose values size the domains (those in
 * the arguments of open symbols and in quantifier ranges) take their values from the range of the
 * level, besides their assigned values and within their own bounds. Everything else is bounded as
 * by {@link NonEmptyCheck}.
 */
class SymmetryBreaker extends NonEmptyCheck {
	/**
	 * Level n admits [-2^n, 2^n - 1]. This covers the values IncrementalSolver leaves in scope at
	 * level n: the n low bits of a signed symbol, the n - 1 low bits of an unsigned one.
	 */
	private final Interval range;
	private final Set<FunctionSymbol> freeFunctions;

	public SymmetryBreaker(int level, Set<FunctionSymbol> freeFunctions) {
		this.range = new Interval(true, level + 1);
		this.freeFunctions = freeFunctions;
	}

	@Override
	public Bounds visitApplication(Application expr) {
		if (freeFunctions.contains(expr.getHead()) && isGround(expr))
			return expr.getHead().bounds(expr.getArgs(), this, range);
		return super.visitApplication(expr);
	}

	/**
	 * A level variable never runs over an empty domain, since translations fold a body in blocks
	 * of its size: a range that starts beyond the values of this level keeps its lower end.
	 */
	@Override
	public Bounds visitIntVariable(IntVariable expr) {
		Bounds bounds = super.visitIntVariable(expr);
		BigInteger lower = bounds.getLower().constantValue(), upper = bounds.getUpper().constantValue();
		if (lower != null && upper != null && lower.compareTo(upper) > 0)
			return new Bounds(bounds.getLower());
		return bounds;
	}

	/**
	 * The values a level variable runs over at this level.
	 */
	public Bounds boundsOf(IntVariable variable) {
		return compute(variable);
	}
}
