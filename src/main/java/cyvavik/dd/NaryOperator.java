package cyvavik.dd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import renvovan.engine.a.BitVector;

/**
 * A representation of an n-ary operator
 * 
 *
 */
abstract class NaryOperator extends Operator{
	public NaryOperator(int arity) {
		super(arity);
	}

	abstract BitVector translate(renvovan.engine.a.CircuitFactory factory, BitVector[] values);
	/**
	 * Combines the bounds of the operands into the bounds of the result.
	 * 
	 * @return the bounds of the result, given the bounds of the operands
	 */
	protected abstract Bounds combineBounds(Bounds[] bounds);

	/**
	 * Combines the function symbols of the operands; none by default.
	 * 
	 * @return the function symbols of the result
	 */
	protected Set<FunctionSymbol> combineSupport(List<Set<FunctionSymbol>> children) {
		// The default is empty, so supportOf returns no symbols unless a subclass overrides this.
		return Collections.emptySet();
	}
	

	final Bounds bounds(Diagram[] children,
			BoundsVisitor visitor, Interval range) {
			// Each operand is bounded with the same visitor before combining. range is not used
			// here.
			Bounds[] boundsArray = new Bounds[children.length];
	
		for (int i = 0; i < children.length; i++)
			boundsArray[i] = visitor.compute(children[i]);
	
		return combineBounds(boundsArray);
	}
	
	final Set<FunctionSymbol> supportOf(Diagram[] children) {
	List<Set<FunctionSymbol>> childSupports = new ArrayList<Set<FunctionSymbol>>(children.length);
	for (Diagram child : children)
	childSupports.add(child.functionSymbols());
	// Operand symbol sets are passed in argument order.
	return combineSupport(childSupports);
	}
	
	protected final Diagram constantFold(BigInteger[] children) {
	// Every operand is constant, so the result is evaluated directly. Exceptions from evaluate
	// propagate.
	return Diagram.constant(evaluate(children));
	}
	
}
