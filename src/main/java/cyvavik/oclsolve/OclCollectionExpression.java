/*
 * Untyped OCL collection that wraps a PlainCollection with null and invalidity conditions, passed
 * straight to the collection base.
 */
package cyvavik.oclsolve;

class OclCollectionExpression extends CollectionExpressionBase<OclCollectionExpression, PlainCollection, 
		OclCollectionExpression, PlainCollection> {

	public OclCollectionExpression(BooleanFundamentalExpression condition,
			BooleanFundamentalExpression invalidity,
			PlainCollection element) {
		super(condition, invalidity, element);
	}
	
}
