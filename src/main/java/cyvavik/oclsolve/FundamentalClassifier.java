package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * Classifier of values encoded as one integer within bounds, through a {@link VariableSetEncoder}.
 *
 * @param <T> the expression type
 */
abstract class FundamentalClassifier<T extends FundamentalExpression<T, ?>> extends Classifier<T> {

	protected abstract Diagram getLowerBound();

	protected abstract Diagram getUpperBound();

	protected abstract boolean isInclusive();

	/**
	 * Converts a Java value into the integer that encodes it.
	 */
	protected abstract BigInteger toBigInteger(Object value);

	protected abstract T createExpression(Diagram constraint, Diagram expr);

	@Override
	SolverVariable<T> createVariable(Set<FreeVariable> freeVariables, boolean isConstant) {
		return new FundamentalVariable(freeVariables, isConstant);
	}

	private class FundamentalVariable extends VariableBase<T> {

		private VariableSetEncoder encoder;

		FundamentalVariable(Set<FreeVariable> freeVariables, boolean isConstant) {
			// A constant closes its encoder when its constraints are added, so unassigned values
			// read as zero, clamped into the bounds.
			encoder = new VariableSetEncoder(freeVariables, getLowerBound(), getUpperBound(),
					isConstant, isInclusive());
			expression = createExpression(Diagram.TRUE, encoder.getExpression());
		}

		@Override
		public void assignWithMap(Object value, Map<FreeVariable, BigInteger> varMapping) {
			encoder.assignWithMap(toBigInteger(value), varMapping);
		}

		@Override
		public void addConstraints(Problem problem) {
			encoder.addConstraints(problem);
		}
	}
}
