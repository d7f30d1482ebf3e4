package cyvavik.dd;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Set;

/**
 * Represents an operator in the DAG and has the ability 
 * to simplify an expression containing itself. Every Operator object must
 * also implement the readResolve() method to ensure uniquness of the object,
 * even during deserialization.
 */
public abstract class Operator implements Serializable {
	private final int arity;
	
	Operator(int i) {
		super();
		this.arity = i;
	}

	public int getArity() {
		return arity;
	}

	public Diagram apply(Diagram... argList) {
		// A wrong argument count throws before any folding is tried.
		if (argList.length != arity) {
			throw new IllegalArgumentException("Applying function with wrong number of arguments.");
		}
		
		BigInteger[] numCst;
		
		numCst = new BigInteger[argList.length];
		
		boolean allConst = true;
		// Folding is tried only when every argument is constant; the loop stops at the first
		// non-constant one.
		for (int ctr = 0; ctr < argList.length; ctr++) {
			numCst[ctr] = argList[ctr].constantValue();
			
			if (numCst[ctr] == null) {
				allConst = false;
				break;
			}
		}
		
		if (allConst) {
			Diagram value;
			
			value = constantFold(numCst);
			// A null fold result means these values cannot be folded, so the general simplify path
			// is used.
			if (value!=null) {
				return value.rebuild();
			}
		}
		
		return simplify(argList);
	}
	
	/**
	 * May return null; apply then falls back to simplify.
	 */
	protected abstract Diagram constantFold(BigInteger[] args);

	/**
	 * Simplifies an application node containing an operator object.
	 * It is guaranteed that no variable diagrams are of the type input.
	 */
	protected abstract Diagram simplify(Diagram... argList);

	/**
	 * Constructs an Application node containing the given exppressions
	 * as children. The simplify() methods should always call this
	 * function whenever they want the Application node returned.
	 */
	protected final Diagram makeNode(Diagram... argList) {
		// Nodes pass through Diagram.unique; other code compares diagrams by reference, e.g.
		// LessEqOp.simplify and IntVariable.equals.
		return Diagram.unique(new Application(this, argList));
	}

	/**
	 * Returns the support for the expressions resulting from applying this
	 * operator.
	 */
	abstract Set<FunctionSymbol> supportOf(Diagram[] argList);

	/**
	 * Returns the value of the formula under the specified assignment
	 */
	public abstract BigInteger evaluate(BigInteger... argList);

	/**
	 * Returns the string for the application of this function to arguments
	 * exp.
	 */
	abstract String format(Diagram[] exp);

	/**
	 * Returns the bounds for the given operator when applied to arguments
	 * argList.
	 */
	abstract Bounds bounds(Diagram[] argList, BoundsVisitor bounds, Interval el);
}
