package cyvavik.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IncrementalSolverTest {

	private static Diagram c(long v) {
		return Diagram.constant(v);
	}

	private static long value(Diagram d) {
		return d.evaluate().longValueExact();
	}

	/**
	 * f() <= -9 needs a wider level than the first, and g(i) is at least -15 - i at every i
	 * in f()..0, so the least g(f()) is -6, at f() = -9.
	 */
	@Test
	public void findsModelWithLeastOrder() {
		FunctionSymbol f = new FunctionSymbol(0, c(-20), c(20)), g = new FunctionSymbol(1, c(-10), c(10));
		FreeVariable i = new FreeVariable();
		Diagram constraint = f.apply().atMost(c(-9))
				.and(c(-15).minus(i).atMost(g.apply(i)).forall(i, f.apply(), c(0)));
		Diagram order = g.apply(f.apply());
		assertTrue(new IncrementalSolver().holds(constraint, order, null));
		assertEquals(1, value(constraint));
		assertEquals(-9, value(f.apply()));
		assertEquals(-6, value(order));
	}

	/**
	 * forall i in 20..f(): g(i) >= 1 contradicts g(f()) <= 0 when f() >= 25; the range lies beyond
	 * the first levels, and the answer needs a wider one.
	 */
	@Test
	public void unsatisfiableConstraintGivesFalse() {
		FunctionSymbol f = new FunctionSymbol(0, c(-30), c(30)), g = new FunctionSymbol(1, c(-10), c(10));
		FreeVariable i = new FreeVariable();
		Diagram constraint = c(25).atMost(f.apply()).and(g.apply(f.apply()).atMost(c(0)))
				.and(c(1).atMost(g.apply(i)).forall(i, c(20), f.apply()));
		assertFalse(new IncrementalSolver().holds(constraint, f.apply(), null));
	}

	/**
	 * Values that a solve writes back into an open symbol stay within its bounds once it closes;
	 * an assigned value out of bounds is clamped in the circuit as in evaluation.
	 */
	@Test
	public void assignedValuesAndBounds() {
		FunctionSymbol g = new FunctionSymbol(1, c(0), c(10));
		assertTrue(new IncrementalSolver().holds(g.apply(c(2)).equalTo(c(7)), c(0), null));
		g.close();
		FreeVariable x = new FreeVariable();
		Diagram atMostZero = g.apply(x).atMost(c(0));
		assertEquals(0, atMostZero.evaluate(java.util.Collections.singletonMap(x, java.math.BigInteger.valueOf(2))).longValueExact());
		FunctionSymbol h = new FunctionSymbol(1, c(0), c(10)), f = new FunctionSymbol(0, c(0), c(5));
		h.assign(java.math.BigInteger.valueOf(20), java.math.BigInteger.valueOf(2));
		assertTrue(new IncrementalSolver().holds(f.apply().equalTo(c(2)).and(h.apply(f.apply()).equalTo(c(10))), c(0), null));
	}

	/** A quantifier body that its range makes constant, and a constant circuit with order bits. */
	@Test
	public void constantBodiesAndCircuits() {
		FunctionSymbol f = new FunctionSymbol(0, c(-5), c(5));
		FreeVariable i = new FreeVariable();
		// forall i in [0, f()]: i <= f() holds whatever f() is
		assertTrue(new IncrementalSolver().holds(i.atMost(f.apply()).forall(i, c(0), f.apply()), f.apply(), null));
		assertEquals(-5, value(f.apply()));
		assertTrue(new IncrementalSolver().holds(Diagram.TRUE, c(2), null));
	}

	/**
	 * The order is fixed from its top bit down: the sign bit prefers negative, the others zero,
	 * and a preference that has no model is flipped.
	 */
	@Test
	public void minimisesOrderBitByBit() {
		// x mod 5 is -2 or 3, x in [-30, 30]: the least x >= -20 is -17, the least -x is -28
		FunctionSymbol x = new FunctionSymbol(0, c(-30), c(30)), y = new FunctionSymbol(0, c(-30), c(30));
		Diagram xMod = x.apply().mod(c(5)), yMod = y.apply().mod(c(5));
		assertTrue(new IncrementalSolver().holds(xMod.equalTo(c(-2)).or(xMod.equalTo(c(3))).and(c(-20).atMost(x.apply())),
				x.apply(), null));
		assertEquals(-17, value(x.apply()));
		assertTrue(new IncrementalSolver().holds(yMod.equalTo(c(-2)).or(yMod.equalTo(c(3))), y.apply().negate(), 1000));
		assertEquals(28, value(y.apply()));
		// an order without negative values: the least z in [0, 30] with z mod 7 = 3 is 3
		FunctionSymbol z = new FunctionSymbol(0, c(0), c(30));
		assertTrue(new IncrementalSolver().holds(z.apply().mod(c(7)).equalTo(c(3)), z.apply(), null));
		assertEquals(3, value(z.apply()));
	}
}
