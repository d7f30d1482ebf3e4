package cyvavik.oclsolve;

/**
 * OCL collection wrapping a basic collection E with null and invalid flags. Operations that need no
 * iterator body go through callOperation; iterators convert their body to basic expressions.
 *
 * @param <T> this OCL collection type
 * @param <E> the basic collection type
 * @param <CN> the OCL type of collectNested results
 * @param <CE> the basic type of collectNested results
 */
abstract class CollectionExpressionBase<T extends CollectionExpressionBase<T, E, CN, CE>,
		E extends BasicCollectionExpressionBase<E, T, CE>,
		CN extends CollectionExpressionBase<CN, CE, ?, ?>,
		CE extends BasicCollectionExpressionBase<CE, CN, ?>>
		extends ReflectiveExpressionWrapper<T, E> implements CollectionOclExpression<T> {

	public CollectionExpressionBase(BooleanFundamentalExpression isNull,
			BooleanFundamentalExpression isInvalid, E basicExpression) {
		super(isNull, isInvalid, basicExpression);
	}

	@Override
	public BooleanExpression oclIsEqualTo(CollectionExpression other) {
		return oclIsEqualTo((OclExpression<?>) other);
	}

	@Override
	public BooleanExpression isEmpty() {
		return (BooleanExpression) callOperation("isEmpty");
	}

	@Override
	public BooleanExpression notEmpty() {
		return isEmpty().not();
	}

	@Override
	public IntegerExpression size() {
		return (IntegerExpression) callOperation("size");
	}

	@Override
	public BooleanExpression includes(Expression elem) {
		return (BooleanExpression) callOperation("includes", elem);
	}

	@Override
	public BooleanExpression excludes(Expression elem) {
		return (BooleanExpression) callOperation("excludes", elem);
	}

	@Override
	public IntegerExpression count(Expression elem) {
		return (IntegerExpression) callOperation("count", elem);
	}

	@Override
	public BooleanExpression includesAll(CollectionExpression other) {
		return (BooleanExpression) callOperation("includesAll", other);
	}

	@Override
	public BooleanExpression excludesAll(CollectionExpression other) {
		return (BooleanExpression) callOperation("excludesAll", other);
	}

	@Override
	public IntegerExpression sum() {
		return (IntegerExpression) callOperation("sum");
	}

	@Override
	public IntegerExpression min() {
		return (IntegerExpression) callOperation("min");
	}

	@Override
	public IntegerExpression max() {
		return (IntegerExpression) callOperation("max");
	}

	/**
	 * False if the body is false for some element; otherwise invalid if it is undefined for some
	 * element.
	 */
	@Override
	public BooleanExpression forAll(IteratorBody<BooleanExpression> body) {
		BooleanFundamentalExpression value = getBasicExpression().forAll(new BodyConverter(body, BodyConverter.NOT_FALSE));
		BooleanFundamentalExpression undefined = value.and(getBasicExpression().exists(new BodyConverter(body, BodyConverter.UNDEFINED)));
		return value.createOclExpression(BooleanFundamentalExpression.FALSE, undefined.or(basicIsUndefined()));
	}

	/**
	 * True if the body is true for some element; otherwise invalid if it is undefined for some
	 * element.
	 */
	@Override
	public BooleanExpression exists(IteratorBody<BooleanExpression> body) {
		BooleanFundamentalExpression value = getBasicExpression().exists(new BodyConverter(body, BodyConverter.TRUE));
		BooleanFundamentalExpression undefined = value.not().and(getBasicExpression().exists(new BodyConverter(body, BodyConverter.UNDEFINED)));
		return value.createOclExpression(BooleanFundamentalExpression.FALSE, undefined.or(basicIsUndefined()));
	}

	@Override
	public BooleanExpression one(IteratorBody<BooleanExpression> body) {
		return select(body).size().oclIsEqualTo(ExpressionFactory.getIntegerConstant(1L));
	}

	/**
	 * Some element for which the body is true, or null if there is none.
	 */
	@Override
	public OclExpression<?> any(IteratorBody<BooleanExpression> body) {
		T selected = select(body);
		E basic = selected.getBasicExpression();
		return basic.isEmpty().ifThenElse(NullOrInvalidExpression.NULL, basic.internalAny())
				.addInvalid(selected.basicIsUndefined());
	}

	public T select(IteratorBody<BooleanExpression> body) {
		return select(body, BodyConverter.TRUE);
	}

	public T reject(IteratorBody<BooleanExpression> body) {
		return select(body, BodyConverter.FALSE);
	}

	private T select(IteratorBody<BooleanExpression> body, int kept) {
		BooleanFundamentalExpression undefined = getBasicExpression().exists(new BodyConverter(body, BodyConverter.UNDEFINED));
		return getBasicExpression().select(new BodyConverter(body, kept))
				.createOclExpression(BooleanFundamentalExpression.FALSE, undefined.or(basicIsUndefined()));
	}

	public CN collectNested(final IteratorBody<Expression> body) {
		CE result = getBasicExpression().collectNested(new OclConverter<OclExpression<?>>() {
			@Override
			public OclExpression<?> convert(OclExpression<?> element) {
				return (OclExpression<?>) body.evaluate(element);
			}
		});
		return result.createOclExpression(BooleanFundamentalExpression.FALSE, basicIsUndefined());
	}

	@Override
	public SetExpressionImpl asSet() {
		return (SetExpressionImpl) callOperation("asSet");
	}

	@Override
	public OrderedSetExpressionImpl asOrderedSet() {
		return (OrderedSetExpressionImpl) callOperation("asOrderedSet");
	}

	@Override
	public SequenceExpressionImpl asSequence() {
		return (SequenceExpressionImpl) callOperation("asSequence");
	}

	@Override
	public BagExpressionImpl asBag() {
		return (BagExpressionImpl) callOperation("asBag");
	}

	/**
	 * An ordered set read from the sequence representation.
	 */
	public OrderedSetExpressionImpl internalAsOrderedSet() {
		return (OrderedSetExpressionImpl) callOperation("internalAsOrderedSet");
	}

	@Override
	public CollectionExpressionBase<?, ?, ?, ?> internalFlatten() {
		return (CollectionExpressionBase<?, ?, ?, ?>) callOperation("flatten");
	}

	@Override
	public BasicCollectionExpressionBase<?, ?, ?> getCollectionBaseRepresentation() {
		return getBasicExpression();
	}

	/**
	 * Reads one part of an iterator body's boolean result as a basic expression.
	 */
	private static class BodyConverter implements OclConverter<BooleanFundamentalExpression> {
		static final int TRUE = 0, FALSE = 1, UNDEFINED = 2, NOT_FALSE = 3;

		private final IteratorBody<BooleanExpression> body;
		private final int part;

		BodyConverter(IteratorBody<BooleanExpression> body, int part) {
			this.body = body;
			this.part = part;
		}

		@Override
		public BooleanFundamentalExpression convert(OclExpression<?> element) {
			OclExpression<?> result = (OclExpression<?>) body.evaluate(element);
			BooleanFundamentalExpression undefined = result.basicIsUndefined();
			if (part == UNDEFINED) {
				return undefined;
			}
			BooleanFundamentalExpression value = result instanceof OclBooleanExpression
					? ((OclBooleanExpression) result).getBasicExpression() : BooleanFundamentalExpression.FALSE;
			switch (part) {
			case TRUE:
				return undefined.not().and(value);
			case FALSE:
				return undefined.not().and(value.not());
			default:
				return undefined.or(value);
			}
		}
	}
}
