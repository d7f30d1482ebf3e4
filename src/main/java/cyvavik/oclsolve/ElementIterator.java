/*
 * Iterates over indexed elements. For each index from 0 to size-1, the bound variable holds the
 * index, the filter decides whether that position counts, and element gives its value. union joins
 * two such iterators into one sequence iterator by shifting the second one's index, and select
 * narrows the filter. evaluate walks the indices under a concrete valuation, and sum defines the
 * total through a fresh variable constrained position by position. getConstraint and
 * getFreeVariables gather what size, filter and element require, treating the index variable as
 * bound.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.Bounds;
import cyvavik.dd.FreeVariable;

/**
 * An iterator that contains several expressions of the same type each
 * of which can be chosen by a given index between zero (inclusive) and
 * <code>size</code> (exclusive).
 * For more details on this, refer to {@link BagIterator}.
 * 
 * The package-private class is not intended for direct use -- use the proper subclass.
 */
abstract class ElementIterator<T extends ElementIterator<T>> extends BagIterator<T> {
	
	/**
	 * Value at the current position, written in terms of variable.
	 */
	protected OclExpression<?> element;
	
	protected ElementIterator(FundamentalIntegerExpression size,
			FreeVariable variable, BooleanFundamentalExpression filter, OclExpression<?> element) {
		super(size, variable, filter);
		this.element = element;
	}
	
	@Override
	protected FlattenedBagIterator makeFlattened() {
		// A plain element iterator is flattened by wrapping it as the single entry of a size-1
		// FlattenedBagIterator with a fresh variable and a TRUE filter.
		return new FlattenedBagIterator(
				FundamentalIntegerExpression.getConstant(1L), new FreeVariable(), 
				BooleanFundamentalExpression.TRUE, this);
	}
	

	@Override
	public BagIterator<?> union(BagIterator<?> other2) {
		// Iterators of other kinds implement union themselves, so the call is delegated to them
		// with the operands swapped.
		if (!(other2 instanceof ElementIterator<?>)) return other2.union(this);
		ElementIterator<?> other = (ElementIterator<?>) other2;		
		FundamentalIntegerExpression newSize = size.plus(other.size);
		// Shifts the index: combined position variable maps to position variable-size of other.
		// For example, with size 3 and other size 2, combined index 4 reads other's index 1.
		Diagram subst = variable.minus(size.getExpression());
		BooleanFundamentalExpression otherFilter = 
				other.filter.substitute(other.variable, subst).addConstraint(size.getConstraint());
		// While variable is below size, this iterator's filter and element are chosen; otherwise
		// the shifted ones from other are used. size's constraint is added because the shift
		// depends on size.
		BooleanFundamentalExpression newFilterCond = 
				new BooleanFundamentalExpression(size.getConstraint(), variable.lessThan(size.getExpression()));
		BooleanFundamentalExpression newFilter = 
				BooleanFundamentalExpression.BUILDERINSTANCE.ifThenElse(newFilterCond, filter, otherFilter);
		OclExpression<?> otherElement = other.element.substitute(other.variable, subst).
				addConstraint(size.getConstraint());
		OclExpression<?> newElement = newFilterCond.ifThenElse(element, otherElement);
		return new SequenceIterator(newSize, variable, newFilter, newElement);
	}

	@Override
	public OclExpression<?> getElement() {
		return element;
	}

	@Override
	public List<Object> evaluate(Map<FreeVariable, BigInteger> valuation) {
		List<Object> result = new ArrayList<Object>();
		Integer actSize = size.evaluate(valuation).intValue();
		// Each index is set in a copy, so the caller's valuation is unchanged. Filtered-out
		// positions are skipped; for example, size 3 with the filter false at index 1 gives [e0,
		// e2].
		Map<FreeVariable, BigInteger> ext = new LinkedHashMap<FreeVariable, BigInteger>(valuation);
		for (int i = 0; i < actSize.intValue(); i++ ) {
			BigInteger idx = BigInteger.valueOf(i);
			ext.put(variable, idx);
			if (!filter.evaluate(ext)) continue;
			result.add(element.evaluate(ext));
		}
		return result;
	}

	@Override
	public Diagram getConstraint() {
		// Conjoins size's constraint, the filter's constraint quantified over the index range up
		// to upperBound() rather than size, and the element's constraint through forAll.
		return size.getConstraint().and(
				filter.getConstraint().forall(variable, Diagram.FALSE, upperBound())).and(
						forAll(element.getConstraint()));
	}

	@Override
	public SequenceIterator select(BooleanFundamentalExpression condition) {
		// Only the filter changes, so positions and size stay the same and non-matching entries
		// are hidden.
		return new SequenceIterator(size, variable, filter.and(condition), element);
	}

	@Override
	public BagIterator<?> flatten(boolean preferBag) {
		// Non-collection elements are already flat. Collection elements are replaced by a copy of
		// their bag form, nested under this iterator's size, variable and filter.
		if ((!(element instanceof CollectionOclExpression))) return this;
		BagIterator<?> elemFlat = 
				((CollectionOclExpression) element).getCollectionBaseRepresentation().getBagRepresentation(preferBag);
		return new FlattenedBagIterator(size, variable, filter, elemFlat.copy());		
	}

	@Override
	public FundamentalIntegerExpression sum() {
		// Elements that are not wrapped expressions contribute a constant 0 sum.
		if (!(element instanceof WrappedExpression)) return FundamentalIntegerExpression.getConstant(0L);
		WrappedExpression<?,?> element2 = (WrappedExpression<?, ?>) element;
		if (!(element2.getBasicExpression() instanceof FundamentalIntegerExpression)) 
			throw new IllegalArgumentException("Element type must be Integer here.");
		FundamentalIntegerExpression elemAsInt = 
				(FundamentalIntegerExpression) element2.getBasicExpression();
		Diagram elemVal = elemAsInt.getExpression(); 
		// Bounds of the element over the index range are multiplied by size and widened with
		// minWith and maxWith against Diagram.FALSE to form the result range.
		Bounds range = new Bounds(Diagram.FALSE, upperBound());
		Bounds lowerUpper = elemVal.bindBounds(variable, range);
		Diagram lowerBound = 
				lowerUpper.getLower().times(size.getExpression()).minWith(Diagram.FALSE);
		Diagram upperBound = 
				lowerUpper.getUpper().times(size.getExpression()).maxWith(Diagram.FALSE);
		IntegerClassifier resultType = new IntegerClassifier(lowerBound, upperBound, true);
		// generate variable
		Set<FreeVariable> freeVars = new LinkedHashSet<FreeVariable>(getFreeVariables());
		// The sum variable also depends on the index, so it acts as a running value per position.
		freeVars.add(variable);		
		Variable<?> sum = resultType.createVariable(freeVars, false);
		// Keeps the element where the filter holds and uses Diagram.FALSE elsewhere.
		Diagram filtElem = filter.getExpression().ite(elemAsInt.getExpression(), Diagram.FALSE);
		Diagram sum2 = ((FundamentalIntegerExpression) sum.getExpression()).getExpression();
		// cond1 fixes the value at index size to Diagram.FALSE. cond2 makes the value at each
		// index equal the filtered element there plus the value at variable+Diagram.TRUE. The
		// total is therefore built backwards from the end, and substituting Diagram.FALSE for the
		// index reads it off.
		Diagram cond1 = sum2.substituteVar(variable, size.getExpression()).equalTo(Diagram.FALSE);
		Diagram cond2 = sum2.equalTo(filtElem.plus(sum2.substituteVar(variable, variable.plus(Diagram.TRUE)))).
				forall(variable, Diagram.FALSE, upperBound());
		return ((FundamentalIntegerExpression) sum.getExpression()).substitute(variable, Diagram.FALSE).
				addConstraint(cond1.and(cond2).and(getConstraint()));
	}

	@Override
	public Set<FreeVariable> getFreeVariables() {
		Set<FreeVariable> result = new LinkedHashSet<FreeVariable>();
		result.addAll(filter.getFreeVariables());
		result.addAll(element.getFreeVariables());
		// The index is bound inside the iterator and is removed. size's variables are added
		// afterwards, so any variable size mentions remains in the result.
		result.remove(variable);
		result.addAll(size.getFreeVariables());
		return result;
	}
	
	@Override
	protected <U extends BagIterator<U>> BagIterator<U>.Position newQualifiedPositionVariable(
			Set<FreeVariable> variables, BagIterator<U> iter) {
		// A position inside a nested iterator also depends on this iterator's index, so variable
		// is added.
		Set<FreeVariable> extended = new LinkedHashSet<FreeVariable>(variables);
		extended.add(variable);
		return iter.newPositionVariable(extended);
	}
 	
}
