/*
 * Implements set operations either by naming an operation for callOperation or by filtering with
 * select and membership tests. Intersection keeps the elements the other set includes, minus keeps
 * those it excludes, and symmetric difference unions the two one-sided differences.
 */
package cyvavik.oclsolve;

class SetExpressionImpl extends CollectionExpressionBase<SetExpressionImpl, SetCollection, BagExpressionImpl, BagCollection> implements SetExpression {

	public SetExpressionImpl(BooleanFundamentalExpression constraint,
			BooleanFundamentalExpression expr, SetCollection basicExpression) {
		super(constraint, expr, basicExpression);
	}

	/**
	 * Not an override; the cast reaches the inherited equality on OclExpression, so other must
	 * implement it.
	 */
	public BooleanExpression oclIsEqualTo(SetExpression other) {
		return oclIsEqualTo((OclExpression<?>)other);
	}

	@Override
	public OrderedSetExpressionImpl asOrderedSet() {
		return (OrderedSetExpressionImpl)callOperation("asOrderedSet");
	}

	@Override
	public SetExpressionImpl union(final SetExpression other) {
		return (SetExpressionImpl)callOperation("union", other);
	}

	@Override
	public BagExpressionImpl union(BagExpression other) {
		return (BagExpressionImpl)callOperation("union", other);
	}

	@Override
	public SetExpressionImpl intersection(final SetExpression other) {
		// Filtering this set keeps the result a subset of it; for example {1,2,3} with {2,4} keeps
		// only 2.
		return select(new IteratorBody<BooleanExpression>() {
			@Override
			public BooleanExpression evaluate(Expression element) {
				return other.includes(element);
			}});
	}

	@Override
	public SetExpressionImpl intersection(BagExpression other) {
		// The bag is reduced to a set first, so repeated elements in it do not matter.
		return intersection(other.asSet());
	}

	@Override
	public SetExpression minus(final SetExpression other) {
		return select(new IteratorBody<BooleanExpression>() {
			@Override
			public BooleanExpression evaluate(Expression element) {
				return other.excludes(element);
			}
		});
	}

	@Override
	public SetExpression symmetricDifference(SetExpression other) {
		// (A minus B) union (B minus A); for example {1,2} and {2,3} give {1,3}.
		return minus(other).union(other.minus(this));
	}

	@Override
	public SetExpressionImpl including(Expression element) {
		return union(ExpressionFactory.toSingletonSet(element));
	}

	@Override
	public SetExpressionImpl excluding(Expression element) {
		return (SetExpressionImpl)callOperation("excluding", element);
	}

	@Override
	public SetExpression flatten() {
		return internalFlatten().asSet();
	}

	@Override
	public BagExpressionImpl collect(IteratorBody<Expression> body) {
		return collectNested(body).flatten();
	}
}
