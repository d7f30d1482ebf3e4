/*
 * Describes set values: the element classifier and size bounds go to BoundedCollectionClassifier,
 * fromSequence builds a SetCollection from one indexed sequence, and validity requires its
 * elements to be distinct.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;

/**
 * Class for unique unordered collections (sets).
 *
 */
class SetClassifier extends BoundedCollectionClassifier<SetCollection> {

    public SetClassifier(Classifier<? extends OclExpression<?>> elementClassifier,
            BigInteger min, BigInteger max) {
        super(elementClassifier, min, max);
    }

    @Override
    public SetCollection fromSequence(IndexedSequence sequence) {
        // One sequence backs all four representations, as in UniqueClassifier.
        return new SetCollection(sequence, sequence, sequence, sequence, null);
    }

    @Override
    Conditionable<SetCollection> getType() {
        return SetCollection.BUILDERINSTANCE;
    }

    @Override
    public BooleanFundamentalExpression validity(SetCollection expression) {
        return expression.sequence.isUnique(expression.sequence.getElement());
    }
}
