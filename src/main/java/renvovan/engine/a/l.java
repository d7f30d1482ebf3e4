package renvovan.engine.a;

/**
 * The kinds of gates.
 */
public enum l {
	/** negation of one input */
	a,
	/** and of the inputs */
	b,
	/** or of the inputs */
	c;
}
