/*
 * Zero-arity operator holding one BigInteger: its bounds, evaluation, circuit and printed form all
 * come from that value, and its support is always empty. Equality and hashing follow the value, so
 * two Constant objects with equal values are interchangeable as keys.
 */
package cyvavik.dd;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import renvovan.engine.a.BitVector;

class Constant extends NaryOperator
{

	BigInteger value;
	
	public Constant(BigInteger value)
	{
		super(0);
		
		this.value = value;
	}
	
	public BigInteger getValue()
	{
		return value;
	}

	@Override
	public Diagram apply(Diagram... args)
	{
		return makeNode(args);
	}
	
	@Override
	protected Diagram simplify(Diagram ... args)
	{
		return makeNode(args);
	}

	/**
	 * The arguments are ignored; lower and upper bound are both the stored value.
	 */
	@Override
	protected Bounds combineBounds(Bounds[] values)
	{
		return new Bounds(value);
	}

	@Override
	protected Set<FunctionSymbol> combineSupport(List<Set<FunctionSymbol>> sets)
	{
		return Collections.emptySet();
	}

	@Override
	public BigInteger evaluate(BigInteger ... args)
	{
		return value;
	}

	@Override
	BitVector translate(renvovan.engine.a.CircuitFactory translator,
			BitVector[] args)
	{
		return translator.constant(value);
	}

	@Override
	String format(Diagram[] args)
	{
		return value.toString();
	}
	
	/**
	 * Compares values only; this agrees with hashCode, which hashes the same value.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Constant))
			return false;
		
		return value.equals(((Constant)obj).value);
	}
	
	@Override
	public int hashCode()
	{
		return value.hashCode();
	}
}
