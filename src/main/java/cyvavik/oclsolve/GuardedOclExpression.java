/*
 * OCL-level wrapper that pairs a guarded object expression with its null and invalidity
 * conditions, passed unchanged to the base.
 */
package cyvavik.oclsolve;

class GuardedOclExpression extends OclAnyExpressionBase<GuardedOclExpression, GuardedBasicExpression> {

	public GuardedOclExpression(BooleanFundamentalExpression condition,
			BooleanFundamentalExpression invalidity, GuardedBasicExpression element) {
		super(condition, invalidity, element);
	}

}
