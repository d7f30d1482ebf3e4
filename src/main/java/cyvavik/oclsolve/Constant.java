package cyvavik.oclsolve;

/**
 * An interface for objects representing constants.
 * The value of a constant can be set after creation.
 */
public interface Constant<T> extends Variable<T> {
	
	/**
	 * Sets the value of this constant.
	 * @param val the value to assign.
	 */
	void assignValue(Object val);

}
