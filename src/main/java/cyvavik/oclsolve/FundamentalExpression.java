/*
 * Keeps an expression as a pair of diagrams, a constraint and a value, and builds every derived
 * expression through the subclass factory create, so results keep the concrete type. Free
 * variables, substitution and added constraints act on both diagrams together. Equality compares
 * value diagrams, and the nested builder chooses between two branches by a condition's value,
 * widening to the guarded builder when two builders differ.
 */
package cyvavik.oclsolve;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * An expression held as two diagrams, a constraint and a value. Every combinator here merges the
 * constraints of its operands with and.
 */
abstract class FundamentalExpression<T extends FundamentalExpression<T,?>, U extends WrappedExpression<?,?>> extends AbstractConstrainedExpression<T> implements ObjectExpression<T,U> {
	private Diagram constraint;
	private Diagram expr;
	
	public FundamentalExpression(Diagram constraint, Diagram expr) {
		this.constraint = constraint;
		this.expr = expr;
	}
	
	public abstract T create(Diagram constraint, Diagram expr);
	
	@Override
	public Set<FreeVariable> getFreeVariables() {
		// Value variables come first, then constraint variables; the LinkedHashSet drops
		// duplicates while keeping that order.
		Set<FreeVariable> s = new LinkedHashSet<FreeVariable>(expr.freeVars());
		s.addAll(constraint.freeVars());
		return s;
	}

	@Override
	public Diagram getConstraint() {
		return constraint;
	}

	Diagram getExpression() {
		return expr;
	}
	
	@Override
	public T substitute(Map<FreeVariable,? extends Diagram> substitutions) {
		// The same map is applied to both diagrams, so a variable replaced in the value is also
		// replaced in the constraint.
		return create(constraint.substitute(substitutions), expr.substitute(substitutions));
	}

	@Override
	public T addConstraint(Diagram constraint) {
		// The new constraint is merged with and, as every combinator here does; the value is
		// unchanged.
		return create(getConstraint().and(constraint), getExpression());
	}

	@SuppressWarnings("unchecked")
	@Override
	public BooleanFundamentalExpression isEqualTo(ObjectExpression<?, ?> expr) {
		// guarded expressions perform the comparison themselves
		if (expr instanceof GuardedBasicExpression) return expr.isEqualTo(this);
		// Types match when either class is assignable from the other; otherwise the result is the
		// constant FALSE, for example when a sibling subclass is compared.
		if (getClass().isAssignableFrom(expr.getClass()) || expr.getClass().isAssignableFrom(getClass())) {
			FundamentalExpression<T, ?> other = (FundamentalExpression<T, ?>)expr;
			return new BooleanFundamentalExpression(getConstraint().and(other.getConstraint()), this.expr.equalTo(other.expr));
		}
		return BooleanFundamentalExpression.FALSE;
	}
	
	@Override
	public BooleanFundamentalExpression oclIsNew() {
		return BooleanFundamentalExpression.FALSE;
	}
	
	@Override
	public abstract Conditionable<T> getBuilder();
	
	protected static class FundamentalExpressionBuilder<T extends FundamentalExpression<T,?>> implements Conditionable<T> {

		@SuppressWarnings("unchecked")
		@Override
		public T ifThenElse(BooleanFundamentalExpression condition, T thenBranch, T elseBranch) {
			// The constraint is the condition's constraint and, chosen by the condition's value,
			// the then or else constraint; where the condition is true the result carries
			// thenBranch's constraint and value.
			return thenBranch.create(condition.getConstraint().and(condition.getExpression().ite(thenBranch.getConstraint(), elseBranch.getConstraint())),
					condition.getExpression().ite(thenBranch.getExpression(), elseBranch.getExpression()));
		}

		@SuppressWarnings("unchecked")
		@Override
		public Conditionable<? super T> commonSuperType(Conditionable<?> other) {
			// The same builder instance means the same type; any other pairing is widened to the
			// guarded builder.
			if (this == other) return this;
			return (Conditionable<? super T>)GuardedBasicExpression.GuardedBuilder.INSTANCE;
		}

	}
}
