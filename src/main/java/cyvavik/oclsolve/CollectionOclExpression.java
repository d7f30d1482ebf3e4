package cyvavik.oclsolve;

/**
 * OCL expression representing a collection such as a 
 * OCL set, OCL bag, or OCL sequence. 
 *
 * @param <T> the wrapped expression type
 */
interface CollectionOclExpression<T extends OclExpression<T>> extends CollectionExpression, OclExpression<T> {

	/**
	 * Gets the implementation independent representation of this expression.
	 * @return the collection base expression.
	 */
	BasicCollectionExpressionBase<?, ?, ?> getCollectionBaseRepresentation();

	/**
	 * Flatten nested collections without taking invalid values into account.
	 * @return flattened expression
	 */
	CollectionExpression internalFlatten();
	
}
