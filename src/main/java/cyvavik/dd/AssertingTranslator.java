package cyvavik.dd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import renvovan.engine.a.BitVector;

/**
 * The translator IncrementalSolver drives. Once initialized with a solver model whose values have
 * been assigned to the function symbols, a new translation asserts, node by node, that the
 * circuits evaluate under the model to the concrete values of the diagrams.
 */
class AssertingTranslator extends MatrixTranslator {
	private final SymmetryBreaker breaker;
	private boolean[] model;
	private ArrayEvaluator evaluator;

	public AssertingTranslator(renvovan.engine.a.CircuitFactory factory,
			Map<FunctionSymbol, ArrayList<FunctionSymbol>> relationAtoms, Map<FunctionSymbol, Integer> bitwidths,
			SymmetryBreaker breaker) {
		super(factory, relationAtoms, bitwidths, breaker);
		this.breaker = breaker;
	}

	/**
	 * The circuits of the diagram, one per tuple of its level variables.
	 */
	public BitVector[] translate(Diagram d) {
		return compute(d);
	}

	/**
	 * The literals of the solver variables of the given symbols, negated when sign is false.
	 */
	public Set<Integer> literals(Set<FunctionSymbol> syms, boolean sign) {
		return literalsFor(syms, sign);
	}

	/**
	 * Assigns the model's values to the function symbols of the solver variables.
	 */
	public void assign(boolean[] values) {
		assignValues(values);
	}

	/**
	 * Sets the model that the next translations are checked against and drops earlier
	 * translations.
	 */
	public void initialize(boolean[] values) {
		model = values;
		evaluator = new ArrayEvaluator(breaker);
		clearCache();
	}

	@Override
	public BitVector[] visitApplication(Application node) {
		BitVector[] result = super.visitApplication(node);
		assert holds(node, result) : node;
		return result;
	}

	@Override
	public BitVector[] visitQuantified(QuantifierNode node) {
		BitVector[] result = super.visitQuantified(node);
		assert holds(node, result) : node;
		return result;
	}

	@Override
	public BitVector[] visitConditional(IteNode node) {
		BitVector[] result = super.visitConditional(node);
		assert holds(node, result) : node;
		return result;
	}

	private boolean holds(Diagram node, BitVector[] result) {
		if (model == null)
			return true;
		BigInteger[] expected = evaluator.compute(node);
		if (expected.length != result.length)
			return false;
		// Variables made after the model (quantifier emulation) read as false.
		cyvavik.dd.Assignment values = new cyvavik.dd.Assignment(Arrays.copyOf(model, Math.max(model.length, nextVarId)));
		for (int i = 0; i < result.length; i++)
			if (!result[i].evaluate(values).equals(expected[i]))
				return false;
		return true;
	}
}
