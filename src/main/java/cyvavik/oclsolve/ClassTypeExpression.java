package cyvavik.oclsolve;

/**
 * Interface for expressions encoding values of class type.
 */
public interface ClassTypeExpression extends OclAnyExpression {
}
