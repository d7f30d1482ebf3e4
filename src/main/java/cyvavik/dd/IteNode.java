/*
 * Represents an if-then-else node whose three children are the condition, the value when it is
 * nonzero, and the value when it is zero. Equality and hashing use the identity of the children,
 * not their structure. This works because children are shared through Diagram.unique, so the cache
 * there finds an existing node with the same three children. Diagram.ite builds such a node only
 * when the condition is not constant and the two branches differ.
 */
package cyvavik.dd;

/**
 * If-then-else node. Its three children are:
 * 
 * 1. condition
 * 2. the result if the condition is true
 * 3. the result if the condition is false. 
 *
 */
class IteNode extends Diagram  {

	private final Diagram condition, thenBranch, elseBranch;
		
	public IteNode(Diagram condition, Diagram thenBranch,
			Diagram elseBranch) {
		this.condition = condition;
		this.thenBranch = thenBranch;
		this.elseBranch = elseBranch;
	}

	public Diagram condition() {
		return condition;
	}
	
	public Diagram thenBranch() {
		return thenBranch;
	}

	public Diagram elseBranch() {
		return elseBranch;
	}
	
	/**
	 * The visitor's enter hook runs before the visit that produces the result.
	 */
	protected <T> T accept( Visitor<T> visitor) {
		visitor.enterConditional(this);
		return visitor.visitConditional(this);
	}
	public String toString() {
		return new StringBuilder().append("(if ").append(condition.toString())
		.append(" then  ").append(thenBranch.toString())
		.append(" else ").append(elseBranch.toString())
		.append(")").toString();
	}
	public boolean equals(Object obj) {
		if (!(obj instanceof IteNode))
			return false;
		IteNode other = (IteNode) obj;

		if(condition == other.condition && thenBranch == other.thenBranch && elseBranch == other.elseBranch) {
			return true;
		}
		return false;
	}
	
	public int hashCode() {
		// Uses identity hashes to match the reference checks in equals.
		return System.identityHashCode(condition) +
				hashMultiplier * System.identityHashCode(thenBranch) + hashMultiplier * hashMultiplier *
				 System.identityHashCode(elseBranch);
	}
}
