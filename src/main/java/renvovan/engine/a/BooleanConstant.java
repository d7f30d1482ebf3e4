package renvovan.engine.a;

/**
 * The boolean constants: {@link #TRUE} is true, {@link #FALSE} is false. They are shared by all
 * factories and compared by reference.
 */
public final class BooleanConstant extends BooleanValue {

	/** The constant true: the identity of and, absorbing for or. */
	public static final BooleanConstant TRUE = new BooleanConstant(-1);

	/** The constant false: the identity of or, absorbing for and. */
	public static final BooleanConstant FALSE = new BooleanConstant(-2);

	private BooleanConstant(int id) {
		super(id);
	}

	@Override
	public String toString() {
		return this == TRUE ? "T" : "F";
	}
}
