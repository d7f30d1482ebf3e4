package cyvavik.oclsolve;

/**
 * The base interface for all expressions.
 */
public interface Expression {
	
	/**
	 * Returns the Java object representing the value of this expression.
	 */
	public Object evaluate();

}
