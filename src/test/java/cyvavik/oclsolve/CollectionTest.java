/*
 * Checks OCL-style collection expressions over integers. Variables come from an integer type whose
 * multiplicity picks the collection kind, and constants come from ExpressionFactory ranges. Each
 * result is either fixed by constraints in a Problem or obtained through the value helper, which
 * only requires the expression to be defined. Iterator bodies such as greaterThan and UP_TO are
 * callbacks that build one new expression per element.
 */
package cyvavik.oclsolve;

import static cyvavik.oclsolve.ExpressionFactory.getIntegerConstant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CollectionTest {

	/**
	 * A new factory for each test method; only its integer types are used here.
	 */
	private final ClassifierFactory<String> factory =
			new ClassTranslatorBase<String, String>().createClassifierFactory(5);

	private Expression newCollection(boolean ordered, boolean unique) {
		// ordered and unique choose the kind: unordered unique gives a set, ordered unique an
		// ordered set, unordered non-unique a bag and ordered non-unique a sequence, as the casts
		// in the tests show; the upper bound 4 caps the size.
		return (Expression) factory.getIntegerType(new Multiplicity(0, 4, ordered, unique)).newVariable().getExpression();
	}

	private static IntegerExpression i(long value) {
		return getIntegerConstant(value);
	}

	private static SequenceExpression range(long from, long to) {
		// Bounds are inclusive: range(1, 4) is 1, 2, 3, 4.
		return ExpressionFactory.getIntegerRange(i(from), i(to));
	}

	private static Set<Object> set(Object... values) {
		return new LinkedHashSet<Object>(Arrays.asList(values));
	}

	/** Solves a problem that asks for the expression to be defined, and reads its value. */
	private static Object value(Expression expression) {
		Problem problem = new Problem();
		problem.addQuery(expression);
		assertTrue(problem.solve());
		// The value is read only after a successful solve; if the query cannot be defined, the
		// assertion stops the test first.
		return expression.evaluate();
	}

	private static IteratorBody<BooleanExpression> greaterThan(final long bound) {
		return new IteratorBody<BooleanExpression>() {
			@Override
			public BooleanExpression evaluate(Expression element) {
				// Builds, for each element, the comparison element > bound.
				return ((IntegerExpression) element).greaterThan(i(bound));
			}
		};
	}

	/** Integers 1..min(element, 2): nested sequences. */
	private static final IteratorBody<Expression> UP_TO = new IteratorBody<Expression>() {
		@Override
		public Expression evaluate(Expression element) {
			return ExpressionFactory.getIntegerRange(i(1), ((IntegerExpression) element).min(i(2)));
		}
	};

	/** Set, ordered set, bag and sequence variables from multiplicities, solved and read back. */
	@Test
	public void collectionsSolvedAndReadBack() {
		SetExpression set = (SetExpression) newCollection(false, true);
		OrderedSetExpression orderedSet = (OrderedSetExpression) newCollection(true, true);
		BagExpression bag = (BagExpression) newCollection(false, false);
		SequenceExpression sequence = (SequenceExpression) newCollection(true, false);
		Problem problem = new Problem();
		// Traced: two elements, all above 0 and none above 2, leaves only {1, 2}.
		problem.addConstraint(set.size().oclIsEqualTo(i(2)));
		problem.addConstraint(set.forAll(greaterThan(0)).and(set.exists(greaterThan(2)).not()));
		// range(5, 6) reversed is 6, 5.
		problem.addConstraint(orderedSet.oclIsEqualTo(range(5, 6).asOrderedSet().reverse()));
		// Two elements that are both 7 force the bag to be 7, 7.
		problem.addConstraint(bag.count(i(7)).oclIsEqualTo(i(2)).and(bag.size().oclIsEqualTo(i(2))));
		// 1, 2, 3 with 9 appended is 1, 2, 3, 9, and reversed it is 9, 3, 2, 1.
		problem.addConstraint(sequence.oclIsEqualTo(range(1, 3).append(i(9)).reverse()));
		assertTrue(problem.solve());
		assertEquals(set(1, 2), set.evaluate());
		assertEquals(Arrays.asList(6, 5), orderedSet.evaluate());
		assertEquals(Arrays.asList(7, 7), bag.evaluate());
		assertEquals(Arrays.asList(9, 3, 2, 1), sequence.evaluate());
		assertEquals(Collections.emptySet(), value(ExpressionFactory.EMPTYSET));
		assertEquals(Collections.emptyList(), value(ExpressionFactory.EMPTYBAG.union(ExpressionFactory.EMPTYSEQUENCE.asBag())));
	}

	/** A set holds each element once, whatever it is built from. */
	@Test
	public void setsHaveNoDuplicates() {
		SetExpression oneToFour = range(1, 4).asSet();
		// Adding 2 to {1..4} keeps four elements; the union with {3..6} gives {1..6}, six
		// elements; the symmetric difference drops the shared 3 and 4.
		assertEquals(4, value(oneToFour.including(i(2)).size()));
		assertEquals(6, value(oneToFour.union(range(3, 6).asSet()).size()));
		assertEquals(set(1, 2, 5, 6), value(oneToFour.symmetricDifference(range(3, 6).asSet())));
		// The bag 1, 2, 2 shrinks to two elements as a set or as an ordered set; only the ordered
		// set's members are checked, not their order.
		BagExpression twice = range(1, 2).asBag().union(range(2, 2).asBag());
		assertEquals(2, value(twice.asSet().size()));
		List<?> unique = (List<?>) value(twice.asOrderedSet());
		assertEquals(2, unique.size());
		assertEquals(set(1, 2), new LinkedHashSet<Object>(unique));
		assertEquals(2, value(range(1, 2).append(i(1)).asOrderedSet().size()));
		// Set equality ignores the reversed order.
		assertEquals(true, value(oneToFour.oclIsEqualTo(range(1, 4).reverse().asSet())));
		Problem empty = new Problem();
		// {3} without 3 is empty, so its size can never be 1.
		empty.addConstraint(range(3, 3).asSet().excluding(i(3)).asSet().size().oclIsEqualTo(i(1)));
		assertFalse(empty.solve());

		SetExpression variable = (SetExpression) newCollection(false, true);
		Problem problem = new Problem();
		// A set holds an element at most once, so a count of 2 is impossible.
		problem.addConstraint(variable.count(i(5)).oclIsEqualTo(i(2)));
		assertFalse(problem.solve());
	}

	/** Sequences keep their order, also as ordered sets, and equality depends on it. */
	@Test
	public void sequencesKeepOrder() {
		SequenceExpression s = range(1, 4);
		// union on sequences concatenates and keeps repeats.
		assertEquals(Arrays.asList(1, 2, 3, 4, 3, 4), value(s.union(range(3, 4))));
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), value(s.prepend(i(0))));
		// Positions are 1-based: inserting 9 at 2 puts it after the first element, and
		// subSequence(2, 3) includes both ends.
		assertEquals(Arrays.asList(1, 9, 2, 3, 4), value(s.insertAt(i(2), i(9))));
		assertEquals(Arrays.asList(2, 3), value(s.subSequence(i(2), i(3))));
		assertEquals(Arrays.asList(4, 3, 2, 1), value(s.reverse()));
		assertEquals(3, value(s.at(i(3))));
		assertEquals(4, value(s.last()));
		// indexOf returns the first match in 1, 2, 3, 4, 2.
		assertEquals(2, value(s.append(i(2)).indexOf(i(2))));
		// Position 5 is past the end of four elements and yields an undefined value.
		assertEquals(true, value(((OclAnyExpression) s.at(i(5))).oclIsUndefined()));
		assertEquals(false, value(s.oclIsEqualTo(s.reverse())));
		// 1, 2, 3 reversed is 3, 2, 1, and its first two elements are 3, 2.
		assertEquals(Arrays.asList(3, 2), value(range(1, 3).asOrderedSet().reverse().subOrderedSet(i(1), i(2))));
		// 3, 4, 1, 2 has no repeats, so the ordered set keeps that order.
		assertEquals(Arrays.asList(3, 4, 1, 2), value(range(3, 4).union(range(1, 2)).asOrderedSet()));
	}

	/** Bags count their elements; order does not matter for bag equality. */
	@Test
	public void bagsCountElements() {
		// Traced: 1, 2, 3 plus 2, 3 plus 3 is the bag 1, 2, 2, 3, 3, 3.
		BagExpression bag = range(1, 3).asBag().union(range(2, 3).asBag()).including(i(3));
		assertEquals(3, value(bag.count(i(3))));
		assertEquals(6, value(bag.size()));
		// excluding removes every 3, not just one.
		assertEquals(Arrays.asList(1, 2, 2), value(bag.excluding(i(3))));
		// The other side holds the same counts in a different order (2, 3, then 3, then 1, 2, 3);
		// the doubled 1, 2, 3 has two 1s and differs.
		assertEquals(true, value(bag.oclIsEqualTo(range(2, 3).asBag().union(range(3, 3).asSet()).union(range(1, 3).asBag()))));
		assertEquals(false, value(bag.oclIsEqualTo(range(1, 3).asBag().union(range(1, 3).asBag()))));
		// Intersecting the bag with a set yields the set {2, 3}.
		assertEquals(set(2, 3), value(bag.intersection(range(2, 5).asSet())));
	}

	/** collect flattens nested collections, collectNested keeps them; a set flattens to a set. */
	@Test
	public void flattening() {
		SetExpression set = range(1, 3).asSet();
		// For 1, 2, 3 the body yields 1..1, 1..2 and 1..2, since min caps the upper bound at 2.
		assertEquals(Arrays.asList(Arrays.asList(1), Arrays.asList(1, 2), Arrays.asList(1, 2)), value(set.collectNested(UP_TO)));
		assertEquals(Arrays.asList(1, 1, 2, 1, 2), value(set.collect(UP_TO)));
		// Turning the nested result into a set first makes the flattened result a set of distinct
		// values.
		assertEquals(set(1, 2), value(set.collectNested(UP_TO).asSet().flatten()));
		assertEquals(Arrays.asList(1, 1, 2, 1, 2), value(set.collectNested(UP_TO).flatten()));
	}

	/** Iterators and aggregates; an undefined body or an empty collection makes results invalid. */
	@Test
	public void iteratorsAndAggregates() {
		SequenceExpression s = range(1, 4);
		// Only 4 exceeds 3, so one is true; both 3 and 4 exceed 2, so it is false.
		assertEquals(true, value(s.one(greaterThan(3))));
		assertEquals(false, value(s.one(greaterThan(2))));
		assertEquals(4, value(s.any(greaterThan(3))));
		// No element exceeds 4, so any is undefined.
		assertEquals(true, value(((OclAnyExpression) s.any(greaterThan(4))).oclIsUndefined()));
		assertEquals(set(3, 4), value(s.asSet().select(greaterThan(2))));
		assertEquals(Arrays.asList(1, 2), value(s.asBag().reject(greaterThan(2))));
		// 1 + 2 + 3 + 4 = 10.
		assertEquals(10, value(s.sum()));
		assertEquals(1, value(s.min()));
		assertEquals(4, value(s.max()));
		assertEquals(true, value(s.includesAll(range(2, 3)).and(s.excludesAll(range(5, 6)))));
		assertEquals(true, value(ExpressionFactory.EMPTYSET.max().oclIsInvalid()));
		assertEquals(true, value(ExpressionFactory.EMPTYBAG.isEmpty().and(s.notEmpty())));
		IteratorBody<BooleanExpression> undefined = new IteratorBody<BooleanExpression>() {
			@Override
			public BooleanExpression evaluate(Expression element) {
				return ExpressionFactory.NULL;
			}
		};
		// A body that is always NULL makes forAll invalid, and exists with the same body is
		// invalid too, although the other exists is true.
		assertEquals(true, value(s.forAll(undefined).oclIsInvalid()));
		assertEquals(true, value(s.exists(greaterThan(3)).and(s.exists(undefined).oclIsInvalid())));
		// The empty set includes nothing, NULL included.
		assertEquals(true, value(ExpressionFactory.EMPTYSET.includes(ExpressionFactory.NULL).not()));
	}
}
