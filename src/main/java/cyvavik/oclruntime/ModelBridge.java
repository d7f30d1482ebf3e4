package cyvavik.oclruntime;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cyvavik.ReflectionUtil;
import cyvavik.oclsolve.ClassInstance;
import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Constant;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.Problem;
import cyvavik.oclsolve.Property;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.Variable;

/**
 * Conducts the translation between runtime (Java) state and logical (solver) state.
 * <p>
 * Objects are converted to instances with {@link #toInstance(Object)}, which queues
 * never-before-seen objects in {@link #pending}; their fields are converted at
 * {@link #drainObjects()}. Instances are converted back to objects with
 * {@link #toJavaObject(ClassInstance)} and their fields are populated at
 * {@link #drainInstances()}.
 * </p>
 * <p>
 * The uniqueness of instances  is guaranteed by back and forth conversions using {@link
 * #objectToInstance} and {@link #instanceToObject} maps.
 * </p>
 * 
 * 
 */
abstract class ModelBridge implements Serializable {
	private ClassifierFactory<String> factory;
	private PropertyContainer<PropertyID, String> container;
	private Collection<PropertyID> propertyIds;
	private Constant<?> constant;
	private List<Constant<? extends Expression>> constants;
	private Variable<? extends Expression> variable;
	private Problem problem;
	
	/**
	 * Map that associates objects with class instances.
	 */
	private Map<Object, ClassInstance> objectToInstance = new LinkedHashMap<>();
	
	/**
	 * Map that associates class instances with objects.
	 */
	private Map<ClassInstance, Object> instanceToObject = new LinkedHashMap<>();
	
	/**
	 * Object bridge work queue.
	 */
	private LinkedList<Object> pending;
	
	/**
	 * Instance bridge work queue.
	 */
	private LinkedList<ClassInstance> instances;

	/**
	 * Creates an instance of a {@code ModelBridge} with the provided parameters.
	 * @param factory
	 *            the object responsible for creating class instances.
	 * @param container
	 *            the object responsible for handling properties.
	 * @param propertyIds
	 *            property identifiers whose field values are converted even without a property.
	 * @param constant
	 *            the constant for the call's target
	 * @param constants
	 *            the constants for the runtime invocation's arguments
	 * @param variable
	 *            the return expression of the method
	 * @param problem
	 *            the logical model
	 */
	ModelBridge(ClassifierFactory<String> factory, PropertyContainer<PropertyID, String> container,
			Collection<PropertyID> propertyIds, Constant<?> constant, List<Constant<? extends Expression>> constants,
			Variable<? extends Expression> variable, Problem problem) {
		this.factory = factory;
		this.container = container;
		this.propertyIds = propertyIds;
		this.constant = constant;
		this.constants = constants;
		this.variable = variable;
		this.problem = problem;
	}

	/**
	 * Order matters: inputs are converted and their object graphs drained, then the model is added
	 * and solved, then the result and instances are converted back. Arguments map to constants by
	 * index, so there must be no more arguments than constants.
	 */
	Object evaluateWith(Object self, Object... arguments) {
		// Only the object queue is reset per call; both maps persist, so an object seen in an
		// earlier call keeps its instance.
		pending = new LinkedList<>();
		// Create instance for the target.
		if (constant != null)
			constant.assignValue(toBridgeValue(self));
		// Populate arguments.
		for (int i = 0; i < arguments.length; i++)
			constants.get(i).assignValue(toBridgeValue(arguments[i]));

		// Drains every object reachable from the target and arguments, so all instances and input
		// values exist before the factory and container join the problem.
		drainObjects();
		
		factory.addToProblem(problem);
		container.addToProblem(problem);
		if (constant != null)
			constant.addToProblem(problem);

		for (Constant<?> c : constants)
			c.addToProblem(problem);
		if (variable != null)
			variable.addToProblem(problem);
		
		boolean sat = problem.solve();
		// An unsatisfiable model ends the call before any Java object's fields are written.
		if (!sat) {
			throw new RuntimeException("Constraint is not satisfiable.");
		}

		// Seeded with every known instance, including those from earlier calls, so all their
		// fields receive solved values.
		instances = new LinkedList<>(objectToInstance.values());
		
		// Convert result.
		Object output = null;
		if (variable != null)
			output = toJava(variable.getExpression().evaluate());
		
		// Runs after the result conversion, which may create objects for new instances and queue
		// them.
		drainInstances();
		
		return output;
	}
	
	/**
	 * Retrofits a value to be compatible with a field or method return type.
	 * @param value the value to convert
	 * @param type {@link Class} type to convert to.
	 * @return The value converted to comply with the a field's or method's return type.
	 */
	static Object convertValue(Object value, Class<?> type) {
		if (value == null) {
			return null;
		} else if (type.isAssignableFrom(value.getClass()) || type.isPrimitive()) {
			// Primitive targets take the boxed value unchanged; Field.set unboxes it.
			return value;
		}

		else if (type.isAssignableFrom(List.class)) {
			// Reached for List or a supertype not already matched: a Set value for a List field is
			// copied into an ArrayList.
			List<Object> converted = new ArrayList<Object>();
			for (Object o : (Iterable<?>) value) {
				converted.add(o);
			}
			return converted;
		} else if (type.isArray()) {
			// Array targets require a Collection value.
			@SuppressWarnings("unchecked")
			Collection<Object> collection = (Collection<Object>) value;
			return ReflectionUtil.toArray(collection, type.getComponentType());
		} else {
			// Any other type needs a public no-argument constructor and addAll(Collection), e.g. a
			// List value for a LinkedHashSet field; anything failing here becomes an Error.
			try {
				Object collection = type.newInstance();
				Method addAll = type.getMethod("addAll", Collection.class);
				addAll.invoke(collection, value);
				return collection;
			} catch (Exception e) {
				throw new Error("Cannot handle field or return type.", e);
			}
		}
	}

	/**
	 * Tests if the given object in a query's or method body's return matches the result.
	 * <p>
	 * This test is invoked by the top-level methods of each implementation to determine how the
	 * object should be converted back to a Java value.
	 * </p>
	 * @param propertyId Property to match
	 * @param object the object to test
	 * @return <code>true</code> if the object a value result of this method or query's evaluation,
	 * or <code>false</code> if the object's a side-effect.
	 */
	abstract boolean matchesResult(PropertyID propertyId, Object object);
	
	private ClassInstance toInstance(Object object) {
		if (object == null) {
			return null;
		} else {
			// Lookup uses the objects' equals and hashCode, so equal objects share one instance.
			ClassInstance instance = objectToInstance.get(object);
			if (instance != null) {
				return instance;
			} else {
				// Registered in both maps before its fields are converted, so cyclic references
				// stop at the map lookup instead of recursing.
				pending.add(object);
				String canonicalName = object.getClass().getCanonicalName();
				ClassInstance newInstance = factory.newInstance(canonicalName);
				objectToInstance.put(object, newInstance);
				instanceToObject.put(newInstance, object);
				return newInstance;
			}
		}
	}
	
	/**
	 * Converts a runtime model value to a bridge value.
	 * <p>
	 * The values may be of base type (and no recursion conversions are necessary), may be
	 * collections (requires recursive conversion), or may be instance references (i.e. have been
	 * inserted into the bridged model).
	 * </p>
	 * 
	 * @param value
	 *            the value to convert into a bridge value
	 * @return The corresponding bridge form of the value.
	 */
	@SuppressWarnings("unchecked")
	private Object toBridgeValue(Object value) {
		if (value == null) {
			return null;
		} else if ((value instanceof Boolean) || (value instanceof Byte) || (value instanceof Short)
				|| (value instanceof Integer) || (value instanceof Long) || (value instanceof String)) {
			return value;
		} else {
			// Arrays become lists so they take the iterable path; every iterable, sets included,
			// becomes an ArrayList of converted elements.
			if (value.getClass().isArray()) {
				value = ReflectionUtil.arrayToList(value);
			}

			if (value instanceof Iterable<?>) {
				List<Object> l = new ArrayList<>();
				for (Object o : (Iterable<Object>) value) {
					l.add(toBridgeValue(o));
				}
				return l;
			} else {
				// Anything else, including Character, Float and Double, is converted as an object
				// instance.
				return toInstance(value);
			}
		}
	}
	
	private Object toJavaObject(ClassInstance ci) {
		if (ci == null) {
			return null;
		} else {
			Object obj = instanceToObject.get(ci);
			if (obj != null) {
				return obj;
			} else {
				// An instance met for the first time gets a new object from the no-argument
				// constructor of the class the factory names, and is queued for population. Only
				// the reverse map records it.
				instances.add(ci);
				try {
					obj = Class.forName(factory.getClass(ci)).newInstance();
				} catch (Exception e) {
					throw new Error(e);
				}
				instanceToObject.put(ci, obj);
				return obj;
			}
		}
	}
	
	Object toJava(Object value) {
		if (value instanceof Boolean) {
			return value;
		} else if (value instanceof Number) {
			// Every number is narrowed with intValue, so values beyond int range wrap: 4294967301
			// becomes 5.
			return ((Number) value).intValue();
		} else if (value instanceof String) {
			return value;
		} else if (value instanceof Iterable<?>) {
			// Sets stay sets in iteration order; other iterables become lists.
			Collection<Object> collection = (value instanceof Set<?>) ? new LinkedHashSet<Object>()
					: new ArrayList<Object>();
			for (Object v : (Iterable<?>) value) {
				collection.add(toJava(v));
			}
			return collection;
		} else {
			// Anything else must be a ClassInstance or null.
			return toJavaObject((ClassInstance) value);
		}
	}

	private void drainObjects() {
		while (!pending.isEmpty()) {
			// Last in, first out, so the graph is walked depth first; collectProperties may queue
			// more objects, and the loop runs until none remain.
			Object obj = pending.removeLast();
			collectProperties(obj);
		}
	}
	
	private void collectProperties(Object obj) {
		for (Field field : getAllFields(obj)) {
			PropertyID pid = propertyIdOf(field);
			Property property = container.getProperty(pid, true);

			// An id listed in propertyIds without a property is still converted, which queues the
			// objects it refers to, but its value is assigned nowhere.
			if (property != null || propertyIds.contains(pid)) {
				// Needed to read private fields.
				field.setAccessible(true);
				Object value;
				try {
					value = toBridgeValue(field.get(obj));
				} catch (IllegalAccessException e) {
					throw new Error(e);
				}
				if (property != null) {
					property.assignValue(toInstance(obj), value);
					
					/*
					 * Only assign the value to the output property if the object doesn't match the
					 * result.
					 */
					if (!matchesResult(pid, obj)) {
						container.getProperty(pid, false).assignValue(toInstance(obj), value);
					}
				}
			}
		}
	}

	private void drainInstances() {
		while (!instances.isEmpty()) {
			// populateObject may queue further instances through toJava; the loop runs until none
			// remain.
			ClassInstance instance = instances.removeLast();
			populateObject(instance);
		}
	}
	
	private void populateObject(ClassInstance instance) {
		Object obj = toJavaObject(instance);
		for (Field field : getAllFields(obj)) {
			PropertyID pid = propertyIdOf(field);
			// Only fields with an output property are overwritten; the rest keep their current
			// values.
			Property property = container.getProperty(pid, false);
			if (property != null) {
				Object jValue = toJava(property.getValue(instance));
				setFieldValue(obj, field, jValue);
			}
		}
	}	
	
	private List<Field> getAllFields(Object obj) {
		List<Field> result = new ArrayList<>();
		Class<?> clazz = obj.getClass();
		// Walks up to Object so that inherited fields, private and static ones included, are
		// covered.
		while (!clazz.equals(Object.class)) {
			result.addAll(Arrays.asList(clazz.getDeclaredFields()));
			clazz = clazz.getSuperclass();
		}
		return result;
	}
	
	private static void setFieldValue(Object obj, Field field, Object value) {
		field.setAccessible(true);
		try {
			field.set(obj, convertValue(value, field.getType()));
		} catch (IllegalAccessException e) {
			throw new Error(e);
		}
	}	
	
	private PropertyID propertyIdOf(Field field) {
		// Keyed by the declaring class, so a subclass field named like a superclass field gets its
		// own id.
		return new PropertyID(field.getDeclaringClass().getCanonicalName(),
			field.getName());
	}
}
