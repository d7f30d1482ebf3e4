/*
 * Declares set operations, some overloaded by the other operand's kind: union with a bag yields a
 * bag, while intersection with a bag stays a set. collect and collectNested yield bags rather than
 * sets.
 */
package cyvavik.oclsolve;

public interface SetExpression extends CollectionExpression {
	
	public SetExpression union(SetExpression that);
	
	public BagExpression union(BagExpression that);

	public SetExpression intersection(SetExpression that);

	public SetExpression intersection(BagExpression that);
	
	public SetExpression minus(SetExpression that);

	public SetExpression including(Expression element);
	
	public SetExpression excluding(Expression element);

	public SetExpression symmetricDifference(SetExpression that);
	
	public SetExpression flatten();
	
	public BagExpression collect(IteratorBody<Expression> body);
	
	public BagExpression collectNested(IteratorBody<Expression> body);
	
	public SetExpression select(IteratorBody<BooleanExpression> body);
	
	public SetExpression reject(IteratorBody<BooleanExpression> body);
}
