/*
 * Body of an iterator: maps one collection element to the expression computed for it.
 */
package cyvavik.oclsolve;

public interface IteratorBody<T extends Expression> {
	public T evaluate(Expression a);
}
