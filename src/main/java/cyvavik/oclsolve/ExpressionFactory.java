package cyvavik.oclsolve;

import java.math.BigInteger;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * A global factory for generating expressions.
 * It gives convenient access to some constants such as null, true, invalid, false,
 * the empty sequence, empty set and so forth.
 */
public class ExpressionFactory {
	
	// OCL constants
	public final static OclVoidExpression NULL = NullOrInvalidExpression.NULL;
	public final static OclInvalidExpression INVALID = NullOrInvalidExpression.INVALID;
	public final static BooleanExpression TRUE;
	public final static BooleanExpression FALSE;
	public final static SequenceExpression EMPTYSEQUENCE; 
	public final static SetExpression EMPTYSET;
	public final static BagExpression EMPTYBAG;
	
	// Collections and iterators
	final static SequenceCollection emptyCollectionBase;
	final static SetCollection emptySetBase; 
	final static BagCollection emptyBagBase; 
	
	static {
		// The order of these steps matters. emptyCollectionBase must exist before the set and bag
		// bases derived from it, and EMPTYSEQUENCE before EMPTYSET and EMPTYBAG.
		// NullOrInvalidExpression.getCollectionBaseRepresentation reads emptyCollectionBase.
		FundamentalIntegerExpression zero = FundamentalIntegerExpression.getConstant(0L);
		FreeVariable idx = new FreeVariable();
		// The size is zero, so no index selects an element. NULL only fills the element slot.
		IndexedSequence seq = 
			new IndexedSequence(zero, idx, NullOrInvalidExpression.NULL);
		SequenceIterator baseIter = new SequenceIterator(
				zero, idx, BooleanFundamentalExpression.FALSE, NullOrInvalidExpression.NULL);
		emptyCollectionBase = new SequenceCollection(baseIter,baseIter,seq,seq,null);
		emptySetBase = emptyCollectionBase.asSet();
		emptyBagBase = emptyCollectionBase.asBag();
		EMPTYSEQUENCE = emptyCollectionBase.createOclExpression(
				BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);
		EMPTYSET = EMPTYSEQUENCE.asSet();
		EMPTYBAG = EMPTYSEQUENCE.asBag();
		TRUE = BooleanFundamentalExpression.TRUE.createOclExpression(
				BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);
		FALSE = BooleanFundamentalExpression.FALSE.createOclExpression(
				BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);
	}
	
	/**
	 * Hidden constructor for enforcing that no instance of this class can be created.
	 * Instead the methods and constants of this class can be called statically.
	 */
	private ExpressionFactory() {}
	
	
	/**
	 * Returns an constant expression of type Integer.
	 */
	public static IntegerExpression getIntegerConstant(BigInteger val) {
		return FundamentalIntegerExpression.getConstant(val).
				createOclExpression(BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);
	}

	/**
	 * Returns an constant expression of type Integer.
	 */
	public static IntegerExpression getIntegerConstant(long val) {
		return getIntegerConstant(BigInteger.valueOf(val));
	}

	/**
	 * Returns an constant expression of type String.
	 */
	public static StringExpression getStringConstant(String val) {
		return OclStringExpression.getConstant(val).
				createOclExpression(BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);
	}
	
	/**
	 * Returns an ordered collection representing the integer range
	 * from <code>from</code> to <code>to</code>.
	 */
	static SequenceCollection createRange(FundamentalIntegerExpression from, FundamentalIntegerExpression to) {
		// The size is max(to - from + 1, 0). From 3 to 5 gives 3 elements (3, 4, 5); from 5 to 3
		// gives 0 rather than a negative size.
		FundamentalIntegerExpression size = to.minus(from).plus(
				FundamentalIntegerExpression.getConstant(1L)).max(
						FundamentalIntegerExpression.getConstant(0L));
		FreeVariable i = new FreeVariable();
		// The element at index i is from + i, and it is never null or invalid.
		FundamentalIntegerExpression value = new FundamentalIntegerExpression(Diagram.TRUE, i).plus(from);
		IntegerExpressionImpl val = new IntegerExpressionImpl(
				BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE, value);
		IndexedSequence seqVal = new IndexedSequence(size, i, val);
		return new SequenceCollection(seqVal, seqVal, seqVal, seqVal, null);
	}
	

	/**
	 * Returns a sequence representing the integer range
	 * between <code>from</code> and <code>to</code> 
	 * (expressions whose value encode integers).
	 */
	public static SequenceExpression getIntegerRange(IntegerExpression from, IntegerExpression to) {
		// Only IntegerExpressionImpl bounds are supported. Any other operand makes the whole range
		// INVALID.
		if (!(from instanceof IntegerExpressionImpl && 
				to instanceof IntegerExpressionImpl)) {
			return INVALID;
		}
		IntegerExpressionImpl to2 = (IntegerExpressionImpl) to;
		IntegerExpressionImpl from2 = (IntegerExpressionImpl) from;
		SequenceCollection range = 
				createRange(from2.getBasicExpression(), to2.getBasicExpression());
		// The range is invalid when either bound is undefined, and it is never null.
		BooleanFundamentalExpression invalid = to2.basicIsUndefined().or(from2.basicIsUndefined());
		return new SequenceExpressionImpl(
				BooleanFundamentalExpression.FALSE, invalid, range);
	}
	
	/**
	 * Returns a set representing the singleton <code>elem</code>.
	 */
	static SetCollection singletonBase(OclExpression<?> elem) {
		// The set has exactly one position, indexed by a fresh variable.
		FundamentalIntegerExpression one = FundamentalIntegerExpression.getConstant(1L);
		FreeVariable i = new FreeVariable();
		IndexedSequence seqVal = new IndexedSequence(one, i, elem);
		return new SetCollection(seqVal, seqVal, seqVal, seqVal, null);		
	}

	/**
	 * Returns a set representing the singleton <code>elem</code>
	 */

	static SetExpression toSingletonSet(Expression elem) {
		// elem must be an OclExpression. The set is never null and is invalid exactly when elem is
		// invalid, so a null element still gives a valid singleton.
		OclExpression<?> elem2 = (OclExpression<?>) elem;
		return singletonBase(elem2).createOclExpression(
				BooleanFundamentalExpression.FALSE, elem2.basicIsInvalid());
	}
		
}
