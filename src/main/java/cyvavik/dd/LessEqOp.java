/*
 * Defines the binary x <= y comparison as one shared instance. evaluate yields 1 or 0, translate
 * compares bit vectors with lte and lifts the resulting bit, and simplify settles the comparison
 * early where the arguments' bounds allow it.
 */
package cyvavik.dd;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import renvovan.engine.a.BitVector;

/**
 * x <= y operator (Less Equal).
 */
class LessEqOp extends NaryOperator {
	public static final LessEqOp INSTANCE = new LessEqOp();

	private LessEqOp() {
		super(2);
	}

	@Override
	protected Bounds combineBounds(Bounds[] bnds) {
		return new Bounds(Diagram.FALSE, Diagram.TRUE);
	}

	@Override
	protected Diagram simplify(Diagram... args) {
		// The same node on both sides is always less-or-equal to itself, so the bounds are not
		// needed.
		if (args[0]==args[1]) {
			return Diagram.TRUE;
		}
		
		Bounds bnds1, bnds2;
		bnds1 = args[0].bounds();
		bnds2 = args[1].bounds();
		
		// TRUE when x's upper bound cannot exceed y's lower bound, for example x in [0, 3] and y
		// in [3, 9]. FALSE when x's lower bound is above y's upper bound. A null constantValue
		// means that bound is not a constant, so no decision is made.
		if (bnds1.getUpper().constantValue()!=null && bnds2.getLower().constantValue()!=null
				&&
				bnds1.getUpper().constantValue().compareTo(bnds2.getLower().constantValue()) <= 0) {
			return Diagram.TRUE;
		} else if (bnds1.getLower().constantValue()!=null && bnds2.getUpper().constantValue()!=null && 
				bnds1.getLower().constantValue().compareTo(bnds2.getUpper().constantValue()) > 0) {
			return Diagram.FALSE;
		} 
		return this.makeNode(args);
	}

	@Override
	protected Set<FunctionSymbol> combineSupport(List<Set<FunctionSymbol>> supports) {
		// The empty set is returned whatever the arguments' supports are.
		return Collections.emptySet();
	}

	@Override
	public BigInteger evaluate(BigInteger... values) {
		return (values[0].compareTo(values[1]) <= 0) ? BigInteger.ONE : BigInteger.ZERO;
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory factory, BitVector[] values) {
		return factory.fromBit(values[0].lte(values[1]));
	}

	@Override
	String format(Diagram[] args) {
		return "(" + (args[0]).toString() + "<=" + (args[1]).toString() + ")";
	}

	private Object readResolve() {
		return INSTANCE;
	}
}
