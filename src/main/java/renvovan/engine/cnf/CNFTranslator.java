package renvovan.engine.cnf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import renvovan.engine.a.BooleanVariable;
import renvovan.engine.a.GateKind;
import renvovan.engine.a.BooleanValue;
import renvovan.engine.a.BooleanConstant;
import renvovan.engine.satlab.SATFactory;
import renvovan.engine.satlab.SATSolver;

/**
 * Translates a circuit into clauses of a SAT solver.
 */
public final class CNFTranslator {

	private CNFTranslator() {
	}

	/**
	 * Returns a new solver of the given factory holding the circuit of formula as clauses, with
	 * formula asserted true. Solver variables 1..numberOfVariables are the circuit's own
	 * variables (which must all be numbered within that range); each and / or gate gets a fresh
	 * variable above them and the clauses that make it equal to its gate (Tseitin), so the models
	 * of the solver, read on the circuit's variables, are exactly those of formula.
	 */
	public static SATSolver translate(BooleanValue formula, SATFactory factory, int numberOfVariables) {
		SATSolver solver = factory.newSolver();
		Map<BooleanValue, Integer> labels = new IdentityHashMap<BooleanValue, Integer>();
		List<int[]> clauses = new ArrayList<int[]>();
		int next = numberOfVariables;

		if (formula == BooleanConstant.FALSE)
			clauses.add(new int[0]);
		else if (formula != BooleanConstant.TRUE) {
			Deque<BooleanValue> stack = new ArrayDeque<BooleanValue>();
			stack.push(formula);
			// post-order without recursion: a gate is labelled once all its inputs are
			while (!stack.isEmpty()) {
				BooleanValue top = stack.peek();
				if (labels.containsKey(top)) {
					stack.pop();
					continue;
				}
				if (top instanceof BooleanVariable) {
					labels.put(top, ((BooleanVariable) top).label());
					stack.pop();
					continue;
				}
				boolean ready = true;
				for (int i = 0; i < top.size(); i++) {
					if (!labels.containsKey(top.input(i))) {
						stack.push(top.input(i));
						ready = false;
					}
				}
				if (!ready)
					continue;
				stack.pop();
				if (top.kind() == GateKind.NOT) {
					labels.put(top, -labels.get(top.input(0)));
					continue;
				}
				int v = ++next;
				labels.put(top, v);
				// and: v implies each input, all inputs imply v; or: each input implies v, v
				// implies some input
				int sign = top.kind() == GateKind.AND ? 1 : -1;
				int[] big = new int[top.size() + 1];
				big[0] = sign * v;
				for (int i = 0; i < top.size(); i++) {
					int in = labels.get(top.input(i));
					clauses.add(new int[] { -sign * v, sign * in });
					big[i + 1] = -sign * in;
				}
				clauses.add(big);
			}
			clauses.add(new int[] { labels.get(formula) });
		}

		solver.addVariables(next);
		for (int[] clause : clauses)
			solver.addClause(clause);
		return solver;
	}
}
