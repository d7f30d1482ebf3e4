package cyvavik.oclsolve;

/**
 * Generalization of basic expressions to OCL expressions with defined and 
 * undefined values.
 *
 * @param <T> the wrapped basic expression type
 */
interface OclExpression<T extends OclExpression<T>> extends ConstrainedExpression<T> {
	
	/**
	 * Compares two OCL expressions for equality.
	 */
	BooleanFundamentalExpression isEqualTo(OclExpression<?> other);
	
	/**
	 * Computes condition that is true if the expression is null.
	 */
	BooleanFundamentalExpression isNull();

	/**
	 * Computes condition that is true if the expression is invalid.
	 */
	BooleanFundamentalExpression isInvalid();

	/**
	 * Computes undefinedness status condition of the represented value.
	 * @return a boolean expression that is true iff the wrapped element is undefined.
	 */
	BooleanFundamentalExpression basicIsUndefined();
	
	/**
	 * Computes invalidity status condition of the represented value.
	 * @return a boolean expression that is true iff the wrapped element is invalid.
	 */
	BooleanFundamentalExpression basicIsInvalid();
	
	/**
	 * Computes OCL term checking undefineness of the current expression.
	 */
	BooleanExpression oclIsUndefined();
	
	/**
	 * Computes OCL term checking invalidity of the current expression.
	 */
	BooleanExpression oclIsInvalid();

	/**
	 * Adds invalidity to the current expression.
	 */
	T addInvalid(BooleanFundamentalExpression added);
	
	
}
