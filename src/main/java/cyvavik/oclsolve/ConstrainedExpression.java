/*
 * Describes an expression over free variables that carries a constraint diagram. It can be
 * evaluated under an assignment of values to variables, rewritten by substituting diagrams for
 * variables, and narrowed by adding constraints, each rewrite returning the implementing type.
 */
package cyvavik.oclsolve;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

interface ConstrainedExpression<T extends ConstrainedExpression<T>> extends Serializable, Expression {
	
	Set<FreeVariable> getFreeVariables();
	
	Object evaluate(Map<FreeVariable,BigInteger> envValue);

	T substitute(FreeVariable var, Diagram expr);

	T substitute(Map<FreeVariable,? extends Diagram> substitutions);

	Diagram getConstraint();

	T addConstraint(Diagram constraint);

	T addConstraint(BooleanFundamentalExpression expr);

	T addConstraint(cyvavik.oclsolve.BooleanExpression expr);
}
