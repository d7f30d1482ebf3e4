package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Map;

import cyvavik.ReflectionUtil;
import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * Boolean expression that does not include undefined or invalid values.
 */
class BooleanFundamentalExpression extends FundamentalExpression<BooleanFundamentalExpression, OclBooleanExpression> {
	
	/**
	 * Both constants carry constraint Diagram.TRUE and differ only in the expression diagram.
	 */
	public static final BooleanFundamentalExpression FALSE = 
			new BooleanFundamentalExpression(Diagram.TRUE, Diagram.FALSE);
	
	public static final BooleanFundamentalExpression TRUE = 
			new BooleanFundamentalExpression(Diagram.TRUE, Diagram.TRUE);
	
	static final Conditionable<BooleanFundamentalExpression> BUILDERINSTANCE =
			new FundamentalExpressionBuilder<BooleanFundamentalExpression>();

	public BooleanFundamentalExpression(Diagram constraint, Diagram expression) {
		super(constraint, expression);
	}

	@Override
	public BooleanFundamentalExpression create(Diagram constraint, Diagram expression) {
		return new BooleanFundamentalExpression(constraint, expression);
	}

	@Override
	public OclBooleanExpression createOclExpression(BooleanFundamentalExpression condition, 
			BooleanFundamentalExpression invalidity) {
		return new OclBooleanExpression(condition, invalidity, this);
	}

	@Override
	public Boolean evaluate(Map<FreeVariable, BigInteger> map) {
		// True exactly when the expression diagram evaluates to one under the given assignment.
		return getExpression().evaluate(map).equals(BigInteger.ONE);
	}

	@Override
	public Conditionable<BooleanFundamentalExpression> getBuilder() {
		return BUILDERINSTANCE;
	}
	
	/**
	 * Negates the current expression. The constraint remains untouched.
	 */
	public BooleanFundamentalExpression not() {
		return new BooleanFundamentalExpression(getConstraint(), getExpression().not());
	}

	/**
	 * Computes the disjunction of two boolean expressions.
	 */
	public BooleanFundamentalExpression or(BooleanFundamentalExpression bexp) {
		// or and and mirror each other: or pairs each constraint with its expression and joins
		// expressions with or; and uses negated expressions and joins with and.
		Diagram newConstraint = getConstraint().and(getExpression()).or(
				bexp.getConstraint().and(bexp.getExpression())).or(
						getConstraint().and(bexp.getConstraint()));
		Diagram newExpression = getExpression().or(bexp.getExpression());
		return new BooleanFundamentalExpression(newConstraint, newExpression);
	}

	/**
	 * Computes the conjunction of two boolean expressions.
	 */
	public BooleanFundamentalExpression and(BooleanFundamentalExpression bexp) {
		Diagram newConstraint = 
			getConstraint().and(getExpression().not()).or(
				bexp.getConstraint().and(bexp.getExpression().not())).or(
					getConstraint().and(bexp.getConstraint()));
		Diagram newExpression = getExpression().and(bexp.getExpression());
		return new BooleanFundamentalExpression(newConstraint, newExpression);
	}

	/**
	 * Computes the implication between two boolean expressions.
	 */
	public BooleanFundamentalExpression implies(BooleanFundamentalExpression bexp) {
		// Implication is not(this) or bexp.
		return not().or(bexp);
	}

	/**
	 * Chooses between a two basic expressions, depending on the current boolean expression.
	 */
	public BasicExpression<?, ?> ifThenElse(
			BasicExpression<?, ?> thenEd, 
			BasicExpression<?, ?> elseEd) {
		// Identical references return at once, skipping the builder lookup.
		if (thenEd == elseEd) {
			return thenEd;
		}
		// Select common superclass or the two terms
		Conditionable<?> ifThenElseBuilder = 
		thenEd.getBuilder().commonSuperType(elseEd.getBuilder());
		// ifThenElse is looked up by name on the common builder, which must accept this condition
		// and both expressions.
		return (BasicExpression<?, ?>) ReflectionUtil.invokeMethod(
				"ifThenElse", ifThenElseBuilder, this, thenEd, elseEd);
	}

	/**
	 * Chooses between two OCL expressions.
	 */
	public OclExpression<?> ifThenElse(OclExpression<?> thenEd, OclExpression<?> elseEd) {
		
		// Null and invalid status are picked by this condition before any unwrapping.
		BooleanFundamentalExpression invalidityCondition = BUILDERINSTANCE.ifThenElse(this, 
				thenEd.isInvalid(), elseEd.isInvalid());
		BooleanFundamentalExpression nullCondition = BUILDERINSTANCE.ifThenElse(this, 
				thenEd.isNull(), elseEd.isNull());
		
		if (!(thenEd instanceof WrappedExpression<?, ?>) &&
				!(elseEd instanceof WrappedExpression<?, ?>)) {
			/* Null or invalid result expression */
			return new NullOrInvalidExpression(nullCondition, invalidityCondition);
		} else {
			// One of the two expressions is a wrapped value. Use it in place
			// of the other expression to retain the type of the arguments
			if (!(thenEd instanceof WrappedExpression<?, ?>)) {
				// When only one side is wrapped it stands in for the other, so the basic value is
				// the same on both branches and only the status differs.
				thenEd = elseEd;
			}
			if (!(elseEd instanceof WrappedExpression<?, ?>)) {
				elseEd = thenEd;
			}
			BasicExpression<?, ?> guardedPart = 
					ifThenElse(((WrappedExpression<?, ?>)thenEd).getBasicExpression(), 
							((WrappedExpression<?, ?>)elseEd).getBasicExpression());
			return guardedPart.createOclExpression(nullCondition, invalidityCondition);
		}
	}
	

}
