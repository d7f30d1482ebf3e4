/*
 * Defines binary addition as one shared instance. It adds BigInteger values, adds bit vectors when
 * a circuit is built, and bounds a sum from its arguments' bounds.
 */
package cyvavik.dd;

import java.math.BigInteger;

import renvovan.engine.a.BitVector;

/**
 * + operator.
 */
class AdditionOp extends Aggregate {
	public static final AdditionOp INSTANCE = new AdditionOp();

	private AdditionOp() {
		super(2);
	}

	@Override
	protected Bounds combineBounds(Bounds[] bnds) {
		// The lower bounds are added and the upper bounds are added; for example, arguments in [1,
		// 3] and [2, 5] give [3, 8].
		return new Bounds(bnds[0].getLower().plus(bnds[1].getLower()), bnds[0].getUpper().plus(
				bnds[1].getUpper()));
	}

	@Override
	protected Diagram simplify(Diagram... args) {
		return this.makeNode(args);
	}

	@Override
	public BigInteger evaluate(BigInteger... values) {
		return values[0].add(values[1]);
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory factory, BitVector[] values) {
		return values[0].plus(values[1]);
	}

	@Override
	String format(Diagram[] args) {
		return "(" + (args[0]).toString() + '+' + (args[1]).toString() + ")";
	}

	/**
	 * Deserialization returns INSTANCE, so only one addition operator exists.
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}
