/*
 * Represents an expression whose whole content is two Boolean conditions: whether it is null and
 * whether it is invalid. The NULL and INVALID constants set exactly one of the two. substitute,
 * addConstraint and addInvalid rebuild both conditions. and and or delegate to
 * OclBooleanExpression, and xor and implies are composed from or, and and not. The remaining
 * operations return INVALID whatever their arguments, and the collection view is the shared empty
 * sequence base.
 */
package cyvavik.oclsolve;

import java.util.Map;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * A class for representing expressions that can be either invalid or null 
 * (or both).
 * This class is also the type of the constants `invalid' and `null'.
 */
class NullOrInvalidExpression extends NullAwareValue<NullOrInvalidExpression> implements OclInvalidExpression, OclVoidExpression, CollectionOclExpression<NullOrInvalidExpression> {

	/**
	 * NULL has its null condition TRUE and its invalid condition FALSE; INVALID has the reverse.
	 */
	public final static NullOrInvalidExpression NULL = 
			new NullOrInvalidExpression(BooleanFundamentalExpression.TRUE, BooleanFundamentalExpression.FALSE);
	public final static NullOrInvalidExpression INVALID = 
			new NullOrInvalidExpression(BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.TRUE);
	
	/**
	 * Both conditions may be arbitrary expressions, so under a given valuation the value can be
	 * null, invalid, both or neither.
	 */
	public NullOrInvalidExpression(BooleanFundamentalExpression nullBit,
			BooleanFundamentalExpression invalidBit) {
		super(nullBit, invalidBit);
	}

	@Override
	public NullOrInvalidExpression substitute(Map<FreeVariable, ? extends Diagram> valuation) {
		// Substitution is applied to each condition separately.
		return new NullOrInvalidExpression(isNull().substitute(valuation), isInvalid().substitute(valuation));
	}

	@Override
	public NullOrInvalidExpression addConstraint(Diagram constraint) {
		return new NullOrInvalidExpression(isNull().addConstraint(constraint), isInvalid().addConstraint(constraint));
	}

	@Override
	public NullOrInvalidExpression addInvalid(BooleanFundamentalExpression condition) {
		// Only the invalid condition is widened; for example, NULL.addInvalid(c) stays null and
		// becomes invalid exactly when c holds.
		return new NullOrInvalidExpression(isNull(), isInvalid().or(condition));
	}

	@Override
	public BooleanExpression oclIsEqualTo(OclAnyExpression other) {
		// Equality yields INVALID regardless of other, and regardless of this object's own
		// conditions, even for NULL.
		return INVALID;
	}

	@Override
	public BooleanExpression oclIsNotEqualTo(OclAnyExpression other) {
		return INVALID;
	}

	@Override
	public BooleanExpression oclIsEqualTo(CollectionExpression other) {
		return INVALID;
	}
	
	@Override
	public BooleanExpression oclIsNew() {
		return INVALID;
	}

	@Override
	public BooleanExpression not() {
		// Because not gives INVALID, implies here reduces to OclBooleanExpression.or(INVALID,
		// other).
		return INVALID;
	}

	@Override
	public BooleanExpression and(BooleanExpression other) {
		// and and or are the only operations here that do not return INVALID directly. The cast
		// means an argument that is not an OclExpression fails with ClassCastException.
		return OclBooleanExpression.and(this, (OclExpression) other);
	}

	@Override
	public BooleanExpression or(BooleanExpression other) {
		return OclBooleanExpression.or(this, (OclExpression) other);
	}

	@Override
	public BooleanExpression xor(BooleanExpression other) {
		// Computed as (this or other) and not (this and other); the inner not runs on the result
		// of and, not on this object.
		return or(other).and(and(other).not());
	}

	@Override
	public BooleanExpression implies(BooleanExpression other) {
		return not().or(other);
	}

	@Override
	public Expression ifThenElse(Expression then, Expression elze) {
		// Used as a condition, this expression yields INVALID instead of either branch.
		return INVALID;
	}

	@Override
	public BooleanExpression lessThan(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public BooleanExpression leq(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public BooleanExpression greaterThan(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public BooleanExpression geq(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public IntegerExpression plus(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public IntegerExpression minus() {
		return INVALID;
	}

	@Override
	public IntegerExpression mult(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public IntegerExpression div(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public IntegerExpression mod(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public IntegerExpression minus(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public IntegerExpression max(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public IntegerExpression min(IntegerExpression other) {
		return INVALID;
	}

	@Override
	public BooleanExpression isEmpty() {
		// Collection queries such as isEmpty, size and includes all give INVALID.
		return INVALID;
	}

	@Override
	public BooleanExpression notEmpty() {
		return INVALID;
	}

	@Override
	public IntegerExpression size() {
		return INVALID;
	}

	@Override
	public BooleanExpression includes(Expression elem) {
		return INVALID;
	}

	@Override
	public BooleanExpression excludes(Expression elem) {
		return INVALID;
	}

	@Override
	public IntegerExpression count(Expression elem) {
		return INVALID;
	}

	@Override
	public BooleanExpression includesAll(CollectionExpression other) {
		return INVALID;
	}

	@Override
	public BooleanExpression excludesAll(CollectionExpression other) {
		return INVALID;
	}

	@Override
	public IntegerExpression sum() {
		return INVALID;
	}

	@Override
	public IntegerExpression min() {
		return INVALID;
	}

	@Override
	public IntegerExpression max() {
		return INVALID;
	}

	@Override
	public BagExpression asBag() {
		return INVALID;
	}

	@Override
	public SequenceExpression asSequence() {
		return INVALID;
	}

	@Override
	public OrderedSetExpression asOrderedSet() {
		return INVALID;
	}

	@Override
	public SetExpression asSet() {
		return INVALID;
	}

	@Override
	public SequenceExpression append(Expression elem) {
		return INVALID;
	}

	@Override
	public SequenceExpression prepend(Expression elem) {
		return INVALID;
	}

	@Override
	public SequenceExpression insertAt(IntegerExpression idx, Expression elem) {
		return INVALID;
	}

	@Override
	public SequenceExpression subSequence(IntegerExpression lower,
			IntegerExpression upper) {
		return INVALID;
	}

	@Override
	public OrderedSetExpression subOrderedSet(IntegerExpression lower,
			IntegerExpression upper) {
		return INVALID;
	}

	@Override
	public OclInvalidExpression reverse() {
		// reverse, at, including and similar methods can return INVALID under the narrower
		// OclInvalidExpression type, because this class implements it.
		return INVALID;
	}

	@Override
	public SequenceExpression union(SequenceExpression other) {
		return INVALID;
	}

	@Override
	public BagExpression union(BagExpression other) {
		return INVALID;
	}

	@Override
	public OclInvalidExpression union(SetExpression other) {
		return INVALID;
	}

	@Override
	public OclInvalidExpression at(IntegerExpression idx) {
		return INVALID;
	}

	@Override
	public IntegerExpression indexOf(Expression elem) {
		return INVALID;
	}

	@Override
	public IntegerExpression indexOf(StringExpression substring) {
		return INVALID;
	}

	@Override
	public Expression first() {
		return INVALID;
	}

	@Override
	public Expression last() {
		return INVALID;
	}

	@Override
	public OclInvalidExpression including(Expression elem) {
		return INVALID;
	}

	@Override
	public OclInvalidExpression excluding(Expression elem) {
		return INVALID;
	}

	@Override
	public OclInvalidExpression intersection(SetExpression other) {
		return INVALID;
	}

	@Override
	public OclInvalidExpression intersection(BagExpression other) {
		return INVALID;
	}

	@Override
	public SetExpression minus(SetExpression other) {
		return INVALID;
	}

	@Override
	public SetExpression symmetricDifference(SetExpression other) {
		return INVALID;
	}

	@Override
	public NullOrInvalidExpression flatten() {
		return INVALID;
	}

	@Override
	public StringExpression plus(StringExpression other) {
		return INVALID;
	}

	@Override
	public StringExpression concat(StringExpression other) {
		return INVALID;
	}

	@Override
	public StringExpression substring(IntegerExpression lower, IntegerExpression upper) {
		return INVALID;
	}

	@Override
	public SequenceExpression characters() {
		return INVALID;
	}

	@Override
	public BooleanExpression toBoolean() {
		return INVALID;
	}

	@Override
	public BooleanExpression forAll(IteratorBody<BooleanExpression> body) {
		// Iterator operations return INVALID without running body.
		return INVALID;
	}

	@Override
	public BooleanExpression exists(IteratorBody<BooleanExpression> body) {
		return INVALID;
	}

	@Override
	public Expression one(IteratorBody<BooleanExpression> body) {
		return INVALID;
	}

	@Override
	public Expression any(IteratorBody<BooleanExpression> body) {
		return INVALID;
	}

	@Override
	public NullOrInvalidExpression select(IteratorBody<BooleanExpression> body) {
		return INVALID;
	}

	@Override
	public NullOrInvalidExpression reject(IteratorBody<BooleanExpression> body) {
		return INVALID;
	}

	@Override
	public NullOrInvalidExpression collectNested(
			IteratorBody<Expression> body) {
		return INVALID;
	}

	@Override
	public BagExpression collect(IteratorBody<Expression> body) {
		return INVALID;
	}
	
	@Override
	public BasicCollectionExpressionBase<?,?,?> getCollectionBaseRepresentation() {
		// The shared empty sequence base serves as the collection form; for example,
		// ElementIterator.flatten of a null or invalid element reads this empty base.
		return ExpressionFactory.emptyCollectionBase;
	}

	@Override
	public CollectionExpression internalFlatten() {
		// internalFlatten returns INVALID, while the collection base above is empty.
		return INVALID;
	}


}
