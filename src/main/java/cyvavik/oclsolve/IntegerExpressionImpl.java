/*
 * The OCL Integer value: a FundamentalIntegerExpression wrapped with two boolean flags. Most
 * operations are forwarded by name to callOperation, and the result is cast to the OCL type the
 * interface promises. greaterThan and unary minus are instead built from lessThan and binary
 * minus.
 */
package cyvavik.oclsolve;

class IntegerExpressionImpl extends OclAnyExpressionBase<IntegerExpressionImpl, FundamentalIntegerExpression>
	implements IntegerExpression {

	public IntegerExpressionImpl(BooleanFundamentalExpression constraint,
			BooleanFundamentalExpression expr, FundamentalIntegerExpression val) {
		// The first two arguments fill the base positions that the other wrappers here use for the
		// null and invalid flags, whatever their parameter names say.
		super(constraint, expr, val);
	}

	@Override
	public BooleanExpression lessThan(IntegerExpression right) {
		// If callOperation returns another type for this operation name, the cast throws
		// ClassCastException; the other forwarding methods behave the same way.
		return (BooleanExpression)callOperation("lessThan", right);
	}

	@Override
	public BooleanExpression leq(IntegerExpression that) {
		return (BooleanExpression)callOperation("leq", that);
	}

	@Override
	public BooleanExpression greaterThan(IntegerExpression that) {
		// a > b is built as b < a.
		return that.lessThan(this);
	}

	@Override
	public BooleanExpression geq(IntegerExpression that) {
		return (BooleanExpression)callOperation("geq", that);
	}

	@Override
	public IntegerExpression plus(IntegerExpression that) {
		return (IntegerExpression)callOperation("plus", that);
	}

	@Override
	public IntegerExpression minus() {
		// Negation is 0 - this.
		return ExpressionFactory.getIntegerConstant(0L).minus(this);
	}

	@Override
	public IntegerExpression minus(IntegerExpression that) {
		return (IntegerExpression)callOperation("minus", that);
	}

	@Override
	public IntegerExpression mult(IntegerExpression that) {
		return (IntegerExpression)callOperation("mult", that);
	}

	@Override
	public IntegerExpression div(IntegerExpression that) {
		return (IntegerExpression)callOperation("div", that);
	}

	@Override
	public IntegerExpression mod(IntegerExpression that) {
		return (IntegerExpression)callOperation("mod", that);
	}

	@Override
	public IntegerExpression min(IntegerExpression that) {
		return (IntegerExpression)callOperation("min", that);
	}

	@Override
	public IntegerExpression max(IntegerExpression that) {
		return (IntegerExpression)callOperation("max", that);
	}
}
