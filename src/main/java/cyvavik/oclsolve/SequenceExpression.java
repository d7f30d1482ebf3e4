/*
 * Declares sequence operations: concatenation, adding at either end or at a position, index lookup
 * and range extraction, with integer expressions for positions. including, reverse and
 * collectNested are narrowed to return sequences.
 */
package cyvavik.oclsolve;

public interface SequenceExpression extends CollectionExpression {
	
	public SequenceExpression union(SequenceExpression other);
	
	public SequenceExpression append(Expression other);
	
	public SequenceExpression prepend(Expression other);

	public Expression at(IntegerExpression i);
	
	public IntegerExpression indexOf(Expression other);
	
	public Expression insertAt(IntegerExpression i, Expression other);

	public Expression subSequence(IntegerExpression lower,
			IntegerExpression upper);

	public Expression first();

	public Expression last();

	public SequenceExpression including(Expression element);
	
	public SequenceExpression reverse();
	
	public SequenceExpression collectNested(IteratorBody<Expression> body);
}
