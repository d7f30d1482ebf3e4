/*
 * Base for operators of fixed arity whose support is the union of all argument support sets, kept
 * in argument order without duplicates.
 */
package cyvavik.dd;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

abstract class Aggregate extends NaryOperator
{

	public Aggregate(int arity)
	{
		super(arity);
	}
	
	@Override
	protected Set<FunctionSymbol> combineSupport(List<Set<FunctionSymbol>> sets)
	{
		Set<FunctionSymbol> aggregate = new LinkedHashSet<FunctionSymbol>();
		for (Set<FunctionSymbol> arg: sets)
			aggregate.addAll(arg);
		
		return aggregate;
	}
}
