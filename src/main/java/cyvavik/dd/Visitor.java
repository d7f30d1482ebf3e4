package cyvavik.dd;

import java.util.WeakHashMap;

/**
 * Base Visitor class that also acts as a cache. Any class that is
 * derived from this class MUST be immutable as any changes on values,
 * may cache to unsound results.
 */
abstract class Visitor<T> {
	/**
	 * Weak keys let an entry go once its diagram is no longer referenced elsewhere.
	 */
	private WeakHashMap<Diagram, T> cache;
	
	public Visitor() {
		this.cache = new WeakHashMap<Diagram, T>();
	}
	
	public final T compute(Diagram expr) {
		T ret;
		
		// containsKey is used rather than a null check because visit methods may return null, and
		// that result is cached too.
		if (cache.containsKey(expr)) {
			return cache.get(expr);
		}
		
		// Compute the cache entry
		ret = expr.accept(this);
		cache.put(expr, ret);
		
		return ret;
	}

	public void enterApplication(Application expr) {
		
	}

	public T visitApplication(Application expr) {
		return null;
	}

	public void enterFreeVariable(FreeVariable expr) {
		
	}

	public T visitFreeVariable(FreeVariable expr) {
		return null;
	}

	public void enterIntVariable(IntVariable expr) {
		
	}

	public T visitIntVariable(IntVariable expr) {
		return null;
	}

	public void enterQuantified(QuantifierNode expr) {
		
	}
	
	public T visitQuantified(QuantifierNode expr) {
		return null;
	}

	public void enterConditional(IteNode expr) {
		
	}
	
	public T visitConditional(IteNode expr) {
		return null;
	}
	
	void clearCache() {
		// Clear the cache
		cache.clear();
	}
}
