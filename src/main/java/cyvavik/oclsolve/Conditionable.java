package cyvavik.oclsolve;

/**
 * A type whose values can be chosen between based on Boolean expressions.
 */
interface Conditionable<T> {

	/**
	 * Chooses between two values based on a Boolean condition.
	 * @param cond The input condition that decides whether
	 *             the first or second argument is returned.
	 * @param if1 the first potential output
	 * @param if0 the second potential output
	 * @return the value chosen by the condition.
	 */
	T ifThenElse(BooleanFundamentalExpression cond, T if1, T if0);

	/**
	 * Returns a type that is more general than both this type and the other one.
	 */
	Conditionable<? super T> commonSuperType(Conditionable<?> other);
	
}
