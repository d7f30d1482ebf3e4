package cyvavik.oclsolve;

/**
 * Types the undefined value as every other expression kind at once, so it can stand wherever any
 * of them is expected.
 */
public interface OclVoidExpression extends BagExpression, BooleanExpression, ClassTypeExpression, IntegerExpression, OrderedSetExpression, SequenceExpression, SetExpression, StringExpression {
	// OCL OclVoid Expression
	public OclInvalidExpression union(SetExpression other);

	public OclInvalidExpression including(Expression element);

	public OclInvalidExpression excluding(Expression element);

	public OclInvalidExpression reverse();

	public OclInvalidExpression flatten();

	public OclInvalidExpression collectNested(IteratorBody<Expression> body);

	public OclInvalidExpression select(IteratorBody<BooleanExpression> body);

	public OclInvalidExpression reject(IteratorBody<BooleanExpression> body);

}
