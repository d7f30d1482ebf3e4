package cyvavik.dd;

/**
 * Computes minimum and maximum bounds for expressions. No knowledge is
 * assumed about the way in which the parameters are passed in. Instead
 * this class provides an isGround() function that must be implemented appropriately
 * by the children to provide temporary new bounds as required.
 */
abstract class BoundsVisitor extends Visitor<Bounds>{
	/**
	 * Subclasses decide which expressions get concrete bounds; the rest stay symbolic.
	 */
	protected abstract boolean isGround(Diagram expr);
	
	public Bounds visitApplication(Application expr) {
		if (isGround(expr)) {
			return expr.getHead().bounds(expr.getArgs(), this, null);
		} else {
			// An expression isGround rejects is its own bound, both lower and upper.
			return new Bounds(expr);
		}
	}

	public Bounds visitFreeVariable(FreeVariable expr) {
		// Variables are always free unless substituted
		return new Bounds(expr);
	}

	public Bounds visitIntVariable(IntVariable expr) {
		// The endpoint diagrams are shifted by the variable's level before their bounds are taken.
		// The lower end comes from left and the upper end from right.
		if (isGround(expr)) {
			// Construct the interval representing the left and right endpoints.
			Diagram left = expr.getLeft().shift(expr.level());
			Diagram right = expr.getRight().shift(expr.level());
			
			return new Bounds(this.compute(left).getLower(), this.compute(right).getUpper());
		} else {
			return new Bounds(expr);
		}
	}

	public Bounds visitQuantified(QuantifierNode expr) {
		if (isGround(expr)) {
			// Bool only
			return new Bounds(Diagram.FALSE, Diagram.TRUE);
		} else {
			return new Bounds(expr);
		}
	}
	
	public Bounds visitConditional(IteNode expr) {
		if (isGround(expr)) {
			return this.compute(expr.thenBranch()).union(this.compute(expr.elseBranch()));
		} else {
			return new Bounds(expr);
		}
	}
}
