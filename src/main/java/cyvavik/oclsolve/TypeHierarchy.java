/*
 * Describes a type hierarchy for the solver: subclasses list all types and their names, and may
 * override subtype lookup and abstractness, which by default make a type its own only subtype and
 * concrete.
 */
package cyvavik.oclsolve;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class TypeHierarchy<T, TID> {

	public abstract Collection<T> getAllTypes();

	public Set<T> getSubtypes(T type) {
		return Collections.singleton(type);
	}
	
	public boolean isAbstract(T type) {
		return false;
	}

	public abstract TID getName(T type);
	
	public String getPath(T type) {
		throw new UnsupportedOperationException();
	}

	final Set<T> getConcreteSubtypes(T type) {
		Set<T> subtypes = new LinkedHashSet<T>(getSubtypes(type));
		// Removes the abstract subtypes, so with the defaults the result is just the type itself.
		subtypes.removeAll(filterAbstractTypes(getSubtypes(type)));
		return subtypes;
	}

	final Set<T> filterAbstractTypes(Collection<T> types) {
		Set<T> abstractTypes = new LinkedHashSet<T>();
		for (T t : types) {
			if (isAbstract(t))
				abstractTypes.add(t);
		}
		return abstractTypes;
	}
}
