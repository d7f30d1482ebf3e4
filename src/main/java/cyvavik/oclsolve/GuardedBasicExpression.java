package cyvavik.oclsolve;

import java.math.BigInteger;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import cyvavik.dd.Diagram;
import cyvavik.dd.FreeVariable;

/**
 * Guarded value expression for OCL classes. Represents an object
 * variable by a guarded sequence of of concrete types
 * values. Guards are boolean expressions that denotes 
 * under wich condition the concrete type value contribut
 * to the result expression.
 */
class GuardedBasicExpression extends AbstractConstrainedExpression<GuardedBasicExpression>
	implements ObjectExpression<GuardedBasicExpression, GuardedOclExpression>{
	
	/**
	 * Maps each concrete part to the guard under which it is the value; evaluate depends on the
	 * map's iteration order.
	 */
	private Map<ObjectExpression<?,?>, BooleanFundamentalExpression> parts;

	public GuardedBasicExpression(Map<ObjectExpression<?,?>, BooleanFundamentalExpression> parts) {
		// The given map itself is stored, so later changes to it are visible here.
		this.parts = parts;
	}

	/**
	 * Create OCL expression that adds invalidity status to this basic expression.
	 */
	@Override
	public GuardedOclExpression createOclExpression(BooleanFundamentalExpression condition, 
			BooleanFundamentalExpression invalidity) {
		return new GuardedOclExpression(condition, invalidity, this);
	}

	/**
	 * Completely descend into ths expression. Looks for all subexpressions
	 * and their gards.
	 * @return a set of all free variables
	 */
	@Override
	public Set<FreeVariable> getFreeVariables() {
		Set<FreeVariable> result = new LinkedHashSet<FreeVariable>();
		// Variables of parts and guards are both collected; the LinkedHashSet keeps first-seen
		// order and drops duplicates.
		for (ObjectExpression<?, ?> objPart: parts.keySet()) {
			result.addAll(objPart.getFreeVariables());
			BooleanFundamentalExpression guard = parts.get(objPart);
			result.addAll(guard.getFreeVariables());
		}
		return result;
	}

	/**
	 * Evaluates the expression with the interpreter engine. Chooses
	 * the first sequence element of the guarded expression that
	 * is evaluated to true and returns its value.
	 * @return an object instance or Integer 0 (the null value) if no guard
	 * was evaluated to true.
	 */
	@Override
	public Object evaluate(Map<FreeVariable, BigInteger> valueMap) {
		// Guards are tried in map order; if several hold, the earliest part decides the value.
		for (ObjectExpression<?, ?> objPart: parts.keySet()) {
			BooleanFundamentalExpression guard = parts.get(objPart);
			if (guard.evaluate(valueMap)) {
				return objPart.evaluate(valueMap);
			}
		}
		// return null object
		return 0;
	}

	/**
	 * Substitutes free variables in this expression.
	 * @param subst maps variables to expressions used for the free variables
	 */
	@Override
	public GuardedBasicExpression substitute(Map<FreeVariable, ? extends Diagram> subst) {
		Map<ObjectExpression<?, ?>, BooleanFundamentalExpression> newParts = 
				new LinkedHashMap<ObjectExpression<?, ?>, BooleanFundamentalExpression>();
		for (ObjectExpression<?, ?> objPart: parts.keySet()) {
			ObjectExpression<?, ?> newPart = objPart.substitute(subst);
			BooleanFundamentalExpression guard = parts.get(objPart);
			BooleanFundamentalExpression newGuard = guard.substitute(subst);
			// If two parts become equal keys after substitution, the later put replaces the
			// earlier guard.
			newParts.put(newPart, newGuard);
		}
		return new GuardedBasicExpression(newParts);
	}

	/**
	 * Combines the constraints of all guards and subexpressions. <br/>
	 * For parts P1..Pn with guards G1..Gn, the constraint of each guard GI
	 * is combined with the constraint of PI for the case that GI holds.
	 */
	@Override
	public Diagram getConstraint() {
		Diagram basicConstraint = Diagram.TRUE;
		for (ObjectExpression<?, ?> objPart: parts.keySet()) {
			BooleanFundamentalExpression guard = parts.get(objPart);
			Diagram partConstraint = guard.getConstraint().and(
					guard.getExpression().not().or(objPart.getConstraint()));
			basicConstraint = basicConstraint.and(partConstraint);
		}
		return basicConstraint;
	}

	/**
	 * Add concitional constraint to all subexpressions.
	 * @param add the constraint to add
	 */
	@Override
	public GuardedBasicExpression addConstraint(Diagram add) {
		Map<ObjectExpression<?, ?>, BooleanFundamentalExpression> newParts =
				new LinkedHashMap<ObjectExpression<?, ?>, BooleanFundamentalExpression>();
		for (ObjectExpression<?, ?> objPart: parts.keySet()) {
			// The constraint goes into both the part and its guard.
			ObjectExpression<?, ?> newPart = objPart.addConstraint(add);
			BooleanFundamentalExpression guard = parts.get(objPart);
			BooleanFundamentalExpression constrainedPart = guard.addConstraint(add);
			newParts.put(newPart, constrainedPart);
		}
		return new GuardedBasicExpression(newParts);
	}

	/**
	 * Check if the expression is for a new instance by 
	 * checking all parts. Returns true if a part whose guard
	 * evaluates to true is new.
	 */
	@Override
	public BooleanFundamentalExpression oclIsNew() {
		// An empty part map yields FALSE, so the result is new only if some guarded part is new.
		BooleanFundamentalExpression result = BooleanFundamentalExpression.FALSE;
		for (ObjectExpression<?, ?> objPart: parts.keySet()) {
			BooleanFundamentalExpression guard = parts.get(objPart);
			result = result.or(guard.and(objPart.oclIsNew()));
		}
		return result;
	}

	/**
	 * Computes if the current expression is equal to another expression.
	 * Parts without a type compatible counterpart must have a false guard.
	 */
	@Override
	public BooleanFundamentalExpression isEqualTo(ObjectExpression<?, ?> other) {
		Map<ObjectExpression<?, ?>, BooleanFundamentalExpression> otherParts;
		// A non-guarded operand is treated as a single part under guard TRUE.
		if (other instanceof GuardedBasicExpression) {
			otherParts = ((GuardedBasicExpression)other).parts;
		} else {
			otherParts = Collections.singletonMap(other, BooleanFundamentalExpression.TRUE);
		}
		// With no parts the result stays TRUE.
		BooleanFundamentalExpression result = BooleanFundamentalExpression.TRUE;
		// Each own part is compared only with the first type-compatible part of the other side;
		// later compatible parts are not checked.
		for (ObjectExpression<?, ?> myObjPart: parts.keySet()) {
			boolean typeCompatible = false;
			for (ObjectExpression<?,?> theirObjPart : otherParts.keySet()) {
				if (myObjPart.getClass().isAssignableFrom(theirObjPart.getClass()) ||
						theirObjPart.getClass().isAssignableFrom(myObjPart.getClass())) {
					result = result.and(parts.get(myObjPart).not().
							or(myObjPart.isEqualTo(theirObjPart)));
					typeCompatible = true;
					break;
				}
			}
			// A part with no compatible counterpart forces its guard false for equality to hold.
			if (!typeCompatible) {
				result = result.and(parts.get(myObjPart).not());
			}
		}
		return result;
	}

	@Override
	public Conditionable<ObjectExpression<?, ?>> getBuilder() {
		return GuardedBuilder.INSTANCE;
	}
	
	static class GuardedBuilder implements Conditionable<ObjectExpression<?, ?>> {
		
		/**
		 * Stateless shared instance; commonSuperType returns it for any other builder.
		 */
		public static final GuardedBuilder INSTANCE = new GuardedBuilder();
		
		private GuardedBuilder() {
		}

		@Override
		public ObjectExpression<?, ?> ifThenElse(BooleanFundamentalExpression condition,
				ObjectExpression<?, ?> thenExpr, ObjectExpression<?, ?> elseExpr) {
			Map<ObjectExpression<?, ?>, BooleanFundamentalExpression> thenParts;
			if (thenExpr instanceof GuardedBasicExpression) {
				thenParts = ((GuardedBasicExpression)thenExpr).parts;
			} else {
				thenParts = Collections.singletonMap(thenExpr, BooleanFundamentalExpression.TRUE);
			}
			Map<ObjectExpression<?, ?>, BooleanFundamentalExpression> elseParts;
			if (elseExpr instanceof GuardedBasicExpression) {
				elseParts = ((GuardedBasicExpression)elseExpr).parts;
			} else {
				elseParts = Collections.singletonMap(elseExpr, BooleanFundamentalExpression.TRUE);
			}
			
			// Working copies track which parts are not yet merged, while the originals are still
			// read for guards.
			Set<ObjectExpression<?, ?>> thenParts2 = new LinkedHashSet<ObjectExpression<?, ?>>(thenParts.keySet());
			Set<ObjectExpression<?, ?>> elseParts2 = new LinkedHashSet<ObjectExpression<?, ?>>(elseParts.keySet());
			Map<ObjectExpression<?, ?>, BooleanFundamentalExpression> newParts = 
					new LinkedHashMap<ObjectExpression<?, ?>, BooleanFundamentalExpression>();
			
			for (ObjectExpression<?, ?> thenPart : thenParts.keySet()) {
				for (ObjectExpression<?, ?> elsePart : elseParts.keySet()) {
					// Parts merge when either class is assignable from the other; the inner loop
					// walks all else parts, so one else part can merge with several then parts.
					if (thenPart.getClass().isAssignableFrom(elsePart.getClass()) ||
							elsePart.getClass().isAssignableFrom(thenPart.getClass())) {
						
						ObjectExpression<?, ?> newPart = (ObjectExpression<?, ?>) condition.ifThenElse(thenPart, elsePart);
						BooleanFundamentalExpression newGuard = BooleanFundamentalExpression.BUILDERINSTANCE.
								ifThenElse(condition, thenParts.get(thenPart), elseParts.get(elsePart));
						newParts.put(newPart, newGuard);

						/* Remove parts that are now integrated into mixed part */
						thenParts2.remove(thenPart);
						elseParts2.remove(elsePart);
						break;
					}
				}
			}
			
			// Unmerged then-parts can hold only when the condition holds, unmerged else-parts only
			// when it fails.
			for (ObjectExpression<?, ?> p: thenParts2) {
				newParts.put(p, thenParts.get(p).and(condition));
			}
			for (ObjectExpression<?, ?> p: elseParts2) {
				newParts.put(p, elseParts.get(p).and(condition.not()));
			}
			return new GuardedBasicExpression(newParts);
		}

		@Override
		public Conditionable<ObjectExpression<?, ?>> commonSuperType(Conditionable<?> other) {
			// All object expressions share this builder, so it serves as common type for any
			// pairing.
			return this;
		}
	
	}

}
