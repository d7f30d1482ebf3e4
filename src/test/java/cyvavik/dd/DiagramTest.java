/*
 * Checks Diagram terms in four ways: evaluation against BigInteger arithmetic over a grid of
 * values, simplification by identity of the returned objects, folding of quantifiers, and bounds
 * that must be constant intervals covering every value. Booleans count as the integers 0 and 1
 * throughout.
 */
package cyvavik.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class DiagramTest {

	private static Diagram c(long v) {
		return Diagram.constant(v);
	}

	/**
	 * Only x and y are bound; the quantified i and j are bound by their quantifiers.
	 */
	private static long eval(Diagram d, FreeVariable x, long xv, FreeVariable y, long yv) {
		Map<FreeVariable, BigInteger> env = new LinkedHashMap<FreeVariable, BigInteger>();
		env.put(x, BigInteger.valueOf(xv));
		env.put(y, BigInteger.valueOf(yv));
		return d.evaluate(env).longValueExact();
	}

	/**
	 * Boolean terms evaluate to 1 or 0, so expected truth values are turned into those numbers.
	 */
	private static long bool(boolean b) {
		return b ? 1 : 0;
	}

	/** Built terms evaluate as BigInteger arithmetic does, negative values included. */
	@Test
	public void algebraAgreesWithBigIntegerArithmetic() {
		FreeVariable x = new FreeVariable(), y = new FreeVariable(), i = new FreeVariable(), j = new FreeVariable();
		Diagram arith = x.times(y).minus(x.divide(y)).plus(x.mod(y)).maxWith(x.negate()).minWith(c(7));
		Diagram logic = x.lessThan(y).and(x.equalTo(y).not()).or(y.atMost(c(-2)));
		Diagram ite = x.lessThan(y).ite(x.minus(y), y.times(c(3)));
		// forall i in [-3, x]: i*i <= 9  holds iff x <= 3
		Diagram all = i.times(i).atMost(c(9)).forall(i, c(-3), x);
		// forall i in [y, x]: exists j in [i, 4]: j = 2*i  holds iff the range is empty or within [0, 2]
		Diagram nested = j.equalTo(c(2).times(i)).exists(j, i, c(4)).forall(i, y, x);
		// (x - y)[x := y + 1] is 1; all[x := y + 1] holds iff y <= 2
		Diagram subst = x.minus(y).substituteVar(x, y.plus(Diagram.TRUE));
		Diagram allSubst = all.substituteVar(x, y.plus(Diagram.TRUE));
		for (long xv = -4; xv <= 4; xv++) {
			for (long yv = -4; yv <= 4; yv++) {
				// Division by zero is skipped; BigInteger divide truncates and remainder keeps the
				// dividend's sign, as Diagram's divide and mod must.
				if (yv != 0) {
					BigInteger bx = BigInteger.valueOf(xv), by = BigInteger.valueOf(yv);
					// For x = 2, y = -3: -6 - 0 + 2 = -4, max with -2 gives -2, and min with 7
					// leaves -2.
					long expected = bx.multiply(by).subtract(bx.divide(by)).add(bx.remainder(by)).max(bx.negate())
							.min(BigInteger.valueOf(7)).longValueExact();
					assertEquals(expected, eval(arith, x, xv, y, yv));
				}
				assertEquals(bool(xv < yv && xv != yv || yv <= -2), eval(logic, x, xv, y, yv));
				assertEquals(xv < yv ? xv - yv : 3 * yv, eval(ite, x, xv, y, yv));
				// At x = 4 the range holds i = 4, where 16 > 9; below -3 the range is empty.
				assertEquals(bool(xv <= 3), eval(all, x, xv, y, yv));
				// Each i needs 2i in [i, 4], so 0 <= i <= 2; at y = -1, x = 0, the value i = -1
				// fails.
				assertEquals(bool(yv > xv || yv >= 0 && xv <= 2), eval(nested, x, xv, y, yv));
				// TRUE counts as 1, so (y + 1) - y is 1 whatever x is.
				assertEquals(1, eval(subst, x, xv, y, yv));
				// The range becomes [-3, y + 1], which stays within i*i <= 9 while y + 1 <= 3.
				assertEquals(bool(yv <= 2), eval(allSubst, x, xv, y, yv));
			}
		}
	}

	/** Folding, identities and range tests of the operators' simplify. */
	@Test
	public void operatorsSimplify() {
		FreeVariable x = new FreeVariable();
		// f's range [-3, 5] lies wholly below h's [10, 20], so the comparisons and min / max below
		// fold from the ranges alone.
		FunctionSymbol f = new FunctionSymbol(0, c(-3), c(5)), h = new FunctionSymbol(0, c(10), c(20));
		FunctionSymbol b = new FunctionSymbol(0, Diagram.FALSE, Diagram.TRUE);
		Diagram fx = f.apply(), hx = h.apply(), bx = b.apply();
		// Folding truncates: -7 / 3 is -2 and -7 mod 3 is -1, not floor's -3 and 2.
		assertEquals(BigInteger.valueOf(-2), c(-7).divide(c(3)).constantValue());
		assertEquals(BigInteger.valueOf(-1), c(-7).mod(c(3)).constantValue());
		assertSame(Diagram.TRUE, x.equalTo(x));
		assertSame(Diagram.TRUE, x.atMost(x));
		assertSame(Diagram.FALSE, fx.equalTo(hx));
		assertSame(Diagram.TRUE, fx.atMost(hx));
		assertSame(Diagram.FALSE, hx.atMost(fx));
		assertSame(x, x.minWith(x));
		assertSame(fx, fx.minWith(hx));
		assertSame(hx, fx.maxWith(hx));
		assertSame(hx, hx.maxWith(fx));
		assertSame(Diagram.FALSE, x.times(Diagram.FALSE));
		assertSame(x, Diagram.TRUE.times(x));
		assertSame(bx, bx.not().not());
		// x is unbounded, so not().not() cannot fold back to x; at x = 5 it evaluates to 1, not 5.
		Diagram notNot = x.not().not();
		assertEquals(BigInteger.ONE, notNot.evaluate(java.util.Collections.singletonMap(x, BigInteger.valueOf(5))));
		assertSame(x, Diagram.TRUE.ite(x, Diagram.FALSE));
		assertSame(x, bx.ite(x, x));
		assertSame(x, Diagram.TRUE.and(x));
		assertSame(Diagram.TRUE, Diagram.TRUE.or(x));
		// level nodes are shared at any depth
		assertSame(Diagram.levelNode(200, fx, hx), Diagram.levelNode(200, fx, hx));
	}

	/** Quantifiers: empty ranges, unused variables and ground bodies fold to constants. */
	@Test
	public void quantifiersFold() {
		FreeVariable x = new FreeVariable(), i = new FreeVariable();
		assertSame(Diagram.TRUE, i.equalTo(x).forall(i, c(5), c(2)));
		assertSame(Diagram.FALSE, i.equalTo(x).exists(i, c(5), c(2)));
		// i*i reaches 4 at i = ±2: the bound 4 holds everywhere in [-2, 2], and 3 fails there.
		assertEquals(BigInteger.ONE, i.times(i).atMost(c(4)).forall(i, c(-2), c(2)).constantValue());
		assertEquals(BigInteger.ZERO, i.times(i).atMost(c(3)).forall(i, c(-2), c(2)).constantValue());
		assertEquals(BigInteger.ONE, i.equalTo(c(-2)).exists(i, c(-2), c(2)).constantValue());
		// The body does not use i: forall over a range depending on x is "range empty or body".
		Diagram d = x.equalTo(c(1)).forall(i, x, c(0));
		Map<FreeVariable, BigInteger> env = new LinkedHashMap<FreeVariable, BigInteger>();
		for (long v = -2; v <= 2; v++) {
			env.put(x, BigInteger.valueOf(v));
			assertEquals(bool(v > 0), d.evaluate(env).longValueExact());
		}
	}

	/** Bounds: an ite may take either branch; products of negative ranges take all corners. */
	@Test
	public void boundsCoverEveryValue() {
		Diagram fx = new FunctionSymbol(0, c(-2), c(3)).apply(), gx = new FunctionSymbol(0, c(-4), c(1)).apply();
		Diagram hx = new FunctionSymbol(0, c(10), c(20)).apply(), bx = new FunctionSymbol(0, c(0), c(1)).apply();
		// The hull of [-2, 3] and [10, 20], whichever branch holds which.
		assertBounds(-2, 20, bx.ite(fx, hx).bounds());
		assertBounds(-2, 20, bx.ite(hx, fx).bounds());
		// The corners of [-2, 3] x [-4, 1] are 8, -2, -12 and 3.
		assertBounds(-12, 8, fx.times(gx).bounds());
		assertBounds(-22, -7, fx.minus(hx).bounds());
		assertBounds(8, 23, fx.plus(hx).bounds());
		assertBounds(-2, 3, fx.maxWith(gx).bounds());
		assertBounds(-4, 1, fx.minWith(gx).bounds());
		assertBounds(-4, 4, fx.mod(gx).bounds());
		// |g| is at most 4 and a non-zero divisor has magnitude at least 1, so the quotient lies
		// in [-4, 4].
		assertBounds(-4, 4, gx.divide(fx).bounds());
		assertBounds(0, 1, fx.atMost(gx).not().bounds());
		FreeVariable x = new FreeVariable();
		assertBounds(-10, 0, x.times(c(-2)).bindBounds(x, new Bounds(c(0), c(5))));
	}

	private static void assertBounds(long lower, long upper, Bounds bounds) {
		assertNotNull(bounds.getLower().constantValue());
		assertEquals(BigInteger.valueOf(lower), bounds.getLower().constantValue());
		assertEquals(BigInteger.valueOf(upper), bounds.getUpper().constantValue());
	}
}
