package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FunctionSymbol;
import cyvavik.dd.FreeVariable;

/**
 * Encoding of a value over a set of variables
 * through a function symbol.
 *
 */
class VariableSetEncoder implements SolverVariable<Diagram> {
	
	private List<FreeVariable> variables;
	private FunctionSymbol encoder;
	private Diagram expression;
	private boolean finishOnEncode;

	/**
	 * Creates encoder for a set of variables.
	 * @param variables the variables
	 * @param min the minimum value
	 * @param max the maximum value
	 * @param finishOnEncode flag for closing the encoder in
	 * {@link #addConstraints(Problem)}
	 * @param canonic create canonic encoding
	 */
	public VariableSetEncoder(Set<FreeVariable> variables, Diagram min, Diagram max,
			boolean finishOnEncode, boolean canonic) {
		this.finishOnEncode = finishOnEncode;
		// The set is copied into a list once so the variable order stays fixed; the function
		// symbol arguments and valuesOf both rely on it.
		this.variables = new ArrayList<FreeVariable>(variables);
		FreeVariable[] varArray = this.variables.toArray(new FreeVariable[variables.size()]);
		encoder = new FunctionSymbol(
				variables.size(), min, max, canonic, varArray);
		expression = encoder.apply(varArray);
	}

	@Override
	public Diagram getExpression() {
		return expression;
	}

	@Override
	public void addToProblem(Problem problem) {
		addConstraints(problem);
	}

	@Override
	public void assignValue(Object value) {
		// With an empty mapping every variable value handed to the encoder is null.
		assignWithMap(value, new LinkedHashMap<FreeVariable, BigInteger>());
	}
	
	@Override
	public void assignWithMap(Object value, Map<FreeVariable, BigInteger> varMapping) {
		if (!(value instanceof Number)) {
			throw new IllegalArgumentException("value must be of type Number");
		}
		BigInteger encodingValue;
		if (value instanceof BigInteger) {
			encodingValue = (BigInteger)value;
		} else {
			// Other Number types pass through longValue, so fractions are cut off (2.7 becomes 2).
			encodingValue = BigInteger.valueOf(((Number) value).longValue());
		}
		BigInteger[] varValues = valuesOf(variables, varMapping); 
		encoder.assign(encodingValue, varValues);
	}

	@Override
	public void addConstraints(Problem problem) {
		// The function symbol is closed only when requested at construction; the problem argument
		// is not used.
		if (finishOnEncode) {
			encoder.close();
		}
	}
	
	private static BigInteger[] valuesOf(List<FreeVariable> variables,
			Map<FreeVariable, BigInteger> values) {
		BigInteger[] result = new BigInteger[variables.size()];
		for (int i = 0; i < variables.size(); i++) {
			// A variable missing from the map leaves a null entry at its position.
			result[i] = values.get(variables.get(i));
		}
		return result;
	}

}
