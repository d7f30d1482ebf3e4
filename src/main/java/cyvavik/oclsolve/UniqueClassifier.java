/*
 * Builds ordered-set collections from one indexed sequence and accepts them only when that
 * sequence has no repeated element.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;

/**
 * Class for unique sequences (and thus sets).
 *
 */
class UniqueClassifier extends BoundedCollectionClassifier<OrderedSetCollection> {

    public UniqueClassifier(Classifier<? extends OclExpression<?>> elementClassifier,
            BigInteger min, BigInteger max) {
        super(elementClassifier, min, max);
    }

    @Override
    public OrderedSetCollection fromSequence(IndexedSequence sequence) {
        // All four slots are the same sequence, and there is no predicate.
        return new OrderedSetCollection(sequence, sequence, sequence, sequence, null);
    }

    @Override
    Conditionable<OrderedSetCollection> getType() {
        return OrderedSetCollection.BUILDERINSTANCE;
    }

    @Override
    public BooleanFundamentalExpression validity(OrderedSetCollection expression) {
        // Validity rests on the sequence slot alone.
        return expression.sequence.isUnique(expression.sequence.getElement());
    }
}
