package cyvavik.dd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Evaluates a diagram under given values for its free variables. Quantified nodes are evaluated by
 * running their level 1 variable over the range; a level variable reads the value of the quantifier
 * that binds it. Only the branch an if-then-else takes is evaluated.
 */
class EnvironmentEvaluator extends Visitor<BigInteger> {

	private final Map<FreeVariable, BigInteger> values;
	/**
	 * Values of the level variables in scope: index 0 holds level 1, the innermost one.
	 */
	private final List<BigInteger> levels;

	public EnvironmentEvaluator(Map<FreeVariable, BigInteger> values) {
		this(values, Collections.<BigInteger>emptyList());
	}

	private EnvironmentEvaluator(Map<FreeVariable, BigInteger> values, List<BigInteger> levels) {
		this.values = values;
		this.levels = levels;
	}

	@Override
	public BigInteger visitApplication(Application n) {
		Diagram[] args = n.getArgs();
		BigInteger[] argValues = new BigInteger[args.length];
		for (int i = 0; i < args.length; i++)
			argValues[i] = compute(args[i]);
		return n.getHead().evaluate(argValues);
	}

	@Override
	public BigInteger visitFreeVariable(FreeVariable v) {
		BigInteger value = values.get(v);
		if (value == null)
			throw new IllegalArgumentException("No value for free variable " + v + ".");
		return value;
	}

	@Override
	public BigInteger visitIntVariable(IntVariable n) {
		if (n.level() > levels.size())
			throw new IllegalArgumentException("Level variable " + n + " is not bound by a quantifier.");
		return levels.get(n.level() - 1);
	}

	@Override
	public BigInteger visitQuantified(QuantifierNode n) {
		boolean universal = n.getQuantifier() == QuantifierNode.Quantifier.UNIV;
		BigInteger high = compute(n.getHigh());
		// Inside the body the enclosing levels move up by one, and the bound variable is level 1.
		for (BigInteger i = compute(n.getLow()); i.compareTo(high) <= 0; i = i.add(BigInteger.ONE)) {
			List<BigInteger> inner = new ArrayList<BigInteger>(levels.size() + 1);
			inner.add(i);
			inner.addAll(levels);
			boolean holds = new EnvironmentEvaluator(values, inner).compute(n.getBody()).signum() != 0;
			// The first false value decides a universal, the first true one an existential.
			if (holds != universal)
				return holds ? BigInteger.ONE : BigInteger.ZERO;
		}
		// An empty range gives TRUE for a universal and FALSE for an existential.
		return universal ? BigInteger.ONE : BigInteger.ZERO;
	}

	@Override
	public BigInteger visitConditional(IteNode n) {
		return compute(n.condition()).signum() != 0 ? compute(n.thenBranch()) : compute(n.elseBranch());
	}
}
