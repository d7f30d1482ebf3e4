/*
 * Runs method specifications against plain Account objects. Spec models Account's five fields as
 * pre- and post-state properties of one classifier factory. A test builds a Problem over those
 * properties, the argument constants and a result variable, then serializes it as a MethodBody
 * beside Account.class. MethodBody.call loads it by resource name with self and the arguments,
 * writes the solved post-state back into the fields, and converts the result to the requested
 * return type. QueryEvaluator evaluates expressions directly on objects, and
 * ModelBridge.convertValue performs the conversion of returned values.
 */
package cyvavik.oclruntime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import cyvavik.oclsolve.ClassTranslatorBase;
import cyvavik.oclsolve.ClassTypeExpression;
import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Constant;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.ExpressionFactory;
import cyvavik.oclsolve.IntegerExpression;
import cyvavik.oclsolve.Multiplicity;
import cyvavik.oclsolve.Problem;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.TypeHierarchy;
import cyvavik.oclsolve.Variable;

/** A plain Java class whose methods are run from serialized MethodBodies. */
class Account {
	/**
	 * Each field has a same-named attribute in Spec, keyed by the class's canonical name and the
	 * field name.
	 */
	int balance;
	boolean open;
	String name;
	List<Integer> history;
	Account partner;

	Account() {
	}

	/**
	 * Every account built here is open; history is copied into an ArrayList because Arrays.asList
	 * gives a fixed-size list, and passing no history values gives an empty one.
	 */
	Account(int balance, String name, Account partner, Integer... history) {
		this.balance = balance;
		this.open = true;
		this.name = name;
		this.partner = partner;
		this.history = new ArrayList<Integer>(Arrays.asList(history));
	}
}

public class MethodBodyTest {

	/**
	 * The canonical name is the string by which the model knows the class everywhere: in the class
	 * set, the attributes and the property ids.
	 */
	static final String ACCOUNT = Account.class.getCanonicalName();
	static final Multiplicity ONE = Multiplicity.DEFAULT;

	/** Account is the only class; it is volatile, so new accounts can be made. */
	static class Model extends ClassTranslatorBase<String, String> {
		@Override
		public boolean isVolatile(String klass) {
			return true;
		}

		@Override
		public Set<String> getClasses() {
			return Collections.singleton(ACCOUNT);
		}

		@Override
		public TypeHierarchy<String, String> getClassHierarchy() {
			// A flat hierarchy: the types are just the class set, and each type's name is its own
			// key string.
			return new TypeHierarchy<String, String>() {
				@Override
				public Collection<String> getAllTypes() {
					return getClasses();
				}

				@Override
				public String getName(String type) {
					return type;
				}
			};
		}
	}

	/** A class model of Account: factory, properties of its fields, and the constant for self. */
	@SuppressWarnings("unchecked")
	static class Spec {
		final ClassifierFactory<String> factory = new Model().createClassifierFactory(5);
		final PropertyContainer<PropertyID, String> container = new PropertyContainer<PropertyID, String>(factory);
		/**
		 * The object a method runs on; value(field, pre) reads its fields.
		 */
		final Constant<? extends Expression> self = factory.getClassType(ACCOUNT, ONE).newConstant();

		Spec() {
			container.addAttribute(id("balance"), ACCOUNT, factory.getIntegerType(ONE), false);
			container.addAttribute(id("open"), ACCOUNT, factory.getBooleanType(ONE), false);
			container.addAttribute(id("name"), ACCOUNT, factory.getStringType(ONE), false);
			// history and partner get their own multiplicities instead of DEFAULT; returnTypes
			// reads history as a SequenceExpression.
			container.addAttribute(id("history"), ACCOUNT, factory.getIntegerType(new Multiplicity(0, 3, true, false)), false);
			container.addAttribute(id("partner"), ACCOUNT, factory.getClassType(ACCOUNT, new Multiplicity(0, 1, false, false)), false);
		}

		/** The field's value for the given object, before (pre) or after the call. */
		Expression value(String field, boolean pre, Expression object) {
			// getProperty picks the pre- or post-state property; the object must be a class-type
			// expression for getValue.
			return container.getProperty(id(field), pre).getValue((ClassTypeExpression) object);
		}

		Expression value(String field, boolean pre) {
			return value(field, pre, self.getExpression());
		}

		Constant<? extends Expression> integer() {
			return factory.getIntegerType(ONE).newConstant();
		}

		/** Serializes the body next to Account.class, where MethodBody.call looks for it. */
		void store(String resource, Variable<? extends Expression> result, Problem problem,
				Constant<? extends Expression>... arguments) throws Exception {
			// File(URI) accepts only file: URIs, so this needs Account.class in a directory, not
			// inside a jar.
			File dir = new File(Account.class.getResource("Account.class").toURI()).getParentFile();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, resource)));
			// The arguments keep their order, which the values passed to MethodBody.call follow;
			// result is null for a void method, and changesBalanceOfSelf supplies the query of
			// what the call may change.
			out.writeObject(new MethodBody(factory, container, Collections.<PropertyID>emptySet(), self,
					Arrays.asList(arguments), result, problem, changesBalanceOfSelf()));
			out.close();
		}
	}

	static PropertyID id(String field) {
		return new PropertyID(ACCOUNT, field);
	}

	/** The query deciding which objects a method of one int argument may change: self's balance. */
	static QueryEvaluator<PropertyID> changesBalanceOfSelf() {
		// One entry, the balance property mapped to the self expression; the query has no
		// constraints of its own and takes one integer argument.
		Spec spec = new Spec();
		Map<PropertyID, Expression> changed = new LinkedHashMap<PropertyID, Expression>();
		changed.put(id("balance"), spec.self.getExpression());
		return new QueryEvaluator<PropertyID>(spec.factory, spec.container, spec.self,
				Arrays.<Constant<? extends Expression>>asList(spec.integer()), null, new Problem(), changed);
	}

	/** A query over int, boolean, String, collection and object-reference fields. */
	@Test
	public void queryEvaluator() {
		Spec spec = new Spec();
		Constant<? extends Expression> amount = spec.integer();
		Map<String, Expression> queries = new LinkedHashMap<String, Expression>();
		// Pre-state balance plus the argument: for a balance of 10 and an amount of 5 the result
		// is 15.
		queries.put("sum", ((IntegerExpression) spec.value("balance", true)).plus((IntegerExpression) amount.getExpression()));
		queries.put("open", spec.value("open", true));
		queries.put("name", spec.value("name", true));
		queries.put("history", spec.value("history", true));
		queries.put("partner", spec.value("partner", true));
		// Navigates through the pre-state partner to that account's name.
		queries.put("partnerName", spec.value("name", true, spec.value("partner", true)));
		Problem problem = new Problem();
		for (Expression query : queries.values())
			problem.addQuery(query);
		QueryEvaluator<String> evaluator = new QueryEvaluator<String>(spec.factory, spec.container, spec.self,
				Arrays.<Constant<? extends Expression>>asList(amount), null, problem, queries);

		Account b = new Account(3, "bo", null);
		Account a = new Account(10, "al", b, 1, 2, 2);
		evaluator.evaluate(a, 5);
		assertEquals(15, evaluator.getResult("sum"));
		assertEquals(true, evaluator.getResult("open"));
		assertEquals("al", evaluator.getResult("name"));
		// The list keeps both its duplicates and its order.
		assertEquals(Arrays.asList(1, 2, 2), evaluator.getResult("history"));
		// Object references come back as the same instance, not a copy.
		assertSame(b, evaluator.getResult("partner"));
		assertEquals("bo", evaluator.getResult("partnerName"));
	}

	/** deposit(amount) updates self's balance and returns it. */
	@Test
	public void methodBodyCall() throws Exception {
		Spec spec = new Spec();
		Constant<? extends Expression> amount = spec.integer();
		Variable<? extends Expression> result = spec.factory.getIntegerType(ONE).newVariable();
		IntegerExpression newBalance = (IntegerExpression) spec.value("balance", false);
		Problem problem = new Problem();
		// Post-state balance equals pre-state balance plus amount, and the result equals the
		// post-state balance.
		problem.addConstraint(newBalance.oclIsEqualTo(
				((IntegerExpression) spec.value("balance", true)).plus((IntegerExpression) amount.getExpression())));
		problem.addConstraint(((IntegerExpression) result.getExpression()).oclIsEqualTo(newBalance));
		spec.store("deposit.ser", result, problem, amount);

		Account b = new Account(3, "bo", null);
		Account a = new Account(10, "al", b, 1, 2);
		// 10 + 5 = 15 is both written into a.balance and returned as int.
		assertEquals(15, MethodBody.call("deposit.ser", a, int.class, 5));
		assertEquals(15, a.balance);
		// Only self's balance changes: the other fields of a and the partner b keep their values.
		assertEquals("al", a.name);
		assertEquals(Arrays.asList(1, 2), a.history);
		assertSame(b, a.partner);
		assertEquals(3, b.balance);
	}

	/** split(amount) moves amount to a new account, which the call creates and returns. */
	@Test
	public void newInstanceBecomesNewObject() throws Exception {
		Spec spec = new Spec();
		Constant<? extends Expression> amount = spec.integer();
		Variable<? extends Expression> result = spec.factory.getClassType(ACCOUNT, ONE).newVariable();
		IntegerExpression pre = (IntegerExpression) spec.value("balance", true);
		IntegerExpression given = (IntegerExpression) amount.getExpression();
		Problem problem = new Problem();
		// The result must be an object created by the call; the constraints below take the amount
		// from self, give it to the new account and make self its partner.
		problem.addConstraint(((ClassTypeExpression) result.getExpression()).oclIsNew());
		problem.addConstraint(((IntegerExpression) spec.value("balance", false)).oclIsEqualTo(pre.minus(given)));
		problem.addConstraint(((IntegerExpression) spec.value("balance", false, result.getExpression())).oclIsEqualTo(given));
		problem.addConstraint(((ClassTypeExpression) spec.value("partner", false, result.getExpression())).oclIsEqualTo((ClassTypeExpression) spec.self.getExpression()));
		spec.store("split.ser", result, problem, amount);

		Account a = new Account(10, "al", null);
		// From 10, moving 4 leaves a with 6 and the new account with 4.
		Account made = (Account) MethodBody.call("split.ser", a, Account.class, 4);
		assertTrue(made != a);
		assertEquals(4, made.balance);
		assertSame(a, made.partner);
		assertEquals(6, a.balance);
	}

	/** A collection result is converted to the declared return type. */
	@Test
	public void returnTypes() throws Exception {
		Spec spec = new Spec();
		Variable<? extends Expression> result = spec.factory.getIntegerType(new Multiplicity(0, 3, true, false)).newVariable();
		Problem problem = new Problem();
		// The result equals the pre-state history, so it can be converted to each requested type.
		problem.addConstraint(((cyvavik.oclsolve.SequenceExpression) result.getExpression())
				.oclIsEqualTo((cyvavik.oclsolve.SequenceExpression) spec.value("history", true)));
		// With no argument constants, call is given only the object.
		spec.store("history.ser", result, problem);

		Account a = new Account(10, "al", null, 2, 1, 2);
		assertArrayEquals(new int[] { 2, 1, 2 }, (int[]) MethodBody.call("history.ser", a, int[].class));
		// A LinkedHashSet drops the second 2 and keeps first-seen order.
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(2, 1)), MethodBody.call("history.ser", a, LinkedHashSet.class));
	}

	/** withdraw(amount) keeps the balance non-negative; when it cannot, the call throws. */
	@Test
	public void unsatisfiableBody() throws Exception {
		Spec spec = new Spec();
		Constant<? extends Expression> amount = spec.integer();
		IntegerExpression newBalance = (IntegerExpression) spec.value("balance", false);
		Problem problem = new Problem();
		problem.addConstraint(newBalance.oclIsEqualTo(
				((IntegerExpression) spec.value("balance", true)).minus((IntegerExpression) amount.getExpression())));
		// Together with the constraint above, a withdrawal is satisfiable only when amount <=
		// pre-state balance.
		problem.addConstraint(newBalance.geq(ExpressionFactory.getIntegerConstant(0L)));
		spec.store("withdraw.ser", null, problem, amount);

		Account a = new Account(10, "al", null);
		// A void method returns null; 10 - 4 leaves 6.
		assertEquals(null, MethodBody.call("withdraw.ser", a, void.class, 4));
		assertEquals(6, a.balance);
		try {
			// 7 > 6 would make the balance -1, so no model exists and the call throws.
			MethodBody.call("withdraw.ser", a, void.class, 7);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Constraint is not satisfiable.", e.getMessage());
		}
		assertEquals(6, a.balance);
	}

	/** Objects keep their identity: a cycle of partners survives two calls, each adding to the balance. */
	@Test
	public void identityAcrossCalls() throws Exception {
		// Runs first so that deposit.ser exists, whatever order the tests run in.
		methodBodyCall();
		Account a = new Account(1, "al", null);
		Account b = new Account(2, "bo", a);
		a.partner = b;
		// a goes from 1 to 6 and b from 2 to 8, which is returned; the partner references still
		// point at each other.
		MethodBody.call("deposit.ser", a, int.class, 5);
		assertEquals(8, MethodBody.call("deposit.ser", b, int.class, 6));
		assertSame(b, a.partner);
		assertSame(a, b.partner);
		assertEquals(6, a.balance);
		assertEquals(8, b.balance);
	}

	@Test
	public void convertValue() {
		// null passes through even for a primitive type.
		assertEquals(null, ModelBridge.convertValue(null, int.class));
		assertEquals(7, ModelBridge.convertValue(7, int.class));
		// A set converted to List becomes an ArrayList in the set's iteration order.
		Object list = ModelBridge.convertValue(new LinkedHashSet<Integer>(Arrays.asList(3, 1)), List.class);
		assertEquals(Arrays.asList(3, 1), list);
		assertTrue(list instanceof ArrayList);
		assertArrayEquals(new Integer[] { 3, 1 }, (Integer[]) ModelBridge.convertValue(Arrays.asList(3, 1), Integer[].class));
		assertEquals(new LinkedHashSet<Integer>(Arrays.asList(3, 1)),
				ModelBridge.convertValue(Arrays.asList(3, 1, 3), LinkedHashSet.class));
		try {
			// The Set interface itself is refused with an Error, while List maps to ArrayList.
			ModelBridge.convertValue(Arrays.asList(3), Set.class);
			fail();
		} catch (Error e) {
			assertEquals("Cannot handle field or return type.", e.getMessage());
		}
	}
}
