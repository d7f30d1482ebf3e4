package cyvavik.dd;

/**
 * Represents ordering relations applicable to {@linkplain Diagram}s.
 * 
 */
public interface OrderRelation {
	/**
	 * Tests whether {@code lhs ORDER rhs}.
	 * 
	 * @param lhs
	 *            left-hand side of the ordering relation.
	 * @param rhs
	 *            right-hand side of the ordering relation.
	 * @return {@code true} if {@code lhs ORDER rhs} (i.e. the ordering property
	 *         holds).
	 */
	boolean holds(Diagram lhs, Diagram rhs, Integer scope);
}
