/*
 * Declares position-based operations on ordered sets, with indices and bounds as integer
 * expressions; collectNested yields a sequence rather than an ordered set.
 */
package cyvavik.oclsolve;

public interface OrderedSetExpression extends CollectionExpression {
	public Expression at(IntegerExpression index);
	
	public OrderedSetExpression subOrderedSet(IntegerExpression lower, IntegerExpression upper);
	
	public Expression first();
	
	public Expression last();
	
	public OrderedSetExpression reverse();
	
	public SequenceExpression collectNested(IteratorBody<Expression> body);
}
