package renvovan.engine.a;

/**
 * A two's-complement integer made from its bits, least significant first; the last is the sign.
 */
public final class ArrayBitVector extends BitVector {

	/**
	 * Makes the integer of the given bits of the given factory's circuit.
	 */
	public ArrayBitVector(CircuitFactory factory, BooleanValue[] bits) {
		super(factory, bits.clone());
	}
}
