/*
 * Declares the boolean operators of the OCL expression layer; ifThenElse uses the receiver as the
 * condition choosing between the two expressions.
 */
package cyvavik.oclsolve;

/**
 * Interface for boolean expressions of all supported kinds.
 */
public interface BooleanExpression extends OclAnyExpression {
    public Expression ifThenElse(Expression then, Expression elze);
    
    public BooleanExpression not();
    public BooleanExpression and(BooleanExpression other);
    public BooleanExpression or(BooleanExpression other);
    public BooleanExpression xor(BooleanExpression other);
    public BooleanExpression implies(BooleanExpression other);
}
