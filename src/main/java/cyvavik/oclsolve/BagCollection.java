/*
 * A bag-kind basic collection that carries four encodings of the same elements: a bag iterator, a
 * set iterator, a sequence and an ordered set, plus an optional predicate, with its kind fixed to
 * BAG_TYPE. The base class builds derived bags through create and createCollectNestedResult. Union
 * and flatten first rebuild the bag and set iterators, then derive the sequence from the new bag
 * and the ordered set from the new set, so the four encodings stay in step. Evaluation reads only
 * the bag iterator.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import cyvavik.dd.FreeVariable;

/**
 * A bag. Evaluation reads the bag iterator and keeps repeated elements.
 */
class BagCollection extends BasicCollectionExpressionBase<BagCollection, BagExpressionImpl, BagCollection> {

  /**
   * Shared builder that getBuilder hands out for conditional choices between bags.
   */
  static final Conditionable<BagCollection> BUILDERINSTANCE = new BagBuilder();

  public BagCollection(BagIterator<?> bag, BagIterator<?> set,
      IndexedSequence sequence, IndexedSequence orderedSet,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate) {
    super(bag, set, sequence, orderedSet, predicate, BAG_TYPE);
  }

  @Override
  protected BagCollection create(BagIterator<?> bag, BagIterator<?> set,
      IndexedSequence sequence, IndexedSequence orderedSet,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
      FundamentalIntegerExpression collectionType) {
    // The collectionType argument is dropped, so every result is a bag again.
    return new BagCollection(bag, set, sequence, orderedSet, predicate);
  }

  @Override
  protected BagCollection createCollectNestedResult(BagIterator<?> bag,
      BagIterator<?> set, IndexedSequence sequence,
      IndexedSequence orderedSet, FundamentalIntegerExpression collectionType) {
    // A collectNested result carries no predicate.
    return new BagCollection(bag, set, sequence, orderedSet, null);
  }

  @Override
  public BagExpressionImpl createOclExpression(
      BooleanFundamentalExpression isNull, BooleanFundamentalExpression isInvalid) {
    return new BagExpressionImpl(isNull, isInvalid, this);
  }

  @Override
  public List<?> evaluate(Map<FreeVariable, BigInteger> assignment) {
    return bag.evaluate(assignment);
  }

  @Override
  public Conditionable<BagCollection> getBuilder() {
    return BUILDERINSTANCE;
  }

  /**
   * Union with a bag or a set; every element keeps its count from both sides.
   */
  public BagCollection union(BasicCollectionExpressionBase<?, ?, ?> that) {
    BagIterator<?> resultBag = bag.union(that.bag);
    BagIterator<?> resultSet = set.union(that.set);
    // The result's predicate is the disjunction of both predicates. Its sequence and ordered set
    // are read from the new bag and the new set rather than combined separately.
    return new BagCollection(resultBag, resultSet, resultBag.asSequence(), resultSet.asOrderedSet(),
        ClassExpressionEncoding.disjunction(predicate, that.predicate));
  }

  @Override
  public BagCollection flatten() {
    // Only bags whose elements are collections change.
    if (bag.getElement() instanceof CollectionOclExpression<?>) {
      BagIterator<?> newBag = bag.flatten(true);
      BagIterator<?> newSet = set.flatten(false);
      return new BagCollection(newBag, newSet, newBag.asSequence(), newSet.asOrderedSet(),
          getFlattenedPredicate());
    }
    // A bag whose elements are not collections is returned as the same instance.
    return this;
  }

  private static class BagBuilder extends CollectionExpressionBuilderBase<BagCollection, BagCollection> {

    @Override
    protected BagCollection create(BagIterator<?> bag, BagIterator<?> set,
        IndexedSequence sequence, IndexedSequence orderedSet,
        ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
        FundamentalIntegerExpression collectionType) {
      // As in create above, any collectionType is ignored, so every value built here is a bag.
      return new BagCollection(bag, set, sequence, orderedSet, predicate);
    }
  }
}
