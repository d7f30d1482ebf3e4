/*
 * OCL-level ordered-set expression that carries null and invalid conditions around an
 * OrderedSetCollection. Its operations are forwarded by name through callOperation, and first and
 * last are expressed through at.
 */
package cyvavik.oclsolve;

class OrderedSetExpressionImpl extends CollectionExpressionBase
<OrderedSetExpressionImpl, OrderedSetCollection, SequenceExpressionImpl, SequenceCollection>
implements OrderedSetExpression{

  public OrderedSetExpressionImpl(BooleanFundamentalExpression isNull,
      BooleanFundamentalExpression isInvalid, OrderedSetCollection expr) {
    super(isNull, isInvalid, expr);
  }

  public BooleanExpression oclIsEqualTo(OrderedSetExpression that) {
    // The cast selects the general oclIsEqualTo overload and avoids calling this method again.
    return oclIsEqualTo((OclExpression<?>) that);
  }

  @Override
  public OrderedSetExpressionImpl asOrderedSet() {
    return (OrderedSetExpressionImpl)callOperation("asOrderedSet");
  }

  @Override
  public OclExpression<?> at(IntegerExpression index) {
    return callOperation("at", index);
  }

  @Override
  public OrderedSetExpression subOrderedSet(IntegerExpression lower, IntegerExpression upper) {
    return (OrderedSetExpression)callOperation("subOrderedSet", lower, upper);
  }

  @Override
  public OclExpression<?> first() {
    // OCL indexing starts at 1, so first is at(1).
    return at(ExpressionFactory.getIntegerConstant(1L));
  }

  @Override
  public OclExpression<?> last() {
    // Indexing is 1-based, so the last element is at index size().
    return at(size());
  }

  @Override
  public OrderedSetExpression reverse() {
    return (OrderedSetExpression)callOperation("reverse");
  }
}
