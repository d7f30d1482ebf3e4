package cyvavik.oclruntime;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.List;

import cyvavik.oclsolve.ClassifierFactory;
import cyvavik.oclsolve.Constant;
import cyvavik.oclsolve.Expression;
import cyvavik.oclsolve.Problem;
import cyvavik.oclsolve.PropertyContainer;
import cyvavik.oclsolve.Variable;

/**
 * Represents the symbolic evaluator for method bodies.
 * 
 * 
 */
public class MethodBody extends ModelBridge {
	private QueryEvaluator<PropertyID> evaluator;

	/**
	 * Loads and executes the constraints stored in the given resource.
	 * 
	 * @param resourceName
	 *            file name that identifies the constraints to load
	 * @param target
	 *            object (or its {@linkplain Class}) that has the method to run
	 * @param returnType
	 *            declared return type of the method being run
	 * @param arguments
	 *            runtime arguments
	 * @return the value of the return expression
	 * @throws IOError
	 *             if cannot read resource
	 * @throws Error
	 *             if reading an invalid file
	 */
	public static Object call(String resourceName, Object target, Class<?> returnType,
			Object... arguments) {
		// A Class target supports static methods; the resource is resolved relative to the
		// target's class.
		Class<?> clazz = target instanceof Class<?> ? (Class<?>) target : target.getClass();

		MethodBody methodBody;
		try (InputStream resource = clazz.getResourceAsStream(resourceName);
				ObjectInputStream in = new ObjectInputStream(resource)) {
			// The resource must hold one serialized MethodBody; any other class fails the cast.
			methodBody = (MethodBody) in.readObject();
		} catch (IOException e) {
			// Read failures surface as unchecked IOError, and unknown classes in the stream as
			// Error.
			throw new IOError(e);
		} catch (ClassNotFoundException e) {
			throw new Error(e);
		}

		Object result = methodBody.call(target, arguments);
		// The solver's Java value is adapted to the declared return type, e.g. a Set for a List
		// return.
		return convertValue(result, returnType);
	}

	public MethodBody(ClassifierFactory<String> factory, PropertyContainer<PropertyID, String> container,
			Collection<PropertyID> properties, Constant<?> constant, List<Constant<? extends Expression>> arguments,
			Variable<? extends Expression> result, Problem problem, QueryEvaluator<PropertyID> evaluator) {
		super(factory, container, properties, constant, arguments, result, problem);
		this.evaluator = evaluator;
	}

	/**
	 * Runs the query evaluator and then solves the method body for the given call.
	 * 
	 * @param self
	 *            target of the method call
	 * @param arguments
	 *            the values of the method's arguments
	 * @return the value of the return expression
	 */
	public Object call(Object self, Object... arguments) {
		// The query must run first: matchesResult reads its results while evaluateWith collects
		// field values, and those results are null until evaluate has run.
		evaluator.evaluate(self, arguments);
		return evaluateWith(self, arguments);
	}

	@Override
	boolean matchesResult(PropertyID propertyId, Object object) {
		Object val = evaluator.getResult(propertyId);
		if (val instanceof Collection<?>) {
			return ((Collection<?>) val).contains(object);
		} else {
			// Non-collection results match by identity, not by equals.
			if (object == val) {
				return true;
			} else {
				return false;
			}
		}
	}
}
