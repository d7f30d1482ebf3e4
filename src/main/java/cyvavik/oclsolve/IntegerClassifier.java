package cyvavik.oclsolve;

import java.math.BigInteger;

import cyvavik.dd.Diagram;

/**
 * Integers within a lower and an upper bound, both included. The bounds may depend on the free
 * variables of the created variables.
 */
class IntegerClassifier extends FundamentalClassifier<FundamentalIntegerExpression> {

	private final Diagram lowerBound;
	private final Diagram upperBound;
	private final boolean inclusive;

	public IntegerClassifier(BigInteger lowerBound, BigInteger upperBound, boolean inclusive) {
		this(Diagram.constant(lowerBound), Diagram.constant(upperBound), inclusive);
	}

	public IntegerClassifier(Diagram lowerBound, Diagram upperBound, boolean inclusive) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.inclusive = inclusive;
	}

	@Override
	Conditionable<FundamentalIntegerExpression> getType() {
		return FundamentalIntegerExpression.BUILDERINSTANCE;
	}

	@Override
	protected Diagram getLowerBound() {
		return lowerBound;
	}

	@Override
	protected Diagram getUpperBound() {
		return upperBound;
	}

	@Override
	protected boolean isInclusive() {
		return inclusive;
	}

	@Override
	protected BigInteger toBigInteger(Object value) {
		// Refused and converted as VariableSetEncoder does: other Numbers than BigInteger pass
		// through longValue.
		if (!(value instanceof Number)) {
			throw new IllegalArgumentException("value must be of type Number");
		}
		return value instanceof BigInteger ? (BigInteger) value : BigInteger.valueOf(((Number) value).longValue());
	}

	@Override
	protected FundamentalIntegerExpression createExpression(Diagram constraint, Diagram expr) {
		return new FundamentalIntegerExpression(constraint, expr);
	}
}
