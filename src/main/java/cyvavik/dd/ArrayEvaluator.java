package cyvavik.dd;

import java.math.BigInteger;

/**
 * Evaluates a diagram to its concrete values, one per tuple of its level variables in the order of
 * {@link TupleIterator}. Function symbols give their current values.
 */
class ArrayEvaluator extends Visitor<BigInteger[]> {
	private final SymmetryBreaker breaker;

	public ArrayEvaluator(SymmetryBreaker breaker) {
		this.breaker = breaker;
	}

	@Override
	public BigInteger[] visitApplication(Application node) {
		Diagram[] args = node.getArgs();
		BigInteger[][] argValues = new BigInteger[args.length][];
		for (int i = 0; i < args.length; i++)
			argValues[i] = compute(args[i]);

		TupleIterator iter = new TupleIterator(breaker, node, args);
		BigInteger[] values = new BigInteger[iter.size()];
		for (int ctr = 0; ctr < values.length; ctr++) {
			BigInteger[] tuple = new BigInteger[args.length];
			for (int i = 0; i < args.length; i++)
				tuple[i] = argValues[i][iter.offsetOf(i)];
			values[ctr] = node.getHead().evaluate(tuple);
			iter.advance();
		}
		return values;
	}

	@Override
	public BigInteger[] visitFreeVariable(FreeVariable node) {
		throw new UnsupportedOperationException("Free variable.");
	}

	@Override
	public BigInteger[] visitIntVariable(IntVariable node) {
		// The values of the level, counting up from its lower bound, as MatrixTranslator does.
		BigInteger[] values = new BigInteger[node.evaluate(breaker)];
		BigInteger start = node.intervalOf(breaker).lower();
		for (int ctr = 0; ctr < values.length; ctr++)
			values[ctr] = start.add(BigInteger.valueOf(ctr));
		return values;
	}

	@Override
	public BigInteger[] visitQuantified(QuantifierNode node) {
		// The body is limited to the range as in MatrixTranslator, then each block of the bound
		// variable's values is folded into one entry.
		IntVariable var = node.declaration();
		Diagram low = var.getLeft().shift(1), high = var.getRight().shift(1);
		Diagram range = var.getLeft() == var.getRight() ? EqualityOperator.INSTANCE.makeNode(var, low)
				: LogicOp.conjunction.makeNode(LessEqOp.INSTANCE.makeNode(var, high), LessEqOp.INSTANCE.makeNode(low, var));
		boolean univ = node.getQuantifier() == QuantifierNode.Quantifier.UNIV;
		Diagram limited = univ ? node.getBody().or(range.not()) : node.getBody().and(range);
		BigInteger[] limitedValues = compute(limited);
		// The limited body may simplify away levels, so its entries are spread over all levels.
		TupleIterator iter = new TupleIterator(breaker, LogicOp.conjunction.makeNode(node.getBody(), range), limited);
		BigInteger[] body = new BigInteger[iter.size()];
		for (int ctr = 0; ctr < body.length; ctr++, iter.advance())
			body[ctr] = limitedValues[iter.offsetOf(0)];

		int domSize = var.evaluate(breaker);
		BigInteger[] values = new BigInteger[body.length / domSize];
		for (int dCtr = 0; dCtr < values.length; dCtr++) {
			boolean result = univ;
			for (int ctr = 0; ctr < domSize; ctr++)
				if (body[dCtr * domSize + ctr].signum() != 0 != univ)
					result = !univ;
			values[dCtr] = result ? BigInteger.ONE : BigInteger.ZERO;
		}
		return values;
	}

	@Override
	public BigInteger[] visitConditional(IteNode node) {
		BigInteger[] cond = compute(node.condition()), thenValues = compute(node.thenBranch()),
				elseValues = compute(node.elseBranch());
		TupleIterator iter = new TupleIterator(breaker, node, node.condition(), node.thenBranch(), node.elseBranch());
		BigInteger[] values = new BigInteger[iter.size()];
		for (int ctr = 0; ctr < values.length; ctr++) {
			values[ctr] = cond[iter.offsetOf(0)].signum() != 0 ? thenValues[iter.offsetOf(1)] : elseValues[iter.offsetOf(2)];
			iter.advance();
		}
		return values;
	}
}
