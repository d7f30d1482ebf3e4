/*
 * Runs the same small clause sets through a solver from each SATFactory constant, cast to
 * AssumptionSolver, and checks variable counts, models, unsatisfiability and assumptions that last
 * for one call.
 */
package renvovan.engine.satlab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SATFactoryTest {

	private static final SATFactory[] ALL = { SATFactory.DEFAULT, SATFactory.LIGHT, SATFactory.ZCHAFF,
			SATFactory.ZCHAFF_MINCOST, SATFactory.MINISAT_PROVER, SATFactory.MINISAT };

	/** Every factory constant gives a solver that solves with and without assumptions. */
	@Test
	public void everyFactorySolvesWithAndWithoutAssumptions() {
		for (SATFactory factory : ALL) {
			AssumptionSolver solver = (AssumptionSolver) factory.newSolver();
			solver.addVariables(2);
			solver.addVariables(1);
			// addVariables adds to the count, so 2 + 1 gives three variables, numbered from 1.
			assertEquals(factory.toString(), 3, solver.numberOfVariables());
			// (1 or 2), (1 -> 3), not (2 and 3)
			solver.addClause(new int[] { 1, 2 });
			solver.addClause(new int[] { -1, 3 });
			solver.addClause(new int[] { -2, -3 });

			assertTrue(factory.toString(), solver.solve(new int[0]));
			boolean v1 = solver.valueOf(1), v2 = solver.valueOf(2), v3 = solver.valueOf(3);
			assertTrue(factory.toString(), (v1 || v2) && (!v1 || v3) && !(v2 && v3));

			// Assuming not 3 forces 1 to be false by the second clause, so 2 must be true.
			assertTrue(factory.toString(), solver.solve(new int[] { -3 }));
			assertEquals(factory.toString(), "false true false",
					solver.valueOf(1) + " " + solver.valueOf(2) + " " + solver.valueOf(3));
			// Assuming 1 forces 3, which conflicts with 2.
			assertFalse(factory.toString(), solver.solve(new int[] { 1, 2 }));
			// assumptions hold for one call only
			assertTrue(factory.toString(), solver.solve(new int[] { 1 }));
			assertTrue(factory.toString(), solver.valueOf(3) && !solver.valueOf(2));
		}
	}

	@Test
	public void unsatisfiableClausesHaveNoModel() {
		for (SATFactory factory : ALL) {
			AssumptionSolver solver = (AssumptionSolver) factory.newSolver();
			solver.addVariables(2);
			solver.addClause(new int[] { 1, 2 });
			solver.addClause(new int[] { 1, -2 });
			solver.addClause(new int[] { -1, 2 });
			// The first three clauses force 1 and 2 both true, and the fourth forbids that.
			assertTrue(factory.toString(), solver.solve(new int[0]));
			solver.addClause(new int[] { -1, -2 });
			assertFalse(factory.toString(), solver.solve(new int[0]));
			assertFalse(factory.toString(), solver.solve(new int[] { -1 }));
		}
	}
}
