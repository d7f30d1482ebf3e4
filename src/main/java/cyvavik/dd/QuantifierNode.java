package cyvavik.dd;

/**
 * A quantifier over level 1 of its body: the body holds for every (UNIV) or some (EXIST) value of
 * the level 1 variable in the range [low, high]. The body sees the levels of the enclosing scope
 * one level up; low and high are diagrams of the enclosing scope.
 */
class QuantifierNode extends Diagram {

	public static enum Quantifier {
		UNIV, EXIST
	}

	/**
	 * Children are shared nodes, so equals and hashCode compare them by identity.
	 */
	private final Quantifier quantifier;
	private final Diagram low, high, body;

	public QuantifierNode(Quantifier quantifier, Diagram low, Diagram high, Diagram body) {
		this.quantifier = quantifier;
		this.low = low;
		this.high = high;
		this.body = body;
	}

	public Quantifier getQuantifier() {
		return quantifier;
	}

	public Diagram getLow() {
		return low;
	}

	public Diagram getHigh() {
		return high;
	}

	public Diagram getBody() {
		return body;
	}

	/**
	 * The bound variable: the level 1 node of the body, ranging over [low, high].
	 */
	public IntVariable declaration() {
		return levelNode(1, low, high);
	}

	@Override
	<T> T accept(Visitor<T> visitor) {
		visitor.enterQuantified(this);
		return visitor.visitQuantified(this);
	}

	@Override
	public String toString() {
		return new StringBuilder().append("(").append(quantifier == Quantifier.UNIV ? "forall" : "exists")
				.append(" b1 in [").append(low).append(", ").append(high).append("]: ")
				.append(body).append(")").toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QuantifierNode))
			return false;
		QuantifierNode other = (QuantifierNode) obj;
		return quantifier == other.quantifier && low == other.low && high == other.high && body == other.body;
	}

	@Override
	public int hashCode() {
		return quantifier.hashCode() + hashMultiplier * System.identityHashCode(low)
				+ hashMultiplier * hashMultiplier * System.identityHashCode(high)
				+ hashMultiplier * hashMultiplier * hashMultiplier * System.identityHashCode(body);
	}
}
