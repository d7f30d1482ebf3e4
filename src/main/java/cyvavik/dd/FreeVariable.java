package cyvavik.dd;

/**
 * A free variable of a diagram. Each object is a distinct variable: equality is identity, so two
 * variables are the same only when they are the same object.
 */
public class FreeVariable extends Diagram {

	public FreeVariable() {
		super();
	}

	/**
	 * The visitor is notified on entry before it computes the result.
	 */
	@Override
	<T> T accept(Visitor<T> visitor) {
		visitor.enterFreeVariable(this);
		return visitor.visitFreeVariable(this);
	}

	@Override
	public String toString() {
		return "v" + Integer.toHexString(System.identityHashCode(this));
	}
}
