/*
 * Declares the bag operations: unions, including, excluding, flatten, collect variants, select and
 * reject all give bags, while intersection with a set gives a set.
 */
package cyvavik.oclsolve;

public interface BagExpression extends CollectionExpression {
  BagExpression union(SetExpression other);
  BagExpression union(BagExpression other);
  SetExpression intersection(SetExpression other);
  BagExpression including(Expression element);
  BagExpression excluding(Expression element);
  BagExpression flatten();
  BagExpression collect(IteratorBody<Expression> body);
  BagExpression collectNested(IteratorBody<Expression> body);
  BagExpression select(IteratorBody<BooleanExpression> body);
  BagExpression reject(IteratorBody<BooleanExpression> body);
}
