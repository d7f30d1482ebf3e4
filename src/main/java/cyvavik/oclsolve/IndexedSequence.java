package cyvavik.oclsolve;

import java.util.Map;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * Sequence represented as a conditional value of indexed variable.
 * A sequence S of the form <E1, ..., En> over domain D 
 * will be represented by a term
 *  (size, i, D) 
 * where size is size of the sequence and
 * D is an expression that depends on a free variable i
 * such that
 *   D[i/k] ~ Ek+1
 *
 */
class IndexedSequence extends ElementIterator<IndexedSequence> {

	/**
	 * Creates a new sequence from a iteration specification.
	 * @param size the size of the sequence
	 * @param variable the index variable
	 * @param element the D expression of the sequence
	 */
	public IndexedSequence(FundamentalIntegerExpression size,
			FreeVariable variable, OclExpression<?> element) {
		// Sequences have no filter, so the iteration condition handed to the base is always TRUE.
		super(size, variable, BooleanFundamentalExpression.TRUE, element);
	}

	/**
	 * Create a copy of the current sequence expression. 
	 * It renames the old sequence variable in order to create a fresh variable.
	 */
	@Override
	public IndexedSequence copy() {
		// A fresh index variable keeps the copy's element from clashing with the original's index
		// when both end up in one term.
		FreeVariable newVariable = new FreeVariable();
		return new IndexedSequence(size, newVariable, 
				element.substitute(variable, newVariable));
	}

	/**
	 * Computes if-then-else expression for two sequence expressions.
	 * Substitutes variable of else expression with the variable of the then 
	 * expression.
	 */
	public static IndexedSequence ifThenElse(
			BooleanFundamentalExpression condition,
			IndexedSequence thenExpression,
			IndexedSequence elseExpression) {
		FundamentalIntegerExpression newSize = FundamentalIntegerExpression.BUILDERINSTANCE.
			ifThenElse(condition, thenExpression.size, elseExpression.size);
		// Both branches must share one index variable so the combined element has a single free
		// index; the then-branch's variable is kept.
		OclExpression<?> reindexedElse = elseExpression.element.substitute(elseExpression.variable, 
				thenExpression.variable);
		OclExpression<?> newElement = condition.ifThenElse(
				thenExpression.element, reindexedElse);
		return new IndexedSequence(newSize, thenExpression.variable, newElement);
	}

	@Override
	public IndexedSequence collectNested(OclExpression<?> newElement) {
		return new IndexedSequence(size, variable, newElement);
	}

	@Override
	public FundamentalIntegerExpression getSize() {
		return size;
	}

	@Override
	public IndexedSequence asSequence() {
		return this;
	}

	/**
	 * Substitutes expressions for variables in this sequence expression.
	 */
	@Override
	public IndexedSequence substitute(Map<FreeVariable, ? extends Diagram> subst) {
		return new IndexedSequence(size.substitute(subst), variable, element.substitute(subst));
	}

	@Override
	public IndexedSequence addConstraint(Diagram constraint) {
		return new IndexedSequence(size.addConstraint(constraint), variable, 
				element.addConstraint(constraint));
	}

	/**
	 * Creates an expression representing the equality of two sequences.
	 * @param other the other sequence
	 * @return the equality expression
	 */
	public BooleanFundamentalExpression sequencesEqual(IndexedSequence other) {
			
		BooleanFundamentalExpression sizeEquality = size.isEqualTo(other.size);
		// Renaming the other index to this one lets one forAll over this sequence's index compare
		// the elements position by position.
		OclExpression<?> rhs = other.element.substitute(other.variable, variable);
		
		return sizeEquality.and(forAll(element.isEqualTo(rhs)));
	}

	/**
	 * Appends two sequences.
	 */
	public IndexedSequence appendSequence(IndexedSequence other) {
		FundamentalIntegerExpression newSize = size.plus(other.size);
		
		// The appended sequence's element is read through this diagram in place of its own index;
		// it is built from this index and this size.
		Diagram isOtherPart = variable.minus(size.getExpression());
		// Picks per index whether the element comes from this sequence (then-branch) or from the
		// appended one, and carries this size's constraint.
		BooleanFundamentalExpression validExpression = 
				new BooleanFundamentalExpression(this.size.getConstraint(), 
						variable.lessThan(this.size.getExpression()));
		
		OclExpression<?> rhs = other.element.substitute(other.variable, isOtherPart);
		// The appended part depends on this size through isOtherPart, so this size's constraint is
		// attached to it.
		rhs = rhs.addConstraint(size.getConstraint());
		OclExpression<?> newElement = validExpression.ifThenElse(element, rhs);
		
		return new IndexedSequence(newSize, variable, newElement);
	}

	/**
	 * Gets the element inside the sequence at a particular index.
	 * @param index the index expression
	 * @return the element at the index
	 */
	public OclExpression<?> at(FundamentalIntegerExpression index) {
		// OCL positions start at 1 while the index variable starts at 0, so position k reads
		// D[i/k-1]; at(1) reads the element at index 0.
		FundamentalIntegerExpression oneLess = index.minus(FundamentalIntegerExpression.getConstant(1L));
		OclExpression<?> value = element.substitute(variable, oneLess.getExpression()).
				addConstraint(oneLess.getConstraint());
		// Out of range means index <= 0 or index > size; size 3 leaves positions 1 to 3 valid.
		BooleanFundamentalExpression outOfRange = index.leq(FundamentalIntegerExpression.getConstant(0L))
				.or(size.lessThan(index));
		// An out-of-range access yields null, not invalid: invalidity is kept only for positions
		// in range.
		BooleanFundamentalExpression invalidity = value.isInvalid().
				and(outOfRange.not());
		BooleanFundamentalExpression nullness = value.isNull().or(outOfRange);
		// A wrapped value keeps its basic type with the new status; anything else reduces to a
		// plain null-or-invalid value.
		if (value instanceof WrappedExpression<?, ?>) {
			WrappedExpression<?, ?> wrappedValue = (WrappedExpression<?, ?>) value;
			return wrappedValue.getBasicExpression().createOclExpression(nullness, invalidity);
		} else {
			return new NullOrInvalidExpression(nullness, invalidity);
		}
	}
}
