package renvovan.engine.a;

/**
 * The boolean constants: {@link #a} is true, {@link #c} is false. They are shared by all
 * factories and compared by reference.
 */
public final class z extends q {

	/** The constant true: the identity of and, absorbing for or. */
	public static final z a = new z(-1);

	/** The constant false: the identity of or, absorbing for and. */
	public static final z c = new z(-2);

	private z(int id) {
		super(id);
	}

	@Override
	public String toString() {
		return this == a ? "T" : "F";
	}
}
