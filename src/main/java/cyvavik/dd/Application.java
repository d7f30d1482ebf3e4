package cyvavik.dd;

import java.math.BigInteger;

/**
 * Node representing the application of a {@link Operator} to some {@link Diagram}s.
 * 
 */
class Application extends Diagram {

	private Operator head;
	private Diagram[] args;

	public Application(Operator head, Diagram[] args) {
		this.head = head;
		this.args = args;
	}

	public Operator getHead() {
		return head;
	}

	public final Diagram[] getArgs() {
		return args;
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	BigInteger constantValue() {
		// Only a Constant head yields a value; callers must test for null before comparing.
		if (!(head instanceof Constant)) {
			return null;
		} else {
			return ((Constant) head).getValue();
		}
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	<T> T accept(Visitor<T> visitor) {
		// The visitor is notified on entry before it computes the result.
		visitor.enterApplication(this);
		return visitor.visitApplication(this);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return head.format(args);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Application))
			return false;
		Application other = (Application) o;
		if (!head.equals(other.head))
			return false;
		// Optimization: we assume that node operands are identity comparable
		for (int i = 0; i < args.length; i++) {
			if (args[i] != other.args[i])
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int hash = head.hashCode();
		// Optimization: we assume that node operands are identity comparable
		for (Diagram h : args) {
			// Identity hashes match the identity comparison in equals, so equal nodes always hash
			// alike.
			hash = hash * hashMultiplier + System.identityHashCode(h);
		}
		return hash;
	}
}
