/*
 * Checks string expressions, both as solver constraints on string variables and as constants
 * evaluated through the value helper. Positions are 1-based, substring bounds are inclusive, and
 * characters are counted as code points.
 */
package cyvavik.oclsolve;

import static cyvavik.oclsolve.ExpressionFactory.getIntegerConstant;
import static cyvavik.oclsolve.ExpressionFactory.getStringConstant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StringTest {

	private final ClassifierFactory<String> factory =
			new ClassTranslatorBase<String, String>().createClassifierFactory(5);

	private StringExpression newString() {
		return (StringExpression) factory.getStringType(Multiplicity.DEFAULT).newVariable().getExpression();
	}

	/** Solves a problem that asks for the expression to be defined, and reads its value. */
	private static Object value(Expression expression) {
		Problem problem = new Problem();
		problem.addQuery(expression);
		assertTrue(problem.solve());
		return expression.evaluate();
	}

	/** String variables and constants under every string operation. */
	@Test
	public void stringsSolvedAndReadBack() {
		StringExpression s = newString();
		StringExpression t = newString();
		Problem problem = new Problem();
		// Traced: s + "lo" = "hello" gives s = "hel"; s.at(3) is "l", so t starts with "lu"; with
		// "r" at 3, the first "e" at 4 and length 4, t is "lure".
		problem.addConstraint(s.concat(getStringConstant("lo")).oclIsEqualTo(getStringConstant("hello")));
		problem.addConstraint(t.size().oclIsEqualTo(getIntegerConstant(4)));
		problem.addConstraint(t.substring(getIntegerConstant(1), getIntegerConstant(2)).oclIsEqualTo(s.at(getIntegerConstant(3))
				.plus(getStringConstant("u"))));
		problem.addConstraint(t.indexOf(getStringConstant("e")).oclIsEqualTo(getIntegerConstant(4)));
		problem.addConstraint(t.at(getIntegerConstant(3)).oclIsEqualTo(getStringConstant("r")));
		assertTrue(problem.solve());
		assertEquals("hel", s.evaluate());
		assertEquals("lure", t.evaluate());

		assertEquals(Arrays.asList("a", "b", "c"), value(getStringConstant("abc").characters()));
		assertEquals(true, value(getStringConstant("true").toBoolean()));
	}

	/** indexOf: position of a match, also at the very end; 0 when there is none; 1 for "". */
	@Test
	public void indexOf() {
		StringExpression hello = getStringConstant("hello");
		assertEquals(3, value(hello.indexOf(getStringConstant("ll"))));
		// "lo" starts at 4, the last start that still fits in "hello"; with no match the result is
		// 0.
		assertEquals(4, value(hello.indexOf(getStringConstant("lo"))));
		assertEquals(0, value(hello.indexOf(getStringConstant("lox"))));
		assertEquals(1, value(hello.indexOf(getStringConstant(""))));
	}

	/** Characters are code points; concat keeps order; toBoolean only for "true"; substring by position. */
	@Test
	public void charactersAndOrder() {
		// The surrogate pair between a and b counts as one character, so the size is 3 and
		// position 2 returns the whole pair.
		StringExpression smile = getStringConstant("a\uD83D\uDE00b");
		assertEquals(3, value(smile.size()));
		assertEquals("\uD83D\uDE00", value(smile.at(getIntegerConstant(2))));
		assertEquals("ba", value(getStringConstant("b").concat(getStringConstant("a"))));
		// Positions 2 to 4 of "hello", both inclusive, give "ell".
		assertEquals("ell", value(getStringConstant("hello").substring(getIntegerConstant(2), getIntegerConstant(4))));
		// toBoolean is case-sensitive: "True" gives false.
		assertEquals(false, value(getStringConstant("True").toBoolean()));
		assertEquals(false, value(getStringConstant("ab").oclIsEqualTo(getStringConstant("ba"))));
		// Concatenating NULL is invalid.
		assertEquals(true, value(getStringConstant("ab").concat(ExpressionFactory.NULL).oclIsInvalid()));
	}
}
