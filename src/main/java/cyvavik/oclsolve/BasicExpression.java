/*
 * Links a constrained expression to the wrapped OCL form it builds from two Boolean parts, and to
 * its builder for conditional choice.
 */
package cyvavik.oclsolve;

interface BasicExpression<T extends BasicExpression<T,?>,U extends WrappedExpression<?,?>> extends ConstrainedExpression<T> {
	
	U createOclExpression(BooleanFundamentalExpression constraint, BooleanFundamentalExpression expr);
	
	Conditionable<? super T> getBuilder();
}
