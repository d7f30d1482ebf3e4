/*
 * Marks expressions of the invalid value; it adds nothing to the void type.
 */
package cyvavik.oclsolve;

public interface OclInvalidExpression extends OclVoidExpression {
}
