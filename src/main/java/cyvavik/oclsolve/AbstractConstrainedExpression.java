/*
 * Supplies default forms of the convenience overloads of ConstrainedExpression by reducing each to
 * the abstract form a subclass implements: evaluation with an empty variable map, substitution
 * through a one-entry map, and constraints given as a single diagram.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

abstract class AbstractConstrainedExpression<T extends ConstrainedExpression<T>> implements ConstrainedExpression<T> {

	@Override
	public Object evaluate() {
		return evaluate(new LinkedHashMap<FreeVariable, BigInteger>());
	}

	@Override
	public T substitute(FreeVariable var, Diagram expr) {
		return substitute(Collections.singletonMap(var, expr));
	}

	@Override
	public T addConstraint(BooleanFundamentalExpression expr) {
		// Constraint and value are merged with and into one diagram.
		return addConstraint(expr.getConstraint().and(expr.getExpression()));
	}

	@Override
	public T addConstraint(BooleanExpression expr) {
		if (expr instanceof OclBooleanExpression) {
			OclBooleanExpression bexpr = (OclBooleanExpression)expr;
			// A wrapped Boolean constrains to being defined and true; any other BooleanExpression
			// type adds FALSE, so the constraint can no longer be satisfied.
			return addConstraint(bexpr.basicIsUndefined().not().and(bexpr.getBasicExpression()));
		}
		return addConstraint(Diagram.FALSE);
	}
}
