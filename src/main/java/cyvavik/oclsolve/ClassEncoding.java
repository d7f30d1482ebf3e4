/*
 * Encodes class instances for the solver: each created object gets a sequential id, and
 * classifiers record which ids belong to them in a boolean variable over one shared id variable,
 * plus instance counts per concrete class. Classifiers turn this into solver variables for single
 * objects (a type index plus an instance number) and into sets of all instances, optionally
 * including instances a volatile class could still create. InstanceSetClassifier builds set
 * variables as filtered subsets of a classifier's instances. addToProblem must run after all
 * instances are created, since it fixes the counts from the counters at that time.
 */
package cyvavik.oclsolve;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import cyvavik.ReflectionUtil;
import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * This class contains information on the encoded classes
 * of an OCL problem, and creates corresponding instances on
 * demand. 
 *
 */
public class ClassEncoding implements Declaration {
    /**
     * Concrete classifiers only, keyed by type index; a repeated index replaces the earlier entry
     * here while both stay in classifiers.
     */
    private final Map<Integer, ConcreteTypeClassifier> classifiersByIndex;
    private final IntegerClassifier domainFactory;
    /**
     * Global counter giving every instantiated object its id, starting at 0.
     */
    private int instanceCount = 0;
    /**
     * Total number of instantiated objects, assigned only in addToProblem.
     */
    private final Constant<? extends FundamentalIntegerExpression> instanceCountConstant;
    /**
     * Variable over object ids on which every membership variable depends.
     */
    private final FreeVariable idVariable;
    /**
     * Every classifier, abstract and concrete, in creation order; each is added to the problem.
     */
    private final Collection<AbstractTypeClassifier> classifiers;
    private final BigInteger maxInstances;
    
    ClassEncoding(BigInteger maxInstances) {
        // Counts range from 0 to maxInstances.
        this.domainFactory =
                new IntegerClassifier(BigInteger.ZERO, maxInstances, false);
        this.instanceCountConstant = domainFactory.newConstant();
        this.idVariable = new FreeVariable();
        this.classifiers = new ArrayList<>();
        this.classifiersByIndex = new LinkedHashMap<>();
        this.maxInstances = maxInstances;
    }
    
    /**
     * Creates an AbstractTypeClassifier for an abstract object, with the given subtypes.
     */
    AbstractTypeClassifier newAbstractClassifier(SortedSet<Integer> types) {
        // Abstract classifiers are not indexed, so typeCountAtMost and isValidFor cannot reach
        // them by index.
        AbstractTypeClassifier classifier = new AbstractTypeClassifier(types);
        classifiers.add(classifier);
        return classifier;
    }
    
    /**
     * Creates a ConcreteTypeClassifier for a non-abstract class type with the given index.
     */
    ConcreteTypeClassifier newConcreteClassifier(SortedSet<Integer> subclasses, int index, boolean isVolatile) {
        ConcreteTypeClassifier classifier = new ConcreteTypeClassifier(subclasses, index, isVolatile);
        classifiers.add(classifier);
        classifiersByIndex.put(index, classifier);
        return classifier;
    }
    
    /**
     * Creates a new instance and registers it with the given classifiers.
     */
    ClassInstance instantiate(Collection<AbstractTypeClassifier> types) {
        // Objects made here have type 0 and the next global id; after two calls the next object is
        // (0,2). Each given classifier marks that id as a member.
        ClassInstance result = new ClassInstance(0, instanceCount++);
        for (AbstractTypeClassifier klass : types) {
            klass.registerInstance(result);
        }
        return result;
    }
    
    @Override
    public void addToProblem(Problem problem) {
        // The count is assigned before encoding so the constant covers all instances made so far.
        instanceCountConstant.assignValue(instanceCount);
        instanceCountConstant.addToProblem(problem);
        
        for (AbstractTypeClassifier classifier : classifiers) {
            classifier.addToProblem(problem);
        }
    }
    
    BooleanFundamentalExpression typeCountAtMost(int type, FundamentalIntegerExpression max) {
        // Type 0 compares the total instance count; any other type must be a registered concrete
        // index, and TRUE makes countFor use that class's created count rather than its bound.
        return (type == 0
                ? instanceCountConstant.getExpression()
                : classifiersByIndex.get(type).countFor(BooleanFundamentalExpression.TRUE))
                .leq(max);
    }

    /**
     * Computes an expression that returns different values depending on given type variable.
     */
    static <T> T ifTypeThenElse(Conditionable<T> builder, FundamentalIntegerExpression type, Collection<Integer> allTypes,
                                 ReflectionUtil.Converter<? extends T, Integer> converter) {
        // The first type is the untested fallback and each later type wraps the result so far: for
        // [0,1,2] the result is "type = 2 ? c(2) : (type = 1 ? c(1) : c(0))". allTypes must not be
        // empty, or the first next() throws.
        Iterator<Integer> it = allTypes.iterator();
        T result = converter.convert(it.next());
        
        while (it.hasNext()) {
            Integer nextType = it.next();
            result = builder.ifThenElse(type.isEqualTo(FundamentalIntegerExpression.getConstant(nextType.intValue())), converter.convert(nextType), result);
        }
        
        return result;
    }

    int classCount() {
        // Counts concrete classifiers only.
        return classifiersByIndex.size();
    }
    
    /**
     * Realizes encoding of an abstract class type.
     */
    class AbstractTypeClassifier extends Classifier<TypedObjectExpression> implements Serializable, Declaration {
        /**
         * Sorted subtype ids; their iteration order fixes the type indices.
         */
        private final SortedSet<Integer> types;
        
        private final SolverVariable<? extends BooleanFundamentalExpression> membership;
        
        /**
         * Maps a type id to its position in the type variable, with indexToType as the inverse;
         * types {4,7} give 0->0, 4->1 and 7->2.
         */
        private LinkedHashMap<Integer, Integer> typeToIndex;
        private LinkedHashMap<Integer, Integer> indexToType;
        
        public AbstractTypeClassifier(SortedSet<Integer> types) {
            this.types = types;
            // Boolean variable over idVariable: true at the id of every instance registered
            // with this classifier.
            this.membership = BooleanClassifier.INSTANCE
                    .createVariable(Collections.singleton(ClassEncoding.this.idVariable), true);
            
            this.typeToIndex = new LinkedHashMap<>();
            this.indexToType = new LinkedHashMap<>();
            
            // object type is always index 0
            typeToIndex.put(0, 0);
            indexToType.put(0, 0);
            
            // other types start at index 1
            int counter = 1;
            for (Integer type : types) {
                typeToIndex.put(type, counter);
                indexToType.put(counter++, type);
            }
        }
        
        @Override
        Conditionable<TypedObjectExpression> getType() {
            return TypedObjectExpression.BUILDERINSTANCE;
        }
        
        SortedSet<Integer> getTypes() {
            return types;
        }
        
        
        public ClassInstance createInstance() {
            // Abstract classifiers have no instances of their own; ConcreteTypeClassifier
            // overrides this.
            throw new IllegalArgumentException("Cannot create instance of abstract class type.");
        }
        
        public void registerInstance(ClassInstance instance) {
            // Sets membership true at the single id assignment of this instance.
            membership.assignWithMap(true, Collections.singletonMap(idVariable, BigInteger.valueOf(instance.getId())));
        }

        @Override
        public void addToProblem(Problem problem) {
            membership.addConstraints(problem);
        }
        
        /**
         * Returns the collection of all instances of this class or its subclasses that
         * satisfy the given predicate.
         */
        public SetCollection instancesWhere(BooleanFundamentalExpression predicate) {
            // Unions a bag for object type 0 with one per subtype, then uses it for both the bag
            // and set slots and its sequence for both ordered slots. The predicate decides the
            // counts: TRUE counts only created instances, FALSE allows up to each class's bound.
            BagIterator<?> typeBag = classBag(0, predicate);
            
            for (Integer type : types) {
                typeBag = typeBag.union(classBag(type, predicate));
            }
            
            IndexedSequence typeSequence = typeBag.asSequence();

            ClassExpressionEncoding<BooleanFundamentalExpression> idvar =
                    new ClassExpressionEncoding<>(BooleanFundamentalExpression.TRUE, ClassEncoding.this);
            // the id variable has to refer to a valid object of this type
            ClassExpressionEncoding<BooleanFundamentalExpression> predicate1 = 
                    ClassExpressionEncoding.conjunction(idvar,
                            isValidFor(idvar.toObjectExpression())
                                    .and(predicate.not().or(idvar.toObjectExpression().oclIsNew().not())));
            
            return new SetCollection(typeBag, typeBag, typeSequence, typeSequence, predicate1);
        }
        
        /**
         * Returns the collection of all instances of this class or its subclasses 
         * which are currently active/inactive.
         */
        public SetCollection instancesWhere(boolean active) {
            // true selects created instances only, false the range up to each class's bound.
            return instancesWhere(active ? BooleanFundamentalExpression.TRUE : BooleanFundamentalExpression.FALSE);
        }
        
        private BagIterator<?> classBag(int classIndex, BooleanFundamentalExpression predicate) {
            // A fresh variable numbers the instances of one type index; the sequence runs over
            // typeCount elements, each a class-typed object with that index and number.
            FreeVariable classVariable = new FreeVariable();
            TypedObjectExpression classVariableExpr =
                    new TypedObjectExpression(ClassEncoding.this, FundamentalIntegerExpression.getConstant(classIndex),
                            Collections.singletonMap(classIndex,
                                    new FundamentalIntegerExpression(Diagram.TRUE, classVariable)));
            ClassTypeExpressionImpl classVariableExpression =
                    new ClassTypeExpressionImpl(BooleanFundamentalExpression.FALSE,
                            BooleanFundamentalExpression.FALSE, classVariableExpr);
            // Elements of index 0 must also be members of this classifier; subtype elements need
            // no extra test.
            BooleanFundamentalExpression sequencePredicate =
                    classIndex == 0 ? isValidFor(classVariableExpr) : BooleanFundamentalExpression.TRUE;
            SequenceIterator sequenceIterator = new SequenceIterator(
                    typeCount(classIndex, predicate), classVariable, sequencePredicate,
                    classVariableExpression);
            
            // flatten sequence
            return new FlattenedBagIterator(FundamentalIntegerExpression.getConstant(1), new FreeVariable(), BooleanFundamentalExpression.TRUE, sequenceIterator);
        }

        private FundamentalIntegerExpression typeCount(int type, BooleanFundamentalExpression predicate) {
            if (type == 0) {
                // the count of the object type is the count over all instances
                return (FundamentalIntegerExpression) instanceCountConstant.getExpression();
            }
            
            return classifiersByIndex.get(type).countFor(predicate);
        }
        
        BooleanFundamentalExpression matchesType(TypedObjectExpression object) {
            // abstract types don't have members
            return BooleanFundamentalExpression.FALSE;
        }
        
        BooleanFundamentalExpression isValidFor(TypedObjectExpression expr) {
            // Valid means type 0 with a member id, or a type matching one of the subtypes; each
            // subtype must be a registered concrete classifier.
            BooleanFundamentalExpression result = (expr.getTypeExpression().isEqualTo(FundamentalIntegerExpression.getConstant(0)))
                    .and(isMember(expr.getInstanceExpressions().get(0)));
            
            for (Integer type : types) {
                result = result.or(classifiersByIndex.get(type).matchesType(expr));
            }
            
            return result;
        }

        private BooleanFundamentalExpression isMember(FundamentalIntegerExpression x) {
            // Instantiates the membership variable at the given id expression and carries over the
            // id's constraint.
            return membership.getExpression().substitute(idVariable, x.getExpression())
                    .addConstraint(x.getConstraint());
        }
        
        @Override
        public SolverVariable<TypedObjectExpression> createVariable(Set<FreeVariable> frozenVars, boolean isConstant) {
            return new TypeEncodingConstraint(frozenVars, isConstant);
        }
        
        private FundamentalIntegerExpression mapToConstant(FundamentalIntegerExpression typeVar) {
            // Converts the type index chosen by the type variable to the actual type id, with
            // index 0 as the untested fallback.
            return ifTypeThenElse(FundamentalIntegerExpression.BUILDERINSTANCE, typeVar,
                    indexToType.keySet(),
                    new ReflectionUtil.Converter<FundamentalIntegerExpression, Integer>() {

                        @Override
                        public FundamentalIntegerExpression convert(Integer arg) {
                            return FundamentalIntegerExpression.getConstant(indexToType.get(arg));
                        }});
        }
        
        private int typeIndexOf(ClassInstance instance) {
            // The instance's type must be a key of typeToIndex; instances from instantiate have
            // type 0 and so index 0.
            return typeToIndex.get(instance.getType());
        }
        
        /**
         * Solver variable that assigns a type and an instance number to an object.
         */
        private class TypeEncodingConstraint extends VariableBase<TypedObjectExpression> {
            /**
             * typeValues ranges over 0..types.size(), index 0 plus one per subtype; instanceValues
             * over 0..maxInstances.
             */
            private SolverVariable<? extends FundamentalIntegerExpression> typeValues;
            private SolverVariable<? extends FundamentalIntegerExpression> instanceValues;
            
            /**
             * Type values are interpreted as an index into the list of types (=subclasses)
             * of this class.
             */
            public TypeEncodingConstraint(Set<FreeVariable> frozenVars, boolean isConstant) {
                typeValues = 
                        new IntegerClassifier(BigInteger.ZERO, BigInteger.valueOf(types.size()), true)
                                .createVariable(frozenVars, isConstant);
                instanceValues =
                        new IntegerClassifier(BigInteger.ZERO, maxInstances, true)
                                .createVariable(frozenVars, isConstant);
                
                Map<Integer, FundamentalIntegerExpression> instanceExpressions = new LinkedHashMap<>();
                // For type 0 the instance number is clamped below the total count and must be a
                // member of this classifier.
                FundamentalIntegerExpression countExpr =
                        clampCount(instanceCountConstant.getExpression());

                instanceExpressions.put(0,
                        countExpr
                        .addConstraint(isMember(countExpr)));
                
                for (Integer index : types) {
                    // For each subtype the number is clamped below that class's bound; for
                    // non-constant variables the bound must also be positive.
                    instanceExpressions.put(index,
                            clampCount(typeCount(index, BooleanFundamentalExpression.FALSE)).addConstraint(
                                    isConstant ? BooleanFundamentalExpression.TRUE
                                            : FundamentalIntegerExpression.getConstant(0)
                                                    .lessThan(typeCount(index, BooleanFundamentalExpression.FALSE))));
                }
                
                // The type expression maps typeValues through mapToConstant; the instance
                // expressions are keyed by type id.
                expression = new TypedObjectExpression(ClassEncoding.this,
                        mapToConstant(typeValues.getExpression()), instanceExpressions);
            }
            
            private FundamentalIntegerExpression clampCount(FundamentalIntegerExpression count) {
                // Takes min(instance variable, count - 1); with count 3 the number is at most 2,
                // inside ids 0..2.
                FundamentalIntegerExpression countVar = count.minus(FundamentalIntegerExpression.getConstant(1));
                return instanceValues.getExpression().min(countVar);
            }

            @Override
            public void addConstraints(Problem problem) {
                typeValues.addConstraints(problem);
                instanceValues.addConstraints(problem);
            }

            @Override
            public void assignWithMap(Object value,
                    Map<FreeVariable, BigInteger> frozenVarsAssignments) {
                if (!(value instanceof ClassInstance)) {
                    throw new IllegalArgumentException("value must be of type ClassInstance");
                }
                
                ClassInstance instance = (ClassInstance) value;
                // Stores the instance's type index and id under the given frozen-variable
                // assignment.
                typeValues.assignWithMap(typeIndexOf(instance), frozenVarsAssignments);
                instanceValues.assignWithMap(instance.getId(), frozenVarsAssignments);
            }
            
        }
    }

    /**
     * Instantiation class for Set<S> instances that are a subset of all instances of a class.
     * The constraint variable signals whether an instance is contained or not. 
     */
    class InstanceSetClassifier extends Classifier<SetCollection> {
        /**
         * Set variables over subsets of the wrapped classifier's instances.
         */
        private AbstractTypeClassifier abstractClassifier;

        public InstanceSetClassifier(AbstractTypeClassifier abstractClassifier) {
            this.abstractClassifier = abstractClassifier;
        }

        @Override
        public SolverVariable<SetCollection> createVariable(Set<FreeVariable> frozenVars, boolean isConstant) {
            return new InstanceSetEncoding(frozenVars, isConstant);
        }

        @Override
        Conditionable<SetCollection> getType() {
            return SetCollection.BUILDERINSTANCE;
        }
        
        private class InstanceSetEncoding extends VariableBase<SetCollection> {
            private SolverVariable<BooleanFundamentalExpression> domainConstraint;
            private ClassExpressionEncoding<BooleanFundamentalExpression> domainPredicate;
            /**
             * Requested set per frozen-variable assignment; a later call with the same map
             * replaces the earlier set.
             */
            private Map<Map<FreeVariable,BigInteger>, Set<ClassInstance>> instancesByAssignment =
                    new LinkedHashMap<>();

            public InstanceSetEncoding(Set<FreeVariable> frozenVars, boolean isConstant) {
                domainConstraint =
                        BooleanClassifier.INSTANCE.createVariable(frozenVars, isConstant);
                domainPredicate = new ClassExpressionEncoding<>(abstractClassifier, BooleanClassifier.INSTANCE, frozenVars, isConstant,
                        ClassEncoding.this);
                // The set is all instances, created ones only when domainConstraint is false since
                // instancesWhere gets its negation, filtered by domainPredicate on each object.
                expression = abstractClassifier.instancesWhere(domainConstraint.getExpression().not()).select(new OclConverter<BooleanFundamentalExpression>() {
                    @Override
                    public BooleanFundamentalExpression convert(OclExpression<?> o) {
                        TypedObjectExpression expr = ((ClassTypeExpressionImpl) o).getBasicExpression();
                        return domainPredicate.fromObjectExpression(expr);
                    }});
            }

            @Override
            public void assignWithMap(Object value,
                    Map<FreeVariable, BigInteger> frozenVarsAssignments) {
                // support initializing sets of ClassInstance with arrays of Java objects
                if (value instanceof Object[]) {
                    // Arrays are wrapped as lists so both forms go through one loop.
                    value = Arrays.asList((Object[])value);
                }
                
                if (!(value instanceof Iterable)) {
                    throw new IllegalArgumentException("value must be of type Iterable or Object[]");
                }
                
                // Duplicates collapse, and a null or non-ClassInstance item throws before anything
                // is stored.
                Set<ClassInstance> classValue = new LinkedHashSet<>();
                
                for (Object item : (Iterable<?>)value) {
                    if (item == null) {
                        throw new IllegalArgumentException("null collection element conflicts with declared multiplicity");
                    }
                    
                    if (!(item instanceof ClassInstance)) {
                        throw new IllegalArgumentException("set elements must be of type ClassInstance");
                    }
                    
                    classValue.add((ClassInstance)item);
                }
                
                instancesByAssignment.put(frozenVarsAssignments, classValue);
            }

            @Override
            public void addConstraints(Problem problem) {
                // Fixed sets are encoded first, so the values assertMembership assigns exist
                // before the variables' own constraints are added.
                for (Map<FreeVariable,BigInteger> assignment : instancesByAssignment.keySet()) {
                    assertMembership(assignment, instancesByAssignment.get(assignment));
                }
                
                domainConstraint.addConstraints(problem);
                domainPredicate.encodeInto(problem);
            }
            
            private void assertMembership(Map<FreeVariable,BigInteger> frozenVarsAssignments, Set<ClassInstance> membership) {
                // Pins domainConstraint to false for this assignment, limiting the set to created
                // instances, then marks each created instance in or out of the predicate according
                // to the given set.
                domainConstraint.assignWithMap(false, frozenVarsAssignments);
                for (ClassInstance instance : (Set<ClassInstance>)abstractClassifier
                        .instancesWhere(BooleanFundamentalExpression.TRUE).evaluate()) {
                    domainPredicate.encodeInstance(instance, membership.contains(instance), frozenVarsAssignments);
                }
            }
        }
    }
    
    class ConcreteTypeClassifier extends AbstractTypeClassifier {
        private final int typeIndex;
        private final boolean isVolatile;
        /**
         * Number of instances created by createInstance, fixed in addToProblem.
         */
        private final Constant<? extends FundamentalIntegerExpression> instanceCountVar;
        /**
         * Ranges from the created count up to maxInstances. It is a constant exactly when the
         * class is not volatile.
         */
        private final Constant<? extends FundamentalIntegerExpression> instanceCountBound;
        /**
         * Per-class counter, separate from ClassEncoding's global instanceCount.
         */
        private int instanceCounter = 0;
        
        ConcreteTypeClassifier(SortedSet<Integer> subclasses, int index, boolean isVolatile) {
            super(subclasses);
            this.typeIndex = index;
            this.isVolatile = isVolatile;
            
            instanceCountVar = new IntegerClassifier(BigInteger.ZERO, maxInstances, false).newConstant();
            // The bound's lower limit is the count variable's expression, so it never falls below
            // the created count.
            instanceCountBound = new IntegerClassifier(
                    instanceCountVar.getExpression().getExpression(),
                    Diagram.constant(maxInstances), false).createVariable(
                            Collections.emptySet(), !isVolatile);
        }

        @Override
        public ClassInstance createInstance() {
            // Instances carry this class's type index and per-class number; the third call for
            // index 2 gives (2,2).
            return new ClassInstance(typeIndex, instanceCounter++);
        }

        @Override
        public void addToProblem(Problem problem) {
            super.addToProblem(problem);
            // Must run after every createInstance() call, or the count misses instances. The bound
            // is pinned to the count only when the class is not volatile.
            instanceCountVar.assignValue(instanceCounter);
            if (!isVolatile) {
                instanceCountBound.assignValue(instanceCounter);
            }
            instanceCountVar.addToProblem(problem);
            instanceCountBound.addToProblem(problem);
        }
        
        @Override
        public BooleanFundamentalExpression matchesType(
                TypedObjectExpression object) {
            // True when the object's type expression equals this class's index.
            return object.getTypeExpression().isEqualTo(FundamentalIntegerExpression.getConstant(typeIndex));
        }

        public FundamentalIntegerExpression countFor(BooleanFundamentalExpression predicate) {
            // TRUE selects the created count and FALSE the bound; a non-volatile class with 4
            // instances gives 4 either way, while a volatile one's bound lies between 4 and
            // maxInstances.
            return FundamentalIntegerExpression.BUILDERINSTANCE.ifThenElse(
                    predicate, instanceCountVar.getExpression(),
                    instanceCountBound.getExpression());
        }
    }
}
