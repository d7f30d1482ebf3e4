/*
 * OCL collection operations declared as expression builders, so each call returns a new symbolic
 * Boolean, Integer, collection or element expression instead of a computed result.
 */
package cyvavik.oclsolve;

public interface CollectionExpression extends Expression {
	
	BooleanExpression oclIsEqualTo(CollectionExpression expr);
	
	BooleanExpression isEmpty();
	BooleanExpression notEmpty();
	
	IntegerExpression size();
	
	BooleanExpression includes(Expression elem);
	BooleanExpression excludes(Expression elem);
	IntegerExpression count(Expression elem);

	BooleanExpression includesAll(CollectionExpression other);
	BooleanExpression excludesAll(CollectionExpression other);
	

	IntegerExpression sum();
	IntegerExpression min();
	IntegerExpression max();
	
	BooleanExpression forAll(IteratorBody<BooleanExpression> body);
	BooleanExpression exists(IteratorBody<BooleanExpression> body);
	/**
	 * These return a plain Expression because the interface does not fix the element type.
	 */
	Expression one(IteratorBody<BooleanExpression> body);
	Expression any(IteratorBody<BooleanExpression> body);
	
	SetExpression asSet();
	OrderedSetExpression asOrderedSet();
	SequenceExpression asSequence();
	BagExpression asBag();

}
