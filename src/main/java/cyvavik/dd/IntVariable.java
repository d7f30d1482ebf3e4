package cyvavik.dd;

/**
 * Unique variables used for abstracting integer valued expressions. Compute() of
 * expression returns the interval of permittable values, whereas, evaluate() returns
 * the size of the alphabet.
 */
class IntVariable extends Diagram {
	// The arity of this variable
	private final int arity;
	// The diagram representing the minimum value this variable can be 
	// assigned.
	private final Diagram left;
	// The diagram representing the maximum value this variable can be 
	// assigned.
	private final Diagram right;

	public IntVariable(int arity, Diagram left, Diagram right) {
		super();
		this.arity = arity;
		this.left = left;
		this.right = right;
	}
	
	/**
	 * The arity doubles as the variable's level. TupleIterator stores its size at index arity - 1,
	 * so it must be at least 1.
	 */
	public int level() {
		return arity;
	}

	/**
	 * @return the left
	 */
	public Diagram getLeft() {
		return left;
	}

	/**
	 * @return the right
	 */
	public Diagram getRight() {
		return right;
	}

	/**
	 * Returns the size of this integer variable, i.e, the set
	 * of values it is permitted to take under the supplied set of bounds.
	 */
	public int evaluate(BoundsVisitor bounds) {
		// This size is the radix TupleIterator uses for the variable's level and the number of
		// constants MatrixTranslator creates for it.
		return intervalOf(bounds).size().intValue();
	}
	
	@Override
	protected <U> U accept(Visitor<U> visitor) {
		// The enter hook runs before the visit method.
		visitor.enterIntVariable(this);
		return visitor.visitIntVariable(this);
	}
	
	@Override
	public String toString() {
		return 'b'+String.valueOf(arity);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntVariable))
			return false;
		
		IntVariable rhs = (IntVariable) obj;
		
		// Bounds are compared by reference, so two variables are equal only when they share the
		// same bound diagram objects.
		return arity == rhs.arity && left==rhs.left && right==rhs.right;
	}
	
	@Override
	public int hashCode() {
		return arity + hashMultiplier*System.identityHashCode(left) + 
			hashMultiplier*hashMultiplier*System.identityHashCode(right);
	}
}
