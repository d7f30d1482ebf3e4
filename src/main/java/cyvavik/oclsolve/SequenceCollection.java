package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * A sequence. Evaluation reads the sequence encoding. The operations that build a new sequence
 * put it into the bag, set and sequence representations; the ordered-set one is derived from it.
 */
class SequenceCollection extends BasicCollectionExpressionBase<
  SequenceCollection, SequenceExpressionImpl, SequenceCollection> {

  static final Conditionable<SequenceCollection> BUILDERINSTANCE = new SequenceBuilder();

  public SequenceCollection(BagIterator<?> bag, BagIterator<?> set,
      IndexedSequence sequence, IndexedSequence orderedSet,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate) {
    super(bag, set, sequence, orderedSet, predicate, SEQUENCE_TYPE);
  }

  @Override
  protected SequenceCollection create(BagIterator<?> bag, BagIterator<?> set,
      IndexedSequence sequence, IndexedSequence orderedSet,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
      FundamentalIntegerExpression collectionType) {
    return new SequenceCollection(bag, set, sequence, orderedSet, predicate);
  }

  @Override
  protected SequenceCollection createCollectNestedResult(BagIterator<?> bag,
      BagIterator<?> set, IndexedSequence sequence,
      IndexedSequence orderedSet, FundamentalIntegerExpression collectionType) {
    return new SequenceCollection(bag, set, sequence, orderedSet, null);
  }

  @Override
  public SequenceExpressionImpl createOclExpression(
      BooleanFundamentalExpression isNull, BooleanFundamentalExpression isInvalid) {
    return new SequenceExpressionImpl(isNull, isInvalid, this);
  }

  @Override
  public List<?> evaluate(Map<FreeVariable, BigInteger> assignment) {
    return sequence.evaluate(assignment);
  }

  @Override
  public Conditionable<SequenceCollection> getBuilder() {
    return BUILDERINSTANCE;
  }

  private SequenceCollection withSequence(IndexedSequence seq) {
    return new SequenceCollection(seq, seq, seq, orderedSetOf(seq), predicate);
  }

  /**
   * The ordered set of seq: each element once, in the order of its first occurrence in seq.
   */
  static IndexedSequence orderedSetOf(IndexedSequence seq) {
    IndexedSequence unique = seq.asOrderedSet();
    SequenceCollection source = new SequenceCollection(seq, seq, seq, seq, null);
    FundamentalIntegerExpression next = new FundamentalIntegerExpression(Diagram.TRUE, unique.variable)
        .plus(FundamentalIntegerExpression.getConstant(1L));
    OclExpression<?> nextElement = unique.element.substitute(unique.variable, next.getExpression());
    // the first index in seq of each element is below the one of the element after it
    BooleanFundamentalExpression ordered = next.lessThan(unique.size).not().or(source.indexOf(unique.element)
        .getBasicExpression().lessThan(source.indexOf(nextElement).getBasicExpression()));
    return unique.addConstraint(unique.forAll(ordered));
  }

  public SequenceCollection union(SequenceCollection that) {
    // The elements of that follow those of this sequence.
    IndexedSequence seq = sequence.appendSequence(that.sequence);
    return new SequenceCollection(seq, seq, seq, orderedSetOf(seq),
        ClassExpressionEncoding.disjunction(predicate, that.predicate));
  }

  public SequenceCollection append(Expression element) {
    SequenceCollection single = ExpressionFactory.singletonBase((OclExpression<?>) element).asSequence();
    IndexedSequence seq = sequence.appendSequence(single.sequence);
    // The ordered set gains the element only if it is new, so no new variables are needed.
    IndexedSequence unique = IndexedSequence.ifThenElse(includes((OclExpression<?>) element),
        orderedSet, orderedSet.appendSequence(single.sequence));
    return new SequenceCollection(seq, seq, seq, unique,
        ClassExpressionEncoding.disjunction(predicate, single.predicate));
  }

  public SequenceCollection prepend(Expression element) {
    return ExpressionFactory.singletonBase((OclExpression<?>) element).asSequence().union(this);
  }

  public OclExpression<?> at(FundamentalIntegerExpression index) {
    return sequence.at(index);
  }

  /**
   * The elements at positions lower to upper (from 1, both included); positions outside the
   * sequence are left out.
   */
  public SequenceCollection subSequence(FundamentalIntegerExpression lower,
      FundamentalIntegerExpression upper) {
    FundamentalIntegerExpression one = FundamentalIntegerExpression.getConstant(1L);
    FundamentalIntegerExpression from = lower.max(one);
    FundamentalIntegerExpression newSize = upper.min(sequence.size).minus(from).plus(one)
        .max(FundamentalIntegerExpression.getConstant(0L));
    FreeVariable i = new FreeVariable();
    // index i of the result reads index i + from - 1 of this sequence
    FundamentalIntegerExpression index = new FundamentalIntegerExpression(Diagram.TRUE, i).plus(from).minus(one);
    OclExpression<?> element = sequence.element.substitute(sequence.variable, index.getExpression())
        .addConstraint(index.getConstraint());
    return withSequence(new IndexedSequence(newSize, i, element));
  }

  public SequenceCollection reverse() {
    FreeVariable i = new FreeVariable();
    // index i of the result reads index size - 1 - i
    OclExpression<?> element = sequence.element.substitute(sequence.variable, sequence.upperBound().minus(i))
        .addConstraint(sequence.size.getConstraint());
    return withSequence(new IndexedSequence(sequence.size, i, element));
  }

  public SequenceCollection insertAt(FundamentalIntegerExpression index, Expression element) {
    FundamentalIntegerExpression one = FundamentalIntegerExpression.getConstant(1L);
    FreeVariable i = new FreeVariable();
    FundamentalIntegerExpression position = new FundamentalIntegerExpression(Diagram.TRUE, i);
    // index - 1 is the index of the inserted element; the elements from there on move up by one
    FundamentalIntegerExpression inserted = index.minus(one);
    OclExpression<?> before = sequence.element.substitute(sequence.variable, i);
    OclExpression<?> after = sequence.element.substitute(sequence.variable, position.minus(one).getExpression());
    OclExpression<?> newElement = position.lessThan(inserted).ifThenElse(before,
        position.isEqualTo(inserted).ifThenElse((OclExpression<?>) element, after));
    return withSequence(new IndexedSequence(sequence.size.plus(one), i, newElement));
  }

  /**
   * The position (from 1) of the first element equal to x; invalid if there is none.
   */
  public IntegerExpressionImpl indexOf(OclExpression<?> x) {
    FundamentalIntegerExpression one = FundamentalIntegerExpression.getConstant(1L);
    // index i counts 1 if no element up to i equals x, so the count is the first index of x
    IndexedSequence inner = sequence.copy();
    FundamentalIntegerExpression prefixSize = new FundamentalIntegerExpression(Diagram.TRUE, sequence.variable).plus(one);
    BooleanFundamentalExpression noX = new IndexedSequence(prefixSize, inner.variable, inner.element)
        .forAll(inner.element.isEqualTo(x).not());
    FundamentalIntegerExpression counted = FundamentalIntegerExpression.BUILDERINSTANCE.ifThenElse(
        noX, one, FundamentalIntegerExpression.getConstant(0L));
    FundamentalIntegerExpression index = sequence.collectNested(counted.createOclExpression(
        BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE)).sum().plus(one);
    return index.createOclExpression(BooleanFundamentalExpression.FALSE, includes(x).not());
  }

  private static class SequenceBuilder extends CollectionExpressionBuilderBase<
    SequenceCollection, SequenceCollection> {

    @Override
    protected SequenceCollection create(BagIterator<?> bag, BagIterator<?> set,
        IndexedSequence sequence, IndexedSequence orderedSet,
        ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
        FundamentalIntegerExpression collectionType) {
      return new SequenceCollection(bag, set, sequence, orderedSet, predicate);
    }
  }
}
