/*
 * Represents integer expressions as constraint and value diagrams, with arithmetic and comparisons
 * carried out by the matching diagram operations on the values. Arithmetic results stay integer
 * expressions, while comparisons yield BooleanFundamentalExpression, and both kinds merge the
 * operands' constraints with and. One shared builder serves conditional choice, and constants
 * carry the TRUE constraint.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Map;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

class FundamentalIntegerExpression extends FundamentalExpression<FundamentalIntegerExpression, IntegerExpressionImpl> {

	/**
	 * Shared by every instance; commonSuperType compares builders by identity, so two integer
	 * expressions resolve to this same builder rather than the guarded one.
	 */
	static final Conditionable<FundamentalIntegerExpression> BUILDERINSTANCE = new FundamentalExpressionBuilder<FundamentalIntegerExpression>();

	public FundamentalIntegerExpression(Diagram constraint, Diagram expr) {
		super(constraint, expr);
	}
	
	@Override
	public FundamentalIntegerExpression create(Diagram constraint, Diagram expr) {
		return new FundamentalIntegerExpression(constraint, expr);
	}

	@Override
	public IntegerExpressionImpl createOclExpression(
			BooleanFundamentalExpression constraint,
			BooleanFundamentalExpression expr) {
		// The new wrapper holds this object as its basic expression, next to the given constraint
		// and value.
		return new IntegerExpressionImpl(constraint, expr, this);
	}
	
	@Override
	public Integer evaluate(Map<FreeVariable, BigInteger> valEnv) {
		// The diagram's BigInteger result is narrowed with intValue, so a value outside the int
		// range keeps only its low-order 32 bits.
		return getExpression().evaluate(valEnv).intValue();
	}

	@Override
	public Conditionable<FundamentalIntegerExpression> getBuilder() {
		return BUILDERINSTANCE;
	}

	public static FundamentalIntegerExpression getConstant(BigInteger value) {
		// A constant needs no constraint, hence TRUE; for example getConstant(5) pairs TRUE with
		// the value diagram constant 5.
		return new FundamentalIntegerExpression(Diagram.TRUE, Diagram.constant(value));
	}

	public static FundamentalIntegerExpression getConstant(long value) {
		// BigInteger.valueOf converts every long exactly, so no range is lost before the diagram
		// is built.
		return getConstant(BigInteger.valueOf(value));
	}

	/**
	 * Each binary operation below merges both constraints with and, and combines the two value
	 * diagrams; the diagram method differs per operation.
	 */
	public BooleanFundamentalExpression lessThan(
			final FundamentalIntegerExpression that) {
		return new BooleanFundamentalExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().lessThan(that.getExpression()));
	}

	public BooleanFundamentalExpression leq(final FundamentalIntegerExpression that) {
		return new BooleanFundamentalExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().atMost(that.getExpression()));
	}

	public BooleanFundamentalExpression geq(FundamentalIntegerExpression that) {
		// a >= b is computed as b <= a by swapping the operands into leq; the constraints are
		// merged the same way.
		return that.leq(this);
	}

	public FundamentalIntegerExpression plus(final FundamentalIntegerExpression that) {
		return new FundamentalIntegerExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().plus(that.getExpression()));
	}

	public FundamentalIntegerExpression minus(
			final FundamentalIntegerExpression that) {
		return new FundamentalIntegerExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().minus(that.getExpression()));
	}

	public FundamentalIntegerExpression mult(final FundamentalIntegerExpression that) {
		return new FundamentalIntegerExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().times(that.getExpression()));
	}

	public FundamentalIntegerExpression div(final FundamentalIntegerExpression that) {
		return new FundamentalIntegerExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().divide(that.getExpression()));
	}

	public FundamentalIntegerExpression mod(final FundamentalIntegerExpression that) {
		return new FundamentalIntegerExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().mod(that.getExpression()));
	}

	public FundamentalIntegerExpression min(final FundamentalIntegerExpression that) {
		return new FundamentalIntegerExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().minWith(that.getExpression()));
	}

	public FundamentalIntegerExpression max(final FundamentalIntegerExpression that) {
		return new FundamentalIntegerExpression(
				this.getConstraint().and(that.getConstraint()), 
				this.getExpression().maxWith(that.getExpression()));
	}
}
