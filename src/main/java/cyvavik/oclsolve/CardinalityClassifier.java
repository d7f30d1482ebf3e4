package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.FreeVariable;

/**
 * The OCL-level classifier: wraps the values of a basic classifier with null and invalid flags,
 * as the cardinality of a single value allows.
 *
 * @param <T> the basic expression type
 * @param <U> the OCL expression type
 */
class CardinalityClassifier<T extends BasicExpression<T, U>, U extends WrappedExpression<U, T>> extends Classifier<U> {

	/**
	 * ZERO_ZERO is always null, ZERO_ONE may be null, ONE_ONE is never null.
	 */
	enum Cardinality { ZERO_ZERO, ZERO_ONE, ONE_ONE }

	private final Classifier<T> base;
	private final Cardinality cardinality;
	private final boolean mayBeInvalid;

	public CardinalityClassifier(Classifier<T> base, Cardinality cardinality, boolean mayBeInvalid) {
		this.base = base;
		this.cardinality = cardinality;
		this.mayBeInvalid = mayBeInvalid;
	}

	@Override
	SolverVariable<U> createVariable(Set<FreeVariable> freeVariables, boolean isConstant) {
		return new CardinalityVariable(freeVariables, isConstant);
	}

	@SuppressWarnings("unchecked")
	@Override
	Conditionable<U> getType() {
		return (Conditionable<U>) (Conditionable<?>) OclBuilder.INSTANCE;
	}

	/**
	 * Encodes the values of this type as the values of an attribute of the owner class.
	 */
	ClassExpressionEncoding<U> encode(ClassEncoding.AbstractTypeClassifier owner,
			Set<ClassExpressionEncoding<?>> visited, boolean constrained, ClassEncoding classEncoding) {
		return new ClassExpressionEncoding<U>(owner, this, Collections.<FreeVariable>emptySet(),
				constrained, classEncoding);
	}

	private class CardinalityVariable extends VariableBase<U> {

		private SolverVariable<? extends T> value;
		private SolverVariable<BooleanFundamentalExpression> nullFlag;
		private SolverVariable<BooleanFundamentalExpression> invalidFlag;

		CardinalityVariable(Set<FreeVariable> freeVariables, boolean isConstant) {
			value = base.createVariable(freeVariables, isConstant);
			BooleanFundamentalExpression isNull = cardinality == Cardinality.ZERO_ZERO
					? BooleanFundamentalExpression.TRUE : BooleanFundamentalExpression.FALSE;
			if (cardinality == Cardinality.ZERO_ONE) {
				nullFlag = BooleanClassifier.INSTANCE.createVariable(freeVariables, isConstant);
				isNull = nullFlag.getExpression();
			}
			BooleanFundamentalExpression isInvalid = BooleanFundamentalExpression.FALSE;
			if (mayBeInvalid) {
				invalidFlag = BooleanClassifier.INSTANCE.createVariable(freeVariables, isConstant);
				isInvalid = invalidFlag.getExpression();
			}
			expression = value.getExpression().createOclExpression(isNull, isInvalid);
		}

		@Override
		public void assignWithMap(Object val, Map<FreeVariable, BigInteger> varMapping) {
			// A null value only sets the null flag. A ONE_ONE value has none, so the base encoder
			// gets the null and refuses it as it refuses any value of the wrong kind.
			if (nullFlag != null) {
				nullFlag.assignWithMap(val == null, varMapping);
			}
			if (invalidFlag != null) {
				invalidFlag.assignWithMap(false, varMapping);
			}
			if (val != null || cardinality == Cardinality.ONE_ONE) {
				value.assignWithMap(val, varMapping);
			}
		}

		@Override
		public void addConstraints(Problem problem) {
			value.addConstraints(problem);
			if (nullFlag != null) {
				nullFlag.addConstraints(problem);
			}
			if (invalidFlag != null) {
				invalidFlag.addConstraints(problem);
			}
		}
	}

	/**
	 * Chooses between OCL values, keeping the null and invalid flags of the chosen one.
	 */
	static class OclBuilder implements Conditionable<OclExpression<?>> {

		static final OclBuilder INSTANCE = new OclBuilder();

		@Override
		public OclExpression<?> ifThenElse(BooleanFundamentalExpression cond,
				OclExpression<?> if1, OclExpression<?> if0) {
			return cond.ifThenElse(if1, if0);
		}

		@Override
		public Conditionable<? super OclExpression<?>> commonSuperType(Conditionable<?> other) {
			return this;
		}
	}
}
