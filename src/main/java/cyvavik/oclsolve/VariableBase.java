package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.LinkedHashMap;

import cyvavik.dd.FreeVariable;

/**
 * Base of solver variables: subclasses set the expression and encode values through assignWithMap.
 *
 * @param <T> the expression type
 */
abstract class VariableBase<T> implements SolverVariable<T> {

	protected T expression;

	@Override
	public T getExpression() {
		return expression;
	}

	@Override
	public void assignValue(Object value) {
		// With an empty mapping the value is given without any free variable bound.
		assignWithMap(value, new LinkedHashMap<FreeVariable, BigInteger>());
	}

	@Override
	public void addToProblem(Problem problem) {
		addConstraints(problem);
		// The value must also be well formed, e.g. an object must be an existing instance.
		problem.conjoinConstraint(((ConstrainedExpression<?>) expression).getConstraint());
	}

}
