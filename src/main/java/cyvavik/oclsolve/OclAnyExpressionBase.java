/*
 * Common base for OCL object expressions that wrap a basic element together with null and
 * invalidity conditions. Equality, inequality and oclIsNew are all routed to the wrapper's generic
 * operations rather than computed here.
 */
package cyvavik.oclsolve;

class OclAnyExpressionBase<T extends OclAnyExpressionBase<T, ?>, E extends ObjectExpression<E, T>>
				extends ReflectiveExpressionWrapper<T, E>
			implements OclAnyExpression {

	public OclAnyExpressionBase(BooleanFundamentalExpression condition,
			BooleanFundamentalExpression invalidity, E element) {
		super(condition, invalidity, element);
	}

	@Override
	public BooleanExpression oclIsEqualTo(OclAnyExpression other) {
		// The cast selects the OclExpression overload inherited from the wrapper, so this call
		// does not recurse into itself.
		return oclIsEqualTo((OclExpression<?>)other);
	}

	@Override
	public BooleanExpression oclIsNotEqualTo(OclAnyExpression other) {
		// Defined through oclIsEqualTo, so both operations always stay consistent.
		return oclIsEqualTo(other).not();
	}

	@Override
	public BooleanExpression oclIsNew() {
		return (BooleanExpression) callOperation("oclIsNew");
	}

}
