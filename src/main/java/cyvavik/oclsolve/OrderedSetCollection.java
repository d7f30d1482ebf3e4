/*
 * Ordered-set collection expression built from bag, set, ordered-set and sequence iterator views
 * plus an optional class predicate. Evaluation reads the ordered-set view, and collectNested
 * produces a sequence. Sub-ranges and reversal go through the sequence form, and the resulting
 * sequence fills both the ordered-set and sequence views. A shared builder rebuilds instances when
 * they are combined under a condition.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;

import cyvavik.dd.FreeVariable;

class OrderedSetCollection extends BasicCollectionExpressionBase<
  OrderedSetCollection, OrderedSetExpressionImpl, SequenceCollection> {  
  
  static final Conditionable<OrderedSetCollection> BUILDERINSTANCE = new OrderedSetBuilder();

  public OrderedSetCollection(BagIterator<?> bag,
      BagIterator<?> set, IndexedSequence orderedSet,
      IndexedSequence sequence, ClassExpressionEncoding<BooleanFundamentalExpression> predicate) {
    super(bag, set, orderedSet, sequence, predicate, 1);
  }

  @Override
  protected OrderedSetCollection create(BagIterator<?> bag,
      BagIterator<?> set, IndexedSequence orderedSet,
      IndexedSequence sequence,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
      FundamentalIntegerExpression upperBound) {
    // The upperBound argument is not used; the instance is rebuilt from the views and the
    // predicate alone.
    return new OrderedSetCollection(bag, set, orderedSet, sequence, predicate);
  }

  @Override
  protected SequenceCollection createCollectNestedResult(
      BagIterator<?> bag, BagIterator<?> set, IndexedSequence orderedSet,
      IndexedSequence sequence, FundamentalIntegerExpression size) {
    // Collected values may repeat, so the result is a sequence without a predicate, and the size
    // argument is not passed on.
    return new SequenceCollection(bag, set, orderedSet, sequence, null);
  }

  @Override
  public OrderedSetExpressionImpl createOclExpression(
      BooleanFundamentalExpression isNull, BooleanFundamentalExpression isInvalid) {
    return new OrderedSetExpressionImpl(isNull, isInvalid, this);
  }

  @Override
  public List<?> evaluate(Map<FreeVariable, BigInteger> assignment) {
    return orderedSet.evaluate(assignment);
  }

  @Override
  public Conditionable<OrderedSetCollection> getBuilder() {
    return BUILDERINSTANCE;
  }

  public OclExpression<?> at(FundamentalIntegerExpression index){
    // Index access goes through the ordered-set view.
    return orderedSet.at(index);
  }
  
  public OrderedSetCollection subOrderedSet(
      FundamentalIntegerExpression lower, FundamentalIntegerExpression upper){
    // Slicing a duplicate-free sequence keeps it duplicate-free, so the slice can serve as both
    // the ordered-set view and the sequence view.
    SequenceCollection seq = asSequence().subSequence(lower, upper);
    return new OrderedSetCollection(seq.bag, seq.set, seq.sequence, seq.sequence, seq.predicate);
  }
  
  public OrderedSetCollection reverse(){
    // Reversal keeps elements distinct, so the reversed sequence likewise fills both the
    // ordered-set and sequence views.
    SequenceCollection seq = asSequence().reverse();
    return new OrderedSetCollection(seq.bag, seq.set, seq.sequence, seq.sequence, seq.predicate);
  }
  
  /**
   * Builder used for conditional construction of ordered sets. Like create above, it does not use
   * the upper bound argument.
   */
  private static class OrderedSetBuilder extends CollectionExpressionBuilderBase<
    OrderedSetCollection, OrderedSetCollection>{  
    
    @Override
    protected OrderedSetCollection create(BagIterator<?> bag,
        BagIterator<?> set, IndexedSequence orderedSet,
        IndexedSequence sequence,
        ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
        FundamentalIntegerExpression upperBound) {
      return new OrderedSetCollection(bag, set, orderedSet, sequence, predicate);
    }
  }
}
