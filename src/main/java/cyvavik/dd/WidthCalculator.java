package cyvavik.dd;

import java.math.BigInteger;

/**
 * Finds the widest two's complement bit width that any node of a diagram needs for the values
 * its bounds admit. Nodes without constant bounds add nothing.
 */
class WidthCalculator extends Visitor<Object> {
	private final BoundsVisitor bounds;
	private int width = 1;

	public WidthCalculator(BoundsVisitor bounds) {
		this.bounds = bounds;
	}

	private void measure(Diagram node) {
		Bounds b = bounds.compute(node);
		BigInteger lower = b.getLower().constantValue(), upper = b.getUpper().constantValue();
		if (lower != null && upper != null)
			width = Math.max(width, new Interval(lower, upper).magnitudeBits());
	}

	@Override
	public Object visitApplication(Application node) {
		measure(node);
		for (Diagram arg : node.getArgs())
			compute(arg);
		// The translation also builds the bound diagrams of a function symbol.
		if (node.getHead() instanceof FunctionSymbol) {
			FunctionSymbol f = (FunctionSymbol) node.getHead();
			compute(f.lowerApplied(node.getArgs()));
			compute(f.upperApplied(node.getArgs()));
		}
		return null;
	}

	@Override
	public Object visitIntVariable(IntVariable node) {
		measure(node);
		return null;
	}

	@Override
	public Object visitQuantified(QuantifierNode node) {
		measure(node);
		compute(node.declaration());
		compute(node.getLow());
		compute(node.getHigh());
		compute(node.getBody());
		return null;
	}

	@Override
	public Object visitConditional(IteNode node) {
		measure(node);
		compute(node.condition());
		compute(node.thenBranch());
		compute(node.elseBranch());
		return null;
	}

	public int getWidth() {
		return width;
	}
}
