/*
 * Reflection helpers that copy arrays of any component type into lists and back, and call a public
 * method chosen by name and by the runtime classes of the arguments. invokeMethod takes the first
 * match from getMethods() and rethrows every failure of the call as an unchecked exception.
 */
package cyvavik;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ReflectionUtil {
	public interface Converter<R, A> {
		R convert(A argument);
	}

	/**
	 * Array.get boxes primitive elements, so an int[] {1, 2} gives a list of two Integer;
	 * Arrays.asList makes the list fixed-size.
	 */
	public static List<?> arrayToList(Object array) {
		int length = Array.getLength(array);
		Object[] elements = new Object[length];
		for (int i = 0; i < length; i++) {
			elements[i] = Array.get(array, i);
		}
		return Arrays.asList(elements);
	}

	/**
	 * For a primitive elementType, Array.set unboxes each element, so Integers with int.class
	 * build an int[]. An element of the wrong type makes Array.set throw IllegalArgumentException.
	 */
	public static Object toArray(Collection<?> list, Class<?> elementType) {
		Object arr = Array.newInstance(elementType, list.size());
		int idx = 0;
		for (Object o : list)
			Array.set(arr, idx++, o);
		return arr;
	}

	/**
	 * Returns null when no method matches, and also when the matched method is void or returns
	 * null.
	 */
	public static Object invokeMethod(String name, Object o, Object... args) {
		for (Method method : o.getClass().getMethods()) {
			if (method.getName().equals(name)
					&& parametersMatch(method.getParameterTypes(), args)) {
				try {
					method.setAccessible(true);
					return method.invoke(o, args);
				} catch (InvocationTargetException e) {
					// A RuntimeException thrown by the invoked method is rethrown as is, so
					// callers see its own type; checked causes are wrapped.
					if (e.getCause() instanceof RuntimeException)
						throw (RuntimeException) e.getCause();
					else
						throw new RuntimeException(e);
				} catch (RuntimeException e) {
					throw e;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return null;
	}

	/** Checks if the classes of the args array match the method parameters. */
	private static boolean parametersMatch(Class<?>[] parameterTypes, Object[] args) {
		if (parameterTypes.length != args.length)
			return false;

		for (int i = 0; i < parameterTypes.length; i++) {
			// The test is against the argument's runtime class, so a primitive parameter such as
			// int never matches an Integer argument, and a null argument throws
			// NullPointerException here.
			if (!parameterTypes[i].isAssignableFrom(args[i].getClass()))
				return false;
		}

		return true;
	}
}
