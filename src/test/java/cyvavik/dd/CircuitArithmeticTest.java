package cyvavik.dd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Integer arithmetic that the circuits and their CNF must get right, solved through
 * IncrementalSolver.
 */
public class CircuitArithmeticTest {

	private static Diagram c(long v) {
		return Diagram.constant(v);
	}

	private static long value(Diagram d) {
		return d.evaluate().longValueExact();
	}

	private interface Problem {
		Diagram constraint(Diagram x, Diagram y);
	}

	/** Returns x, y in [-10, 10] satisfying the constraint with the least (or greatest) x. */
	private static long[] solve(Problem p, boolean maximiseX) {
		FunctionSymbol x = new FunctionSymbol(0, c(-10), c(10)), y = new FunctionSymbol(0, c(-10), c(10));
		Diagram order = maximiseX ? x.apply().negate() : x.apply();
		assertTrue(new IncrementalSolver().holds(p.constraint(x.apply(), y.apply()), order, null));
		return new long[] { value(x.apply()), value(y.apply()) };
	}

	/** x + y = -5, x - y < 7 and y <= x: x runs from -2 (y = -3) to 0 (y = -5). */
	@Test
	public void plusMinusAndCompare() {
		Problem p = (x, y) -> x.plus(y).equalTo(c(-5)).and(x.minus(y).lessThan(c(7))).and(y.atMost(x));
		assertEquals("[-2, -3]", Arrays.toString(solve(p, false)));
		assertEquals("[0, -5]", Arrays.toString(solve(p, true)));
	}

	/**
	 * Division truncates toward zero and the remainder takes the dividend's sign: x div y = -2
	 * and x mod y = -1 hold at least at x = -9, y = 4 (floor division gives -3 and 3 there);
	 * x div y = 2 and x mod y = -1 need a negative divisor, at most x = -5, y = -2.
	 */
	@Test
	public void divideAndModuloWithNegativeOperands() {
		Problem p = (x, y) -> x.divide(y).equalTo(c(-2)).and(x.mod(y).equalTo(c(-1)));
		assertEquals("[-9, 4]", Arrays.toString(solve(p, false)));
		Problem q = (x, y) -> x.divide(y).equalTo(c(2)).and(x.mod(y).equalTo(c(-1)));
		assertEquals("[-5, -2]", Arrays.toString(solve(q, true)));
	}
}
