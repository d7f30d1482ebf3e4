/*
 * Walks a diagram and adds up an estimate that IncrementalSolver adds to its auxiliary count to
 * size the circuit factory. An application of a function symbol adds one term per non-ground
 * argument, and a quantifier adds its tuple count. Sub-diagrams are reached through compute, and
 * count keeps growing across calls, because nothing resets it.
 */
package cyvavik.dd;

import java.util.Map;

class CountingVisitor extends Visitor<Object>
{
	private int count;
	private BoundsVisitor context;
	private Map<FunctionSymbol, Interval> bounds;
	
	public CountingVisitor(BoundsVisitor ctx, Map<FunctionSymbol, Interval> bounds)
	{
		count = 0;
		this.context = ctx;
		this.bounds = bounds;
	}
	
	@Override
	public Object visitApplication(Application node)
	{
		if (node.getHead() instanceof FunctionSymbol)
		{
			FunctionSymbol f = (FunctionSymbol)node.getHead();
			
			// Both the lower and the upper applied forms of f are walked, as well as the
			// arguments.
			compute(f.lowerApplied(node.getArgs()));
			compute(f.upperApplied(node.getArgs()));
			
			// An entry stays null for a ground argument, so the refinement loop below skips that
			// position.
			Interval[] restrictions = new Interval[f.getArity()];
			Interval[] fBounds = f.argBoundsCopy();
			
			for (int i = 0; i < f.getArity(); i++)
			{
				Diagram arg = node.getArgs()[i];
				
				if (!node.getArgs()[i].isGround())
				{
					Bounds actualBounds = new Bounds(arg, arg);
					if (f.isClosed())
					{
						Interval domain = fBounds[i];
						if (domain == null)
							actualBounds = new Bounds(Diagram.TRUE, Diagram.FALSE);
						else
							actualBounds = actualBounds.union(new Bounds(domain));
					}
					
					// The restriction spans from the lowest value of the lower bound to the
					// highest value of the upper bound, as the context evaluates them.
					restrictions[i] = new Interval(actualBounds.getLower().intervalOf(context).lower(),
							actualBounds.getUpper().intervalOf(context).upper());
				}
			}
			
			// Starts at tuple count times f's bit width. For example, 2 tuples and width 3 give 6.
			int multiplier = (new TupleIterator(context, node)).size();
			multiplier *= bounds.get(f).bitWidth();
			
			int refinements = 0;
			
			// Positions go from last to first; each restricted one adds the current multiplier and
			// then scales it by its interval size. Continuing from 6, a last argument of size 4
			// adds 6 and raises the multiplier to 24, so the next restricted argument adds 24.
			for (int i = f.getArity() - 1; i >= 0; i--)
			{
				
				if (restrictions[i] != null)
				{
					refinements++;
					count += multiplier;
					multiplier *= restrictions[i].size().intValue();
					compute(node.getArgs()[i].shift(refinements));
					compute(node.getArgs()[i].shift(refinements - 1));
				}
			}
		}
		else
		{
			assert node.getHead() instanceof NaryOperator;
			for (Diagram arg: node.getArgs())
				compute(arg);
		}
		
		return null;
	}

	@Override
	public Object visitQuantified(QuantifierNode node)
	{
		IntVariable var = node.declaration();	
		compute(node.getBody());
		compute(var.getLeft().shift(1));
		compute(var.getRight().shift(1));
		compute(var.getLeft());
		compute(var.getRight());
		
		TupleIterator iter = new TupleIterator(context, node);
		// Each quantifier visit adds its tuple count once, after its body and variable bounds are
		// walked.
		count += iter.size();		
		
		return null;
	}

	@Override
	public Object visitConditional(IteNode node)
	{
		compute(node.condition());
		compute(node.thenBranch());
		compute(node.elseBranch());
		return null;
	}

	public int getCount()
	{
		return count;
	}
}
