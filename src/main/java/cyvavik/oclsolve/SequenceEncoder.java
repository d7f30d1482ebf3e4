package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.ReflectionUtil;
import cyvavik.dd.FreeVariable;

/**
 * Decoding layer of a set of sequence variables with a fixed length bound.
 *
 */
class SequenceEncoder extends VariableBase<IndexedSequence> {

	private SolverVariable<? extends OclExpression<?>> elementEncoder;
	private SolverVariable<FundamentalIntegerExpression> sizeEncoder;
	private FreeVariable indexVariable;

	/**
	 * Creates new sequence decoder.
	 * @param varDomain variable domain of sequence arguments
	 * @param elementClassifier for encoding of individual sequence elements
	 * @param lowBound lower bound of sequence length
	 * @param upperBound upper bound of sequence length
	 * @param isConstant passed on to the size and element encoders
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SequenceEncoder(Set<FreeVariable> varDomain,
			Classifier<? extends OclExpression<?>> elementClassifier,
			BigInteger lowBound,
			BigInteger upperBound,
			boolean isConstant) {
		this.sizeEncoder = new IntegerClassifier(lowBound, upperBound, false).
				createVariable(varDomain, isConstant);
		// A fresh index variable added to the element domain makes each element a function of the
		// arguments and its position.
		this.indexVariable = new FreeVariable();
		// create element encoder
		Set<FreeVariable> argDomain = new LinkedHashSet<FreeVariable>(varDomain);
		argDomain.add(indexVariable);
		
		this.elementEncoder = elementClassifier.createVariable(argDomain, isConstant);
		this.expression = new IndexedSequence(sizeEncoder.getExpression(), indexVariable, 
				elementEncoder.getExpression());
	}

	@Override
	public void addConstraints(Problem problem) {
		// constrain elements
		elementEncoder.addConstraints(problem);
		sizeEncoder.addConstraints(problem);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void assignWithMap(Object value, Map<FreeVariable, BigInteger> varMapping) {
		// Arrays are converted to lists first so arrays and Iterables follow one path; a null
		// value throws NullPointerException here.
		if (value.getClass().isArray()) {
			value = ReflectionUtil.arrayToList(value);
		}
		if (value instanceof Iterable) {
			Iterable<Object> iter = (Iterable<Object>) value;
			BigInteger index = BigInteger.ZERO;
			// Copied so the index entries never leak into the caller's mapping.
			Map<FreeVariable, BigInteger> elementMapping = new LinkedHashMap<FreeVariable, BigInteger>(varMapping);
			for (Object elementValue: iter) {
				// assign elements
				elementMapping.put(indexVariable, index);
				elementEncoder.assignWithMap(elementValue, elementMapping);
				// count elements
				index = index.add(BigInteger.ONE);
			}
			// assign size based on number of elements
			sizeEncoder.assignWithMap(index, varMapping);
		} else {
			throw new IllegalArgumentException("value must be of type Iterable or Object[]");
		}
	}

	
}
