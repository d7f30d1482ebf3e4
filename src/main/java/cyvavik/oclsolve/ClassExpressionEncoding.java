package cyvavik.oclsolve;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.ReflectionUtil;
import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * Encoding for class expressions with multiple subencodings.
 *
 * @param <T> the expression type
 */
class ClassExpressionEncoding<T extends ConstrainedExpression<T>> implements Serializable {

	/**
	 * typeVariable stands for an instance's type code; each attribute variable for its id under
	 * one key.
	 */
	private FreeVariable typeVariable;
	private Map<Integer, FreeVariable> attributeVariables;
	private T expression;
	private ClassEncoding classEncoding;
	private Map<Integer, ? extends SolverVariable<?>> attributeEncoders;

	/**
	 * Create new class expression encoding without attribute encoders.
	 * @param expression the expression for which class encoding is created
	 */
	public ClassExpressionEncoding(T expression, ClassEncoding classEncoding) {
		typeVariable = new FreeVariable();
		attributeVariables = new LinkedHashMap<Integer, FreeVariable>();
		// Keys run from 0 to classCount inclusive; classCount 3 gives keys 0, 1, 2 and 3.
		for (int i = 0; i <= classEncoding.classCount(); i++) {
			attributeVariables.put(i, new FreeVariable());
		}
		this.expression = expression;
		this.classEncoding = classEncoding;
		// Without encoders, encodeInto adds nothing and encodeInstance ignores every instance.
		this.attributeEncoders = Collections.emptyMap();
	}

	private ClassExpressionEncoding(FreeVariable typeVariable,
			Map<Integer, FreeVariable> attributeVariables,
			T expression,
			ClassEncoding classEncoding,
			Map<Integer, ? extends SolverVariable<?>> attributeEncoders) {
		this.typeVariable = typeVariable;
		this.attributeVariables = attributeVariables;
		this.expression = expression;
		this.classEncoding = classEncoding;
		this.attributeEncoders = attributeEncoders;
	}

	/**
	 * Create ternary expression from two expressions to be mapped for common variables.
	 * @param builder the expression type builder for the resulting expression
	 * @param condition the guard expression
	 * @param thenExpression
	 * @param elseExpression
	 */
	public ClassExpressionEncoding(Conditionable<T> builder,
			BooleanFundamentalExpression condition,
			ClassExpressionEncoding<T> thenExpression, 
			ClassExpressionEncoding<T> elseExpression) {
		// The result reuses the then-branch variables; the else expression is rewritten onto them
		// so both branches share one variable domain.
		this.typeVariable = thenExpression.typeVariable;
		this.attributeVariables = thenExpression.attributeVariables;
		this.expression = builder.ifThenElse(condition, thenExpression.expression,
			elseExpression.expressionOf(thenExpression));
		this.classEncoding = thenExpression.classEncoding;
		// Encoders are dropped, so the merged encoding adds no constraints and accepts no
		// instances.
		this.attributeEncoders = Collections.emptyMap();
	}
	
	/**
	 * Create expression for content classifier that allows for different variables.
	 * @param classifier the classifier that creates the contents
	 * @param arguments the arguments of the classifier
	 * @param isConstant see {@link Classifier#createVariable(Set, boolean)} 
	 * @param classEncoding encoding of the expected classes.
	 */
	public ClassExpressionEncoding(final ClassEncoding.AbstractTypeClassifier typeClassifier,
			Classifier<T> classifier,
			Set<FreeVariable> arguments, 
			boolean isConstant,
			ClassEncoding classEncoding) {
		this.classEncoding = classEncoding;
		this.typeVariable = new FreeVariable();
		this.attributeVariables = new LinkedHashMap<Integer, FreeVariable>();
		final Map<Integer, SolverVariable<? extends T>> encoders = new LinkedHashMap<Integer, SolverVariable<? extends T>>();
		for (int i = 0; i <= classEncoding.classCount(); i++) {
			FreeVariable attributeVariable =  new FreeVariable();
			attributeVariables.put(i, attributeVariable);
			/* Create components for 0 or encoded class */
			if (i == 0 || typeClassifier.getTypes().contains(i)) {
				// Each encoder sees the shared arguments plus its own attribute variable.
				Set<FreeVariable> args = new LinkedHashSet<FreeVariable>(arguments);
				args.add(attributeVariable);
				encoders.put(i, classifier.createVariable(args, isConstant));
			}
		}
		this.attributeEncoders = encoders;
		// toObjectExpression reads typeVariable, attributeVariables and classEncoding, so all
		// three must be set before this line.
		this.expression = ClassEncoding.ifTypeThenElse(classifier.getType(), 
				toObjectExpression().getTypeExpression(), 
				encoders.keySet(), new ReflectionUtil.Converter<T, Integer>() {
			@Override
			public T convert(Integer typeCode) {
				return encoders.get(typeCode).getExpression();
			}
		});
	}

	/**
	 * Get basic object reference expression representing the current encoding
	 */
	public TypedObjectExpression toObjectExpression() {
		// Type and attributes are wrapped with constraint TRUE.
		FundamentalIntegerExpression typeExpression = new FundamentalIntegerExpression(Diagram.TRUE, typeVariable);
		Map<Integer, FundamentalIntegerExpression> attributes = 
				new LinkedHashMap<Integer, FundamentalIntegerExpression>();
		for (Map.Entry<Integer, FreeVariable> entry : attributeVariables.entrySet()) {
			FundamentalIntegerExpression attr = new FundamentalIntegerExpression(Diagram.TRUE, entry.getValue());
			attributes.put(entry.getKey(), attr);
		}
		return new TypedObjectExpression(classEncoding, typeExpression, attributes);
	}

	/**
	 * Represents the current class expression encoding as OCL expression.
	 * @return the OCL expression
	 */
	public OclExpression<?> toOclExpression() {
		// The reference is neither null nor invalid.
		return toObjectExpression().createOclExpression(
				BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);
	}
	
	/**
	 * Substitute free variables.
	 */
	public ClassExpressionEncoding<T> substitute(Map<FreeVariable, ? extends Diagram> subst) {
		// The variables stay the same but encoders are dropped.
		return new ClassExpressionEncoding<T>(typeVariable, attributeVariables, 
				expression.substitute(subst), classEncoding, 
				Collections.emptyMap());
	}

	/**
	 * Conjunctively add constraint.
	 */
	public ClassExpressionEncoding<T> addConstraint(Diagram add) {
		return new ClassExpressionEncoding<T>(typeVariable, attributeVariables, 
				expression.addConstraint(add), classEncoding, attributeEncoders);
	}
	
	/**
	 * Adds positive guard condition to the encoding.
	 */
	public ClassExpressionEncoding<T> addCondition(BooleanFundamentalExpression condition) {
		// The guard's constraint or its expression is added conjunctively.
		return addConstraint(condition.getConstraint().and(condition.getExpression()));
	}

	/**
	 * Recover expression from expression object.
	 */
	public T fromObjectExpression(TypedObjectExpression p) {
		Map<Integer, Diagram> varMapping = new LinkedHashMap<Integer, Diagram>();
		for (Map.Entry<Integer, FreeVariable> entry : attributeVariables.entrySet()) {
			FundamentalIntegerExpression instanceExpression = p.getInstanceExpressions().get(entry.getKey());
			// An attribute key absent from p maps to Diagram.FALSE.
			Diagram value = instanceExpression == null ? Diagram.FALSE : instanceExpression.getExpression();
			varMapping.put(entry.getKey(), value);
		} 
		return expressionFor(p.getTypeExpression().getExpression(),
			varMapping).addConstraint(p.getConstraint());
	}
	
	/**
	 * Evaluates class expression free variables with an evaluator.
	 * @param classInstance the class instance to evaluate
	 */
	public Object evaluate(ClassInstance classInstance) {
		Map<FreeVariable, BigInteger> evalMap = new  LinkedHashMap<FreeVariable, BigInteger>();
		// Every attribute variable gets the instance id whatever its key; the expression selects
		// the one matching the type.
		evalMap.put(typeVariable, BigInteger.valueOf(classInstance.getType()));
		for (Map.Entry<Integer, FreeVariable> entry : attributeVariables.entrySet()) {
			// put id for every attribute variable
			evalMap.put(entry.getValue(), BigInteger.valueOf(classInstance.getId()));
		}
		return expression.evaluate(evalMap);
	}

	/**
	 * Encode instance into current decode.
	 * @param classInstance the class instance to be encoded
	 * @param instanceValue value to be encoded with respect to instance.
	 */
	public void encodeInstance(ClassInstance classInstance, 
			Object instanceValue, 
			Map<FreeVariable, BigInteger> varMapping) {
		// Instances of a type without an encoder are skipped.
		SolverVariable<?> classEncoder = attributeEncoders.get(classInstance.getType());
		if (classEncoder != null) {
			// Copied so the caller's mapping is left unchanged.
			varMapping = new LinkedHashMap<FreeVariable, BigInteger>(varMapping);
			varMapping.put(attributeVariables.get(classInstance.getType()), BigInteger.valueOf(classInstance.getId()));
			classEncoder.assignWithMap(instanceValue, varMapping);
		}
	}

	/** 
	 * Computes the set of free variables occuring in this encoding.
	 * @return the set of variables
	 */
	public Set<FreeVariable> getFreeVariables() {
		Set<FreeVariable> result = new LinkedHashSet<FreeVariable>();
		result.addAll(expression.getFreeVariables());
		// Type and attribute variables are bound by this encoding, so only the remaining variables
		// count as free.
		result.remove(typeVariable);
		result.removeAll(attributeVariables.values());
		return result;
	}

	/**
	 * Add attribute constraints to the problem that come from the attribute encoders.
	 */
	public void encodeInto(Problem problem) {
		for (SolverVariable<?> encoder : attributeEncoders.values()) {
			encoder.addConstraints(problem);
		}
	}

	/**
	 * Create the class encoding by substituting arguments
	 * with fresh variables.
	 * @return a replacement encoding without encoders and a set of fresh arguments
	 */
	public ClassExpressionEncoding<T> withFreshVariables() {
		FreeVariable newType = new FreeVariable();
		Map<Integer, FreeVariable> newAttrs = new LinkedHashMap<Integer, FreeVariable>();
		for (Map.Entry<Integer, FreeVariable> entry: attributeVariables.entrySet()) {
			newAttrs.put(entry.getKey(), new FreeVariable());
		}
		// The expression is rewritten onto fresh variables; encoders are dropped.
		return new ClassExpressionEncoding<T>(newType, newAttrs, 
				expressionFor(newType, newAttrs), classEncoding, 
				Collections.emptyMap());
	}

	/**
	 * Create new encoding based on variable domain but with another expression.
	 * Retains the dependence on variables of the current encoding, and its encoders
	 * if {@code retainEncoders} is set to {@code true}.
	 * @param expression the expression to wrap
	 * @param retainEncoders if false then attribute encoders are removed
	 * @return an object allowing for decoding the expression
	 */
	public <S extends ConstrainedExpression<S>> ClassExpressionEncoding<S> withExpression(
			S expression, boolean retainEncoders) {
		if (retainEncoders) {
			return new ClassExpressionEncoding<S>(typeVariable, attributeVariables, 
					expression, classEncoding, attributeEncoders);
		} else {
			return new ClassExpressionEncoding<S>(typeVariable, attributeVariables, 
					expression, classEncoding, Collections.emptyMap());
		}
	}

	/**
	 * Create disjunctive encoding from two encodings that do not have any encoders.
	 * The first encoding must have a variable domain that comprise the variable
	 * domain of the second encoding.
	 * @param encoding1 the first encoding, the models of which must include the models
	 * of {@code encoding2}.
	 * @param encoding2 the second encoding
	 * @return the disjunctive encodings, or null if one of the encodings is null
	 */
	public static ClassExpressionEncoding<BooleanFundamentalExpression>
		disjunction(ClassExpressionEncoding<BooleanFundamentalExpression> encoding1,
				ClassExpressionEncoding<BooleanFundamentalExpression> encoding2) {
		// Either input being null makes the result null.
		if (encoding1 == null || encoding2 == null) {
			return null;
		} else {
			// encoding2 is rewritten onto encoding1's variables before the disjunction.
			return new ClassExpressionEncoding<BooleanFundamentalExpression>(
					encoding1.typeVariable, encoding1.attributeVariables, 
				encoding1.expression.or(encoding2.expressionOf(encoding1)), encoding1.classEncoding, 
				Collections.<Integer, SolverVariable<?>>emptyMap());
		}
	}

	/**
	 * Create conjunction of an encoding with a boolean expresison.
	 * @param encoding the encoding
	 * @param expression the second expression
	 * @return the conjunction encoding
	 */
	public static ClassExpressionEncoding<BooleanFundamentalExpression>
		conjunction(ClassExpressionEncoding<BooleanFundamentalExpression> encoding,
				BooleanFundamentalExpression expression) {
			// A null encoding throws NullPointerException; encoders are dropped.
			return new ClassExpressionEncoding<BooleanFundamentalExpression>(
					encoding.typeVariable, encoding.attributeVariables, 
				encoding.expression.and(expression), encoding.classEncoding, 
				Collections.<Integer, SolverVariable<?>>emptyMap());
	}
	
	
	/**
	 * Computes streamlined expression of the other object encoding.
	 * This is needed to merge two encodings that only differ in the
	 * naming of their variables.
	 * @param that the encoding of whose fields the recovered expression will be used
	 * @return retargeted expression
	 */
	private T expressionOf(ClassExpressionEncoding<?> that) {
		return expressionFor(that.typeVariable, that.attributeVariables);
	}
	
	/**
	 * Gets the encoding expression with all argument variables replaced by 
	 * other diagrams
	 * @param typeExpression the diagram that will replace the type variable
	 * @param attrExpressions the diagrams that replace the attribute variables
	 * @return the new expression
	 */
	private T expressionFor(Diagram typeExpression, 
			Map<Integer, ? extends Diagram> attrExpressions) {
		Map<FreeVariable, Diagram> subst = new LinkedHashMap<FreeVariable, Diagram>();
		subst.put(typeVariable, typeExpression);
		for (Map.Entry<Integer, FreeVariable> ave : attributeVariables.entrySet()) {
			// A key missing from attrExpressions puts a null value into the substitution.
			subst.put(ave.getValue(), attrExpressions.get(ave.getKey()));
		}
		return expression.substitute(subst);
	}

}
