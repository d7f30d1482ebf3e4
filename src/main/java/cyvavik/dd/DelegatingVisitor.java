package cyvavik.dd;

/**
 * Bounds evaluator that delegates the bounds of uninterpreted constants to a
 * {@link SymmetryBreaker}.
 * 
 */
class DelegatingVisitor extends NonEmptyCheck {
	private final SymmetryBreaker bounds;

	public DelegatingVisitor(SymmetryBreaker bounds) {
		this.bounds = bounds;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Bounds visitIntVariable(IntVariable d) {
		// Integer variables take their interval from the symmetry breaker rather than from the
		// inherited bounds computation.
		return bounds.boundsOf(d);
	}
}
