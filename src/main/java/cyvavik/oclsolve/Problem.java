/*
 * Builds one solver query by conjoining diagrams into a single constraint, plus an optional
 * integer objective, then passes both with the timeout to an IncrementalSolver. Each add call only
 * narrows the constraint, and unsupported expression types add FALSE, so no solution can exist.
 */
package cyvavik.oclsolve;

import java.io.Serializable;

import cyvavik.dd.Diagram;
import cyvavik.dd.IncrementalSolver;

public class Problem implements Serializable {
	
	private Diagram constraint = Diagram.TRUE;
	
	/**
	 * Stays FALSE until minimize sets it; only the last call to minimize or maximize counts.
	 */
	private Diagram objective = Diagram.FALSE;
	
	private Integer timeout;
	
	public void addConstraint(BooleanExpression expr) {
		if (!(expr instanceof OclBooleanExpression)) {
			conjoinConstraint(Diagram.FALSE);
			return;
		}
		OclBooleanExpression bexpr = (OclBooleanExpression)expr;
		addBasicExpression(bexpr.getBasicExpression());
		// The expression is required to be both true and defined.
		addBasicExpression(bexpr.basicIsUndefined().not());
	}
	
	public void addQuery(Expression query) {
		// The cast throws ClassCastException for a query that does not implement OclExpression.
		OclExpression<?> qexpr = (OclExpression<?>)query;
		conjoinConstraint(qexpr.getConstraint());
		addBasicExpression(qexpr.basicIsUndefined().not());
	}
	
	public void minimize(IntegerExpression expr) {
		if (!(expr instanceof IntegerExpressionImpl)) {
			conjoinConstraint(Diagram.FALSE);
			return;
		}
		addQuery(expr);
		objective = ((IntegerExpressionImpl)expr).getBasicExpression().getExpression();
	}
	
	public void maximize(IntegerExpression expr) {
		// Maximizing x is done as minimizing -x.
		minimize(expr.minus());
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
	
	public boolean solve() {
		IncrementalSolver solver = new IncrementalSolver();
		return solver.holds(constraint, objective, timeout);
	}

	void addBasicExpression(BooleanFundamentalExpression expr) {
		conjoinConstraint(expr.getConstraint());
		conjoinConstraint(expr.getExpression());
	}
	
	void conjoinConstraint(Diagram constraint) {
		this.constraint = this.constraint.and(constraint);
	}
	
}
