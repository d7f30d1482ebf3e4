/*
 * Checks integer and boolean expressions. Variables come from a factory's types with a
 * multiplicity, and constants come either from ExpressionFactory or from type constants whose
 * assignValue checks the value. Each Problem is solved and then read back through evaluate. The
 * tests also pin down null handling: NULL is undefined but not invalid, arithmetic and comparison
 * with it are invalid, and and/or follow OCL's rules for undefined operands.
 */
package cyvavik.oclsolve;

import static cyvavik.oclsolve.ExpressionFactory.getIntegerConstant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IntegerBooleanTest {

	/**
	 * A new factory for each test method.
	 */
	private final ClassifierFactory<String> factory =
			new ClassTranslatorBase<String, String>().createClassifierFactory(8);

	private IntegerExpression newInteger(Multiplicity multiplicity) {
		return (IntegerExpression) factory.getIntegerType(multiplicity).newVariable().getExpression();
	}

	/**
	 * Unlike getIntegerConstant, this goes through a 1..1 type constant, so assignValue rejects
	 * null and non-integer values, as nullAndInvalid checks.
	 */
	private IntegerExpression integerConstant(Object value) {
		Constant<?> c = factory.getIntegerType(Multiplicity.DEFAULT).newConstant();
		c.assignValue(value);
		return (IntegerExpression) c.getExpression();
	}

	private BooleanExpression booleanConstant(boolean value) {
		Constant<?> c = factory.getBooleanType(Multiplicity.DEFAULT).newConstant();
		c.assignValue(value);
		return (BooleanExpression) c.getExpression();
	}

	/** Integer and boolean variables under constraints; an unsatisfiable problem. */
	@Test
	public void integerAndBooleanConstraints() {
		IntegerExpression x = newInteger(Multiplicity.DEFAULT);
		IntegerExpression y = newInteger(Multiplicity.DEFAULT);
		BooleanExpression b = (BooleanExpression) factory.getBooleanType(Multiplicity.DEFAULT).newVariable().getExpression();
		Problem problem = new Problem();
		// Traced: x + y = 10 and x - y = 4 give x = 7 and y = 3; then x < y is false, and b must
		// differ from it, so b is true.
		problem.addConstraint(x.plus(y).oclIsEqualTo(integerConstant(10)));
		problem.addConstraint(x.minus(y).oclIsEqualTo(getIntegerConstant(4)));
		problem.addConstraint(b.oclIsEqualTo(x.lessThan(y)).not());
		assertTrue(problem.solve());
		assertEquals(7, x.evaluate());
		assertEquals(3, y.evaluate());
		assertEquals(true, b.evaluate());

		IntegerExpression w = newInteger(Multiplicity.DEFAULT);
		Problem unsat = new Problem();
		// No integer is both above 5 and at most 5.
		unsat.addConstraint(w.greaterThan(getIntegerConstant(5)).and(w.leq(getIntegerConstant(5))));
		assertFalse(unsat.solve());
	}

	/** Least and greatest value. */
	@Test
	public void minimizeAndMaximize() {
		IntegerExpression x = newInteger(Multiplicity.DEFAULT);
		IntegerExpression y = newInteger(Multiplicity.DEFAULT);
		Problem problem = new Problem();
		problem.setTimeout(60000);
		problem.addConstraint(x.plus(y).oclIsEqualTo(getIntegerConstant(10)));
		problem.addConstraint(y.leq(getIntegerConstant(4)).and(y.geq(getIntegerConstant(-20))));
		// Since x = 10 - y and y is at most 4, x is least at 6, when y = 4.
		problem.minimize(x);
		assertTrue(problem.solve());
		assertEquals(6, x.evaluate());

		IntegerExpression z = newInteger(Multiplicity.DEFAULT);
		Problem greatest = new Problem();
		// 3z ≤ 50 allows z = 16 (48) but not 17 (51).
		greatest.addConstraint(z.mult(getIntegerConstant(3)).leq(getIntegerConstant(50)));
		greatest.maximize(z);
		assertTrue(greatest.solve());
		assertEquals(16, z.evaluate());
	}

	/** Null and invalid values, a 0..1 variable, refused constant values. */
	@Test
	public void nullAndInvalid() {
		assertEquals(true, ExpressionFactory.NULL.oclIsUndefined().evaluate());
		assertEquals(false, ExpressionFactory.NULL.oclIsInvalid().evaluate());
		assertEquals(true, ExpressionFactory.INVALID.oclIsInvalid().evaluate());
		// Comparing a value with NULL is invalid, whereas NULL alone is only undefined.
		assertEquals(true, integerConstant(3).oclIsEqualTo(ExpressionFactory.NULL).oclIsInvalid().evaluate());

		Multiplicity optional = new Multiplicity(0, 1, false, false);
		// A 0..1 integer may be null, unlike a DEFAULT one.
		IntegerExpression z = newInteger(optional);
		Problem problem = new Problem();
		problem.addConstraint(z.oclIsUndefined());
		assertTrue(problem.solve());
		assertNull(z.evaluate());

		Constant<?> c = factory.getIntegerType(optional).newConstant();
		c.assignValue(null);
		assertEquals(true, ((IntegerExpression) c.getExpression()).oclIsUndefined().evaluate());
		try {
			integerConstant(null);
			fail("null for 1..1");
		} catch (IllegalArgumentException e) {
		}
		try {
			integerConstant("7");
			fail("string for an integer");
		} catch (IllegalArgumentException e) {
		}
		try {
			// A boolean constant given an Integer fails with ClassCastException rather than
			// IllegalArgumentException.
			factory.getBooleanType(Multiplicity.DEFAULT).newConstant().assignValue(1);
			fail("integer for a boolean");
		} catch (ClassCastException e) {
		}
	}

	/** Each integer operation, solved and evaluated. */
	@Test
	public void integerOperations() {
		IntegerExpression a = newInteger(Multiplicity.DEFAULT), b = newInteger(Multiplicity.DEFAULT);
		Problem problem = new Problem();
		problem.addConstraint(a.oclIsEqualTo(getIntegerConstant(7)));
		problem.addConstraint(b.oclIsEqualTo(getIntegerConstant(-3)));
		// Traced with a = 7 and b = -3: sum 4, difference 10, negation -7, product -21, 7 div 2 =
		// 3, 7 mod 3 = 1, min -3, max 7; expected lists these in the same order.
		IntegerExpression[] results = { a.plus(b), a.minus(b), a.minus(), a.mult(b),
				a.div(getIntegerConstant(2)), a.mod(getIntegerConstant(3)), a.min(b), a.max(b) };
		int[] expected = { 4, 10, -7, -21, 3, 1, -3, 7 };
		for (int i = 0; i < results.length; i++) {
			problem.addConstraint(results[i].oclIsEqualTo(getIntegerConstant(expected[i])));
		}
		// With a = 7 and b = -3 every conjunct holds: not a < b, a > b, a ≤ a, not b ≥ a, and a ≠
		// b.
		problem.addConstraint(a.lessThan(b).not().and(a.greaterThan(b)).and(a.leq(a)).and(b.geq(a).not())
				.and(a.oclIsNotEqualTo(b)));
		assertTrue(problem.solve());
		for (int i = 0; i < results.length; i++) {
			assertEquals(expected[i], results[i].evaluate());
		}
	}

	/** Boolean operations, and OCL's rules for undefined operands of and / or. */
	@Test
	public void booleanOperations() {
		BooleanExpression t = booleanConstant(true), f = booleanConstant(false);
		assertEquals(false, t.and(f).evaluate());
		assertEquals(true, t.or(f).evaluate());
		assertEquals(true, t.xor(f).evaluate());
		assertEquals(false, t.xor(t).evaluate());
		assertEquals(false, t.implies(f).evaluate());
		assertEquals(true, f.implies(f).evaluate());
		assertEquals(true, f.not().evaluate());
		// The condition is true, so the first branch, 3, is chosen.
		assertEquals(3, t.ifThenElse(getIntegerConstant(3), getIntegerConstant(4)).evaluate());

		// false and undefined is false, true or undefined is true; otherwise undefined is invalid
		assertEquals(false, f.and(ExpressionFactory.NULL).evaluate());
		// The result is a plain false, not invalid.
		assertEquals(false, f.and(ExpressionFactory.NULL).oclIsInvalid().evaluate());
		assertEquals(true, ExpressionFactory.INVALID.or(t).evaluate());
		assertEquals(true, t.and(ExpressionFactory.NULL).oclIsInvalid().evaluate());
		assertEquals(true, ExpressionFactory.NULL.or(f).oclIsInvalid().evaluate());
	}

	/** An undefined operand makes an operation invalid, also when the solver picks null. */
	@Test
	public void undefinedOperandGivesInvalid() {
		assertEquals(true, integerConstant(1).plus(ExpressionFactory.NULL).oclIsInvalid().evaluate());
		IntegerExpression z = newInteger(new Multiplicity(0, 1, false, false));
		Problem problem = new Problem();
		// Requiring z + 1 to be invalid forces z to be null; in the next problem the sum must be
		// 3, so v is defined as 2.
		problem.addConstraint(z.plus(getIntegerConstant(1)).oclIsInvalid());
		assertTrue(problem.solve());
		assertNull(z.evaluate());
		IntegerExpression v = newInteger(new Multiplicity(0, 1, false, false));
		Problem defined = new Problem();
		defined.addConstraint(v.plus(getIntegerConstant(1)).oclIsEqualTo(getIntegerConstant(3)));
		assertTrue(defined.solve());
		assertEquals(2, v.evaluate());
	}
}
