package cyvavik.oclsolve;

/**
 * Variable belonging to a solver problem.
 *
 * @param <T> the expression type
 */
public interface Variable<T> extends Declaration {
	/**
	 * Returns the expression of type T that stands for this variable.
	 */
	T getExpression();
}
