/*
 * A basic collection whose kind (set, ordered set, bag or sequence) is an integer expression
 * decided by the solution rather than fixed by the class. It carries the same four encodings as
 * the fixed kinds. Unlike BagCollection, it passes collectionType through every constructor path,
 * so the results of create, collectNested and the builder keep the undecided kind. evaluate reads
 * only the encoding that matches the kind the assignment picks.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.Map;

import cyvavik.dd.FreeVariable;

/**
 * A collection whose kind is known only from the solution: the common type when ifThenElse mixes
 * kinds. The kind is held in collectionType.
 */
class PlainCollection extends BasicCollectionExpressionBase<PlainCollection, OclCollectionExpression, PlainCollection> {

  public PlainCollection(BagIterator<?> bag, BagIterator<?> set,
      IndexedSequence sequence, IndexedSequence orderedSet,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
      FundamentalIntegerExpression collectionType) {
    super(bag, set, sequence, orderedSet, predicate, collectionType);
  }

  @Override
  protected PlainCollection create(BagIterator<?> bag, BagIterator<?> set,
      IndexedSequence sequence, IndexedSequence orderedSet,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
      FundamentalIntegerExpression collectionType) {
    return new PlainCollection(bag, set, sequence, orderedSet, predicate, collectionType);
  }

  @Override
  protected PlainCollection createCollectNestedResult(BagIterator<?> bag,
      BagIterator<?> set, IndexedSequence sequence,
      IndexedSequence orderedSet, FundamentalIntegerExpression collectionType) {
    // The collectNested result has no predicate but keeps the kind expression.
    return new PlainCollection(bag, set, sequence, orderedSet, null, collectionType);
  }

  @Override
  public OclCollectionExpression createOclExpression(
      BooleanFundamentalExpression isNull, BooleanFundamentalExpression isInvalid) {
    return new OclCollectionExpression(isNull, isInvalid, this);
  }

  @Override
  public Object evaluate(Map<FreeVariable, BigInteger> assignment) {
    // Each kind reads its own representation, as the collection of that kind does.
    switch (collectionType.evaluate(assignment)) {
    case SET_TYPE:
      // A set is evaluated from the set iterator and copied into a LinkedHashSet, which drops
      // repeats while keeping first-seen order.
      return new LinkedHashSet<Object>(set.evaluate(assignment));
    case ORDERED_SET_TYPE:
      return orderedSet.evaluate(assignment);
    case BAG_TYPE:
      return bag.evaluate(assignment);
    // Any kind value not matched above reads the sequence encoding.
    default:
      return sequence.evaluate(assignment);
    }
  }

  @Override
  public Conditionable<BasicCollectionExpressionBase<?, ?, ?>> getBuilder() {
    // One builder, typed over all basic collections, serves as the common builder for this class.
    return PlainCollectionBuilder.BUILDERINSTANCE;
  }

  static class PlainCollectionBuilder extends CollectionExpressionBuilderBase<
    BasicCollectionExpressionBase<?, ?, ?>, PlainCollection> {

    static final PlainCollectionBuilder BUILDERINSTANCE = new PlainCollectionBuilder();

    /**
     * The private constructor keeps BUILDERINSTANCE the only instance.
     */
    private PlainCollectionBuilder() {
    }

    @Override
    protected PlainCollection create(BagIterator<?> bag, BagIterator<?> set,
        IndexedSequence sequence, IndexedSequence orderedSet,
        ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
        FundamentalIntegerExpression collectionType) {
      return new PlainCollection(bag, set, sequence, orderedSet, predicate, collectionType);
    }
  }
}
