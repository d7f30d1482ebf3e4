package cyvavik.dd;

/**
 * Bounds evaluator that treats a diagram as ground only if it has outputs or
 * variables.
 * 
 */
class NonEmptyCheck extends BoundsVisitor {
	public static final NonEmptyCheck INSTANCE = new NonEmptyCheck();

	protected NonEmptyCheck() {
		// Empty body to redefine constructor access level.
	}

	@Override
	protected boolean isGround(Diagram out) {
		// A diagram with neither outputs nor variables is never ground; either one alone suffices.
		if (out.outputs().isEmpty() && out.variables().isEmpty())
			return false;
		else
			return true;
	}
}
