/*
 * Implements bag operations on a collection expression, mostly by naming the operation for
 * callOperation and casting its result back to the bag type. Some operations are built from
 * others: including unions with a one-element set, intersection is handed to the set side, and
 * collect flattens the result of collectNested.
 */
package cyvavik.oclsolve;

class BagExpressionImpl extends CollectionExpressionBase<BagExpressionImpl, BagCollection, BagExpressionImpl, BagCollection> implements BagExpression {

	public BagExpressionImpl(BooleanFundamentalExpression constraint,
			BooleanFundamentalExpression expr, BagCollection val) {
		super(constraint, expr, val);
	}

	@Override
	public BagExpressionImpl excluding(Expression element) {
		return (BagExpressionImpl)callOperation("excluding", element);
	}

	@Override
	public BagExpressionImpl union(BagExpression other) {
		return (BagExpressionImpl)callOperation("union", other);
	}

	@Override
	public BagExpressionImpl union(SetExpression other) {
		return (BagExpressionImpl)callOperation("union", other);
	}

	@Override
	public SetExpression intersection(SetExpression other) {
		// Swapping the operands keeps the result a set, using the set's own intersection with a
		// bag.
		return other.intersection(this);
	}

	@Override
	public BagExpressionImpl including(Expression element) {
		return union(ExpressionFactory.toSingletonSet(element));
	}

	@Override
	public BagExpressionImpl flatten() {
		return internalFlatten().asBag();
	}

	@Override
	public BagExpressionImpl collect(IteratorBody<Expression> body) {
		return collectNested(body).flatten();
	}

}
