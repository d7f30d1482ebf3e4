package cyvavik.oclsolve;

import java.math.BigInteger;

/**
 * Class for sequences: elements may repeat and keep their order.
 */
class SequenceClassifier extends BoundedCollectionClassifier<SequenceCollection> {

  public SequenceClassifier(Classifier<? extends OclExpression<?>> elementClassifier,
      BigInteger lowerBound, BigInteger upperBound) {
    super(elementClassifier, lowerBound, upperBound);
  }

  @Override
  public SequenceCollection fromSequence(IndexedSequence seq) {
    // As for bags, only the ordered-set encoding is derived.
    return new SequenceCollection(seq, seq, seq, SequenceCollection.orderedSetOf(seq), null);
  }

  @Override
  Conditionable<SequenceCollection> getType() {
    return SequenceCollection.BUILDERINSTANCE;
  }

  @Override
  protected BooleanFundamentalExpression validity(SequenceCollection sequence) {
    // Every sequence value is accepted.
    return BooleanFundamentalExpression.TRUE;
  }
}
