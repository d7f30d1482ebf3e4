/*
 * Set collection expression built from four iterator views plus an optional class predicate.
 * Evaluation reads the set view into a LinkedHashSet, and collectNested produces a bag. Union with
 * a bag goes through asBag. Union with a set, and flattening, rebuild every view from the
 * resulting set iterator, whose ordered-set form serves as the bag, ordered-set and sequence
 * views.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.FreeVariable;

class SetCollection extends BasicCollectionExpressionBase<SetCollection, SetExpressionImpl, BagCollection>{

  static final Conditionable<SetCollection> BUILDERINSTANCE = new SetBuilder();
  
  public SetCollection(BagIterator<?> bag, BagIterator<?> set,
      IndexedSequence orderedSet, IndexedSequence sequence,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate) {
    super(bag, set, orderedSet, sequence, predicate, 0);
  }

  @Override
  protected SetCollection create(BagIterator<?> bag,
      BagIterator<?> set, IndexedSequence orderedSet,
      IndexedSequence sequence,
      ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
      FundamentalIntegerExpression upperBound) {
    return new SetCollection(bag, set, orderedSet, sequence, predicate);
  }

  @Override
  protected BagCollection createCollectNestedResult(BagIterator<?> bag,
      BagIterator<?> set, IndexedSequence orderedSet,
      IndexedSequence sequence, FundamentalIntegerExpression size) {
    // Collected values may repeat, so collectNested gives a bag with no predicate.
    return new BagCollection(bag, set, orderedSet, sequence, null);
  }

  @Override
  public SetExpressionImpl createOclExpression(
      BooleanFundamentalExpression isNull,
      BooleanFundamentalExpression isInvalid) {
    return new SetExpressionImpl(isNull, isInvalid, this);
  }

  @Override
  public Set<?> evaluate(Map<FreeVariable, BigInteger> assignment) {
    // The LinkedHashSet drops any repeats the set iterator yields and keeps the order in which
    // elements first appear.
    return new LinkedHashSet<Object>(set.evaluate(assignment));
  }

  @Override
  public Conditionable<SetCollection> getBuilder() {
    return BUILDERINSTANCE;
  }
  
  public BagCollection union(BagCollection that){
    // A set joined with a bag yields a bag, so this set is turned into a bag first.
    return asBag().union(that);
  }
  
  public SetCollection union(SetCollection that){
    // The two set iterators are joined, the ordered-set form of the result fills the other views,
    // and the predicates are combined by disjunction.
    BagIterator<?> resultSet = set.union(that.set);
    IndexedSequence resultSeq = resultSet.asOrderedSet();
    return new SetCollection(resultSeq, resultSet, resultSeq, resultSeq, 
        ClassExpressionEncoding.disjunction(predicate, that.predicate));
  }

  @Override
  public SetCollection flatten() {
    // Only sets whose elements are collections are flattened; a set of plain values is returned
    // unchanged.
    if(set.getElement() instanceof CollectionOclExpression<?>){
      BagIterator<?> newSet = set.flatten(false);
      IndexedSequence newSeq = newSet.asOrderedSet();
      // Flattening uses preferBag false, and the flattened ordered-set form fills the bag,
      // ordered-set and sequence views.
      return new SetCollection(newSeq, newSet, newSeq, newSeq, getFlattenedPredicate());
    }
    else{
      return this;
    }
  }
  
  private static class SetBuilder extends CollectionExpressionBuilderBase<
    SetCollection, SetCollection>{  
    
    @Override
    protected SetCollection create(BagIterator<?> bag,
        BagIterator<?> set, IndexedSequence orderedSet,
        IndexedSequence sequence,
        ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
        FundamentalIntegerExpression upperBound) {
      return new SetCollection(bag, set, orderedSet, sequence, predicate);
    }
  }
}
