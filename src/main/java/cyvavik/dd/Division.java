package cyvavik.dd;

import java.math.BigInteger;

import renvovan.engine.a.BitVector;

/**
 * Integer division of two diagrams.
 * 
 */
class Division extends Aggregate {

	public static final Division INSTANCE = new Division();

	private Division() {
		super(2);
	}
	/** bounds the quotient by the greatest magnitude of the dividend */
	@Override
	protected Bounds combineBounds(Bounds[] bounds) {
		// The quotient is no larger in magnitude than the dividend, so for a dividend in [l, u] it
		// lies in [min(l, -u), max(u, -l)]. For [-8, 6] this gives [-8, 8].
		Diagram newLower = bounds[0].getLower()
				.minWith(bounds[0].getUpper().negate());
		Diagram newUpper = bounds[0].getUpper()
				.maxWith(bounds[0].getLower().negate());

		return new Bounds(newLower, newUpper);
	}

	@Override
	protected Diagram simplify(Diagram... args) {
		return makeNode(args);
	}

	@Override
	public BigInteger evaluate(BigInteger... args) {
		// BigInteger.divide truncates toward zero, so -7 div 2 is -3. A zero divisor throws
		// ArithmeticException.
		return args[0].divide(args[1]);
	}
	
	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory factory, BitVector[] values) {
		return values[0].div(values[1]);
	}

	@Override
	String format(Diagram[] args) {
		return new StringBuilder().append("(")
				.append(args[0].toString()).append(" div ")
				.append(args[1].toString()).append(")")
				.toString();
	}


	/**
	 * Deserialization returns the singleton, so identity comparisons against INSTANCE still hold.
	 */
	private Object readResolve() {
		return INSTANCE;
	}
}
