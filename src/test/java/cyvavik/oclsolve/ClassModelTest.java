/*
 * Checks a solver that treats the classes of a small model as types. Instances are created up
 * front through a ClassifierFactory. Constraints over allInstances, class-typed variables and
 * properties go into a Problem, and the results are read back by evaluating the same expressions.
 * The nested Model supplies the class set, the hierarchy and which class may gain new instances,
 * and every test builds its factory from it. Properties live in a PropertyContainer bound to the
 * same factory and are always declared to the problem after that factory.
 */
package cyvavik.oclsolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class ClassModelTest {

	/** Named (abstract) has subtypes Person and Student; Student extends Person and is volatile. */
	static class Model extends ClassTranslatorBase<String, String> {
		@Override
		public boolean isVolatile(String klass) {
			// Only Student returns true, and instanceCounts shows that only such a class gets
			// instances made by the solver, so a new Person-typed value or an extra Named member
			// must be a Student.
			return klass.equals("Student");
		}

		@Override
		public Set<String> getClasses() {
			// A LinkedHashSet keeps the four classes in the listed order.
			return new LinkedHashSet<String>(Arrays.asList("Named", "Person", "Student", "Pet"));
		}

		@Override
		public TypeHierarchy<String, String> getClassHierarchy() {
			return new TypeHierarchy<String, String>() {
				@Override
				public Collection<String> getAllTypes() {
					// Reusing getClasses keeps the hierarchy's type list equal to the model's
					// class set.
					return getClasses();
				}

				@Override
				public Set<String> getSubtypes(String type) {
					// Each returned set holds the queried type itself plus its descendants;
					// Student and Pet fall through to the base implementation.
					if (type.equals("Named"))
						return new LinkedHashSet<String>(Arrays.asList("Named", "Person", "Student"));
					if (type.equals("Person"))
						return new LinkedHashSet<String>(Arrays.asList("Person", "Student"));
					return super.getSubtypes(type);
				}

				@Override
				public boolean isAbstract(String type) {
					// Only Named is abstract, which is why newInstance("Named") throws in
					// typeCodesAndSubtypes.
					return type.equals("Named");
				}

				@Override
				public String getName(String type) {
					// Types are plain strings, so a type's name is the string itself.
					return type;
				}
			};
		}
	}

	/**
	 * DEFAULT gives a single value that may not be null, as mayBeNull(ONE) returning false shows.
	 */
	private static final Multiplicity ONE = Multiplicity.DEFAULT;

	/**
	 * JUnit builds a new test object for each test method, so each test starts from a factory
	 * without instances from other tests.
	 */
	private final ClassifierFactory<String> factory = new Model().createClassifierFactory(5);

	private static IntegerExpression integer(long value) {
		return ExpressionFactory.getIntegerConstant(value);
	}

	/** Adds the constraints, then the declarations (factory last), and solves. */
	private static boolean solve(List<BooleanExpression> constraints, Declaration... declarations) {
		Problem problem = new Problem();
		for (BooleanExpression constraint : constraints)
			problem.addConstraint(constraint);
		for (Declaration declaration : declarations)
			declaration.addToProblem(problem);
		return problem.solve();
	}

	/**
	 * Wraps a known instance as a class-typed expression so that a specific object can appear in
	 * constraints, as the pets do in propertiesAndAssociations.
	 */
	private ClassTypeExpression constant(String classId, ClassInstance instance) {
		Constant<?> c = factory.getClassType(classId, ONE).newConstant();
		c.assignValue(instance);
		return (ClassTypeExpression) c.getExpression();
	}

	/** Instances, allInstances, a class-typed variable that must pick a new instance. */
	@Test
	public void classModel() {
		// Three existing instances fall under Named: two Persons and one Student.
		ClassInstance p1 = factory.newInstance("Person");
		ClassInstance p2 = factory.newInstance("Person");
		ClassInstance s1 = factory.newInstance("Student");
		Variable<?> v = factory.getClassType("Person", ONE).newVariable();
		ClassTypeExpression x = (ClassTypeExpression) v.getExpression();
		SetExpression named = factory.allInstances("Named");
		// Traced: with three existing Named instances, size 4 requires exactly one new one, and
		// oclIsNew makes x that one; since only Student is volatile, the Person-typed x must be a
		// Student.
		assertTrue(solve(Arrays.asList(x.oclIsNew(), named.size().oclIsEqualTo(integer(4))), v, factory));
		ClassInstance chosen = (ClassInstance) x.evaluate();
		assertEquals("Student", factory.getClass(chosen));
		// Set equality ignores order, so only the members are checked.
		assertEquals(new LinkedHashSet<Object>(Arrays.asList(p1, p2, s1, chosen)), named.evaluate());
	}

	/** An attribute and an association, given before and solved after. */
	@Test
	public void propertiesAndAssociations() {
		ClassInstance p1 = factory.newInstance("Person"), p2 = factory.newInstance("Person");
		ClassInstance d1 = factory.newInstance("Pet"), d2 = factory.newInstance("Pet");
		// The container is bound to the factory, so property values range over its instances.
		PropertyContainer<String, String> properties = new PropertyContainer<String, String>(factory);
		properties.addAttribute("age", "Person", factory.getIntegerType(ONE), false);
		// The pets end is unordered and unique, so it reads back as a set; the owner end is 0..1,
		// so a pet may have no owner.
		properties.addAssociation("pets", "owner", "Person", new Multiplicity(0, -1, false, true), "Pet",
				new Multiplicity(0, 1, false, false), false);
		// Properties fetched with true are the ones given values here; those fetched with false
		// are left to the solver and read after solving.
		Property age = properties.getProperty("age", true), pets = properties.getProperty("pets", true);
		Property owner = properties.getProperty("owner", true), newOwner = properties.getProperty("owner", false);
		age.assignValue(p1, 12);
		age.assignValue(p2, 7);
		pets.assignValue(p1, Arrays.asList(d1));
		pets.assignValue(p2, Arrays.asList());
		owner.assignValue(d1, p1);
		// null records that d2 has no owner before solving.
		owner.assignValue(d2, null);
		// x is the person aged 7; the pet without an owner gets x as its owner
		Variable<?> v = factory.getClassType("Person", ONE).newVariable();
		ClassTypeExpression x = (ClassTypeExpression) v.getExpression();
		ClassTypeExpression pet = constant("Pet", d2);
		// Traced: x must be aged 7, which only p2 is; d2's earlier owner is null and its new owner
		// must equal x, so it is p2; d1 keeps its owner p1.
		assertTrue(solve(Arrays.asList(((IntegerExpression) age.getValue(x)).oclIsEqualTo(integer(7)),
				((OclAnyExpression) owner.getValue(pet)).oclIsUndefined(),
				((ClassTypeExpression) newOwner.getValue(pet)).oclIsEqualTo(x),
				((OclAnyExpression) newOwner.getValue(constant("Pet", d1))).oclIsEqualTo((OclAnyExpression) owner.getValue(constant("Pet", d1)))),
				v, factory, properties));
		assertEquals(p2, x.evaluate());
		assertEquals(12, age.getValue(p1));
		assertEquals(p2, newOwner.getValue(d2));
		// the two ends stay each other's inverse
		assertEquals(Collections.singleton(d2), properties.getProperty("pets", false).getValue(p2));
		assertEquals(Collections.singleton(d1), properties.getProperty("pets", false).getValue(p1));
	}

	/** Codes name the concrete classes; a multi-class instance belongs to the listed classes only. */
	@Test
	public void typeCodesAndSubtypes() {
		// An unknown class name yields null instead of an instance.
		assertNull(factory.newInstance("Unknown"));
		try {
			factory.newInstance("Named");
			fail();
		} catch (IllegalArgumentException e) {
			// abstract types have no direct instances
		}
		ClassInstance p = factory.newInstance("Person"), s = factory.newInstance("Student");
		ClassInstance d = factory.newInstance("Pet");
		// The instance is listed under Person and an unknown name; getClass returns null for it
		// rather than a single class.
		ClassInstance o = factory.newInstance(Arrays.asList("Person", "Unknown"));
		assertEquals(Arrays.asList("Person", "Student", "Pet", null),
				Arrays.asList(factory.getClass(p), factory.getClass(s), factory.getClass(d), factory.getClass(o)));
		SetExpression named = factory.allInstances("Named"), persons = factory.allInstances("Person");
		SetExpression students = factory.allInstances("Student"), pets = factory.allInstances("Pet");
		// A Student count of 1 means no Student is made beyond s, and no other class may gain
		// instances, so each allInstances set holds only existing members.
		assertTrue(solve(Arrays.asList(students.size().oclIsEqualTo(integer(1)), named.notEmpty(), persons.notEmpty(),
				pets.notEmpty()), factory));
		// o appears under Person below but not under its supertype Named; set equality ignores the
		// order.
		assertEquals(new LinkedHashSet<Object>(Arrays.asList(p, s)), named.evaluate());
		assertEquals(new LinkedHashSet<Object>(Arrays.asList(o, p, s)), persons.evaluate());
		assertEquals(Collections.singleton(s), students.evaluate());
		assertEquals(Collections.singleton(d), pets.evaluate());
	}

	/** Existing instances always count; only a volatile class gets new ones. */
	@Test
	public void instanceCounts() {
		// Two Persons exist and instances can only be added, so Person's count is at least 2 and a
		// count of 1 fails.
		factory.newInstance("Person");
		factory.newInstance("Person");
		factory.newInstance("Pet");
		assertFalse(solve(Arrays.asList(factory.allInstances("Person").size().oclIsEqualTo(integer(1))), factory));
		// A fresh factory keeps this case's instances apart from the others.
		ClassifierFactory<String> second = new Model().createClassifierFactory(5);
		second.newInstance("Pet");
		Variable<?> pet = second.getClassType("Pet", ONE).newVariable();
		// Pet is not volatile, so a Pet variable cannot be a new instance.
		assertFalse(solve(Arrays.asList(((ClassTypeExpression) pet.getExpression()).oclIsNew()), pet, second));
		ClassifierFactory<String> third = new Model().createClassifierFactory(5);
		third.newInstance("Student");
		SetExpression students = third.allInstances("Student");
		// One Student exists, so a size of 3 needs two new ones, which the volatile Student
		// allows.
		assertTrue(solve(Arrays.asList(students.size().oclIsEqualTo(integer(3))), third));
		assertEquals(3, ((Collection<?>) students.evaluate()).size());
		// a variable of a class without new instances takes an existing instance, never a made-up one
		ClassifierFactory<String> fourth = new Model().createClassifierFactory(5);
		ClassInstance d = fourth.newInstance("Pet");
		Variable<?> other = fourth.getClassType("Pet", ONE).newVariable();
		// Asking only that the variable be defined leaves d as its sole candidate.
		assertTrue(solve(Arrays.asList(((ClassTypeExpression) other.getExpression()).oclIsUndefined().not()), other, fourth));
		assertEquals(d, ((Expression) other.getExpression()).evaluate());
	}

	/** Whether a person's attribute of the given multiplicity can be null. */
	private static boolean mayBeNull(Multiplicity multiplicity) {
		// Each call builds its own factory, so one call's instance and attribute never clash with
		// another's.
		ClassifierFactory<String> factory = new Model().createClassifierFactory(5);
		// The constant is fixed to a new Person so the attribute is read from a known object.
		Constant<?> person = factory.getClassType("Person", ONE).newConstant();
		person.assignValue(factory.newInstance("Person"));
		PropertyContainer<String, String> properties = new PropertyContainer<String, String>(factory);
		properties.addAttribute("age", "Person", factory.getIntegerType(multiplicity), false);
		OclAnyExpression age = (OclAnyExpression) properties.getProperty("age", false)
				.getValue((ClassTypeExpression) person.getExpression());
		// Satisfiable exactly when the multiplicity lets the attribute be null for that person.
		return solve(Arrays.asList(age.oclIsUndefined()), person, factory, properties);
	}

	/** Whether a person can have the given number of pets (of two) through a 0..2 attribute. */
	private static boolean mayHavePets(long count) {
		ClassifierFactory<String> factory = new Model().createClassifierFactory(5);
		Constant<?> person = factory.getClassType("Person", ONE).newConstant();
		person.assignValue(factory.newInstance("Person"));
		factory.newInstance("Pet");
		factory.newInstance("Pet");
		PropertyContainer<String, String> properties = new PropertyContainer<String, String>(factory);
		// The 0..2 type is ordered and not unique, so pets may repeat; the count is capped by the
		// upper bound 2 rather than by the two pets that exist.
		properties.addAttribute("pets", "Person", factory.getClassType("Pet", new Multiplicity(0, 2, true, false)), false);
		CollectionExpression pets = (CollectionExpression) properties.getProperty("pets", false)
				.getValue((ClassTypeExpression) person.getExpression());
		return solve(Arrays.asList(pets.size().oclIsEqualTo(integer(count))), person, factory, properties);
	}

	/** Values stay within the multiplicity: 1..1 is never null, 0..1 may be, 0..2 holds at most two. */
	@Test
	public void multiplicityBounds() {
		// DEFAULT excludes null, while 0..1 allows it.
		assertFalse(mayBeNull(ONE));
		assertTrue(mayBeNull(new Multiplicity(0, 1, false, false)));
		assertTrue(mayHavePets(2));
		assertFalse(mayHavePets(3));
	}

	/** Ends that are both bags with lower bound 2 stay inverse by counts: twice d1 for p1 is twice p1 for d1. */
	@Test
	public void inverseEndsCountEqually() {
		// With isVolatile false no class gains instances, so only the four created here take part.
		ClassifierFactory<String> factory = new Model() {
			@Override
			public boolean isVolatile(String klass) {
				return false;
			}
		}.createClassifierFactory(4);
		ClassInstance p1 = factory.newInstance("Person"), p2 = factory.newInstance("Person");
		ClassInstance d1 = factory.newInstance("Pet"), d2 = factory.newInstance("Pet");
		PropertyContainer<String, String> properties = new PropertyContainer<String, String>(factory);
		// Both ends are unordered, non-unique and hold exactly two entries, so every person lists
		// two pet entries and every pet two owner entries.
		Multiplicity two = new Multiplicity(2, 2, false, false);
		properties.addAssociation("pets", "owners", "Person", two, "Pet", two, false);
		for (ClassInstance p : Arrays.asList(p1, p2))
			properties.getProperty("pets", true).assignValue(p, Arrays.asList(d1, d2));
		for (ClassInstance d : Arrays.asList(d1, d2))
			properties.getProperty("owners", true).assignValue(d, Arrays.asList(p1, p2));
		Constant<?> person = factory.getClassType("Person", ONE).newConstant();
		person.assignValue(p1);
		Constant<?> pet = factory.getClassType("Pet", ONE).newConstant();
		pet.assignValue(d1);
		BagExpression pets = (BagExpression) properties.getProperty("pets", false)
				.getValue((ClassTypeExpression) person.getExpression());
		// Traced: p1 must list d1 twice, which uses up p1; d1 then has p1 twice, and d2 needs two
		// owners that can only be p2, so p2 lists d2 twice.
		assertTrue(solve(Arrays.asList(pets.count((Expression) pet.getExpression()).oclIsEqualTo(integer(2))), person, pet, factory,
				properties));
		// Lists compare in order, which does not matter here because both entries are equal.
		assertEquals(Arrays.asList(p1, p1), properties.getProperty("owners", false).getValue(d1));
		assertEquals(Arrays.asList(p2, p2), properties.getProperty("owners", false).getValue(d2));
		assertEquals(Arrays.asList(d2, d2), properties.getProperty("pets", false).getValue(p2));
	}
}
