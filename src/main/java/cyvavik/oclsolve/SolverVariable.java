package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Map;

import cyvavik.dd.FreeVariable;

/**
 * A constant whose value can also be given for single values of the free variables it depends on,
 * and which adds its own constraints to a problem.
 *
 * @param <T> the expression type
 */
interface SolverVariable<T> extends Constant<T> {

	/**
	 * Sets the value of this variable where its free variables take the given values.
	 * @param value the value to assign.
	 * @param varMapping values of the free variables.
	 */
	void assignWithMap(Object value, Map<FreeVariable, BigInteger> varMapping);

	/**
	 * Adds the constraints of this variable to the given problem.
	 */
	void addConstraints(Problem problem);

}
