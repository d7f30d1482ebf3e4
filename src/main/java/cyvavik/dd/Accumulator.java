package cyvavik.dd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects, over every application of a function symbol in a diagram, the interval of the values
 * it takes and the interval of each of its arguments. Bound diagrams of the symbols are visited
 * too.
 */
class Accumulator extends Visitor<Object> {
	private final BoundsVisitor valueBounds;
	private final BoundsVisitor argumentBounds;
	private final Map<FunctionSymbol, Interval> totals = new LinkedHashMap<FunctionSymbol, Interval>();
	private final Map<FunctionSymbol, Interval[]> groupedValues = new LinkedHashMap<FunctionSymbol, Interval[]>();

	/**
	 * Values are bounded with valueBounds and arguments with argumentBounds.
	 */
	public Accumulator(BoundsVisitor valueBounds, BoundsVisitor argumentBounds) {
		this.valueBounds = valueBounds;
		this.argumentBounds = argumentBounds;
	}

	@Override
	public Object visitApplication(Application node) {
		Diagram[] args = node.getArgs();
		for (Diagram arg : args)
			compute(arg);
		if (!(node.getHead() instanceof FunctionSymbol))
			return null;

		FunctionSymbol f = (FunctionSymbol) node.getHead();
		compute(f.lowerApplied(args));
		compute(f.upperApplied(args));

		Interval value = node.intervalOf(valueBounds);
		totals.put(f, totals.containsKey(f) ? totals.get(f).union(value) : value);

		Interval[] argIntervals = groupedValues.get(f);
		if (argIntervals == null) {
			argIntervals = new Interval[f.getArity()];
			groupedValues.put(f, argIntervals);
		}
		for (int i = 0; i < args.length; i++) {
			Interval argInterval = args[i].intervalOf(argumentBounds);
			argIntervals[i] = argIntervals[i] == null ? argInterval : argIntervals[i].union(argInterval);
		}
		return null;
	}

	@Override
	public Object visitIntVariable(IntVariable node) {
		compute(node.getLeft());
		compute(node.getRight());
		return null;
	}

	@Override
	public Object visitQuantified(QuantifierNode node) {
		compute(node.getLow());
		compute(node.getHigh());
		compute(node.getBody());
		return null;
	}

	@Override
	public Object visitConditional(IteNode node) {
		compute(node.condition());
		compute(node.thenBranch());
		compute(node.elseBranch());
		return null;
	}

	/**
	 * The interval of the values of each function symbol.
	 */
	public Map<FunctionSymbol, Interval> getTotals() {
		return totals;
	}

	/**
	 * The interval of each argument position of each function symbol.
	 */
	public Map<FunctionSymbol, Interval[]> getGroupedValues() {
		return groupedValues;
	}
}
