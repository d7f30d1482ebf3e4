package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.FreeVariable;

/**
 * Collection of elements with a bounded size.
 *
 * @param <T> the result expression type
 */
abstract class BoundedCollectionClassifier<T extends BasicCollectionExpressionBase<T, ?, ?>> extends Classifier<T> {
	
	private Classifier<? extends OclExpression<?>> elementClassifier;
	private BigInteger lowerBound;
	private BigInteger upperBound;

	public BoundedCollectionClassifier(
			Classifier<? extends OclExpression<?>> elementClassifier,
			BigInteger lowerBound,
			BigInteger upperBound) {
		this.elementClassifier = elementClassifier;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}

	/**
	 * Create variable for a bounded sequence expression.
	 */
	@Override
	public SolverVariable<T> createVariable(Set<FreeVariable> varDomain, boolean isConstant) {
		// Each call builds a new encoder, so every variable gets its own size and element
		// encoders.
		return new BoundedEncoder(varDomain, isConstant);
	}

	/**
	 * Convert sequence to concrete collection type
	 * @param sequence the sequence
	 * @return a collection
	 */
	protected abstract T fromSequence(IndexedSequence sequence);

	/**
	 * Generate constraints that restrict a collection expressen to in bound values.
	 * @param expression the collection
	 * @return the validity condition of the expression
	 */
	protected abstract BooleanFundamentalExpression validity(T expression);

	/**
	 * Bounded encoder for collection expressions built on a sequence encoder.
	 */
	private class BoundedEncoder extends VariableBase<T> {
		
		private SolverVariable<IndexedSequence> encoder;

		public BoundedEncoder(Set<FreeVariable> varDomain, boolean isConstant) {
			this.encoder = new SequenceEncoder(varDomain, 
					elementClassifier, 
					lowerBound, upperBound, isConstant);
			// The collection view is derived from the sequence expression; assignments and
			// constraints still go to the sequence encoder.
			this.expression = fromSequence(encoder.getExpression());
			// For constants the bound validity is not attached, so the expression stays
			// unrestricted.
			if (!isConstant) {
				// Add validity condition of the collection to the expression
				this.expression = expression.addConstraint(validity(expression));
			}
		}

		@Override
		public void assignWithMap(Object value, Map<FreeVariable, BigInteger> varMapping) {
			encoder.assignWithMap(value, varMapping);
		}

		@Override
		public void addConstraints(Problem problem) {
			encoder.addConstraints(problem);
		}
		
	}
	
	
}
