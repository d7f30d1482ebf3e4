/*
 * Declares string operations on OCL expressions; lengths and positions are integer expressions,
 * and plus and concat share one signature.
 */
package cyvavik.oclsolve;

public interface StringExpression extends OclAnyExpression {
	
	public StringExpression plus(final StringExpression that);

	public StringExpression concat(final StringExpression that);

	public IntegerExpression size();

	public StringExpression substring(IntegerExpression start,
			IntegerExpression end);

	public StringExpression at(IntegerExpression index);

	public IntegerExpression indexOf(final StringExpression that);

	public SequenceExpression characters();
	
	public BooleanExpression toBoolean();
	
}
