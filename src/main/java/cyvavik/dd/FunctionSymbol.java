/*
 * Stores a finite table of values for an uninterpreted function of fixed arity and clamps every
 * value between a lower and an upper diagram written over the argVars free variables. Values are
 * added with assign, and close ends that; any tuple left unassigned then counts as 0. Every change
 * to the table or the closed flag calls Diagram.initialize, which clears the cached bounds and
 * rebuild results that depend on this state. Evaluation, constant folding and bounds all apply the
 * same clamp.
 */
package cyvavik.dd;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A function symbol with a table of assigned values, bounded by a lower and
 * an upper diagram over its argument variables.
 * 
 *
 */

public class FunctionSymbol extends Operator {

	/**
	 * Shared by every instance, so each symbol gets the next index and prints as f0, f1 and so on.
	 */
	private static int count = 0;
	private final int index;
	private final Diagram lowerBound;
	private final Diagram upperBound;
	private final FreeVariable[] argVars;
	private boolean closed = false;
	private final boolean symmetric;
	/**
	 * Starts as [0, 0], so for arity above zero the interval always includes 0; for example,
	 * assigning 5 and then 3 gives [0, 5].
	 */
	private Interval assignedBounds;
	/**
	 * Per-argument span of the assigned tuples; a slot stays null until its position first
	 * receives a value.
	 */
	private final Interval[] argBounds;

	/**
	 * Maps argument tuples to values; lists compare by element, so assigning the same tuple again
	 * overwrites the earlier value.
	 */
	private final Map<List<BigInteger>, BigInteger> assignments = new LinkedHashMap<List<BigInteger>, BigInteger>();
	private final Set<List<BigInteger>> assignedTuples = new LinkedHashSet<List<BigInteger>>();

	public FunctionSymbol(int arity, Diagram lowerBound, Diagram upperBound, boolean symmetric, FreeVariable[] argVars) {
		super(arity);
		index = count++;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.argVars = argVars;
		this.symmetric = symmetric;
		assignedBounds = new Interval(BigInteger.ZERO);
		argBounds = new Interval[arity];
	}

	public FunctionSymbol(int arity, Diagram lowerBound, Diagram upperBound) {
		this(arity, lowerBound, upperBound, false, newVariables(arity));
	}

	@Override
	protected Diagram simplify(Diagram... args) {
		return makeNode(args);
	}

	public void assign(BigInteger value, BigInteger... args) {
		if (args.length != getArity())
			throw new IllegalArgumentException("Applying function with wrong number of arguments.");
		if (closed)
			throw new IllegalStateException("Adding assignment to closed function symbol.");

		// Clears the cached bounds and substitution results, which were computed from the table
		// before this change.
		Diagram.initialize();

		// A nullary symbol has a single value, so its interval becomes exactly that value and does
		// not keep the starting 0.
		if (getArity() == 0)
			assignedBounds = new Interval(value);
		else
			assignedBounds = assignedBounds.extend(value);
		
		for (int i = 0; i < getArity(); i++) {
			if (argBounds[i] == null)
				argBounds[i] = new Interval(args[i]);
			else
				argBounds[i] = argBounds[i].extend(args[i]);
		}
		List<BigInteger> list = Arrays.asList(args);
		assignments.put(list, value);
		assignedTuples.add(list);

		// A nullary symbol is fully defined by one assignment, so it closes at once and a second
		// assign throws.
		if (getArity() == 0) close();
	}

	// package-private
	void assignList (BigInteger value, List<BigInteger> args) {
		// Unlike assign, this skips the closed check and the cache reset, and it does not record
		// the tuple in assignedTuples, so isDefined reports such a tuple only after close.
		assignedBounds = assignedBounds.extend(value);
		for (int i = 0; i < getArity(); i++)
			argBounds[i] = argBounds[i] == null ? new Interval(args.get(i)) : argBounds[i].extend(args.get(i));
		assignments.put(args, value);
	}

	/** Marks this symbol as closed; no more assignments can be added. **/
	public void close() {
		Diagram.initialize();
		closed = true;
	}

	public BigInteger valueAt(List<BigInteger> args) {
		BigInteger interpret = assignments.get(args);
		// An unassigned tuple counts as 0 before clamping.
		if (interpret == null)
			interpret = BigInteger.ZERO;
		Map<FreeVariable, BigInteger> map = new LinkedHashMap<FreeVariable, BigInteger>();
		for (int i = 0; i < getArity(); i++) {
			map.put(argVars[i], args.get(i));
		}
		// The lower bound is applied first, so the upper bound wins if they cross; for example, a
		// value of 7 with bounds 0 and 5 gives 5.
		return interpret.max(lowerBound.evaluate(map))
				.min(upperBound.evaluate(map));
	}

	@Override
	public BigInteger evaluate(BigInteger... args) {
		return valueAt(Arrays.asList(args));
	}

	@Override
	public Diagram constantFold(BigInteger[] args) {
		List<BigInteger> key = Arrays.asList(args);
		// Returning null means the tuple has no fixed value yet, so the caller keeps the
		// application symbolic.
		if (!isDefined(key))
			return null;

		BigInteger interpretation = assignments.get(key);
		if (interpretation == null) {
			// isDefined passed without an entry, which can only happen once the symbol is closed.
			assert closed;
			interpretation = BigInteger.ZERO;
		}
		Diagram[] nodeArgs = argDiagrams(args);
		Diagram lower = lowerApplied(nodeArgs);
		Diagram upper = upperApplied(nodeArgs);
		// The same clamp as valueAt, built from constant diagrams so the bounds can be folded in.
		return Diagram.constant(interpretation).maxWith(lower).minWith(upper);
	}

	private Diagram[] argDiagrams(BigInteger[] args) {
		Diagram[] nodeArgs = new Diagram[args.length];
		for (int i = 0; i < args.length; i++) {
			nodeArgs[i] = Diagram.constant(args[i]);
		}
		return nodeArgs;
	}

	Map<List<BigInteger>, BigInteger> assignmentMap() {
		return assignments;
	}

	boolean isClosed() {
		return closed;
	}

	boolean isDefined(List<BigInteger> args) {
		return assignedTuples.contains(args) || closed;
	}

	Interval[] argBoundsCopy() {
		return argBounds.clone();
	}

	Diagram lowerApplied(Diagram[] args) {
		return substituteArgs(lowerBound, args);
	}

	Diagram upperApplied(Diagram[] args) {
		return substituteArgs(upperBound, args);
	}

	@Override
	Bounds bounds(Diagram[] children, BoundsVisitor v,
			Interval range) {
		// A closed symbol takes its values only from the table; an open one may also take any
		// value in the range passed by the caller; with neither, the table gives no limit.
		Bounds assignedBounds = null;
		if (closed)
			assignedBounds = new Bounds(this.assignedBounds);
		else if (range != null)
			assignedBounds = new Bounds(this.assignedBounds.union(range));

		Bounds newLowerBounds = v.compute(lowerApplied(children));
		Bounds newUpperBounds = v.compute(upperApplied(children));

		Diagram newLower, newUpper;
		if (assignedBounds != null) {
			newLower = assignedBounds.getLower()
					.maxWith(newLowerBounds.getLower())
					.minWith(newUpperBounds.getLower());
			newUpper = assignedBounds.getUpper()
					.maxWith(newLowerBounds.getUpper())
					.minWith(newUpperBounds.getUpper());
		} else {
			// Without a table interval, the lower end is the smaller of the two bound diagrams'
			// lower ends and the upper end is taken from the upper bound alone.
			newLower = newLowerBounds.getLower()
					.minWith(newUpperBounds.getLower());
			newUpper = newUpperBounds.getUpper();
		}

		return new Bounds(newLower, newUpper);
	}

	@Override
	Set<FunctionSymbol> supportOf(Diagram[] args) {
		// A symmetric symbol reports the symbols inside its bound diagrams, with the arguments
		// substituted, in place of itself.
		if (symmetric) {
			Set<FunctionSymbol> ret = new LinkedHashSet<FunctionSymbol>();
			ret.addAll(substituteArgs(lowerBound, args).functionSymbols());
			ret.addAll(substituteArgs(upperBound, args).functionSymbols());
			return ret;
		} else
			return Collections.singleton(this);
	}

	/**
	 * Binds argVars[i] to args[i]; args must be no longer than argVars.
	 */
	private Diagram substituteArgs(Diagram bound, Diagram[] args) {
		final Map<FreeVariable, Diagram> substitutions = new LinkedHashMap<FreeVariable, Diagram>();
		for (int i = 0; i < args.length; i++) {
			substitutions.put(argVars[i], args[i]);
		}

		return bound.substitute(substitutions);
	}

	public String toString() {
		return new StringBuilder("f").append(index).toString();
	}

	@Override
	public String format(Diagram[] args) {
		final StringBuilder result = new StringBuilder();
		result.append(toString()).append("(");
		for (int i = 0; i < args.length; i++) {
			result.append(args[i].toString());
			if (i != args.length - 1)
				result.append(",");
		}
		result.append(")");
		return result.toString();
	}

	private static FreeVariable[] newVariables(int count) {
		FreeVariable[] ret = new FreeVariable[count];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = new FreeVariable();
		}
		return ret;
	}
}
