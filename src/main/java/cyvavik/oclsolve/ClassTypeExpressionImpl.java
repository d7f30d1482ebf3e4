package cyvavik.oclsolve;

/**
 * The OCL value of class type: a {@link TypedObjectExpression} with null and invalid flags. Its
 * operations (oclIsNew, equality) are those of the typed object.
 */
class ClassTypeExpressionImpl extends OclAnyExpressionBase<ClassTypeExpressionImpl, TypedObjectExpression>
		implements ClassTypeExpression {

	public ClassTypeExpressionImpl(BooleanFundamentalExpression isNull,
			BooleanFundamentalExpression isInvalid, TypedObjectExpression object) {
		super(isNull, isInvalid, object);
	}
}
