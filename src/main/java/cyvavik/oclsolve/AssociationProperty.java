/*
 * Models a property reached through an association, combining a class-expression encoding
 * (`source`) with a set collection of class-typed expressions (`association`). `addToProblem`
 * first conjoins the constraints obtained by mapping every association element through `getValue`,
 * then encodes the source. The symbolic `getValue` reads the value through the source and marks it
 * invalid for objects outside the association. `applyMultiplicity` and `withConstraint` derive new
 * properties over the same association. `forAllEqualBags` and `forAllIncluded` compare two
 * properties element by element.
 */
package cyvavik.oclsolve;

import java.util.Collections;

class AssociationProperty implements Property {
	private ClassExpressionEncoding<? extends ConstrainedExpression<?>> source;
	SetCollection association;

	public AssociationProperty(ClassExpressionEncoding<?> source, SetCollection association) {
		this.source = source;
		this.association = association;
	}

	@Override
	public void addToProblem(Problem problem) {
		OclConverter<OclExpression<?>> converter = new OclConverter<OclExpression<?>>() {

			@SuppressWarnings("unchecked")
			@Override
			public OclExpression<?> convert(OclExpression<?> element) {
				return AssociationProperty.this.getValue((ClassTypeExpression) element);
			}
		};
		// Collecting `getValue` over the association puts the constraints of every element's value
		// expression into the problem, ahead of the source encoding.
		problem.conjoinConstraint(association.collectNested(converter).getConstraint());
		source.encodeInto(problem);
	}

	@Override
	public OclExpression<?> getValue(ClassTypeExpression expression) {
		// Other `ClassTypeExpression` implementations have no basic object expression to read, so
		// they yield `INVALID`.
		if (!(expression instanceof ClassTypeExpressionImpl))
			return NullOrInvalidExpression.INVALID;
		ClassTypeExpressionImpl impl = (ClassTypeExpressionImpl) expression;
		TypedObjectExpression object = impl.getBasicExpression();
		OclExpression<?> value = (OclExpression<?>) source.fromObjectExpression(object);
		// The value becomes invalid exactly when the association does not include `impl`, so
		// reading the property of an object outside the association gives invalid.
		return value.addInvalid(association.includes(impl).not());
	}

	@Override
	public Object getValue(ClassInstance instance) {
		// A null instance gives null without consulting the source.
		if (instance == null)
			return null;
		return source.evaluate(instance);
	}

	@Override
	public void assignValue(ClassInstance instance, Object value) {
		source.encodeInstance(instance, value, Collections.emptyMap());
	}

	/**
	 * Returns a new property; this one is unchanged and the association is shared.
	 */
	AssociationProperty applyMultiplicity(Multiplicity multiplicity) {
		return new AssociationProperty(multiplicity.applyTo(source), association);
	}

	/**
	 * For every element of this association, that element's own value, taken as a bag, must equal
	 * the flattened bag produced by applying `NestedCallback` over the other property's
	 * association.
	 */
	BooleanFundamentalExpression forAllEqualBags(final AssociationProperty other) {
		return association.forAll(new OclConverter<BooleanFundamentalExpression>() {
			@Override
			public BooleanFundamentalExpression convert(final OclExpression<?> element) {
				final TypedObjectExpression basicExpression = ((ClassTypeExpressionImpl) element)
						.getBasicExpression();
				BagCollection collectNested = other.association
						.collectNested(new NestedCallback(AssociationProperty.this, other, element));
				BagCollection flatten = collectNested.flatten();
				return asCollection(basicExpression).asBag().isEqualTo(flatten);
			}

		});
	}

	/**
	 * Collection-valued results use their basic collection. A single value becomes the empty set
	 * when null or invalid, otherwise a one-element set, so a null reference counts as no
	 * elements.
	 */
	BasicCollectionExpressionBase<?, ?, ?> asCollection(TypedObjectExpression basicExpression) {
		OclExpression<?> value = (OclExpression<?>) source.fromObjectExpression(basicExpression);
		if (value instanceof CollectionExpressionBase<?, ?, ?, ?>)
			return (BasicCollectionExpressionBase<?, ?, ?>) ((CollectionExpressionBase) value)
					.getBasicExpression();
		return SetCollection.BUILDERINSTANCE.ifThenElse(value.basicIsUndefined(), ExpressionFactory.emptySetBase,
				ExpressionFactory.singletonBase(value));
	}

	/**
	 * For every element e of this association and every value v in e's collection, the other
	 * property's collection at v must include e.
	 */
	BooleanFundamentalExpression forAllIncluded(final AssociationProperty other) {
		return association.forAll(new OclConverter<BooleanFundamentalExpression>() {
			@Override
			public BooleanFundamentalExpression convert(final OclExpression<?> element) {
				final TypedObjectExpression basicExpression = ((ClassTypeExpressionImpl) element)
						.getBasicExpression();
				return asCollection(basicExpression).forAll(
						new OclConverter<BooleanFundamentalExpression>() {

							@Override
							public BooleanFundamentalExpression convert(OclExpression<?> thisElement) {
								TypedObjectExpression expression = ((ClassTypeExpressionImpl) thisElement)
										.getBasicExpression();
								return other.asCollection(expression).includes(element);
							}
						});
			}
		});
	}

	AssociationProperty withConstraint(BooleanFundamentalExpression constraint) {
		// The condition is added to the source encoding; the association is shared unchanged.
		return new AssociationProperty(source.addCondition(constraint), association);
	}
}
