/*
 * Collects the function symbols a diagram depends on, using one shared visitor instance.
 * Applications defer to their operator, and integer variables and conditionals join their two
 * children's sets in order. Quantified nodes give none, and free variables throw.
 */
package cyvavik.dd;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Computes the set of uninterpreted function constants present in a diagram.
 * 
 */
class SetEvaluator extends Visitor<Set<FunctionSymbol>> {

	public static final SetEvaluator INSTANCE = new SetEvaluator();

	private SetEvaluator() {
		// Empty body.
	}

	@Override
	public Set<FunctionSymbol> visitApplication(Application q) {
		return q.getHead().supportOf(q.getArgs());
	}

	@Override
	public Set<FunctionSymbol> visitFreeVariable(FreeVariable v) {
		throw new UnsupportedOperationException("Free variable.");
	}

	@Override
	public Set<FunctionSymbol> visitIntVariable(IntVariable r) {
		// Copies into a fresh set, because compute may return an immutable set such as the empty
		// set from visitQuantified.
		Set<FunctionSymbol> set = new LinkedHashSet<FunctionSymbol>(compute(r.getLeft()));
		set.addAll(compute(r.getRight()));
		return set;
	}

	@Override
	public Set<FunctionSymbol> visitQuantified(QuantifierNode q) {
		return Collections.emptySet();
	}

	@Override
	public Set<FunctionSymbol> visitConditional(IteNode n) {
		Set<FunctionSymbol> a = compute(n.thenBranch());
		Set<FunctionSymbol> b = compute(n.elseBranch());
		Set<FunctionSymbol> c = new LinkedHashSet<FunctionSymbol>(a);
		c.addAll(b);
		return c;
	}

}
