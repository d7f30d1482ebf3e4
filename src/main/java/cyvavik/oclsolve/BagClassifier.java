/*
 * Classifier for bag-valued expressions within given size bounds. Any arrangement of elements is a
 * valid bag, so validity is always TRUE.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;

class BagClassifier extends BoundedCollectionClassifier<BagCollection>{  

  public BagClassifier(Classifier<? extends OclExpression<?>> elementClassifier,
      BigInteger lowerBound, BigInteger upperBound) {
    super(elementClassifier, lowerBound, upperBound);
  }
  
  @Override
  public BagCollection fromSequence(IndexedSequence seq) {
    // The one sequence supplies the bag, set and sequence views, and its asOrderedSet form
    // supplies the ordered-set view. No predicate is attached.
    return new BagCollection(seq, seq, seq, seq.asOrderedSet(), null);
  }

  @Override
  Conditionable<BagCollection> getType() {
    return BagCollection.BUILDERINSTANCE;
  }

  @Override
  protected BooleanFundamentalExpression validity(BagCollection bag) {
    return BooleanFundamentalExpression.TRUE;
  }
}
