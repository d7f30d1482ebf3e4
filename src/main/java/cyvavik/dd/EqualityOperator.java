package cyvavik.dd;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import renvovan.engine.a.BitVector;

/**
 * Operator to represent the logical equality of two Boolean Diagrams or the value
 * equality of two constant Diagrams.
 * <p>
 * <h3>Simplification Rules (pseudo-code)</h3>
 * <table summary="">
 * <tr>
 * <td width="10%">L1:</td>
 * <td width="75%">a = a</td>
 * <td><==></td>
 * <td>true</td>
 * </tr>
 * </table>
 * 
 */
class EqualityOperator extends NaryOperator {
	public static final EqualityOperator INSTANCE = new EqualityOperator();

	private EqualityOperator() {
		super(2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Bounds combineBounds(Bounds[] args) {
		// Equality is Boolean whatever its operands, so its bounds span FALSE to TRUE.
		return new Bounds(Diagram.FALSE, Diagram.TRUE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Diagram simplify(Diagram... args) {
		// See description in the class comment.
		if (args[0] == args[1]) {
			return Diagram.TRUE;
		}

		Bounds b1 = args[0].bounds();
		Bounds b2 = args[1].bounds();

		// Disjoint ranges cannot be equal: with the left within [0,3] and the right within [5,9],
		// 3 < 5 gives FALSE. A non-constant bound yields null and skips the test.
		if (b1.getUpper().constantValue() != null && b2.getLower().constantValue() != null) {
			if (b1.getUpper().constantValue().compareTo(b2.getLower().constantValue()) < 0) {
				return Diagram.FALSE;
			}
		}

		// Mirror test for a left range lying wholly above the right one.
		if (b1.getLower().constantValue() != null && b2.getUpper().constantValue() != null) {
			if (b1.getLower().constantValue().compareTo(b2.getUpper().constantValue()) > 0) {
				return Diagram.FALSE;
			}
		}

		// Checked after the range tests, so only overlapping Boolean operands become an iff.
		if (b1.isBinary() && b2.isBinary()) {
			// Convert to IFF if the arguments are binary domains.
			return args[0].iff(args[1]);
		}

		return makeNode(args);
	}

	@Override
	protected Set<FunctionSymbol> combineSupport(List<Set<FunctionSymbol>> set) {
		return Collections.emptySet();
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BigInteger evaluate(BigInteger... args) {
		return args[0].equals(args[1]) ? BigInteger.ONE : BigInteger.ZERO;
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory translator, BitVector[] formulas) {
		return translator.fromBit(formulas[0].eq(formulas[1]));
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	String format(Diagram[] args) {
		return new StringBuilder().append("(").append(args[0].toString()).append("=").append(args[1].toString()).append(")").toString();
	}

	private Object readResolve() {
		// Deserialization yields the shared INSTANCE, keeping a single operator object.
		return INSTANCE;
	}
}
