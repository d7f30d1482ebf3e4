/*
 * Contract for object-valued basic expressions: symbolic equality against another object
 * expression, and an oclIsNew condition.
 */
package cyvavik.oclsolve;

interface ObjectExpression<T extends ObjectExpression<T, ?>,
  U extends WrappedExpression<?, ?>> extends BasicExpression<T, U> {
  BooleanFundamentalExpression isEqualTo(ObjectExpression<?, ?> expr);
  BooleanFundamentalExpression oclIsNew();
}
