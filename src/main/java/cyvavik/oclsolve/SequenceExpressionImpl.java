/*
 * Wraps a SequenceCollection together with flags for null and invalid, and forwards each sequence
 * operation by name and arguments to callOperation; the names match the methods of
 * SequenceCollection. The casts expect callOperation to return the interface type each operation
 * promises. first and last are built on at, and including on append.
 */
package cyvavik.oclsolve;

/**
 * A sequence. Its operations go through callOperation, so undefined receivers and arguments make
 * the result invalid.
 */
class SequenceExpressionImpl extends CollectionExpressionBase
<SequenceExpressionImpl, SequenceCollection, SequenceExpressionImpl, SequenceCollection>
implements SequenceExpression {

  public SequenceExpressionImpl(BooleanFundamentalExpression isNull,
      BooleanFundamentalExpression isInvalid, SequenceCollection expr) {
    super(isNull, isInvalid, expr);
  }

  @Override
  public SequenceExpression union(SequenceExpression other) {
    return (SequenceExpression)callOperation("union", other);
  }

  @Override
  public SequenceExpression append(Expression other) {
    return (SequenceExpression)callOperation("append", other);
  }

  @Override
  public SequenceExpression prepend(Expression other) {
    return (SequenceExpression)callOperation("prepend", other);
  }

  @Override
  public OclExpression<?> at(IntegerExpression index) {
    return callOperation("at", index);
  }

  @Override
  public IntegerExpression indexOf(Expression other) {
    return (IntegerExpression)callOperation("indexOf", other);
  }

  @Override
  public SequenceExpression insertAt(IntegerExpression index, Expression other) {
    return (SequenceExpression)callOperation("insertAt", index, other);
  }

  @Override
  public SequenceExpression subSequence(IntegerExpression lower, IntegerExpression upper) {
    return (SequenceExpression)callOperation("subSequence", lower, upper);
  }

  @Override
  public OclExpression<?> first() {
    // Positions count from 1, as in SequenceCollection.indexOf and subSequence, so the first
    // element is at 1.
    return at(ExpressionFactory.getIntegerConstant(1L));
  }

  @Override
  public OclExpression<?> last() {
    // With positions from 1 the last one equals the size: for a sequence of 3 elements this reads
    // at(3).
    return at(size());
  }

  @Override
  public SequenceExpression including(Expression element) {
    // Including on a sequence puts the element at the end, so it is the same as append.
    return append(element);
  }

  @Override
  public SequenceExpression reverse() {
    return (SequenceExpression)callOperation("reverse");
  }
}
