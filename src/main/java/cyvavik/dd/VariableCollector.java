package cyvavik.dd;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Collects all the level variables found inside the diagram with the given root
 */
class VariableCollector extends Visitor<Set<IntVariable>> {

	public static final VariableCollector INSTANCE = new VariableCollector();

	private VariableCollector() {
		super();
	}

	/**
	 * Returns the union of the variables of the arguments.
	 */
	@Override
	public Set<IntVariable> visitApplication(Application n) {
		Set<IntVariable> ret = new LinkedHashSet<IntVariable>();
		for (Diagram arg : n.getArgs())
			ret.addAll(compute(arg));
		return ret;
	}

	/**
	 * A free variable contains no level variables.
	 **/
	@Override
	public Set<IntVariable> visitFreeVariable(FreeVariable v) {
		return new LinkedHashSet<IntVariable>();
	}

	/**
	 * An IntVariable is its own only variable.
	 */
	@Override
	public Set<IntVariable> visitIntVariable(IntVariable n) {
		Set<IntVariable> ret = new LinkedHashSet<IntVariable>();
		ret.add(n);
		return ret;
	}

	/**
	 * Returns the variables of a quantified diagram: the variables of the body
	 * above level 1, moved down one level, together with the variables of the
	 * range bounds.
	 */
	@Override
	public Set<IntVariable> visitQuantified(QuantifierNode n) {
		Set<IntVariable> ret = new LinkedHashSet<IntVariable>();
		Set<IntVariable> rset = compute(n.getBody());
		for (IntVariable v : rset) {
			// Level 1 is this quantifier's bound variable and is dropped. Deeper levels are
			// renumbered as seen from outside, so level 3 inside becomes level 2.
			if(v.level() > 1)
				ret.add(Diagram.levelNode(v.level() - 1, v.getLeft(), v.getRight()));
		}
		// Range bounds lie outside the quantifier's scope, so their variables are not renumbered.
		ret.addAll(compute(n.getLow()));
		ret.addAll(compute(n.getHigh()));
		return ret;
	}
	
	/**
	 * Returns the union of the variables of the condition and both branches.
	 */
	@Override
	public Set<IntVariable> visitConditional(IteNode ite) {
		Set<IntVariable> ret = new LinkedHashSet<IntVariable>(compute(ite.condition()));
		ret.addAll(compute(ite.thenBranch()));
		ret.addAll(compute(ite.elseBranch()));
		return ret;
	}

	
	
}
