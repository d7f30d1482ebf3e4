package renvovan.engine.a;

/**
 * The kinds of gates.
 */
public enum GateKind {
	/** negation of one input */
	NOT,
	/** and of the inputs */
	AND,
	/** or of the inputs */
	OR;
}
