package renvovan.engine.satlab;

import org.sat4j.minisat.SolverFactory;

/**
 * STAND-IN: the real MiniSatProver wraps the native MiniSat solver that also produces proofs through JNI, which cannot be had here. This stand-in
 * hands every call on to a SAT4J solver (see {@link DefaultSAT4J}), so {@link SATFactory}'s
 * constant for it still yields a working {@link AssumptionSolver}.
 */
final class MiniSatProver extends DefaultSAT4J {

	MiniSatProver() {
		super(SolverFactory.instance().defaultSolver());
	}
}
