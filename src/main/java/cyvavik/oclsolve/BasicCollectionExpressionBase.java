/*
 * Represents an OCL collection symbolically as four parallel element representations (bag, set,
 * sequence and ordered set), an optional object-membership predicate, and an integer kind
 * expression whose value 0, 1, 2 or 3 selects which representation currently applies. Every
 * transforming operation rebuilds all parts together through the abstract create factory, so
 * subclasses fix the concrete result type. Membership, quantifiers and min/max iterate over a copy
 * of the set representation, while size, count and sum read the bag. select and collectNested copy
 * the collection first and then delegate to internal variants that rebuild each representation.
 * When a predicate is present, includes tests object membership through it instead of through the
 * set.
 */
package cyvavik.oclsolve;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * Base class for collection expressions of all kinds. Mostly contains the code required
 * for automatic flattening of collections as efficiently as possible. Realizes this by
 * maintaining different internal data structures that represent the contained elements,
 * depending on how - and in which form - they are added to the collection (e.g. a sequence
 * extended by another sequence will add the sequence representation, while a bag added
 * to a bag will be added to the internal bag representation).
 */
abstract class BasicCollectionExpressionBase<T extends BasicCollectionExpressionBase<T,U,C>, U extends WrappedExpression<?,?>,
        C extends BasicCollectionExpressionBase<C,?,?>>
        extends AbstractConstrainedExpression<T> implements BasicExpression<T,U> {
    /**
     * Element representation read by size, count and sum; when the kind is 2 its constraint is the
     * one that counts in getConstraint.
     */
    protected final BagIterator<?> bag;
    
    /**
     * Element representation that forAll, exists, min/max and includes without a predicate work
     * on; each iteration uses a copy of it.
     */
    protected final BagIterator<?> set;
    /**
     * Ordered representations compared with sequencesEqual; asSet and asOrderedSet reuse
     * orderedSet for the bag, sequence and ordered-set slots.
     */
    protected final IndexedSequence sequence;
    protected final IndexedSequence orderedSet;
    
    /**
     * Optional membership test for class-typed elements; null means membership is decided by the
     * set representation alone. It is conjoined with the filter in select, gets fresh variables in
     * copy, and is dropped by the builder's ifThenElse unless both branches carry one.
     */
    protected final ClassExpressionEncoding<BooleanFundamentalExpression> predicate;
 
    /**
     * Symbolic kind, compared against the four codes below; a value outside 0..3 matches no kind
     * case in getConstraint or isEqualTo.
     */
    protected final FundamentalIntegerExpression collectionType;
    
    /**
     * Kind codes held by collectionType; internalCollectNested maps 0 and 2 to bag (2) and 1 and 3
     * to sequence (3).
     */
    protected static final int SET_TYPE = 0;
    protected static final int ORDERED_SET_TYPE = 1;
    protected static final int BAG_TYPE = 2;
    protected static final int SEQUENCE_TYPE = 3;
    
    protected BasicCollectionExpressionBase(BagIterator<?> bag, BagIterator<?> set,
                                            IndexedSequence sequence, IndexedSequence orderedSet,
                                            ClassExpressionEncoding<BooleanFundamentalExpression> predicate,
                                            FundamentalIntegerExpression collectionType) {
        this.bag = bag;
        this.set = set;
        this.sequence = sequence;
        this.orderedSet = orderedSet;
        
        this.predicate = predicate;
        this.collectionType = collectionType;
    }

    /**
     * Convenience constructor for a fixed kind, wrapping the int code as a constant expression.
     */
    protected BasicCollectionExpressionBase(BagIterator<?> bag, BagIterator<?> set,
            IndexedSequence sequence,
            IndexedSequence orderedSet, ClassExpressionEncoding<BooleanFundamentalExpression> predicate, int collectionType) {
        this(bag, set, sequence, orderedSet, predicate, FundamentalIntegerExpression.getConstant(collectionType));
    }

    /**
     * Factory for a collection of the subclass's own type, used by substitute, copy, addConstraint
     * and internalSelect.
     */
    protected abstract T create(
            BagIterator<?> bag, BagIterator<?> set,  IndexedSequence sequence, IndexedSequence orderedSet,
            ClassExpressionEncoding<BooleanFundamentalExpression> predicate, FundamentalIntegerExpression collectionType);
    /**
     * Factory for the result of collectNested, whose type C can differ from T since collected
     * elements may be of another type; it takes no predicate.
     */
    protected abstract C createCollectNestedResult(
            BagIterator<?> bag, BagIterator<?> set,  IndexedSequence sequence, IndexedSequence orderedSet, FundamentalIntegerExpression collectionType);

    @Override
    public Set<FreeVariable> getFreeVariables() {
        // Gathers variables from all four representations, the predicate when present and the kind
        // expression; the LinkedHashSet drops duplicates and keeps first-seen order.
        Set<FreeVariable> freeVariables = new LinkedHashSet<FreeVariable>();
        freeVariables.addAll(bag.getFreeVariables());
        freeVariables.addAll(set.getFreeVariables());
        freeVariables.addAll(sequence.getFreeVariables());
        freeVariables.addAll(orderedSet.getFreeVariables());
        if (predicate != null) {
            freeVariables.addAll(predicate.getFreeVariables());
        }
        freeVariables.addAll(collectionType.getFreeVariables());
        
        return freeVariables;
    }

    @Override
    public T substitute(Map<FreeVariable, ? extends Diagram> substitution) {
        // Applies the substitution to every part, keeping a null predicate null.
        return create(bag.substitute(substitution), set.substitute(substitution), sequence.substitute(substitution), orderedSet.substitute(substitution),
                predicate == null ? null : predicate.substitute(substitution),
                collectionType.substitute(substitution));
    }

    public T copy() {
        // The kind expression is passed along unchanged, while the predicate gets fresh variables,
        // so a copy used in select or collectNested does not share the original predicate's
        // variables.
        return create(bag.copy(), set.copy(), sequence.copy(), orderedSet.copy(),
                predicate == null ? null : predicate.withFreshVariables(), collectionType);
    }
        
    @Override
    public T addConstraint(Diagram constraint) {
        // The constraint is pushed into every part so whichever kind is active carries it.
        return create(bag.addConstraint(constraint), set.addConstraint(constraint), sequence.addConstraint(constraint), orderedSet.addConstraint(constraint),
                predicate == null ? null : predicate.addConstraint(constraint), collectionType.addConstraint(constraint));
    }

    private Diagram typeConstraint(int type) {
        // Diagram-level counterpart of hasType, used only in getConstraint.
        return collectionType.getExpression().equalTo(Diagram.constant(type));
    }

    @Override
    public Diagram getConstraint() {
        // Only the representation matching the current kind contributes: with kind 2 the
        // disjunction reduces to bag.getConstraint() and the other three are ignored.
        Diagram constraint = typeConstraint(SET_TYPE).and(set.getConstraint())
                .or(typeConstraint(ORDERED_SET_TYPE).and(orderedSet.getConstraint()))
                .or(typeConstraint(BAG_TYPE).and(bag.getConstraint()))
                .or(typeConstraint(SEQUENCE_TYPE).and(sequence.getConstraint()));
        // The kind expression's own constraint must hold whatever the kind.
        return collectionType.getConstraint().and(constraint);
    }

    public BooleanFundamentalExpression isEqualTo(BasicCollectionExpressionBase<?, ?,?> c) {
        // Both collections must have the same kind; after that only this collection's kind is
        // tested, since equal kinds make testing the other's redundant.
        BooleanFundamentalExpression typeEquals = collectionType.isEqualTo(c.collectionType);
        
        // Sets compare by mutual inclusion, ignoring multiplicity; ordered sets and sequences use
        // sequencesEqual and bags use bagsEqual on the matching representations.
        BooleanFundamentalExpression actSetsEqual = hasType(SET_TYPE).and(setsEqual(c));
        BooleanFundamentalExpression actOrderedSetEqual = hasType(ORDERED_SET_TYPE).and(orderedSet.sequencesEqual(c.orderedSet));
        BooleanFundamentalExpression actBagsEqual = hasType(BAG_TYPE).and(bag.bagsEqual(c.bag));
        BooleanFundamentalExpression actSequencesEqual = hasType(SEQUENCE_TYPE).and(sequence.sequencesEqual(c.sequence));
        
        return typeEquals.and(actSetsEqual
                .or(actOrderedSetEqual)
                .or(actBagsEqual)
                .or(actSequencesEqual));
    }

    private BooleanFundamentalExpression setsEqual(BasicCollectionExpressionBase<?,?,?> c) {
        // Equal as sets when each includes every element of the other; {1,2} and {2,1} pass both
        // checks.
        return includesAll(c).and(c.includesAll(this));
    }

    public FundamentalIntegerExpression size() {
        // Read from the bag so that repeated elements count toward the size.
        return bag.getSize();
    }

    public BooleanFundamentalExpression isEmpty() {
        // A forAll whose body is always FALSE holds only vacuously, so the result is true exactly
        // when there is no element to test.
        return forAll(new OclConverter<BooleanFundamentalExpression>() {
            @Override
            public BooleanFundamentalExpression convert(OclExpression<?> o) {
                return BooleanFundamentalExpression.FALSE;
            }});
    }

    public BooleanFundamentalExpression includes(final OclExpression<?> element) {
        // Quickly decide inclusion for collections without ClassTypeExpressionImpls
        if (predicate == null) {
            return set.includes(element);
        }

        // With a predicate present, only class-typed elements can be members; any other element
        // gives FALSE.
        if (!(element instanceof ClassTypeExpressionImpl)) {
            return BooleanFundamentalExpression.FALSE;
        }

        // Membership comes from evaluating the predicate on the element's typed object expression
        // rather than from searching the set representation.
        final TypedObjectExpression objExpr = ((ClassTypeExpressionImpl) element).getBasicExpression();
        
        return predicate.fromObjectExpression(objExpr)
                // return TypedObject only if the expression is defined
                .and(element.basicIsUndefined().not());
    }

    public BooleanFundamentalExpression excludes(final OclExpression<?> element) {
        // Plain negation of includes, so a non-class element of a predicate-carrying collection is
        // always excluded.
        return includes(element).not();
    }

    public BooleanFundamentalExpression includesAll(BasicCollectionExpressionBase<?,?,?> c) {
        // Quantifies over c's elements and tests each against this collection; an empty c gives
        // true.
        return c.forAll(new OclConverter<BooleanFundamentalExpression>() {
            @Override
            public BooleanFundamentalExpression convert(OclExpression<?> o) {
                return BasicCollectionExpressionBase.this.includes(o);
            }});
    }

    public BooleanFundamentalExpression excludesAll(BasicCollectionExpressionBase<?,?,?> c) {
        // True when no element of c is in this collection; an empty c gives true.
        return c.forAll(new OclConverter<BooleanFundamentalExpression>() {
            @Override
            public BooleanFundamentalExpression convert(OclExpression<?> o) {
                return BasicCollectionExpressionBase.this.excludes(o);
            }});
    }

    public FundamentalIntegerExpression count(OclExpression<?> element) {
        // Reads the bag representation, where repeated elements are kept.
        return bag.count(element);
    }

    public FundamentalIntegerExpression sum() {
        return bag.sum();
    }

    /**
     * Picks one symbolic element of the set and constrains it to be less than or equal to every
     * element, which makes it the minimum. Only the picked element is checked to be an integer; a
     * non-integer gives INVALID.
     */
    public IntegerExpression min() {
        // TODO: we could do more efficient iteration over the set. Min/max should be done using a minimum value expression 
        OclExpression<?> element = set.internalAny();
        
        if (!(element instanceof IntegerExpressionImpl)) { // TODO: do we have to check all elements? 
            return ExpressionFactory.INVALID;
        }

        final IntegerExpressionImpl integerElement = (IntegerExpressionImpl) element;

        // TODO: the forAll expression looks a bit clumsy
        BooleanFundamentalExpression elementIsMin = forAll(new OclConverter<BooleanFundamentalExpression>() {
            @Override
            public BooleanFundamentalExpression convert(OclExpression<?> o) {
                // The cast relies on every element being an IntegerExpressionImpl, since only the
                // picked element was checked.
                return integerElement.getBasicExpression()
                        .leq(((IntegerExpressionImpl) o).getBasicExpression());
            }});

        // INVALID unless existsMinMax holds; for {3, 1, 4} the picked element is constrained to
        // the value 1.
        return (IntegerExpression) existsMinMax().ifThenElse(integerElement.addConstraint(elementIsMin), NullOrInvalidExpression.INVALID);
    }

    /**
     * Mirror of min using geq, so the picked element is constrained to be at least every element.
     */
    public IntegerExpression max() {
        // TODO: we could do more efficient iteration over the set. Min/max should be done using a minimum value expression 
        OclExpression<?> element = set.internalAny();

        if (!(element instanceof IntegerExpressionImpl)) { // TODO: do we have to check all elements? 
            return ExpressionFactory.INVALID;
        }

        final IntegerExpressionImpl integerElement = (IntegerExpressionImpl) element;

        // TODO: the forAll expression looks a bit clumsy
        BooleanFundamentalExpression elementIsMin = forAll(new OclConverter<BooleanFundamentalExpression>() {
            @Override
            public BooleanFundamentalExpression convert(OclExpression<?> o) {
                return integerElement.getBasicExpression()
                        .geq(((IntegerExpressionImpl) o).getBasicExpression());
            }});

        return (IntegerExpression) existsMinMax().ifThenElse(integerElement.addConstraint(elementIsMin), NullOrInvalidExpression.INVALID);
    }

    private BooleanFundamentalExpression existsMinMax() {
        // Min and max are defined only for a non-empty collection whose elements are all defined.
        return isEmpty().not().and(forAll(new OclConverter<BooleanFundamentalExpression>() {
            @Override
            public BooleanFundamentalExpression convert(OclExpression<?> o) {
                return o.basicIsUndefined().not();
            }}));
    }

    public T excluding(final OclExpression<?> element) {
        // Keeps every element not equal to the given one, so all occurrences are removed; the
        // result keeps this collection's kind.
        return select(new OclConverter<BooleanFundamentalExpression>() {
            @Override
            public BooleanFundamentalExpression convert(OclExpression<?> o) {
                return o.isEqualTo(element).not();
            }});
    }

    public BasicCollectionExpressionBase<?, ?,?> flatten() {
        // Kind 0 flattens through the set view and every other kind through the bag view; the two
        // results are merged by the plain-collection builder under the kind condition.
        return PlainCollection.PlainCollectionBuilder.BUILDERINSTANCE
                .ifThenElse(hasType(SET_TYPE), asSet().flatten(), asBag().flatten());
    }

    public BagCollection asBag() {
        // The as* views share the representations and the predicate with this collection; nothing
        // is copied. Sets and ordered sets take the ordered-set representation, which has no
        // repeated element, for their bag and sequence.
        return new BagCollection(bag, set, sequence, orderedSet, predicate);
    }

    public SequenceCollection asSequence() {
        // Like asBag, a view over the same parts with the predicate kept.
        return new SequenceCollection(bag, set, sequence, orderedSet, predicate);
    }

    public SetCollection asSet() {
        return new SetCollection(orderedSet, set, orderedSet, orderedSet, predicate);
    }

    public OrderedSetCollection asOrderedSet() {
        // Same slots as asSet; only the resulting class differs.
        return new OrderedSetCollection(orderedSet, set, orderedSet, orderedSet, predicate);
    }
    
    public OrderedSetCollection internalAsOrderedSet() {
        // uses the sequence representation as the ordered set representation
        return new OrderedSetCollection(bag, set, sequence, sequence, predicate);
    }

    private BooleanFundamentalExpression hasType(int type) {
        // A symbolic comparison rather than a Java test, so the kind can stay open until the
        // solver fixes it.
        return collectionType.isEqualTo(FundamentalIntegerExpression.getConstant(type));
    }
    
    /**
     * Returns true if the given predicate holds for all elements in the collection.
     */
    public BooleanFundamentalExpression forAll(OclConverter<BooleanFundamentalExpression> predicate) {
        // iterate over a copy of the set representation
        BagIterator<?> setIterator = set.copy();
        
        // The converter runs once, on the copy's symbolic element, and the resulting condition is
        // handed to the copy's forAll; converters must therefore build expressions over their
        // argument rather than inspect concrete values.
        return setIterator.forAll(predicate.convert(setIterator.getElement()));
    }

    /**
     * Returns true if the given predicate holds for at least one element in the collection.
     */
    public BooleanFundamentalExpression exists(OclConverter<BooleanFundamentalExpression> predicate) {
        // iterate over a copy of the set representation
        BagIterator<?> setIterator = set.copy();
        
        // Same single conversion as forAll, handed to the copy's existential quantifier.
        return setIterator.exists(predicate.convert(setIterator.getElement()));
    }

    public C collectNested(OclConverter<OclExpression<?>> converter) {
        // Works on a copy so the conversion never touches this collection's representations or
        // predicate variables.
        return copy().internalCollectNested(converter);
    }
    
    C internalCollectNested(OclConverter<OclExpression<?>> converter) {
        // Each representation converts its own element, since the element variables differ per
        // representation.
        BagIterator<?> collectedBag = bag.collectNested(converter.convert(bag.getElement()));
        BagIterator<?> collectedSet = set.collectNested(converter.convert(set.getElement()));
        IndexedSequence collectedSequence = sequence.collectNested(converter.convert(sequence.getElement()));
        // Order-preserving kinds give a sequence and the others a bag: kind 1 becomes 3 and kind 0
        // becomes 2, so results that coincide are not merged into one.
        BooleanFundamentalExpression noReorder = hasType(SEQUENCE_TYPE).or(hasType(ORDERED_SET_TYPE));
        FundamentalIntegerExpression type =
                FundamentalIntegerExpression
                .BUILDERINSTANCE
                .ifThenElse(noReorder, FundamentalIntegerExpression.getConstant(SEQUENCE_TYPE),
                        FundamentalIntegerExpression.getConstant(BAG_TYPE));

        // The ordered-set slot is derived from the collected set, not from the old ordered-set
        // representation.
        return createCollectNestedResult(collectedBag, collectedSet, collectedSequence, collectedSet.asOrderedSet(), type);
    }

    public T select(
            OclConverter<BooleanFundamentalExpression> converter) {
        // Copies first, as collectNested does.
        return copy().internalSelect(converter);
    }
    
    public OclExpression<?> internalAny() {
        // An arbitrary symbolic element of the set representation, as min and max use it.
        return set.internalAny();
    }
    
    T internalSelect(
            OclConverter<BooleanFundamentalExpression> converter) {
        // Only bag and set are filtered; the sequence and ordered-set slots are rebuilt from them
        // below.
        BagIterator<?> selectedBag = bag.select(converter.convert(bag.getElement()));
        BagIterator<?> selectedSet = set.select(converter.convert(set.getElement()));
        ClassExpressionEncoding<BooleanFundamentalExpression> selectedPredicate = null;
        if (predicate != null) {
            // The filter is also applied to the predicate's own element and conjoined, so includes
            // on the result demands both the old membership and the filter.
            selectedPredicate = ClassExpressionEncoding
                    .conjunction(predicate, converter.convert(predicate.toOclExpression()));
        }

        // The kind is kept, so selecting from a sequence yields a sequence.
        return create(selectedBag, selectedSet, selectedBag.asSequence(), selectedSet.asOrderedSet(), selectedPredicate, collectionType);
    }

    BagIterator<?> getBagRepresentation(boolean preferBag) {
        // we prefer a Bag representation if available
        return preferBag ? bag : set;
    }

    /**
     * Builds conditional collections of one concrete type; subclasses supply create.
     */
    protected static abstract class CollectionExpressionBuilderBase<T extends BasicCollectionExpressionBase<?, ?,?>,
            R extends T>
            implements Conditionable<T> {

        @Override
        public Conditionable<? super T> commonSuperType(Conditionable<?> other) {
            // Identical builders share the type; any other pair falls back to the plain-collection
            // builder.
            if (this == other) {
                return this;
            }

            return PlainCollection.PlainCollectionBuilder.BUILDERINSTANCE;
        }

        @Override
        public R ifThenElse(BooleanFundamentalExpression condition, T then, T else_) {
            // Each part, including the kind, is merged separately under the same condition.
            BagIterator<?> bag = BagIterator.ifThenElse(condition, then.bag, else_.bag);
            BagIterator<?> set = BagIterator.ifThenElse(condition, then.set, else_.set);
            
            IndexedSequence sequence = IndexedSequence.ifThenElse(condition, then.sequence, else_.sequence);
            IndexedSequence orderedSet = IndexedSequence.ifThenElse(condition, then.orderedSet, else_.orderedSet);
            
            FundamentalIntegerExpression type = FundamentalIntegerExpression.BUILDERINSTANCE.ifThenElse(condition, then.collectionType, else_.collectionType);
            
            ClassExpressionEncoding<BooleanFundamentalExpression> predicate = null;
            // The predicate survives only if both branches have one; otherwise includes on the
            // result falls back to the set representation for both branches.
            if (then.predicate != null && else_.predicate != null) {
                predicate = new ClassExpressionEncoding<>(
                        BooleanFundamentalExpression.BUILDERINSTANCE, condition, then.predicate, else_.predicate);
            }
            
            return create(bag, set, sequence, orderedSet, predicate, type);
        }

        protected abstract R create(
                BagIterator<?> bag, BagIterator<?> set,  IndexedSequence sequence, IndexedSequence orderedSet,
                ClassExpressionEncoding<BooleanFundamentalExpression> predicate, FundamentalIntegerExpression type);
    }

    protected ClassExpressionEncoding<BooleanFundamentalExpression> getFlattenedPredicate() {
        // Applies only when the elements are collections whose base carries a predicate; otherwise
        // null.
        if (!(set.getElement() instanceof CollectionOclExpression)) {
            return null;
        }
        
        BasicCollectionExpressionBase<?,?,?> base = ((CollectionOclExpression<?>) set.getElement()).getCollectionBaseRepresentation();
        
        if (base.predicate == null) {
            return null;
        }
        
        // Fresh variables keep the inner predicate apart from the element collections' own
        // variables.
        ClassExpressionEncoding<BooleanFundamentalExpression> newPredicate = base.predicate.withFreshVariables();
        
        // The new predicate holds for an object when some element collection of this set admits
        // it, which is the membership test for the flattened union.
        return newPredicate.withExpression(
                set.exists(newPredicate.fromObjectExpression(newPredicate.toObjectExpression())), false);
    }
}
