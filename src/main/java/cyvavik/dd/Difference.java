/*
 * Binary subtraction operator with one shared instance; bounds, evaluation, circuit and printed
 * form all subtract the second argument from the first.
 */
package cyvavik.dd;

import java.math.BigInteger;

import renvovan.engine.a.BitVector;

class Difference extends Aggregate
{

	public static final Difference INSTANCE = new Difference();
	
	private Difference()
	{
		super(2);
	}

	@Override
	protected Bounds combineBounds(Bounds[] values)
	{	
		// Interval subtraction: the lowest result pairs the first's lower bound with the second's
		// upper. For example, [1,5] minus [2,3] gives [-2,3].
		return new Bounds(values[0].getLower().minus(values[1].getUpper()),
				values[0].getUpper().minus(values[1].getLower()));
	}

	@Override
	protected Diagram simplify(Diagram ... args)
	{	
		return makeNode(args);
	}

	@Override
	public BigInteger evaluate(BigInteger ... args)
	{
		return args[0].subtract(args[1]);
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory translator, BitVector[] args)
	{
		return args[0].minus(args[1]);
	}

	@Override
	String format(Diagram[] args)
	{
		StringBuilder sb = new StringBuilder("(");
		sb.append(args[0].toString()).append("-").append(args[1].toString()).append(")");
		return sb.toString();
	}
	
	/**
	 * When deserialization uses this hook, INSTANCE replaces the copy, so only one Difference
	 * object exists.
	 */
	private Object readResolve()
	{
		return INSTANCE;
	}
}
