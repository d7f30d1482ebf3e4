/*
 * Builds classifiers for Boolean, String, Integer and class-typed values, and wraps each one in a
 * cardinality or collection classifier chosen from a Multiplicity. The constructor takes a bit
 * width and fixes the integer range from it. It builds the string classifier as a sequence of
 * characters and numbers the concrete subtypes of the translator's classes from 1 upward. Each
 * class then gets an abstract or concrete encoding from one shared ClassEncoding. newInstance,
 * getClass and allInstances look classes up through those encodings and the code-to-id map, and
 * addToProblem passes the shared ClassEncoding on to a Problem.
 */
package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A global factory for creating classifiers and class instances.
 */
public class ClassifierFactory<CID> implements Declaration {

    /**
     * Largest integer for the bit width, for example 127 when bits is 8; it also caps string
     * length and the size of collections with an unbounded upper multiplicity.
     */
    private final BigInteger maxValue;
    /**
     * Smallest integer for the bit width, for example -128 when bits is 8.
     */
    private final BigInteger minValue;
    private final StringClassifier stringClassifier;
    /**
     * Single encoding shared by every class classifier; only this object is handed to the problem
     * in addToProblem.
     */
    private final ClassEncoding classEncoding;
    private final Map<CID, ClassEncoding.AbstractTypeClassifier> classEncodings;
    /**
     * Holds entries only for concrete classes among the translator's classes, so getClass returns
     * null for any other code.
     */
    private final Map<Integer, CID> classNames;
    
    /*
     * Creates a new factory with the specified bit width for Integers -- this limits the 
     * possible range of integer values as well as the maximum sequence length.
     */
    <C> ClassifierFactory(ClassTranslatorBase<C, CID> translator, int bits) {
       // Two's-complement range: the maximum is 2^(bits-1)-1 and the minimum is -2^(bits-1).
       maxValue = BigInteger.valueOf(2).pow(bits-1).subtract(BigInteger.ONE);
       minValue = BigInteger.valueOf(2).pow(bits-1).negate();
       // Character codes run from 0 to 2^20-1, and each character is wrapped ONE_ONE, so a string
       // element always has exactly one value.
       BigInteger maxCharacter = BigInteger.valueOf(2).pow(20).subtract(BigInteger.ONE);
       CardinalityClassifier<?, ?> characterCardinality = 
    		   new CardinalityClassifier(
    				   new IntegerClassifier(BigInteger.ZERO,maxCharacter,false),
    				   CardinalityClassifier.Cardinality.ONE_ONE,
    				   false);
       stringClassifier = new StringClassifier(new SequenceClassifier(characterCardinality,BigInteger.ZERO,maxValue));
       classEncoding = new ClassEncoding(maxValue);
       
       // The set drops a class that is a concrete subtype of several translator classes, and it
       // keeps first-seen order, so the same class order always yields the same codes.
       Set<C> classSet = new LinkedHashSet<C>();
       for (C clazz : translator.getClasses()) {
    	   classSet.addAll(translator.getClassHierarchy().getConcreteSubtypes(clazz));
       }
       Map<C, Integer> classCodes = new LinkedHashMap<C, Integer>();
       // Codes start at 1 and rise by one per concrete class, because the size is read before each
       // put: the first class gets 1, the second 2, and no class gets 0.
       for (C clazz : classSet) {
    	   classCodes.put(clazz, 1 + classCodes.size());
       }
       classEncodings = new LinkedHashMap<CID, ClassEncoding.AbstractTypeClassifier>();
       classNames = new LinkedHashMap<Integer, CID>();
       for (C clazz : translator.getClasses()) {
    	   SortedSet<Integer> hierarchy = sortedIds(classCodes, translator.getClassHierarchy().getConcreteSubtypes(clazz));
    	   CID classID = translator.getClassHierarchy().getName(clazz);
    	   ClassEncoding.AbstractTypeClassifier encoding;
    	   // Abstract classes get only their subtype codes; concrete classes also carry their own
    	   // code and volatile flag, and only they are registered in classNames.
    	   if (translator.getClassHierarchy().isAbstract(clazz)) {
    		   encoding = classEncoding.newAbstractClassifier(hierarchy);
    	   } else {
    		   int code = classCodes.get(clazz);
    		   encoding = classEncoding.newConcreteClassifier(hierarchy, code, translator.isVolatile(clazz));
    		   classNames.put(code, classID);
    	   }
    	   classEncodings.put(classID,encoding);
       }
    }
    
    /**
     * Maps each value to its code and sorts the codes; a value missing from encoder gives null,
     * which TreeSet.add rejects with a NullPointerException.
     */
    private static <T> SortedSet<Integer> sortedIds(Map<T,Integer> encoder, Set<T> values) {
    	SortedSet<Integer> result = new TreeSet<Integer>();
    	for (T value : values) {
    		result.add(encoder.get(value));
    	}
    	return result;
    }
    
    @SuppressWarnings("unchecked")
	private CardinalityClassifier<? extends BasicCollectionExpressionBase<?,?,?>, ? extends CollectionExpressionBase<?,?,?,?>> toCollectionClassifier(
				CardinalityClassifier<?, ?> elementType,	Multiplicity mult) {
    	// An infinite upper bound is capped at maxValue; for example 0..* with 8 bits gives size
    	// bounds 0 and 127.
    	BigInteger lowerBound = BigInteger.valueOf(mult.getLower());
    	BigInteger upperBound = mult.isInfinite() ? maxValue : BigInteger.valueOf(mult.getUpper());
    	// Unique and ordered gives UniqueClassifier, unique and unordered gives SetClassifier,
    	// otherwise ordered gives a sequence and unordered a bag. The wrapper is always ONE_ONE;
    	// the multiplicity is expressed only through the size bounds.
    	if (mult.isUnique()) {
    		if (mult.isOrdered()) {
                UniqueClassifier uniqueType = 
                		new UniqueClassifier(elementType, lowerBound, upperBound);
                return new CardinalityClassifier(
                		uniqueType, CardinalityClassifier.Cardinality.ONE_ONE, false);
    		} else {
                SetClassifier uniqueType = 
                		new SetClassifier(elementType, lowerBound, upperBound);
                return new CardinalityClassifier(
                		uniqueType, CardinalityClassifier.Cardinality.ONE_ONE, false);
    		}
    	} else {
    		if (mult.isOrdered()) {
        		SequenceClassifier seqType = 
        				new SequenceClassifier(elementType, lowerBound, upperBound);
                return new CardinalityClassifier(
                		seqType, CardinalityClassifier.Cardinality.ONE_ONE, false);
    		} else {
                BagClassifier bagType = 
                		new BagClassifier(elementType, lowerBound, upperBound);
                return new CardinalityClassifier(
                		bagType, CardinalityClassifier.Cardinality.ONE_ONE, false);
    		}
    	}
    }
    
    @SuppressWarnings("unchecked")
	private <T extends BasicExpression<T,U>, U extends WrappedExpression<U,T>>
    		CardinalityClassifier<?, ?> toMultiplicityClassifier(Classifier<T> base, 
    				Multiplicity multiplicity) {
    	// Any upper bound above 1, or an unbounded one, produces a collection whose elements are
    	// wrapped ONE_ONE. Otherwise a single value is produced: 0..0 gives ZERO_ZERO, 0..1 gives
    	// ZERO_ONE, and every other case, such as 1..1, gives ONE_ONE.
    	if (multiplicity.getUpper() > 1 || multiplicity.isInfinite()) {
    		CardinalityClassifier<?, ?> baseType = 
    				new CardinalityClassifier(base, CardinalityClassifier.Cardinality.ONE_ONE, false);
    		return toCollectionClassifier(baseType, multiplicity);
    	} else {
    		if (multiplicity.getLower()==0 && multiplicity.getUpper()==0) {
        		return new CardinalityClassifier(
        				base, CardinalityClassifier.Cardinality.ZERO_ZERO, false);
    		} else if (multiplicity.getLower()==0 && multiplicity.getUpper()==1) {
        		return new CardinalityClassifier(
        				base, CardinalityClassifier.Cardinality.ZERO_ONE, false);
    		} else {
        		return new CardinalityClassifier(
        				base, CardinalityClassifier.Cardinality.ONE_ONE, false);
    		}
    	}
    }
    
    public Classifier<?> getBooleanType(Multiplicity multiplicity) {
    	return toMultiplicityClassifier(BooleanClassifier.INSTANCE, multiplicity);
    }
    
    public Classifier<?> getStringType(Multiplicity multiplicity) {
    	return toMultiplicityClassifier(stringClassifier, multiplicity);
    }
    
    public Classifier<?> getIntegerType(Multiplicity multiplicity) {
    	// A new IntegerClassifier over minValue..maxValue is created on each call.
    	return toMultiplicityClassifier(
    			new IntegerClassifier(minValue, maxValue, false), multiplicity);
    }
    
    /**
     * Returns null for an unknown id; newInstance checks for this, but getClassType and
     * allInstances pass the null on.
     */
    ClassEncoding.AbstractTypeClassifier findEncoding(CID classId) {
    	return classEncodings.get(classId);
    }
    
    public Classifier<?> getClassType(CID classId, Multiplicity multiplicity) {
    	ClassEncoding.AbstractTypeClassifier baseType = findEncoding(classId);
    	// Only an unordered, unique 0..* multiplicity uses InstanceSetClassifier; ordered,
    	// non-unique or 1..* multiplicities take the generic route.
    	if (multiplicity.isInfinite() && 
    			multiplicity.getLower()==0 && 
    			multiplicity.isUnique() && 
    			!multiplicity.isOrdered()) {
        	return new CardinalityClassifier(
        			classEncoding.new InstanceSetClassifier(baseType), 
        			CardinalityClassifier.Cardinality.ONE_ONE, 
        			false);
    	} else {
        	return toMultiplicityClassifier(baseType, multiplicity);
    	}
    }
    
    
    public ClassInstance newInstance(CID classId) {
    	ClassEncoding.AbstractTypeClassifier baseType = findEncoding(classId);
    	// Unknown class ids yield null instead of an instance.
    	if (baseType==null) return null;
    	return baseType.createInstance();
    }
    
    public ClassInstance newInstance(Collection<CID> classIds) {
    	Collection<ClassEncoding.AbstractTypeClassifier> baseTypes = new ArrayList<ClassEncoding.AbstractTypeClassifier>();
    	// Unknown ids are skipped without notice, so instantiate receives only the encodings that
    	// were found, possibly none.
    	for (CID classId : classIds) {
    		ClassEncoding.AbstractTypeClassifier baseType = findEncoding(classId);
    		if (baseType != null) {
    			baseTypes.add(baseType);
    		}
    	}
    	return classEncoding.instantiate(baseTypes);
    }
    
    
    public CID getClass(ClassInstance instance) {
    	// The instance's type code is mapped back to a class id.
    	return classNames.get(instance.getType());
    }
    
    public SetExpression allInstances(CID classId) {
    	// An unknown classId makes findEncoding return null, so this line throws
    	// NullPointerException. The set comes from instancesWhere with the FALSE expression, and
    	// its null and invalid flags are both FALSE.
    	return findEncoding(classId).instancesWhere(BooleanFundamentalExpression.FALSE).
    			createOclExpression(BooleanFundamentalExpression.FALSE, BooleanFundamentalExpression.FALSE);    	
    }
    
	@Override
	public void addToProblem(Problem problem) {
		// Only the shared class encoding contributes to the problem; the other classifiers add
		// nothing here.
		classEncoding.addToProblem(problem);
	}
	
	ClassEncoding getClassEncoding() {
		return classEncoding;
	}
    
}
