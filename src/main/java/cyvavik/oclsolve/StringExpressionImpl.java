/*
 * Implements string operations mostly by naming them for callOperation, and builds indexOf and
 * characters from integer ranges over positions 1 to size. indexOf uses any over candidate start
 * positions and compares substrings, and characters maps each position to at.
 */
package cyvavik.oclsolve;

class StringExpressionImpl extends OclAnyExpressionBase<StringExpressionImpl,OclStringExpression> implements StringExpression {

	public StringExpressionImpl(BooleanFundamentalExpression constraint,
			BooleanFundamentalExpression expr, OclStringExpression val) {
		super(constraint, expr, val);
	}

	@Override
	public StringExpression plus(StringExpression other) {
		return concat(other);
	}

	@Override
	public StringExpression concat(StringExpression other) {
		return (StringExpression)callOperation( "concat", other);
	}

	@Override
	public IntegerExpression size() {
		return (IntegerExpression)callOperation( "size");
	}

	@Override
	public StringExpression substring(IntegerExpression start, IntegerExpression end) {
		return (StringExpression)callOperation( "substring", start, end);
	}

	@Override
	public IntegerExpression indexOf(final StringExpression other) {
		// some position where other starts; 1 for an empty other, 0 if none is found
		IntegerExpression res = (IntegerExpression)ExpressionFactory.getIntegerRange(ExpressionFactory.getIntegerConstant(1L), this.size()).asSet().any(new IteratorBody<BooleanExpression>() {

			@Override
			public BooleanExpression evaluate(Expression value) {
				IntegerExpression var = (IntegerExpression)value;
				IntegerExpression end = var.plus(other.size()).minus(ExpressionFactory.getIntegerConstant(1L));
				return StringExpressionImpl.this.substring(var, end).oclIsEqualTo(other);
			}});
		// An empty other gives 1 whatever res holds.
		IntegerExpression notContained = (IntegerExpression)other.size().oclIsEqualTo(ExpressionFactory.getIntegerConstant(0L)).ifThenElse(ExpressionFactory.getIntegerConstant(1L), res);
		// An undefined res yields 0; otherwise notContained decides.
		return (IntegerExpression)res.oclIsUndefined().ifThenElse(ExpressionFactory.getIntegerConstant(0L), notContained);
	}

	@Override
	public StringExpression at(IntegerExpression index) {
		return (StringExpression)callOperation( "at", index);
	}

	@Override
	public SequenceExpression characters() {
		// Positions run from 1 to size(), and each maps to the string at that position, giving the
		// characters in order.
		return ExpressionFactory.getIntegerRange(ExpressionFactory.getIntegerConstant(1L), this.size()).collectNested(new IteratorBody<Expression>() {

			@Override
			public StringExpression evaluate(Expression value) {
				return StringExpressionImpl.this.at((IntegerExpression)value);
			}
		});
	}
	@Override
	public BooleanExpression toBoolean() {
		// True only when the string equals "true" exactly.
		return  oclIsEqualTo(ExpressionFactory.getStringConstant("true"));
	}
}
