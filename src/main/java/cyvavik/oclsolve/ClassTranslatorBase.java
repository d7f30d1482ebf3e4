package cyvavik.oclsolve;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base class for translators from a class type to integer
 * identifiers.
 */
public class ClassTranslatorBase<T,TID> {
    /**
     * Returns true if and only if the given class is volatile, i.e.
     * instances can be added freely, otherwise instances of a class
     * may only exist in the scope of their current solution. 
     */
    public boolean isVolatile(T klass) {
        // By default no class is volatile.
        return false;
    }
    
    /**
     * Returns all classes that can potentially be instantiated.
     */
    public Set<T> getClasses() {
        // By default returns a fresh, empty set on each call.
        return new LinkedHashSet<T>();
    }
    
    /**
     * Returns the class type hierarchy.
     */
    public TypeHierarchy<T,TID> getClassHierarchy() {
        // By default there is no hierarchy.
        return null;
    }
    
    public final ClassifierFactory<TID> createClassifierFactory(int defaultLinearSequenceLength) {
        return new ClassifierFactory<>(this, defaultLinearSequenceLength);
    }
}
