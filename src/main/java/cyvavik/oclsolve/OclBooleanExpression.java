/*
 * OCL boolean values built from a basic boolean expression plus an undefinedness status. The and
 * and or operations follow OCL three-valued logic, where a definite false for and, or a definite
 * true for or, on one side decides the result even if the other side is undefined. The xor and
 * implies operations are derived from and, or and not.
 */
package cyvavik.oclsolve;

class OclBooleanExpression extends OclAnyExpressionBase<OclBooleanExpression, BooleanFundamentalExpression>
	implements BooleanExpression {

	public OclBooleanExpression(BooleanFundamentalExpression condition,
			BooleanFundamentalExpression invalidity, 
			BooleanFundamentalExpression element) {
		super(condition, invalidity, element);
	}

	@Override
	public OclBooleanExpression not() {
		return (OclBooleanExpression) callOperation("not");
	}

	@Override
	public BooleanExpression and(BooleanExpression other) {
		return and(this, (OclExpression<?>) other);
	}

	@Override
	public BooleanExpression or(BooleanExpression other) {
		return or(this, (OclExpression<?>) other);
	}

	@Override
	public BooleanExpression xor(BooleanExpression other) {
		// Computes (a or b) and not (a and b); undefinedness propagates through the composed
		// operations.
		return or(other).and(and(other).not());
	}

	@Override
	public BooleanExpression implies(BooleanExpression other) {
		return not().or(other);
	}

	@Override
	public Expression ifThenElse(Expression thenExpr, Expression elseExpr) {
		// The branch is chosen on the basic value, and the undefinedness of this condition is then
		// added as invalidity of the result.
		return getBasicExpression().ifThenElse((OclExpression<?>)thenExpr, (OclExpression<?>)elseExpr).
				addInvalid(basicIsUndefined());
	}

	static BooleanExpression and(OclExpression<?> a, OclExpression<?> b) {
		BooleanFundamentalExpression andResult = getBasic(a).and(getBasic(b));
		// Undefined unless one side is definitely false. For example, if a is undefined and b is
		// basic false, every term is false, so the result is a defined false.
		BooleanFundamentalExpression invalidity = a.basicIsUndefined().and(getBasic(b))
				.or(getBasic(a).and(b.basicIsUndefined()))
				.or(a.basicIsUndefined().and(b.basicIsUndefined()));
		// The null condition is FALSE, so the result is either a boolean or invalid, never null.
		return new OclBooleanExpression(BooleanFundamentalExpression.FALSE, invalidity, andResult);
	}

	static BooleanExpression or(OclExpression<?> a, OclExpression<?> b) {
		BooleanFundamentalExpression orResult = getBasic(a).or(getBasic(b));
		// Mirrors and: undefined unless one side is definitely true.
		BooleanFundamentalExpression invalidity = a.basicIsUndefined().and(getBasic(b).not())
				.or(getBasic(a).not().and(b.basicIsUndefined()))
				.or(a.basicIsUndefined().and(b.basicIsUndefined()));
		return new OclBooleanExpression(BooleanFundamentalExpression.FALSE, invalidity, orResult);
	}
	
	/**
	 * Any operand that is not an OclBooleanExpression counts as basic false; its undefinedness
	 * comes separately from basicIsUndefined.
	 */
	private static BooleanFundamentalExpression getBasic(OclExpression<?> expression) {
		if (expression instanceof OclBooleanExpression) {
			return ((OclBooleanExpression)expression).getBasicExpression();
		}
		return BooleanFundamentalExpression.FALSE;
	}


}
