package cyvavik.dd;

import java.math.BigInteger;

import renvovan.engine.a.BitVector;

/**
 * % operator.
 */
class ModOp extends Aggregate {
	public static final ModOp INSTANCE = new ModOp();

	private ModOp() {
		super(2);
	}

	@Override
	protected Bounds combineBounds(Bounds[] bnds) {
		// The remainder is smaller in magnitude than the divisor, so for a divisor in [l, u] it
		// lies in [min(l, -u), max(u, -l)]. For example, [-7, 2] gives [-7, 7].
		Diagram left = bnds[1].getLower().minWith(bnds[1].getUpper().negate());
		Diagram right = bnds[1].getUpper().maxWith(bnds[1].getLower().negate());

		return new Bounds(left, right);
	}

	@Override
	protected Diagram simplify(Diagram... args) {
		return this.makeNode(args);
	}

	@Override
	public BigInteger evaluate(BigInteger... values) {
		// remainder takes the sign of the dividend, e.g. -7 mod 3 is -1, and throws
		// ArithmeticException on a zero divisor.
		return values[0].remainder(values[1]);
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory factory, BitVector[] values) {
		return values[0].mod(values[1]);
	}

	@Override
	String format(Diagram[] args) {
		return "(" + (args[0]).toString() + " mod " + (args[1]).toString() + ")";
	}

	private Object readResolve() {
		return INSTANCE;
	}
}
