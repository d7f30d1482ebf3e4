package cyvavik.dd;

import java.math.BigInteger;

import renvovan.engine.a.BitVector;

/**
 * Logical negation of a diagram: zero becomes one and any other value zero.
 * <p>
 * <h3>Simplification Rules (pseudo-code)</h3>
 * <table summary="">
 * <tr>
 * <td width="10%">L1:</td>
 * <td width="75%">not(not(a)), a Boolean</td>
 * <td><==></td>
 * <td>a</td>
 * </tr>
 * </table>
 * 
 */
class NotOperator extends NaryOperator {
	public static final NotOperator INSTANCE = new NotOperator();

	private NotOperator() {
		super(1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Bounds combineBounds(Bounds[] args) {
		// The result is boolean whatever the operand.
		return new Bounds(Diagram.FALSE, Diagram.TRUE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Diagram simplify(Diagram... args) {
		// not(not(a)) is a only when a is Boolean; for a = 5 it is 1.
		if (args[0] instanceof Application && ((Application) args[0]).getHead() == this) {
			Diagram inner = ((Application) args[0]).getArgs()[0];
			if (inner.bounds().isBinary())
				return inner;
		}
		return makeNode(args);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BigInteger evaluate(BigInteger... args) {
		return args[0].equals(BigInteger.ZERO) ? BigInteger.ONE : BigInteger.ZERO;
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory translator, BitVector[] formulas) {
		return translator.fromBit(translator.not(IncrementalSolver.lowestBit(formulas[0])));
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	String format(Diagram[] args) {
		return new StringBuilder().append("!").append(args[0].toString()).toString();
	}

	private Object readResolve() {
		// Deserialization yields the shared INSTANCE, keeping a single operator object.
		return INSTANCE;
	}
}
