package cyvavik.dd;

/**
 * Computes a structural hash code of a diagram recursively.
 */
class HashVisitor extends Visitor<Integer> {

	public static final HashVisitor INSTANCE = new HashVisitor();

	private HashVisitor() {
		super();
	}

	/**
	 * Returns the recursively calculated hash of an operator applied to its arguments.
	 */

	@Override
	public Integer visitApplication(Application n) {
		// The operator's hashCode seeds the hash, and the arguments are folded in order. For
		// arguments a and b the hash is (op*31 + a)*31 + b.
		int ret = n.getHead().hashCode();
		for (Diagram arg : n.getArgs()) {
			ret = ret * Diagram.hashMultiplier + (compute(arg)).intValue();
		}
		return ret;
	}

	/**
	 * Returns the hash to the free variable. ret = identityHash[o]
	 **/
	@Override
	public Integer visitFreeVariable(FreeVariable v) {
		// Identity hash, so distinct variable objects hash apart and the value can differ between
		// runs.
		return System.identityHashCode(v);
	}

	/**
	 * Returns the hash to the IntVariable.
	 * ret = hash of Left + hashMultiplier * hash of Right
	 */
	@Override
	public Integer visitIntVariable(IntVariable n) {
		// Only the two children enter the hash. The level does not, so variables with the same
		// children at different levels hash alike.
		return (compute(n.getLeft())).intValue()
				+ Diagram.hashMultiplier * (compute(n.getRight())).intValue();
	}

	/** Returns the hash to the quantified diagram.
	 * 
	 * ret = identity hash of quantifier + hashMultiplier * hash of low (range
	 * start) + hashMultiplier^2 * hash of high (range end) + hashMultiplier ^
	 * 3 * hash of body.
	 * 
	 * **/
	@Override
	public Integer visitQuantified(QuantifierNode n) {
		// The quantifier contributes its identity hash, weighted 1, then low by 31, high by 961
		// and body by 29791, all wrapping as int.
		return System.identityHashCode(n.getQuantifier())
				+ Diagram.hashMultiplier * (compute(n.getLow())).intValue()
				+ Diagram.hashMultiplier * Diagram.hashMultiplier *(compute(n.getHigh())).intValue()
				+ Diagram.hashMultiplier * Diagram.hashMultiplier * Diagram.hashMultiplier *(compute(n.getBody())).intValue();
	}

	/**
	 * Returns the hash to the if-then-else node.
	 * 
	 * ret = hash of condition + hashMultiplier * hash of then branch
	 * + hashMultiplier^2 * hash of else branch.
	 */
	@Override
	public Integer visitConditional(IteNode i) {
		return (compute(i.condition())).intValue()
				+ Diagram.hashMultiplier * (compute(i.thenBranch())).intValue()
				+ Diagram.hashMultiplier * Diagram.hashMultiplier * (compute(i.elseBranch())).intValue();
	}

}
