/*
 * Reads a property as an expression or as an owner's value, and assigns values to an owner.
 */
package cyvavik.oclsolve;

public interface Property extends Declaration {
	public Expression getValue(ClassTypeExpression expr);

	public Object getValue(ClassInstance owner);
	
	public void assignValue(ClassInstance owner, Object value);

}
