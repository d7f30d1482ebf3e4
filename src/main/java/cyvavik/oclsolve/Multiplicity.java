/*
 * Holds the bounds plus the ordering and uniqueness flags of a property end, and reshapes a
 * collection encoding into the matching collection kind.
 */
package cyvavik.oclsolve;

import java.io.Serializable;

public class Multiplicity implements Serializable {

	private int lower;
	
	private int upper;
	
	private boolean ordered;
	
	private boolean unique;
	
	/**
	 * Exactly one element, neither ordered nor unique.
	 */
	public static final Multiplicity DEFAULT = new Multiplicity(1, 1, false, false);
	
	public Multiplicity(int lower, int upper, boolean ordered, boolean unique) {
		this.lower = lower;
		this.upper = upper;
		this.ordered = ordered;
		this.unique = unique;
	}
	
	public int getLower() {
		return lower;
	}
	
	public int getUpper() {
		return upper;
	}
	
	public boolean isOrdered() {
		return ordered;
	}
	
	public boolean isUnique() {
		return unique;
	}
	
	public boolean isInfinite() {
		// An upper bound of -1 marks an end with no limit.
		return upper == -1;
	}

	ClassExpressionEncoding<?> applyTo(ClassExpressionEncoding<?> expression) {
		// Round-trips through the object form to check whether the encoding holds a collection;
		// anything else is returned unchanged.
		ConstrainedExpression<?> expr = expression.fromObjectExpression(expression.toObjectExpression());
		if (!(expr instanceof CollectionExpressionBase<?, ?, ?, ?>))
			return expression;
		CollectionExpressionBase<?, ?, ?, ?> collection = (CollectionExpressionBase<?,?,?,?>)expr;
		// Ordered and unique gives an ordered set, ordered alone a sequence, unique alone a set,
		// and neither a bag.
		if (isOrdered()) {
			if (isUnique())
				return expression.withExpression(collection.internalAsOrderedSet(), true);
			else
				return expression.withExpression(collection.asSequence(), true);
		}
		else {
			if (isUnique())
				return expression.withExpression(collection.asSet(), true);
			else
				return expression.withExpression(collection.asBag(), true);
		}
	}
}
