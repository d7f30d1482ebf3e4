/*
 * A caching visitor that turns a bit-blasted diagram into an array of bit vectors, one entry per
 * combination of the values of the integer variables it uses, indexed through TupleIterator.
 * Operators are translated entry by entry. Symbol applications become constants where defined, or
 * solver variables numbered from nextVarId, and symbols with address bits are rebuilt bit by bit.
 * Quantifiers are expanded over their variable's domain. After solving, assignValues writes the
 * model back into the symbols, and literalsFor lists the literals of the variables made by
 * variableFor.
 */
package cyvavik.dd;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import renvovan.engine.a.GateKind;
import renvovan.engine.a.BitVector;
import renvovan.engine.a.BooleanConstant;

/**
 * Translates a bit-blasted Diagram to a BitVector vector.
 */
public class MatrixTranslator extends Visitor<BitVector[]> {
	/**
	 * Supplies domain sizes and bounds of integer variables and drives every TupleIterator, so all
	 * entry arrays agree on their sizes.
	 */
	private SymmetryBreaker breaker;

	private final renvovan.engine.a.CircuitFactory factory;

	/**
	 * For a symbol listed here, each listed symbol yields one bit of its value. Symbols missing
	 * from the map are treated as tables of constants or variables.
	 */
	private final Map<FunctionSymbol, ArrayList<FunctionSymbol>> relationAtoms;
	private final Map<FunctionSymbol, Integer> bitwidths;

	/**
	 * Starts at 1 and is incremented by both variableFor and the quantifier emulation variables,
	 * so every solver variable gets a distinct positive id.
	 */
	protected int nextVarId = 1;

	/**
	 * Gives a repeated assignment the same id; insertion order is the order in which literalsFor
	 * visits them.
	 */
	private final Map<Assignment, Integer> variableIds = new LinkedHashMap<Assignment, Integer>();
	/**
	 * Holds every assignment that received a variable, in creation order; assignValues walks it.
	 */
	private final Collection<Assignment> pendingVariables = new ArrayList<Assignment>();

	private final ArrayEvaluator intEncoder;

	public MatrixTranslator(renvovan.engine.a.CircuitFactory factory,
			Map<FunctionSymbol, ArrayList<FunctionSymbol>> relationAtoms, Map<FunctionSymbol, Integer> bitwidths,
			SymmetryBreaker depInfo) {
		super();
		this.factory = factory;
		this.relationAtoms = relationAtoms;
		this.bitwidths = bitwidths;
		this.breaker = depInfo;
		this.intEncoder = new ArrayEvaluator(breaker);
	}

	@Override
	public BitVector[] visitApplication(Application node) {
		if (!(node.getHead() instanceof FunctionSymbol)) {
			// Operator applications are translated entry by entry
			NaryOperator op = (NaryOperator) node.getHead();

			// The iterator walks all value combinations of the node's variable levels, and
			// offsetOf(i) picks the matching entry in argument i's array. An argument without some
			// level repeats its entries across that level. For example, levels of sizes 2 and 3
			// give 6 entries, and an argument over the second level alone has 3 entries, each
			// reused twice.
			TupleIterator arity = new TupleIterator(breaker, node, node.getArgs());
			BitVector[] values = new BitVector[arity.size()];

			int numArgs = node.getArgs().length;
			BitVector[][] evaluatedArgs = new BitVector[numArgs][];

			for (int ctr = 0; ctr < numArgs; ctr++) {
				evaluatedArgs[ctr] = compute(node.getArgs()[ctr]);
			}

			// One buffer is refilled for every entry before op.translate is called.
			BitVector[] relevantEntry = new BitVector[numArgs];

			for (int ctr = 0; ctr < values.length; ctr++) {
				for (int innerCtr = 0; innerCtr < numArgs; innerCtr++) {
					relevantEntry[innerCtr] = (evaluatedArgs[innerCtr])[arity.offsetOf(innerCtr)];
				}

				values[ctr] = op.translate(factory, relevantEntry);

				arity.advance();
			}

			return values;
		}

		FunctionSymbol symbol = (FunctionSymbol) node.getHead();
		ArrayList<FunctionSymbol> addressBits = relationAtoms.get(symbol);

		// Non-relational symbols are easy
		if (addressBits == null) {
			// Each argument tuple becomes a constant where the symbol defines a value, and
			// otherwise a solver variable shared by every equal (symbol, tuple) pair.
			TupleIterator arity = new TupleIterator(breaker, node, node.getArgs());
			BitVector[] boolValues = new BitVector[arity.size()];

			BigInteger[][] argValues = new BigInteger[node.getArgs().length][];
			for (int ctr = 0; ctr < node.getArgs().length; ctr++) {
				argValues[ctr] = intEncoder.compute(node.getArgs()[ctr]);
			}

			for (int ctr = 0; ctr < arity.size(); ctr++) {
				List<BigInteger> valueList = new ArrayList<BigInteger>(symbol.getArity());

				for (int innerCtr = 0; innerCtr < node.getArgs().length; innerCtr++) {
					valueList.add(argValues[innerCtr][arity.offsetOf(innerCtr)]);
				}

				if (symbol.isDefined(valueList)) {
					boolValues[ctr] = factory.constant(symbol.valueAt(valueList));
				} else {
					// Generate a variable
					boolValues[ctr] = variableFor(new Assignment(symbol, valueList));
				}

				arity.advance();
			}

			return boolValues;
		}

		// Create the canonical diagrams for the application
		Diagram formula;
		// x and y are the symbol's lower and upper value diagrams at these arguments. They fix the
		// iteration space and later clamp each decoded value.
		final Diagram x = symbol.lowerApplied(node.getArgs()), y = symbol.upperApplied(node.getArgs());

		// Create valuations for the canonical elements
		TupleIterator arity = new TupleIterator(breaker, node, x, y);
		BitVector[] boolValues = new BitVector[arity.size()];

		// Create a set of new variables to quantify over
		final Diagram[] r = new Diagram[symbol.getArity()], low = new Diagram[symbol.getArity()], high = new Diagram[symbol
				.getArity()];
		final Interval[] bounds = symbol.argBoundsCopy();

		for (int ctr = 0; ctr < symbol.getArity(); ctr++) {
			final Diagram t = node.getArgs()[ctr];

			// A non-ground argument is replaced by a fresh FreeVariable, existentially quantified
			// over low..high below. Ground arguments are used as they are.
			if (!node.getArgs()[ctr].isGround()) {
				// Non-ground arguments are replaced by a fresh variable
				Bounds bnds = new Bounds(t, t);

				// For closed functions, we need to additionally take
				// into account the range
				if (symbol.isClosed()) {
					Interval range = bounds[ctr];

					if (range == null) {
						bnds = new Bounds(Diagram.TRUE, Diagram.FALSE);
					} else {
						bnds = bnds.union(new Bounds(range));
					}
				}

				r[ctr] = new FreeVariable();
				low[ctr] = bnds.getLower();
				high[ctr] = bnds.getUpper();
			} else {
				r[ctr] = t;
			}
		}

		BitVector[][] arryBits = new BitVector[addressBits.size()][];

		for (int bCtr = 0; bCtr < addressBits.size(); bCtr++) {
			final FunctionSymbol bSym = addressBits.get(bCtr);
			// Bit bCtr is the address-bit symbol applied to the substituted arguments. Each fresh
			// variable is then conjoined with r = argument and existentially quantified over its
			// low..high bounds.
			formula = bSym.apply(r);

			for (int ctr = 0; ctr < symbol.getArity(); ctr++) {
				if (r[ctr] != node.getArgs()[ctr]) {
					formula = formula.and(r[ctr].equalTo(node.getArgs()[ctr])).exists((FreeVariable) r[ctr], low[ctr],
							high[ctr]);
				}
			}

			arryBits[bCtr] = compute(formula);

			// Each address bit must yield exactly one entry per tuple of the node, or the
			// per-entry loop below reads the wrong cells.
			assert (arryBits[bCtr].length == arity.size());
		}

		// Extract the values (then advance to the next tuple)
		int arrayBits = bitwidths.get(symbol);
		// When the bit width differs from the number of address bits, the last slot of each value
		// array is filled with FALSE.
		final boolean has2PowerSize = arrayBits == addressBits.size();

		// Check if we need to test bounds
		final Interval lowerCheck = x.intervalOf(NonEmptyCheck.INSTANCE);
		final Interval upperCheck = y.intervalOf(NonEmptyCheck.INSTANCE);
		final Interval addrBnds = new Interval(has2PowerSize, addressBits.size());
		// The MaxOperator clamp is only built when lowerCheck's upper end exceeds addrBnds' lower
		// end. The MinOperator clamp is only built when upperCheck's lower end falls below the
		// larger of addrBnds' upper end and lowerCheck's upper end.
		boolean testLower = (lowerCheck.upper().compareTo(addrBnds.lower()) > 0), testUpper = (upperCheck.lower()
				.compareTo(addrBnds.upper().max(lowerCheck.upper())) < 0);

		BitVector[] lowVal = compute(x);
		BitVector[] highVal = compute(y);

		for (int ctr = 0; ctr < arity.size(); ctr++) {
			renvovan.engine.a.BooleanValue[] ary = new renvovan.engine.a.BooleanValue[arrayBits];

			for (int bCtr = 0; bCtr < addressBits.size(); bCtr++) {
				ary[bCtr] = IncrementalSolver.lowestBit(arryBits[bCtr][ctr]);
			}

			// Pad out the array if required
			if (!has2PowerSize) {
				ary[ary.length-1] = BooleanConstant.FALSE;
			}

			boolValues[ctr] = new renvovan.engine.a.ArrayBitVector(factory, ary);
			if (testLower) {
				// offsetOf(0) and offsetOf(1) index x and y because the iterator was built with x
				// first and y second. The value is raised to at least x and then capped at y.
				boolValues[ctr] = MaxOperator.INSTANCE.translate(factory, new BitVector[] {
						boolValues[ctr],
						lowVal[arity.offsetOf(0)] });
			}

			if (testUpper) {
				boolValues[ctr] = MinOperator.INSTANCE.translate(factory, new BitVector[] {
						boolValues[ctr],
						highVal[arity.offsetOf(1)] });
			}

			arity.advance();
		}

		return boolValues;
	}

	@Override
	public BitVector[] visitFreeVariable(FreeVariable node) {
		// A free variable still present at translation makes it fail.
		throw new UnsupportedOperationException("Free variable.");
	}

	@Override
	public BitVector[] visitIntVariable(IntVariable node) {
		// One constant for each value in the variable's range
		final BitVector[] values = new BitVector[node.evaluate(breaker)];
		final BigInteger startValue = node.intervalOf(breaker).lower();

		for (int ctr = 0; ctr < values.length; ctr++) {
			// A range starting at 3 with size 3 yields the constants 3, 4 and 5.
			values[ctr] = factory.constant(BigInteger.valueOf(ctr).add(startValue));
		}

		return values;
	}

	@Override
	public BitVector[] visitQuantified(QuantifierNode node) {
		final IntVariable var = node.declaration();
		final Diagram nBody;

		// Range constraint for the quantified variable
		final Diagram low = var.getLeft().shift(1);
		final Diagram high = var.getRight().shift(1);
		
		Diagram rangeConstraint;
		// When both ends are the same diagram, a single equality replaces the pair of comparisons.
		if (var.getLeft() == var.getRight()) {
			rangeConstraint = EqualityOperator.INSTANCE.makeNode(var, low);
		} else {
			Diagram upperConstraint = LessEqOp.INSTANCE.makeNode(var, high);
			Diagram lowerConstraint = LessEqOp.INSTANCE.makeNode(low, var);
			rangeConstraint = LogicOp.conjunction.makeNode(upperConstraint, lowerConstraint);
		}
	
		// For all becomes body OR out-of-range, and exists becomes body AND in-range, so values
		// outside the range cannot decide the result.
		if (node.getQuantifier() == QuantifierNode.Quantifier.UNIV) {
			nBody = node.getBody().or(rangeConstraint.not());
		} else {
			nBody = node.getBody().and(rangeConstraint);
		}
		
		BitVector[] binaryEvaluation = compute(nBody);
		// nBody may simplify away levels (forall i in [0, f]: i <= f gives TRUE), so its entries
		// are first spread over all levels of the unsimplified body, level 1 included.
		TupleIterator iter = new TupleIterator(breaker, LogicOp.conjunction.makeNode(node.getBody(), rangeConstraint), nBody);
		BitVector[] spread = new BitVector[iter.size()];
		for (int ctr = 0; ctr < spread.length; ctr++, iter.advance())
			spread[ctr] = binaryEvaluation[iter.offsetOf(0)];
		binaryEvaluation = spread;
		final int domSize = var.evaluate(breaker);

		// Each run of domSize consecutive entries forms one group, and entry dCtr*domSize+ctr is
		// value ctr within group dCtr. For example, 12 entries with domSize 3 give 4 accumulated
		// results.
		final renvovan.engine.a.BooleanValue[] domEmulation = new renvovan.engine.a.BooleanValue[iter.size() / domSize];
		for (int dCtr = 0; dCtr < iter.size() / domSize; dCtr++) {
			renvovan.engine.a.GateAccumulator binaryCondition;

			if (node.getQuantifier() == QuantifierNode.Quantifier.UNIV) {
				// Univ requires all bits to be true
				binaryCondition = renvovan.engine.a.GateAccumulator.of(GateKind.AND);
			} else {
				// Exist requires any one bit to be true
				binaryCondition = renvovan.engine.a.GateAccumulator.of(GateKind.OR);
			}

			for (int ctr = 0; ctr < domSize; ctr++) {
				renvovan.engine.a.BooleanValue tuple = IncrementalSolver.lowestBit(binaryEvaluation[dCtr * domSize + ctr]);

				binaryCondition.add(tuple);

				// Stop once the result is fixed: a FALSE bit decides UNIV and a TRUE bit decides
				// EXIST.
				if ((node.getQuantifier() == QuantifierNode.Quantifier.UNIV && tuple == BooleanConstant.FALSE)
						|| (node.getQuantifier() == QuantifierNode.Quantifier.EXIST && tuple == BooleanConstant.TRUE)) {
					break;
				}
			}

			// Bits skipped by the early break are not needed, because the bit already added
			// decides the gate.
			domEmulation[dCtr] = factory.accumulate(binaryCondition);
		}

		// Compute the set of emulation variables required
		Bounds bnds = breaker.compute(var);
		Diagram varBnds = var.getLeft().atLeast(bnds.getLower()).and(var.getRight().atMost(bnds.getUpper()));
		iter = new TupleIterator(breaker, node, varBnds);
		BitVector[] finalEval = new BitVector[iter.size()];

		binaryEvaluation = compute(varBnds);
		for (int ctr = 0; ctr < iter.size(); ctr++) {
			// Tracing varCond shows that where varBnds holds, both forms reduce to domEmulation.
			// Where it fails, UNIV gives dom AND emulVar and EXIST gives dom OR emulVar, leaving
			// the fresh variable to the solver.
			renvovan.engine.a.BooleanVariable emulVar = factory.variable(nextVarId++);
			renvovan.engine.a.BooleanValue varCond = IncrementalSolver
					.lowestBit(binaryEvaluation[iter.offsetOf(0)]);

			if (node.getQuantifier() == QuantifierNode.Quantifier.UNIV) {
				varCond = factory.and(domEmulation[ctr], factory.or(emulVar,
					varCond));
			} else {
				varCond = factory.or(domEmulation[ctr], factory.and(emulVar,
						factory.not(varCond)));
			}

			finalEval[ctr] = factory.fromBit(varCond);

			iter.advance();
		}

		return finalEval;
	}

	@Override
	public BitVector[] visitConditional(IteNode node) {
		// Condition, then and else are read through offsets 0, 1 and 2, in the order they are
		// passed here. choice selects by the condition's lowest bit.
		TupleIterator iter = new TupleIterator(breaker, node, node.condition(), node.thenBranch(),
				node.elseBranch());
		BitVector[] finalEval = new BitVector[iter.size()];

		BitVector[] condValues = compute(node.condition());
		BitVector[] thenValues = compute(node.thenBranch());
		BitVector[] elseValues = compute(node.elseBranch());

		for (int ctr = 0; ctr < iter.size(); ctr++) {
			BitVector cond = condValues[iter.offsetOf(0)];
			BitVector thenVal = thenValues[iter.offsetOf(1)];
			BitVector elseVal = elseValues[iter.offsetOf(2)];

			finalEval[ctr] = thenVal.choice(IncrementalSolver.lowestBit(cond), elseVal);

			iter.advance();
		}

		return finalEval;
	}

	/**
	 * Returns the BitVector to be used for a particular address bit
	 * assignment.
	 */
	protected BitVector variableFor(Assignment a) {
		// Equal assignments (same symbol and value list) share one id, and a new one is also
		// queued in pendingVariables.
		Integer varid = variableIds.get(a);
		if (varid == null) {
			pendingVariables.add(a);
			varid = (nextVarId++);

			variableIds.put(a, varid);
		}

		return factory.fromBit(factory.variable(varid));
	}

	/**
	 * Assigns to the variables BitVector clauses in bitVector
	 */
	public void assignValues(boolean[] bitVector) {
		for (Assignment a : pendingVariables) {
			// Ids start at 1, so a variable's value is read at id - 1. bitVector must therefore
			// cover every id taken from nextVarId, including the emulation variables.
			a.assign(bitVector[variableIds.get(a) - 1]);
		}
	}

	/**
	 * Returns a set of literals pertaining to the support set supplied
	 */
	public Set<Integer> literalsFor(Set<FunctionSymbol> syms, boolean sign) {
		// Only variables made by variableFor are listed: the positive id when sign is true, the
		// negated id when it is false.
		Set<Integer> litSet = new LinkedHashSet<Integer>();

		for (Map.Entry<Assignment, Integer> ent : variableIds.entrySet()) {
			if (syms.contains(ent.getKey().getRelation())) {
				int lit = (sign) ? ent.getValue() : -(ent.getValue());

				litSet.add(lit);
			}
		}

		return litSet;
	}

	/**
	 * The key for one table cell, made of a symbol and its argument values. equals and hashCode
	 * use both, so it serves as a map key.
	 */
	protected static class Assignment {
		private FunctionSymbol relation;
		private List<BigInteger> values;

		public Assignment(FunctionSymbol relation, List<BigInteger> values) {
			super();
			this.relation = relation;
			this.values = values;
		}

		public boolean equals(Object o) {
			if (o instanceof Assignment) {
				Assignment rhs = (Assignment) o;

				return values.equals(rhs.values) && relation.equals(rhs.relation);
			} else {
				return false;
			}
		}

		public int hashCode() {
			return values.hashCode() + relation.hashCode();
		}

		public void assign(boolean val) {
			// Stores 1 or 0 in the symbol at these argument values.
			relation.assign(val ? BigInteger.ONE : BigInteger.ZERO, values.toArray(new BigInteger[0]));
		}

		/**
		 * @return the relation
		 */
		public FunctionSymbol getRelation() {
			return relation;
		}

		@Override
		public String toString() {
			return relation.toString() + values.toString();
		}
	}
}
