package cyvavik.oclsolve;

/**
 * Converter of AssociationProperty.forAllEqualBags: maps an object x of the other end to a bag
 * holding x once for each occurrence of element in the other end's value of x. Flattened over all
 * x, this is the bag that the value of element must equal.
 */
class NestedCallback implements OclConverter<OclExpression<?>> {

	private final AssociationProperty other;
	private final OclExpression<?> element;

	/**
	 * @param property the end whose value of element is compared with the result
	 * @param other the other end of the association
	 * @param element an object of the property's end
	 */
	NestedCallback(AssociationProperty property, AssociationProperty other, OclExpression<?> element) {
		this.other = other;
		this.element = element;
	}

	@Override
	public OclExpression<?> convert(final OclExpression<?> x) {
		TypedObjectExpression object = ((ClassTypeExpressionImpl) x).getBasicExpression();
		BagCollection occurrences = other.asCollection(object).asBag().select(
				new OclConverter<BooleanFundamentalExpression>() {
					@Override
					public BooleanFundamentalExpression convert(OclExpression<?> y) {
						return y.isEqualTo(element);
					}
				});
		return occurrences.collectNested(new OclConverter<OclExpression<?>>() {
			@Override
			public OclExpression<?> convert(OclExpression<?> y) {
				return x;
			}
		}).createOclExpression(BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);
	}
}
