/*
 * Finds a model of a formula in which an order term's value is pushed as low as possible, within
 * an optional time bound, and then writes that model onto the function symbols. Each integer
 * function is split into one-bit symbols. holds rebuilds a SAT problem per level and settles the
 * order's bits from the most significant down by solving under assumptions. When a lower value
 * needs bits beyond the level's frontier, it raises the level. The fields encoder,
 * variablesByRelation, sizes and boundaryVars are rebuilt by initialize and translateToSolver and
 * read by the other methods.
 */
package cyvavik.dd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renvovan.engine.a.CircuitFactory;
import renvovan.engine.a.BitVector;
import renvovan.engine.a.BooleanValue;
import renvovan.engine.cnf.CNFTranslator;
import renvovan.engine.satlab.AssumptionSolver;
import renvovan.engine.satlab.SATFactory;
import renvovan.engine.satlab.SATSolver;

import cyvavik.ReflectionUtil;

public class IncrementalSolver implements OrderRelation
{
	private AssertingTranslator encoder;
	private Map<FunctionSymbol, ArrayList<FunctionSymbol>> variablesByRelation;
	/**
	 * Bit symbols at or beyond each relation's in-scope width for the current level; buildLiterals
	 * assumes their value-false literals in every solve except the unrestricted check.
	 */
	private Set<FunctionSymbol> boundaryVars;
	/**
	 * Magnitude bit count of each relation's bounds, recorded by createBits; computeFrontier
	 * compares it with the bit list length, and maxSize includes it in the circuit width.
	 */
	private Map<FunctionSymbol, Integer> sizes;
	
	public IncrementalSolver()
	{
	}
	
	@Override
	public boolean holds(Diagram f, Diagram order, Integer bound)
	{
		long start = System.currentTimeMillis();
		Long limit = null;
		
		Bounds intBounds = order.bounds();
		// A nullary symbol bounded like the order; conjoining ordFun() == order makes its bit
		// symbols, ordVars, carry the order's value.
		FunctionSymbol ordFun = new FunctionSymbol(0, intBounds.getLower(), intBounds.getUpper());
		
		Diagram term = f.and(ordFun.apply().equalTo(order)).rebuild();
		
		NonEmptyCheck ck = NonEmptyCheck.INSTANCE;
		Accumulator acc = new Accumulator(ck, ck);
		acc.compute(term);
		
		final Map<FunctionSymbol, Interval> globalBounds = acc.getTotals();
				
		initialize(term.outputs(), globalBounds);
		
		Set<FunctionSymbol> freeVars = new LinkedHashSet<FunctionSymbol>();
		freeVars.addAll(term.argumentFunctions());
		freeVars.addAll(term.rangeFunctions());
		
		Interval bounds = order.intervalOf(NonEmptyCheck.INSTANCE);
		int overallBitWidth = bounds.bitWidth();
		
		// Bits settled for good, indexed by bit position; null means undecided, and next is the
		// highest undecided bit.
		Boolean[] partialSolution = new Boolean[overallBitWidth];
		int next = partialSolution.length - 1;

		Solution last = null;
		// Passed to SymmetryBreaker and as the width to computeFrontier; it grows by one after
		// each outer pass.
		int currentLevel = 3;
		
		List<FunctionSymbol> ordVars = variablesByRelation.get(ordFun);

		// Until a first model exists the loops ignore time; after that they stop once every bit is
		// settled or the limit passes.
		while (last == null || next >= 0 && !isTimedOut(limit))
		{
			AssumptionSolver solver = translateToSolver(term, currentLevel, freeVars, 
					SATFactory.MINISAT != null ? SATFactory.MINISAT : SATFactory.DEFAULT, 
							globalBounds);
			Boolean[] solution = Arrays.copyOf(partialSolution, partialSolution.length);
			int curBit = next;
			
			//try to find a series of assignments that work
			while (last == null || curBit >=0 && !isTimedOut(limit))
			{	
				if (last != null)
				{
					// The preferred value is false for every bit except the sign bit of a range
					// holding negatives, which prefers true, so preferring top-down lowers the
					// value. For example, in [-4,3] with 3 bits the preferences 1,0,0 give -4.
					boolean val = isSignBit(bounds, curBit);
					solution[curBit] = val;
					// the last solution already has the preferred value for this bit
					if (last.isTrue(ordVars.get(curBit)) == val)
					{
						// A choice becomes permanent only while no higher bit in this pass took
						// its non-preferred value; later choices stay tentative for this level.
						if (curBit == next)
						{
							partialSolution = Arrays.copyOf(solution, solution.length);
							next--;
						}
						curBit--;
						continue;
					}
				}
				
				// If this fails before any model exists, the inner loop ends and the unrestricted
				// check below decides.
				boolean sat = solver.solve(buildLiterals(false, ordVars, solution));
				
				if (sat)
				{
					if (last != null)
					{
						if (curBit == next)
						{
							partialSolution = Arrays.copyOf(solution, solution.length);
							next--;
						}
						curBit--;
					}
					else if (bound == null)
						limit = Long.MAX_VALUE;
					else
					{
						// The first model sets the limit: none without a bound, otherwise start
						// plus the larger of bound and twice the time spent. A bound of 1000 with
						// a first model after 800 ms gives start + 1600.
						long e = System.currentTimeMillis() - start;
						limit = (start + Math.max(bound, 2*e));
					}
					
					last = new Solution(solver, encoder);
					assert !encoder.translate(term)[0].evaluate(new Assignment(last.getValues())).equals(BigInteger.ZERO);
					continue;
				}
				
				if (last == null)
					break;
				
				// The preferred value is unreachable under the frontier, so the other value is
				// kept tentatively.
				solution[curBit] = !isSignBit(bounds, curBit);
				curBit--;
			}
			
			// Drops the frontier: if the next bit can take its preferred value at all, the loop
			// breaks to retry at a higher level; if not, that bit settles on the other value.
			while ((last == null || next >= 0 && !isTimedOut(limit)) && !isTimedOut(limit))
			{
				Boolean[] finalSolution = Arrays.copyOf(partialSolution, partialSolution.length);
				if (last != null)
					finalSolution[next] = isSignBit(bounds, next);
				
				boolean sat = solver.solve(buildLiterals(true, ordVars, finalSolution));
				if (sat)
					break;
				
				// With no model yet, failing even without the frontier means holds answers false.
				if (last == null) return false;
				partialSolution[next] = !isSignBit(bounds, next);
					
				next--;
			}
			
			currentLevel++;
		}
		
		// commit writes the model into the encoder, bindRelations folds the bits into integers,
		// and blockSolution re-initializes the encoder with the same values and translates the
		// term again.
		last.commit();
		bindRelations(globalBounds);
		
		last.blockSolution(term);
		assert !term.evaluate().equals(BigInteger.ZERO);
		
		return true;
	}
	
	/**
	 * A null limit, as before the first model, never expires.
	 */
	private static boolean isTimedOut(Long lim)
	{
		return (lim != null && System.currentTimeMillis() >= lim);
	}
	
	private static boolean isSignBit(Interval bounds, int bitIndex)
	{
		return bounds.lower().compareTo(BigInteger.ZERO) < 0 &&
			bitIndex == bounds.bitWidth() - 1;
	}
	
	/**
	 * The set drops repeated literals. The loop stops at the first null from the top, so only the
	 * contiguous decided prefix of bits is assumed, and last = true leaves out the frontier.
	 */
	private int[] buildLiterals(boolean last, List<FunctionSymbol> boolBits, Boolean[] solution)
	{
		Set<Integer> ints = new LinkedHashSet<Integer>();
		if (!last)
			ints.addAll(encoder.literals(boundaryVars, false));
		
		for (int i = solution.length - 1; i >= 0 && solution[i] != null; i--)
		{
			FunctionSymbol currentSym = boolBits.get(i);
			ints.addAll(encoder.literals(Collections.singleton(currentSym), solution[i]));
		}
		
		// Unboxes the collected Integers into an int[] for the solver.
		return (int[])ReflectionUtil.toArray(ints, int.class);
	}
	
	private AssumptionSolver translateToSolver(Diagram term, int currentLevel, 
			Set<FunctionSymbol> freeVars, SATFactory solverFactory, Map<FunctionSymbol, Interval> bounds)
	{
		// One SymmetryBreaker at this level drives the accumulator, the counting visitor and the
		// encoder. The encoder is replaced on each call.
		SymmetryBreaker symmetryEQ = new SymmetryBreaker(currentLevel, freeVars);
		Accumulator acc = new Accumulator(symmetryEQ, symmetryEQ);
		acc.compute(term);
		Map<FunctionSymbol, Interval[]> groupedVars = acc.getGroupedValues();
		computeFrontier(freeVars, currentLevel, acc.getTotals());

		CountingVisitor cntV = new CountingVisitor(symmetryEQ, bounds);
		cntV.compute(term);
		
		// Variable estimate used to size the circuit factory: the counting visitor's total plus
		// one block per open relation.
		int approxNumVars = cntV.getCount() + countAuxiliaryVars(bounds, groupedVars);		
		CircuitFactory options = new CircuitFactory.Sized(approxNumVars, 3, maxSize(term, new DelegatingVisitor(symmetryEQ)));
		encoder = new AssertingTranslator(options, variablesByRelation, sizes, symmetryEQ);
		BitVector boolGraph = encoder.translate(term)[0];
		
		// A constant circuit skips CNF translation; otherwise the lowest bit of the circuit is
		// translated.
		AssumptionSolver solver = boolGraph.isConstant() ? newSatSolver(solverFactory, boolGraph.value() != 0) :
			(AssumptionSolver) CNFTranslator.translate(lowestBit(boolGraph), solverFactory, options.numberOfVariables());
		// A constant circuit may still hold the encoder's variables (the order bits), which Solution reads.
		solver.addVariables(Math.max(0, options.numberOfVariables() - solver.numberOfVariables()));
		
		return solver;
	}
	
	/**
	 * A false formula is made unsatisfiable with the clauses x1 and not x1.
	 */
	private AssumptionSolver newSatSolver(SATFactory f, boolean sat) {
		AssumptionSolver solver = (AssumptionSolver)f.newSolver();

		if (!sat) {
			solver.addVariables(1);
			solver.addClause(new int[]{1});
			solver.addClause(new int[]{-1});
		}
		
		return solver;
	}
	
	/**
	 * Each open relation adds its bit width times the product of its grouped interval sizes. For
	 * example, width 4 with groups of size 3 and 2 gives 24. Every open relation in bounds needs
	 * an entry in groupedVars.
	 */
	private int countAuxiliaryVars(Map<FunctionSymbol, Interval> bounds, Map<FunctionSymbol, Interval[]> groupedVars)
	{
		int numBoolVars = 0;

		for (Map.Entry<FunctionSymbol, Interval> e: bounds.entrySet())
		{
			FunctionSymbol f = e.getKey();

			if (f.isClosed())
				continue;

			int appVars = e.getValue().bitWidth();

			for (Interval intVal: groupedVars.get(f))
				appVars *= intVal.size().intValue();

			numBoolVars += appVars;
		}

		return numBoolVars;
	}
	
	private int maxSize(Diagram formula, BoundsVisitor vis)
	{
		int max = formula.maxWidth(vis);
		for (Integer size: sizes.values())
			max = Math.max(max, size);
		return max;
	}

	/**
	 * For each open relation, collects every tuple that any of its bits assigns. It reads each bit
	 * at that tuple, low to high, and decodes the bits, signed when the global interval is
	 * negative.
	 */
	private void bindRelations(Map<FunctionSymbol, Interval> globalBounds)
	{
		for (Map.Entry<FunctionSymbol, ArrayList<FunctionSymbol>> e: variablesByRelation.entrySet())
		{
			FunctionSymbol f = e.getKey();
			
			if (f.isClosed())
				continue;
			
			ArrayList<FunctionSymbol> cur = e.getValue();
			Set<List<BigInteger>> assignedTuples = new LinkedHashSet<List<BigInteger>>();
			
			for (FunctionSymbol curBit: cur)
				assignedTuples.addAll(curBit.assignmentMap().keySet());
			
			for (List<BigInteger> tup: assignedTuples)
			{
				List<BigInteger> boolVals = new ArrayList<BigInteger>(cur.size());
				for (int i = 0; i < cur.size(); i++)
					boolVals.add(cur.get(i).valueAt(tup));
				
				BigInteger intVal = fromBits(boolVals, globalBounds.get(f).isNegative());
				f.assignList(intVal, tup);
			}
		}
	}
	
	/**
	 * Bits at index maxInScope and above join the frontier. For a free symbol with 5 bits and
	 * magnitude 4 at level 3, maxInScope is 2, so bits 2 to 4 are boundary. Non-free symbols keep
	 * their full global bit width.
	 */
	private void computeFrontier(Set<FunctionSymbol> freeVars, int numBits, 
			Map<FunctionSymbol, Interval> globalBounds)
	{
		boundaryVars = new LinkedHashSet<FunctionSymbol>();
		
		for (Map.Entry<FunctionSymbol, ArrayList<FunctionSymbol>> e: variablesByRelation.entrySet())
		{
			int maxInScope;
			
			if (freeVars.contains(e.getKey()))
			{
				boolean existing = sizes.get(e.getKey()) == e.getValue().size();
				maxInScope = existing ? numBits : numBits - 1;
			}
			else
			{
				
				Interval interval = globalBounds.get(e.getKey());
				maxInScope = interval.bitWidth();
			}
			
			for (int i = 0; i < e.getValue().size(); i++)
			{
				if (i >= maxInScope)
					boundaryVars.add(e.getValue().get(i));
			}
		}
	}
	
	/**
	 * Replaces both maps on each call, so bit symbols from an earlier holds are not reused.
	 */
	private void initialize(Set<? extends FunctionSymbol> functions, Map<FunctionSymbol, Interval> globalBounds)
	{
		variablesByRelation = new LinkedHashMap<FunctionSymbol, ArrayList<FunctionSymbol>>();
		sizes = new LinkedHashMap<FunctionSymbol, Integer>();
		
		for (FunctionSymbol f: functions)
			variablesByRelation.put(f, createBits(f, globalBounds.get(f)));
	}
	
	private static BigInteger[] toBits(BigInteger val, int numBits)
	{
		BigInteger[] result = new BigInteger[numBits];
		
		// testBit reads two's complement, so -3 in 3 bits gives [1,0,1].
		for (int i = 0; i < result.length; i++)
			result[i] = val.testBit(i) ? BigInteger.ONE : BigInteger.ZERO;
		return result;
	}
	
	private static BigInteger fromBits(List<BigInteger> vals, boolean negative)
	{
		BigInteger result = BigInteger.ZERO;
		
		// A set top bit in signed mode starts from all ones; [1,0,1] then becomes -3, while
		// unsigned it is 5.
		if (negative && vals.get(vals.size() - 1).equals(BigInteger.ONE))
			result = result.not();
		
		for (int i = 0; i < vals.size(); i++)
		{
			if (!vals.get(i).equals(BigInteger.ZERO))
				result = result.setBit(i);
			else
				result = result.clearBit(i);
		}
		
		return result;
	}
	
	static BooleanValue lowestBit(BitVector t)
	{
		return t.bits().get(0);
	}
	
	private ArrayList<FunctionSymbol> createBits(FunctionSymbol f, Interval bounds)
	{
		ArrayList<FunctionSymbol> result = new ArrayList<FunctionSymbol>(bounds.bitWidth());
		
		for (int i = 0; i < bounds.bitWidth(); i++)
			result.add(new FunctionSymbol(f.getArity(), Diagram.FALSE, Diagram.TRUE));
		
		// Existing assignments of f, clamped into its bounds as valueAt reads them, are copied bit
		// by bit onto the new symbols, one per bit position.
		for (Map.Entry<List<BigInteger>, BigInteger> e: f.assignmentMap().entrySet())
		{
			// Existing assignments are clamped by valueAt and spread bit by bit onto the new
			// symbols.
			BigInteger[] tuple = toBits(f.valueAt(e.getKey()), bounds.bitWidth());
			for (int i = 0; i < result.size(); i++)
			{
				result.get(i).assign(tuple[i], e.getKey().toArray(new BigInteger[0]));
			}
		}
		
		// Bits of a closed relation are closed too, so they match the closed handling of its
		// parent.
		if (f.isClosed())
		{
			for (FunctionSymbol boolBit: result)
				boolBit.close();
		}
		
		sizes.put(f, bounds.magnitudeBits());

		return result;
	}
	
	private static class Solution
	{
		/**
		 * Snapshot of the solver's model: index i - 1 holds variable i.
		 */
		private final boolean[] values;
		private final AssertingTranslator encoder;
		
		public Solution(SATSolver solver, AssertingTranslator encoder)
		{
			values = new boolean[solver.numberOfVariables()];
			
			for (int i = 1; i <=solver.numberOfVariables(); i++)
				values[i - 1] = solver.valueOf(i);
			
			this.encoder = encoder;
		}
		
		public void commit()
		{
			encoder.assign(values);
		}
		
		public boolean isTrue(FunctionSymbol f)
		{
			Set<FunctionSymbol> syms = Collections.singleton(f);
			// Reads the variable of the first literal the encoder gives for f being true.
			int singleInt = encoder.literals(syms, true).iterator().next();
			return values[singleInt - 1];
		}
		
		boolean[] getValues()
		{
			return values;
		}
		
		void blockSolution(Diagram t)
		{
			encoder.initialize(values);
			encoder.translate(t);
		}
	}
}
