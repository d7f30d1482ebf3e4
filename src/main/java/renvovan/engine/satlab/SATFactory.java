package renvovan.engine.satlab;

import org.sat4j.minisat.SolverFactory;

/**
 * Factory for generation {@link renvovan.engine.satlab.SATSolver} instances.
 * @see renvovan.engine.satlab.SATSolver
 */
public abstract class SATFactory {
	
	
	/**
	 * A factory that produces pure Java SAT4J solvers.
	 */
	public static final SATFactory DEFAULT = new SATFactory(){
		@Override
		public SATSolver newSolver() {
			// Each call wraps a newly requested SAT4J solver, so two solvers from this factory
			// never share clauses.
			return new DefaultSAT4J(SolverFactory.instance().defaultSolver());
		}
		
		@Override
		public String toString() { return "DefaultSAT4J"; }
	};
	
	/**
	 * A factory that produces light pure Java SAT4J solvers.
	 */
	public static final SATFactory LIGHT = new SATFactory(){
		@Override
		public SATSolver newSolver() {
			return new DefaultSAT4J(SolverFactory.instance().lightSolver());
		}
		@Override
		public String toString() { return "LightSAT4J"; }
	};

	/**
	 * A factory which produces ZChaff solvers.
	 */

	public static final SATFactory ZCHAFF = new SATFactory() {


		@Override
		public SATSolver newSolver() {
			return new ZChaff();
		}
		@Override
		public String toString() {
			return "ZChaff";
		}
	};

	/**
	 * A factory which produces ZChaffMincost solvers.
	 */

	public static final SATFactory ZCHAFF_MINCOST = new SATFactory() {

		@Override
		public SATSolver newSolver() {
			return new ZChaffMincost();
		}

		@Override
		public String toString() {
			return "ZChaffMincost";
		}
	};
	
	/** 
	 * A factory which produces MiniSatProver solvers.
	 */
	public static final SATFactory MINISAT_PROVER = new SATFactory() {

		@Override
		public SATSolver newSolver() {
			return new MiniSatProver();
		}
		@Override
		public String toString() {
			return "MiniSatProver";
		}
	};

	/**
	 * A factory which produces MiniSat solvers, or null if the
	 * MiniSat class cannot be loaded.
	 */
	public static SATFactory MINISAT;

	static {
		// Class.forName initializes the class, so loading can fail with an Error such as a missing
		// native library, not just ClassNotFoundException; catching Throwable covers both.
		boolean minisatExists = true;
		
		try {
			// try to load the MiniSat class to see whether it is on the class path
			Class.forName("renvovan.engine.satlab.MiniSat");
		} catch (Throwable t) { 
			minisatExists = false;
		}	
		
		if (minisatExists) {
			MINISAT = new SATFactory() {


				@Override
				public SATSolver newSolver() {
					return new MiniSat();
				}
				@Override
				public String toString() {
					return "MiniSat";
				}
			};
		} else {
			// MINISAT is null whenever loading fails, so callers must check for null before
			// calling newSolver on it.
			MINISAT = null;
		}
	}

	/**
	 * Protected, so new factories can only be made by subclassing, as the constants above do.
	 */
	protected SATFactory() { }
	
	/**
	 * Returns a new instance of a SATSolver.
	 * @return a new instance of a SATSolver.
	 */
	public abstract SATSolver newSolver();
}
