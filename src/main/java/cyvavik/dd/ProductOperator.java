package cyvavik.dd;

import java.math.BigInteger;

import renvovan.engine.a.BitVector;

/**
 * * operator.
 * <p>
 * <h3>Simplification Rules (pseudo-code)</h3>
 * <table summary="">
 * <tr>
 * <td width="10%">L1:</td>
 * <td width="75%">a*0, 0*a</td>
 * <td><==></td>
 * <td>0</td>
 * </tr>
 * <tr>
 * <td width="10%">L2:</td>
 * <td width="75%">a*1, 1*a</td>
 * <td><==></td>
 * <td>a</td>
 * </tr>
 * </table>
 */
class ProductOperator extends Aggregate {
	public static final ProductOperator INSTANCE = new ProductOperator();

	private ProductOperator() {
		super(2);
	}

	@Override
	protected Bounds combineBounds(Bounds[] bnds) {
		// With negative values any corner may be the extreme: [-2,3]*[-4,1] gives [-12,8]. The
		// bounds are the min and max of the four corner products.
		Diagram ll = bnds[0].getLower().times(bnds[1].getLower()), lu = bnds[0].getLower().times(bnds[1].getUpper());
		Diagram ul = bnds[0].getUpper().times(bnds[1].getLower()), uu = bnds[0].getUpper().times(bnds[1].getUpper());
		return new Bounds(ll.minWith(lu).minWith(ul.minWith(uu)), ll.maxWith(lu).maxWith(ul.maxWith(uu)));
	}

	@Override
	protected Diagram simplify(Diagram... args) {
		for (int i = 0; i < 2; i++) {
			BigInteger value = args[i].constantValue();
			if (value != null && value.signum() == 0)
				return Diagram.FALSE;
			if (value != null && value.equals(BigInteger.ONE))
				return args[1 - i];
		}
		return this.makeNode(args);
	}

	@Override
	public BigInteger evaluate(BigInteger... values) {
		return values[0].multiply(values[1]);
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory factory, BitVector[] values) {
		return values[0].multiply(values[1]);
	}

	@Override
	String format(Diagram[] args) {
		return "(" + (args[0]).toString() + '*' + (args[1]).toString() + ")";
	}

	private Object readResolve() {
		return INSTANCE;
	}
}
