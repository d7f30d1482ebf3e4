/*
 * Encodes a symbolic bag with decision diagrams: a size, an iteration variable ranging over
 * positions 0 to size minus one, and a filter that decides which positions are present.
 * Quantifiers are built from the filter and that bound, and `includes`, `count`, `getSize`,
 * `isUnique` and the equality checks are derived from them. Subclasses supply the element,
 * copying, union, selection, nesting, flattening and qualified position variables. The inner
 * `Position` class is a chosen position with its own constraint. Its `select` substitutes that
 * choice for the enclosing bag's iteration variable.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

abstract class BagIterator<T extends BagIterator<T>> extends AbstractConstrainedExpression<T> {

    /**
     * Number of iteration positions; `upperBound` derives the last position from it.
     */
    protected FundamentalIntegerExpression size;
    /**
     * Stands for the current position in element, filter and size expressions.
     */
    protected FreeVariable variable;
	/**
	 * Positions where the filter is false are skipped by `forAll`.
	 */
	protected BooleanFundamentalExpression filter;
    /**
     * Used by `getSize` after each position is mapped to the constant one.
     */
    protected abstract FundamentalIntegerExpression sum();

    protected BagIterator(FundamentalIntegerExpression size, FreeVariable variable, BooleanFundamentalExpression filter) {
        this.size = size;
        this.variable = variable;
        this.filter = filter;
    }

    @Override
    public abstract List<Object> evaluate(Map<FreeVariable, BigInteger> map);

    public abstract BagIterator<?> copy();

    public abstract OclExpression<?> getElement();

    /**
     * The constraint collects the size constraint, the filter constraint at every position and the
     * body constraint at every kept position. The value requires the body at every kept position.
     */
    public BooleanFundamentalExpression forAll(BooleanFundamentalExpression body) {
        Diagram newConstraint = size.getConstraint()
            .and(filter.getConstraint().forall(variable, Diagram.FALSE, upperBound()))
            .and(forAll(body.getConstraint()));
        return new BooleanFundamentalExpression(newConstraint, forAll(body.getExpression()));
    }

    protected Diagram forAll(Diagram predicate) {
    	// Quantifies the variable from zero to `upperBound`. Positions failing the filter satisfy
    	// the implication trivially.
    	return filter.getExpression().implies(predicate).forall(variable, Diagram.FALSE, upperBound());
    }
    
    protected Diagram upperBound() {
    	// `Diagram.TRUE` acts as one here, so this is the inclusive last position. For example,
    	// size 3 gives positions 0, 1 and 2.
    	return size.getExpression().minus(Diagram.TRUE);
    }

    public BooleanFundamentalExpression exists(BooleanFundamentalExpression predicate) {
    	// Existence is the negation of "all positions fail the predicate".
    	return forAll(predicate.not()).not();
    }

    public abstract BagIterator<?> union(BagIterator<?> other);

    public BooleanFundamentalExpression includes(OclExpression<?> x) {
    	// True when some kept position's element equals x.
    	return exists(x.isEqualTo(getElement()));
    }

    public FundamentalIntegerExpression count(OclExpression<?> x) {
    	// Selects the positions whose element equals x and takes the size of that selection.
    	return select(x.isEqualTo(getElement())).getSize();
    }

    /**
     * Returns a constraint which checks equality of this bag and another one
     */
    public BooleanFundamentalExpression bagsEqual(BagIterator<?> other) {
        // The counts of every element of the combined bag must agree in both bags. The fresh
        // `isEqual` flag is tied by `ifThenElse`: when it is true, the positional
        // `equalConstraint` must hold; when it is false, some count must differ.
        BagIterator<?> union = union(other).copy();
        BooleanFundamentalExpression forEachCounts = union.forAll(count(union.getElement()).isEqualTo(other.count(union.getElement())));
        Set<FreeVariable> vars = new LinkedHashSet<FreeVariable>();
        vars.addAll(getFreeVariables());
        vars.addAll(other.getFreeVariables());
        BooleanFundamentalExpression isEqual = BooleanClassifier.INSTANCE.createVariable(vars, false).getExpression();
        return isEqual.addConstraint(BooleanFundamentalExpression.BUILDERINSTANCE.ifThenElse(isEqual, equalConstraint(other), forEachCounts.not()));
    }

    public abstract BagIterator<?> select(BooleanFundamentalExpression select);

    public abstract T collectNested(OclExpression<?> x);

    /**
     * The copy iterates independently of the original. A pair passes when it is the same position
     * or the elements differ, so any two distinct positions holding equal elements make the result
     * false.
     */
    public BooleanFundamentalExpression isUnique(OclExpression<?> x) {
        BagIterator<?> collectNested = collectNested(x);
        BagIterator<?> fresh = collectNested.copy();
        return collectNested.forAll(fresh.forAll(collectNested.getVariablePosition().isEqualTo(fresh.getVariablePosition()).
                or(collectNested.getElement().isEqualTo(fresh.getElement()).not())));
    }

    public abstract BagIterator<?> flatten(boolean preferBag);

    /**
     * Size and filter are chosen by c, and bag2's iteration variable is renamed to bag1's so both
     * branches share one variable. Two element iterators merge their elements into a
     * `SequenceIterator`. Other combinations are flattened, and their inner bags are combined
     * recursively.
     */
    public static BagIterator<?> ifThenElse(BooleanFundamentalExpression c, BagIterator<?> bag1, BagIterator<?> bag2) {
        FundamentalIntegerExpression newSize = FundamentalIntegerExpression.BUILDERINSTANCE.ifThenElse(c, bag1.size, bag2.size);
        BooleanFundamentalExpression f2 = bag2.filter.substitute(bag2.variable, bag1.variable);
        BooleanFundamentalExpression newFilter = BooleanFundamentalExpression.BUILDERINSTANCE.ifThenElse(c, bag1.filter, f2);
        if(bag1 instanceof IndexedSequence && bag2 instanceof IndexedSequence) {
            return IndexedSequence.ifThenElse(c, (IndexedSequence)bag1, (IndexedSequence)bag2);
        }
        if(bag1 instanceof ElementIterator && bag2 instanceof ElementIterator) {
            OclExpression<?> elem2 = (OclExpression<?>)((ElementIterator)bag2).element.substitute(bag2.variable, bag1.variable);
            OclExpression<?> elem = c.ifThenElse(((ElementIterator)bag1).element, elem2);
            return new SequenceIterator(newSize, bag1.variable, newFilter, elem);
        }
        BagIterator<?> inner2 = bag2.makeFlattened().innerBag.substitute(bag2.variable, bag1.variable);
        BagIterator<?> innerIfThenElse = ifThenElse(c, bag1.makeFlattened().innerBag, inner2);
        return new FlattenedBagIterator(newSize,
                bag1.variable, newFilter, innerIfThenElse);
    }

    /**
     * Builds an indexed sequence whose element at each result position is this bag's element at
     * the position chosen by `left`.
     */
    public IndexedSequence asSequence() {
        Set<FreeVariable> freeVariables = collectNested(NullOrInvalidExpression.NULL).getFreeVariables();
        FundamentalIntegerExpression newSize = new IntegerClassifier(
                Diagram.FALSE, size.getExpression(), true).createVariable(freeVariables, false)
                .getExpression();
        FreeVariable posVariable = new FreeVariable();
        Set<FreeVariable> v2 = new LinkedHashSet<FreeVariable>(freeVariables);
        v2.add(posVariable);
        Position left = newPositionVariable(v2);
        IndexedSequence result = new IndexedSequence(newSize, posVariable,
                left.select(getElement()));
        BagIterator<IndexedSequence>.Position qualifiedPositionVariable = newQualifiedPositionVariable(freeVariables, result);
        // The two position variables must map positions both ways: result positions to this bag
        // and back, and this bag's positions to the result and back. This makes the result a
        // reordering of this bag.
        return result.addConstraint(result.forAll(result.getVariablePosition().isEqualTo(left.select(qualifiedPositionVariable)))
            .and(forAll(getVariablePosition().isEqualTo(qualifiedPositionVariable.select(left)))));
    }

    /**
     * Unlike `asSequence`, nothing maps each position of this bag onto its own result position.
     * Equal elements can therefore share one result position, and uniqueness is required instead.
     */
    public IndexedSequence asOrderedSet() {
        Set<FreeVariable> freeVariables = getFreeVariables();
        FundamentalIntegerExpression newSize = new IntegerClassifier(
                Diagram.FALSE, size.getExpression(), true).createVariable(freeVariables, false)
                .getExpression();
        FreeVariable posVariable = new FreeVariable();
        Set<FreeVariable> v2 = new LinkedHashSet<FreeVariable>(freeVariables);
        v2.add(posVariable);
        Position left = newPositionVariable(v2);
        IndexedSequence result = new IndexedSequence(newSize, posVariable,
                left.select(getElement()));
        BagIterator<IndexedSequence>.Position qualifiedPositionVariable = newQualifiedPositionVariable(freeVariables, result);
        // Every element of this bag is in the result, no element repeats there, and every result
        // position comes from this bag.
        return result.addConstraint(forAll(getElement().isEqualTo(qualifiedPositionVariable.select(result.getElement())))
            .and(result.isUnique(result.getElement()))
            .and(result.forAll(result.getVariablePosition().isEqualTo(left.select(qualifiedPositionVariable)))));
    }

    public FundamentalIntegerExpression getSize() {
        // Each kept position contributes the constant one, which is neither null nor invalid. For
        // example, three kept positions sum to 3.
        return collectNested(FundamentalIntegerExpression.getConstant(1L).createOclExpression(BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE)).
                sum();
    }

    /**
     * q1 maps this bag's positions into the other bag and q2 maps back. pos1 and pos2 require
     * these maps to undo each other, and `el` requires elements to match under q1. The result is
     * equality through a one-to-one pairing of positions.
     */
    public BooleanFundamentalExpression equalConstraint(BagIterator<?> other) {
        Set<FreeVariable> freeVariables = new LinkedHashSet<FreeVariable>();
        freeVariables.addAll(getFreeVariables());
        freeVariables.addAll(other.getFreeVariables());

        BagIterator<?>.Position q1 = newQualifiedPositionVariable(freeVariables, other);
        @SuppressWarnings({ "unchecked", "rawtypes" })
        Position q2 = ((BagIterator)other).newQualifiedPositionVariable(freeVariables, this);

        BooleanFundamentalExpression pos1 = forAll(getVariablePosition().isEqualTo(
                q1.select(q2)));
        @SuppressWarnings({ "unchecked", "rawtypes" })
        BooleanFundamentalExpression pos2 = ((BagIterator)other).forAll(other.getVariablePosition().isEqualTo(
                q2.select(q1)));
        BooleanFundamentalExpression el =  forAll(getElement().isEqualTo(q1.select(other.getElement())));
        return pos1.and(pos2).and(el);
    }

    public OclExpression<?> internalAny() {
        // Picks the element at an unspecified kept position; the position's constraint requires
        // the bag to be non-empty.
        return newPositionVariable(getFreeVariables()).select(getElement());
    }

    protected abstract FlattenedBagIterator makeFlattened();

	protected abstract <U extends BagIterator<U>> BagIterator<U>.Position newQualifiedPositionVariable(Set<FreeVariable> v, BagIterator<U> iter);

    /**
     * Encodes a new value in the range zero to `upperBound`, over the free variables of the
     * filter, the size and v. It is constrained so the filter holds at that value and the bag is
     * non-empty.
     */
    protected Position newPositionVariable(Set<FreeVariable> v) {
        Set<FreeVariable> freeVars = new LinkedHashSet<FreeVariable>();
        freeVars.addAll(filter.getFreeVariables());
        // The iteration variable is substituted away in the filter below, so the encoding must not
        // depend on it.
        freeVars.remove(variable);
        freeVars.addAll(size.getFreeVariables());
        freeVars.addAll(v);
        VariableSetEncoder encoder = new VariableSetEncoder(freeVars, Diagram.FALSE, upperBound(), false, true);
        BooleanFundamentalExpression substitute = filter.substitute(variable, encoder.getExpression());
        // Requires the last position to be at least zero, which excludes an empty bag.
        Diagram nonEmpty = upperBound().atLeast(Diagram.FALSE);
        Diagram newPosConstraint = size.getConstraint()
                .and(substitute.getExpression())
                .and(substitute.getConstraint())
                .and(nonEmpty);
        return new Position(newPosConstraint, encoder.getExpression());
    }

    protected Position getVariablePosition() {
        // The position of the current iteration: the variable itself, with no extra constraint.
        return new Position(Diagram.TRUE, variable);
    }

    protected class Position extends AbstractConstrainedExpression<Position> {

        /**
         * Diagram standing for the chosen position's value.
         */
        private Diagram pos;
        private Diagram constraint;

        private Position(Diagram constraint, Diagram pos) {
            super();
            this.pos = pos;
            this.constraint = constraint;
        }

        protected Position(BagIterator<?>.Position q1) {
            this(q1.constraint, q1.pos);
        }

        public <U extends ConstrainedExpression<U>> U select(ConstrainedExpression<U> k) {
            // Substitutes for the enclosing bag's variable, so k must be written in terms of that
            // bag's positions; the position's constraint is carried along.
            return k.substitute(variable, pos).addConstraint(constraint);
        }

        public BooleanFundamentalExpression isEqualTo(BagIterator.Position position) {
            // Both sides' constraints are kept in the result.
            return new BooleanFundamentalExpression(constraint.and(position.constraint), pos.equalTo(position.pos));
        }

        @Override
        public Set<FreeVariable> getFreeVariables() {
            Set<FreeVariable> result = new LinkedHashSet<FreeVariable>(pos.freeVars());
            result.addAll(constraint.freeVars());
            return result;
        }

        @Override
        public Object evaluate(Map<FreeVariable, BigInteger> valuation) {
            // A position is only used inside constraints and has no concrete value.
            throw new UnsupportedOperationException();
        }

        @Override
        public Position substitute(Map<FreeVariable, ? extends Diagram> assignment) {
            return new Position(constraint.substitute(assignment), pos.substitute(assignment));
        }

        @Override
        public Diagram getConstraint() {
            return constraint;
        }

        @Override
        public Position addConstraint(Diagram h) {
            return new Position(constraint.and(h), pos);
        }
    }
}
