/*
 * Declares operations every OCL value supports: equality, inequality and checks for new, undefined
 * and invalid values.
 */
package cyvavik.oclsolve;

public interface OclAnyExpression extends Expression {
	
	BooleanExpression oclIsEqualTo(OclAnyExpression expr);

	BooleanExpression oclIsNotEqualTo(OclAnyExpression expr);

	BooleanExpression oclIsNew();

	BooleanExpression oclIsUndefined();

	BooleanExpression oclIsInvalid();
}
