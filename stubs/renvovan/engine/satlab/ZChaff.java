package renvovan.engine.satlab;

import org.sat4j.minisat.SolverFactory;

/**
 * STAND-IN: the real ZChaff wraps the native zchaff solver through JNI, which cannot be had here. This stand-in
 * hands every call on to a SAT4J solver (see {@link DefaultSAT4J}), so {@link SATFactory}'s
 * constant for it still yields a working {@link AssumptionSolver}.
 */
final class ZChaff extends DefaultSAT4J {

	ZChaff() {
		super(SolverFactory.instance().defaultSolver());
	}
}
