package cyvavik.oclsolve;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.Variable;

/**
 * An expression kept with a constraint diagram; substitute and addConstraint return T.
 */
interface ConstrainedExpression<T extends ConstrainedExpression<T>> extends Serializable, Expression {
	
	Set<Variable> getFreeVariables();
	
	Object evaluate(Map<Variable,BigInteger> envValue);

	/**
	 * Single-variable form of substitute(Map).
	 */
	T substitute(Variable var, Diagram expr);

	T substitute(Map<Variable,? extends Diagram> substitutions);

	Diagram getConstraint();

	T addConstraint(Diagram constraint);

	T addConstraint(BooleanFundamentalExpression expr);

	T addConstraint(cyvavik.oclsolve.BooleanExpression expr);
}
