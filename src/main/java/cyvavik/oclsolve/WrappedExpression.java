/*
 * An OCL expression backed by a basic expression of the paired type.
 */
package cyvavik.oclsolve;

interface WrappedExpression<T extends WrappedExpression<T,?>, E extends BasicExpression<E,T>> extends OclExpression<T> {

	E getBasicExpression();
}
