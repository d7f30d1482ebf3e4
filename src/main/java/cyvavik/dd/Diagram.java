package cyvavik.dd;

import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

/**
 * A diagram denotes an integer-valued function of its free variables.
 * Nodes are shared through {@link #unique(Diagram)}.
 */
public abstract class Diagram implements Serializable {

	/**
	 * Maps each diagram to a weak reference to its shared instance. Because the value does not
	 * hold the node strongly, an entry can be dropped once nothing else refers to that node.
	 */
	private static Map<Diagram, Reference<Diagram>> cache = new WeakHashMap<Diagram, Reference<Diagram>>();

	/**
	 * Constant diagrams for one and zero, also used as boolean true and false.
	 */
	public static final Diagram TRUE = constant(BigInteger.ONE);
	public static final Diagram FALSE = constant(BigInteger.ZERO);

	/**
	 * Multiplier used when combining hashes in nodes, intervals and HashVisitor. Changing it
	 * changes every structural hash.
	 */
	static int hashMultiplier = 31;
	
	/**
	 * Cache for shift(-1) at index 0 and shift(1) at index 1. It is transient, so after
	 * deserialization it starts empty and is rebuilt on demand.
	 */
	private transient Diagram[] cachedShifts;

	/**
	 * Each free variable contributes itself. Other node kinds use the defaults of
	 * AbstractSetVisitor.
	 */
	private static final AbstractSetVisitor<FreeVariable> freeVarSets = new AbstractSetVisitor<FreeVariable>() {
		@Override
		protected Set<FreeVariable> variableValues(FreeVariable v) {
			return Collections.singleton(v);
		}
	}; 
	
	/**
	 * An application contributes its operator only when that operator is a FunctionSymbol.
	 */
	private static final AbstractSetVisitor<FunctionSymbol> applicationHeads = new AbstractSetVisitor<FunctionSymbol>() {
		@Override
		protected Set<FunctionSymbol> applicationValues(Application n) {
			if (n.getHead() instanceof FunctionSymbol)
				return Collections.singleton((FunctionSymbol) n.getHead());
			else
				return Collections.emptySet();
		}
	};
	
	/**
	 * A quantified node contributes the function symbols of both of its range bounds.
	 */
	private static final AbstractSetVisitor<FunctionSymbol> rangeBoundFunctions = new AbstractSetVisitor<FunctionSymbol>() {
		@Override
		protected Set<FunctionSymbol> quantifiedValues(QuantifierNode n) {
			Set<FunctionSymbol> functions = new LinkedHashSet<FunctionSymbol>(n.getLow().functionSymbols());
			functions.addAll(n.getHigh().functionSymbols());
			return functions;
		}
	};
	
	/**
	 * Only applications of a FunctionSymbol that is still open contribute, and they contribute the
	 * function symbols of their arguments.
	 */
	private static final AbstractSetVisitor<FunctionSymbol> openFunctions = new AbstractSetVisitor<FunctionSymbol>() {
		@Override
		protected Set<FunctionSymbol> applicationValues(Application n) {
			Set<FunctionSymbol> functions = new LinkedHashSet<FunctionSymbol>();
			if (n.getHead() instanceof FunctionSymbol && !((FunctionSymbol) n.getHead()).isClosed())
				for (Diagram diag : n.getArgs()) 
					functions.addAll(diag.functionSymbols());
			return functions;
		}
	};

	/**
	 * The map is empty, so nothing is replaced. It only rebuilds the diagram through its
	 * operators.
	 */
	private static final Visitor<Diagram> substitutions = new Substitution(Collections.<Diagram, Diagram>emptyMap());
	
	/**
	 * Each subdiagram contributes its structural hash. This lets support() test whether a key
	 * occurs without comparing diagrams.
	 */
	private static final AbstractSetVisitor<Integer> hashSets = new AbstractSetVisitor<Integer>() {
		@Override
		protected Set<Integer> expressionValues(Diagram d) {
			return Collections.singleton(d.structuralHash());
		}
	};
	
	/**
	 * Clears cached results that depend on function symbol assignments. FunctionSymbol calls this
	 * from assign and close.
	 */
	static void initialize() {
		NonEmptyCheck.INSTANCE.clearCache();
		substitutions.clearCache();
	}

	/**
	 * Substitutes the given variable with the given diagram.
	 * 
	 * @param var
	 *            the variable being substituted
	 * @param function
	 *            the diagram that replaces var
	 * @return A diagram with the substitution applied
	 */
	public Diagram substituteVar(FreeVariable var, Diagram function) {
		return substitute(Collections.singletonMap(var, function));
	}

	/**
	 * 
	 * @param substitutions
	 *            map of variables to the diagrams that replace them
	 * @return diagram with substitutions applied
	 */
	public Diagram substitute(Map<FreeVariable, ? extends Diagram> substitutions) {
		return substituteMap(substitutions);
	}
	
	/**
	 * Only entries whose key occurs in this diagram and differs from its
	 * value are applied.
	 * 
	 * @param substitutions
	 *            map of subdiagrams to the diagrams that replace them
	 * @return diagram with substitutions applied
	 */
	public Diagram substituteMap(Map<? extends Diagram, ? extends Diagram> substitutions)
	{	
		// Stays null until an entry applies, so a call with nothing to apply allocates no map.
		Map<Diagram, Diagram> filtered = null;
		Set<? extends Integer> support = support();
		
		for (Map.Entry<? extends Diagram, ? extends Diagram> entry: substitutions.entrySet()) {
			Diagram key = entry.getKey(), value = entry.getValue();
			// Entries mapping a node to itself are skipped. Occurrence is checked by structural
			// hash only.
			if (key!=value && support.contains(key.structuralHash())) {
				if (filtered==null)
					filtered = new LinkedHashMap<Diagram, Diagram>();
				filtered.put(key, value);
			}
		}
		
		// Returning this when nothing applies keeps identity, which Substitution.visitQuantified
		// compares against.
		return (filtered==null) ? this : new Substitution(filtered).compute(this);
	}
	
	/**
	 * Returns a hash of this diagram computed from its structure.
	 * 
	 * @return structural hash value of this diagram
	 */
	int structuralHash() {
		return HashVisitor.INSTANCE.compute(this).intValue();
	}

	/**
	 * Returns the structural hashes of the subdiagrams of this diagram.
	 */
	Set<? extends Integer> support() {
		return hashSets.compute(this);
	}  
	
	/**
	 * Evaluates this diagram with no variable bound to a value.
	 * 
	 * @return the value of this diagram
	 */
	public BigInteger evaluate() {
		return evaluate(Collections.<FreeVariable, BigInteger> emptyMap());
	}

	/**
	 * Evaluates this diagram with the given values for its variables.
	 * 
	 * @return the value of this diagram under the given variable values
	 */
	public BigInteger evaluate(Map<FreeVariable, BigInteger> setValues) {
		return new EnvironmentEvaluator(setValues).compute(this);
	}

	/**
	 * Returns the free variables of this diagram.
	 * 
	 * @return the free variables of this diagram
	 */
	public Set<? extends FreeVariable> freeVars() {
		return freeVarSets.compute(this);
	}

	public static Diagram constant(BigInteger value) {
		return new Constant(value).makeNode();
	}
	
	public static Diagram constant(long value) {
		return constant(BigInteger.valueOf(value));
	}

	/**
	 * Returns the result of applying the given quantifier to level 1 of this
	 * diagram over the range [low, high]. This diagram is not modified.
	 */
	Diagram quantify(QuantifierNode.Quantifier quantifier, Diagram low, Diagram high) {

		Bounds values = low.bounds();
		Bounds valuesH = high.bounds();
		BigInteger lowCard = values.getLower().constantValue();
		BigInteger highCard = valuesH.getUpper().constantValue();

		// An empty range gives the neutral result: TRUE for a universal, FALSE for an existential.
		// For example, low is [5, 5] and high is [2, 2].
		if (lowCard != null && highCard != null && lowCard.compareTo(highCard) > 0)
			return quantifier == QuantifierNode.Quantifier.UNIV ? TRUE : FALSE;
		// Nothing refers to level 1, so no quantifier node is built. shift(-1) moves the remaining
		// levels down into the freed slot.
		if (!this.variableLevels().contains(1)) {
		
			Diagram body = high.lessThan(low);
			switch (quantifier) {
				case UNIV:
					return body.or(this.shift(-1));	
				case EXIST:
					return body.not().and(this.shift(-1));
				default:
					throw new IllegalStateException("Error in switch statement");
			}

		} else {
			// Built through unique, so equal quantifier nodes are one object.
			Diagram result = unique(new QuantifierNode(quantifier, low, high, this));	
			// A ground node with no level variables has a fixed value, so it folds to a constant.
			if (result.hasFixedValue())
				return constant(result.evaluate());
			
			return result;
		}	
	}

	/**
	 * Returns the result of universally quantifying v over the range
	 * [low, high].
	 */
	public Diagram forall(FreeVariable v, Diagram low, Diagram high) {
		// The body is moved up one level and v becomes the level 1 node over [low, high].
		// Quantifying that level then binds v.
		return instantiate(v, low, high).quantify(QuantifierNode.Quantifier.UNIV, low, high);
	}

	/**
	 * Returns the result of existentially quantifying var over the range
	 * [low, high].
	 */
	public Diagram exists(FreeVariable var, Diagram low, Diagram high) {
		return instantiate(var, low, high).quantify(QuantifierNode.Quantifier.EXIST, low, high);
	}
	
	/**
	 * Shifting first frees level 1 for the new range node before var is replaced by it.
	 */
	private Diagram instantiate(FreeVariable var, Diagram low, Diagram high) {
		IntVariable nodeRange = levelNode(1, low, high);
		return shift(1).substituteVar(var, nodeRange);
	}
	/**
	 * Returns the if-then-else diagram with this diagram as the condition.
	 */
	public Diagram ite(Diagram thenBranch, Diagram elseBranch) {
		// Identity is enough because nodes are shared through unique.
		if (thenBranch==elseBranch) // both branches are the same
			return thenBranch;
		// For a constant condition, zero selects elseBranch and any other value selects
		// thenBranch.
		if(this.constantValue() != null)
			return this.constantValue().equals(BigInteger.ZERO) ? elseBranch : thenBranch;
		else
			return unique(new IteNode(this, thenBranch, elseBranch));
	}

	public Diagram not() {
		return NotOperator.INSTANCE.apply(this);
	}

	public Diagram or(Diagram other) {
		return LogicOp.disjunction.apply(this, other);
	}

	public Diagram and(Diagram other) {
		return LogicOp.conjunction.apply(this, other);
	}

	public Diagram iff(Diagram other) {
		return and(other).or(not().and(other.not()));
	}

	public Diagram implies(Diagram other) {
		return not().or(other);
	}

	public Diagram equalTo(Diagram other) {
		return EqualityOperator.INSTANCE.apply(this, other);
	}

	public Diagram atMost(Diagram other) {
		return LessEqOp.INSTANCE.apply(this, other);
	}

	public Diagram atLeast(Diagram other) {
		return other.atMost(this);
	}


	public Diagram lessThan(Diagram other) {
		return this.equalTo(other).not().and(this.atMost(other));
	}


	public Diagram plus(Diagram other) {
		return AdditionOp.INSTANCE.apply(this, other);
	}

	public Diagram minus(Diagram other) {
		return Difference.INSTANCE.apply(this, other);
	}

	public Diagram negate() {
		return FALSE.minus(this);
	}

	public Diagram maxWith(Diagram other) {
		return MaxOperator.INSTANCE.apply(this, other);
	}

	public Diagram minWith(Diagram other) {
		return MinOperator.INSTANCE.apply(this, other);
	}

	public Diagram times(Diagram other) {
		return ProductOperator.INSTANCE.apply(this, other);
	}

	public Diagram divide(Diagram other) {
		return Division.INSTANCE.apply(this, other);
	}

	public Diagram mod(Diagram other) {
		return ModOp.INSTANCE.apply(this, other);
	}

	abstract <T> T accept( Visitor<T> visitor);

	Bounds bounds() {
		return NonEmptyCheck.INSTANCE.compute(this);
	}

	/**
	 * Both bounds must fold to constants. A null constantValue fails the assertion in Interval.
	 */
	Interval intervalOf(BoundsVisitor v) {
		Bounds bounds = v.compute(this);
		return new Interval(bounds.getLower().constantValue(), bounds.getUpper().constantValue());
	}

	/**
	 * Returns the bounds of this diagram when the given variable ranges over
	 * the given interval.
	 */
	public Bounds bindBounds(FreeVariable func, final Bounds range) {
		// Only nodes where func occurs free are marked relevant. func takes the given range, and
		// every other free variable keeps a symbolic interval.
		return new BoundsVisitor() {
			@Override
			protected boolean isGround(Diagram node) {
				return node.freeVars().contains(func);
			}

			@Override
			public Bounds visitFreeVariable(FreeVariable v) {
				return v == func ? range : new Bounds(v);
			}
		}.compute(this);
	}

	Diagram rebuild() {
		return substitutions.compute(this);
	}

	Set<? extends FunctionSymbol> outputs() {
		return applicationHeads.compute(this);
	}

	Set<FunctionSymbol> functionSymbols() {
		return SetEvaluator.INSTANCE.compute(this);
	}
	
	Set<? extends FunctionSymbol> argumentFunctions() {
		return openFunctions.compute(this);
	}

	Set<? extends FunctionSymbol> rangeFunctions() {
		return rangeBoundFunctions.compute(this);
	}

	Set<IntVariable> variables() {
		return VariableCollector.INSTANCE.compute(this);
	}

	/**
	 * Distinct levels in ascending order. Two variables at the same level count once here.
	 */
	SortedSet<Integer> variableLevels() {
		SortedSet<Integer> levels = new TreeSet<Integer>();
		for (IntVariable n : variables())
			levels.add(n.level());
		return levels;
	}

	Diagram shift(int diff) {
		if (diff == 0) {
			return this;
		}
		// Larger steps are taken one level at a time so that each single step hits the per-node
		// cache. For example, shift(3) makes three shift(1) calls.
		if (Math.abs(diff) > 1) {
			// shift one level at a time
			int step = diff / Math.abs(diff);
			Diagram result = this;
			for (int i = 0; i < Math.abs(diff); i++)
				result = result.shift(step);
			return result;
		}
			
		Diagram result;
		int cacheIndex;
		switch (diff) {
		case -1:
			cacheIndex = 0;
			break;
		case 1:
			cacheIndex = 1;
			break;
		default:
			throw new IllegalStateException("diff must -1 or 1");
		}
		// The first shift of a node allocates the array. Later calls in the same direction return
		// the stored result.
		if (cachedShifts==null)
			cachedShifts = new Diagram[2];
		else if (cachedShifts[cacheIndex] != null)
			return cachedShifts[cacheIndex];
		
		Map<Diagram, Diagram> substitutionMap = new LinkedHashMap<Diagram, Diagram>();
		
		// Each level variable is replaced by the node diff levels away with the same left and
		// right children.
		for (IntVariable v : variables()) 
			substitutionMap.put(v, levelNode(v.level() + diff, v.getLeft(), v.getRight()));

		result = this.substituteMap(substitutionMap);
		cachedShifts[cacheIndex] = result;
		
		return result;
	}

	/**
	 * Null marks a diagram without a known constant value. ite and quantify test for it.
	 */
	BigInteger constantValue() {
		return null;
	}

	/**
	 * Ground means no free variables, and every applied function symbol is closed, so its value
	 * can no longer change.
	 */
	boolean isGround() {
		if (!freeVars().isEmpty())
			return false;
		for (FunctionSymbol f : outputs())
			if (!f.isClosed())
				return false;
		return true;
	}

	/**
	 * quantify uses this to fold a quantifier node into its value.
	 */
	private boolean hasFixedValue() {
		return isGround() && variables().isEmpty();
	}

	/**
	 * Holds when no two level variables share a level. unique asserts this.
	 */
	private boolean isNormalized() {
		if(variables().size() == variableLevels().size()) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * Returns the live instance equal to diagram, or registers diagram itself as the shared one.
	 */
	static Diagram unique(Diagram diagram) {
		assert diagram.isNormalized();
		Reference<Diagram> ref = cache.get(diagram);
		Diagram shared = ref == null ? null : ref.get();
		// A cleared reference counts as absent, and its entry is overwritten.
		if (shared != null)
			return shared;
		else {
			cache.put(diagram, new WeakReference<Diagram>(diagram));
			return diagram;
		}
	}

	/** Centralized creation of nodes in order to ensure uniqueness **/
	static IntVariable levelNode(int level, Diagram left, Diagram right) {
		// Level variables must also be shared, because node equals and hashCode use the identity
		// of children.
		return (IntVariable) unique(new IntVariable(level, left, right));
	}

	int maxWidth(BoundsVisitor v) {
		WidthCalculator calc = new WidthCalculator(v);
		calc.compute(this);
		return calc.getWidth();
	}

}
