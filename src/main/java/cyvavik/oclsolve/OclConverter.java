package cyvavik.oclsolve;

/**
 * Conversion functin that translates between OCL expressions.
 *
 * @param <T> the result expression type
 */
interface OclConverter<T extends Expression> {
	/**
	 * Converts any OCL expression into an expression of type T.
	 */
	T convert(OclExpression<?> argument);
}
