package cyvavik.dd;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set-valued visitor: the set of a node is the union of the sets of its children together with
 * what the node contributes itself. Subclasses override the hooks; by default a node contributes
 * nothing. The children of a level variable are its bound diagrams, those of a quantified node its
 * range bounds and body.
 */
abstract class AbstractSetVisitor<T> extends Visitor<Set<T>> {

	/**
	 * What every node contributes, whatever its kind.
	 */
	protected Set<T> expressionValues(Diagram d) {
		return Collections.emptySet();
	}

	/**
	 * What a free variable contributes.
	 */
	protected Set<T> variableValues(FreeVariable v) {
		return Collections.emptySet();
	}

	/**
	 * What an application contributes besides its arguments' sets.
	 */
	protected Set<T> applicationValues(Application n) {
		return Collections.emptySet();
	}

	/**
	 * What a quantified node contributes besides the sets of its range bounds and body.
	 */
	protected Set<T> quantifiedValues(QuantifierNode n) {
		return Collections.emptySet();
	}

	/**
	 * The node's own values, then the sets of the children in order.
	 */
	private Set<T> union(Diagram node, Set<T> own, Diagram... children) {
		Set<T> result = new LinkedHashSet<T>(expressionValues(node));
		result.addAll(own);
		for (Diagram child : children)
			result.addAll(compute(child));
		return result;
	}

	@Override
	public Set<T> visitApplication(Application n) {
		return union(n, applicationValues(n), n.getArgs());
	}

	@Override
	public Set<T> visitFreeVariable(FreeVariable v) {
		return union(v, variableValues(v));
	}

	@Override
	public Set<T> visitIntVariable(IntVariable n) {
		return union(n, Collections.<T>emptySet(), n.getLeft(), n.getRight());
	}

	@Override
	public Set<T> visitQuantified(QuantifierNode n) {
		return union(n, quantifiedValues(n), n.getLow(), n.getHigh(), n.getBody());
	}

	@Override
	public Set<T> visitConditional(IteNode n) {
		return union(n, Collections.<T>emptySet(), n.condition(), n.thenBranch(), n.elseBranch());
	}
}
