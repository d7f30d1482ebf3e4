/*
 * Declares integer operations on OCL expressions: comparisons returning Boolean expressions, and
 * arithmetic, min and max returning integer expressions, each taking another integer expression as
 * its right operand.
 */
package cyvavik.oclsolve;

public interface IntegerExpression extends OclAnyExpression {
	
	public BooleanExpression lessThan(final IntegerExpression right);

	public BooleanExpression leq(IntegerExpression that);

	public BooleanExpression greaterThan(IntegerExpression that);

	public BooleanExpression geq(IntegerExpression that);

	public IntegerExpression plus(final IntegerExpression that);

	/**
	 * Takes no operand, unlike the two-operand minus; Problem.maximize relies on it to turn
	 * maximizing into minimizing.
	 */
	public IntegerExpression minus();

	public IntegerExpression minus(final IntegerExpression that);

	public IntegerExpression mult(final IntegerExpression that);

	public IntegerExpression div(final IntegerExpression that);

	public IntegerExpression mod(final IntegerExpression that);

	public IntegerExpression min(final IntegerExpression that);

	public IntegerExpression max(final IntegerExpression that);
	
}
