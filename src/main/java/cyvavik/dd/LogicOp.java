/*
 * Builds binary AND and OR nodes through two shared instances, each delegating to a Connective
 * constant. evaluate treats any nonzero value as true. simplify alternates constant folding with
 * rewriting each side under the assumption the other imposes, until nothing changes. translate
 * takes the lowest bit of each argument and builds the gate, skipping it when the left bit is a
 * constant.
 */
package cyvavik.dd;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import renvovan.engine.a.BitVector;
import renvovan.engine.a.BooleanConstant;

/**
 * Logical operator node.
 */
class LogicOp extends NaryOperator {
	public static final LogicOp conjunction = new LogicOp(Connective.AND);
	public static final LogicOp disjunction = new LogicOp(Connective.OR);

	/**
	 * Each constant supplies the truth function, diagram folding, the substitution step used by
	 * LogicOp.simplify, and circuit construction for one connective.
	 */
	public static enum Connective {
		AND {
			boolean apply(boolean x, boolean y) {
				return x && y;
			}

			@Override
			Diagram simplify(Diagram x, Diagram y) {
				// x is tested first. A zero constant on either side gives FALSE, and any other
				// constant is the identity, so x = 5 with y returns y. A null result means neither
				// side is constant.
				BigInteger xv, yv;

				xv = x.constantValue();
				if (xv != null) {
					if (xv.equals(BigInteger.ZERO)) {
						return Diagram.FALSE;
					} else {
						return y;
					}
				}

				yv = y.constantValue();
				if (yv != null) {
					if (yv.equals(BigInteger.ZERO)) {
						return Diagram.FALSE;
					} else {
						return x;
					}
				}

				return null;
			}

			@Override
			Diagram simplifyRight(Diagram x, Diagram y) {
				// Under AND, x only matters where y holds, so inside x the node y becomes TRUE and
				// its negation becomes FALSE.
				return select(x, y, Diagram.TRUE, Diagram.FALSE);
			}

			@Override
			renvovan.engine.a.BooleanValue translate(renvovan.engine.a.CircuitFactory factory, renvovan.engine.a.BooleanValue x, renvovan.engine.a.BooleanValue y) {
				// FALSE absorbs AND and TRUE is its identity. Only x is checked, so a constant y
				// still builds a gate.
				if (x == BooleanConstant.FALSE) {
					return BooleanConstant.FALSE;
				} else if (x == BooleanConstant.TRUE) {
					return y;
				}

				return factory.and(x, y);
			}

			@Override
			public String toString() {
				return "/\\";
			}
		},

		OR {
			boolean apply(boolean x, boolean y) {
				return x || y;
			}

			@Override
			Diagram simplify(Diagram x, Diagram y) {
				// For OR, a zero constant returns the other side and any nonzero constant gives
				// TRUE; for example, x = 0 with y returns y.
				BigInteger xv, yv;

				xv = x.constantValue();
				if (xv != null) {
					if (xv.equals(BigInteger.ZERO)) {
						return y;
					} else {
						return Diagram.TRUE;
					}
				}

				yv = y.constantValue();
				if (yv != null) {
					if (yv.equals(BigInteger.ZERO)) {
						return x;
					} else {
						return Diagram.TRUE;
					}
				}

				return null;
			}

			@Override
			Diagram simplifyRight(Diagram x, Diagram y) {
				// Under OR, x only matters where y is false, so inside x the node y becomes FALSE
				// and its negation becomes TRUE.
				return select(x, y, Diagram.FALSE, Diagram.TRUE);
			}

			@Override
			renvovan.engine.a.BooleanValue translate(renvovan.engine.a.CircuitFactory factory, renvovan.engine.a.BooleanValue x, renvovan.engine.a.BooleanValue y) {
				// For OR, FALSE is the identity and TRUE absorbs.
				if (x == BooleanConstant.FALSE) {
					return y;
				} else if (x == BooleanConstant.TRUE) {
					return BooleanConstant.TRUE;
				}

				return factory.or(x, y);
			}

			@Override
			public String toString() {
				return "\\/";
			}
		};

		/**
		 * Applies the operator to the given arguments.
		 */
		abstract boolean apply(boolean x, boolean y);
		
		/**
		 * Performs zeroth order simplifications when either argument is a constant.
		 * Returns null if no such simplification applies.
		 */
		abstract Diagram simplify(Diagram x, Diagram y);
		
		/**
		 * Substitutes y and its negation inside x by the values that follow
		 * from the operator.
		 */
		abstract Diagram simplifyRight(Diagram x, Diagram y);
		
		abstract renvovan.engine.a.BooleanValue translate(renvovan.engine.a.CircuitFactory factory, renvovan.engine.a.BooleanValue x, renvovan.engine.a.BooleanValue y);

		/**
		 * Both y and y.not() are mapped so that x is rewritten for both polarities of y in one
		 * substituteMap pass.
		 */
		private static Diagram select(Diagram x, Diagram y, Diagram tVal, Diagram fVal) {
			Map<Diagram, Diagram> mapT;

			mapT = new LinkedHashMap<Diagram, Diagram>();
			mapT.put(y, tVal);
			mapT.put(y.not(), fVal);

			return x.substituteMap(mapT);
		}
	}

	/**
	 * Set by the constructor, this picks the behaviour for every method and decides which shared
	 * constant readResolve returns.
	 */
	private Connective connective;

	private LogicOp(Connective connective) {
		super(2);

		this.connective = connective;
	}

	@Override
	public BigInteger evaluate(BigInteger... values) {
		// Nonzero counts as true: AND of 3 and 0 gives 0, and OR of 3 and 0 gives 1.
		boolean bv0 = !(values[0].equals(BigInteger.ZERO)), bv1 = !(values[1].equals(BigInteger.ZERO));

		return connective.apply(bv0, bv1) ? BigInteger.ONE : BigInteger.ZERO;
	}

	@Override
	protected Bounds combineBounds(Bounds[] bnds) {
		// The result is boolean, so its bounds are FALSE..TRUE regardless of the argument bounds.
		return new Bounds(Diagram.FALSE, Diagram.TRUE);
	}

	@Override
	protected Diagram simplify(Diagram... args) {
		Diagram lhs, rhs;

		lhs = args[0];
		rhs = args[1];

		boolean fixP;
		// The loop ends only when both substitutions hand back the very nodes they were given,
		// since change is detected by reference. Each pass retries folding first, so a side
		// reduced to a constant ends the loop through the early return.
		do {
			Diagram val;

			val = connective.simplify(lhs, rhs);
			if (val != null) {
				return val;
			}

			Diagram val1;

			val1 = connective.simplifyRight(lhs, rhs);
			// This resets fixP on every pass, so only a change made in the current pass causes
			// another one.
			fixP = (val1 != lhs);
			if (fixP) {
				lhs = val1;
			}

			// The right side is rewritten against the lhs already updated in this pass.
			val1 = connective.simplifyRight(rhs, lhs);
			if (rhs != val1) {
				fixP = true;
				rhs = val1;
			}
		} while (fixP);

		return super.makeNode(lhs, rhs);
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory factory, BitVector[] values) {
		// Only the lowest bit of each argument is taken as its truth value.
		final renvovan.engine.a.BooleanValue x=IncrementalSolver.lowestBit(values[0]),
                          y=IncrementalSolver.lowestBit(values[1]);
		
		return factory.fromBit(connective.translate(factory, x, y));
	}

	@Override
	public String toString() {
		return connective.toString();
	}

	@Override
	public String format(Diagram[] exp) {
		StringBuilder result;

		result = new StringBuilder();
		result.append('(').append(exp[0].toString()).append(toString()).append(exp[1].toString()).append(')');

		return result.toString();
	}

	private Object readResolve() {
		// Any connective other than AND maps back to disjunction.
		if (connective == Connective.AND) {
			return conjunction;
		} else
			return disjunction;
	}
}
