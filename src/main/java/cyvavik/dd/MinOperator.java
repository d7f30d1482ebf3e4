/*
 * Models the binary integer minimum as a singleton operator. combineBounds derives the result's
 * bounds from its arguments' bounds, simplify uses constant bounds to return one argument when the
 * order is already decided, and evaluate and translate compute the value on numbers and on bit
 * vectors; readResolve keeps deserialization on the one instance.
 */
package cyvavik.dd;

import java.math.BigInteger;

import renvovan.engine.a.BitVector;

/**
 * Operation to represent the integral minimum of two integral diagrams.
 * <p>
 * <h3>Simplification Rules (pseudo-code)</h3>
 * <table summary="">
 * <tr>
 * <td width="10%">L1:</td>
 * <td width="75%">min(a, a)</td>
 * <td><==></td>
 * <td>a</td>
 * </tr>
 * </table>
 * 
 */
class MinOperator extends Aggregate {
	public static final MinOperator INSTANCE = new MinOperator();

	private MinOperator() {
		super(2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Bounds combineBounds(Bounds[] args) {
		// Both bounds take the smaller of the two; for example, argument bounds [1,5] and [3,4]
		// give [1,4].
		return new Bounds(args[0].getLower().minWith(args[1].getLower()), args[0].getUpper().minWith(args[1].getUpper()));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Diagram simplify(Diagram... args) {
		if (args[0] == args[1]) {
			return args[0];
		} else {
			Bounds b1 = args[0].bounds();
			Bounds b2 = args[1].bounds();

			if (b1.getUpper().constantValue() != null && b2.getLower().constantValue() != null) {
				// The first argument's upper bound is at most the second's lower bound, so the
				// first is the minimum; for example, [0,2] against [2,9] returns args[0].
				if (b1.getUpper().constantValue().compareTo(b2.getLower().constantValue()) <= 0)
					return args[0];
			}
			if (b1.getLower().constantValue() != null && b2.getUpper().constantValue() != null) {
				// Mirror case: the second argument can never exceed the first.
				if (b1.getLower().constantValue().compareTo(b2.getUpper().constantValue()) >= 0)
					return args[1];
			}
		}
		return makeNode(args);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BigInteger evaluate(BigInteger... args) {
		return args[0].min(args[1]);
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory translator, BitVector[] formulas) {
		return formulas[0].choice(formulas[0].lt(formulas[1]), formulas[1]);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	String format(Diagram[] args) {
		return new StringBuilder().append("min(").append(args[0].toString()).append(", ").append(args[1].toString()).append(")").toString();
	}

	private Object readResolve() {
		return INSTANCE;
	}

}
