package cyvavik.dd;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A visitor that replaces subdiagrams according to a map
 * 
 */
class Substitution extends Visitor<Diagram> {

	private Map<? extends Diagram, ? extends Diagram> substitutionMap;
	
	/**
	 * Constructs a new substitution visitor with the given substitution map.
	 * 
	 * @ensures this.substitutionMap' = substitutionMap
	 */
	Substitution(Map<? extends Diagram, ? extends Diagram> substitutionMap) {
		// The map is kept as passed, not copied.
		this.substitutionMap = substitutionMap;
	}
	
	/**
	 * Returns the mapped diagram if present, else the operator applied to the
	 * substituted arguments.
	 */
	@Override
	public Diagram visitApplication(Application n) {
		// A mapped application is replaced whole, and its arguments are not visited.
		Diagram ret = substitutionMap.get(n);
		if (ret != null)
			return ret;
		else {
			Diagram[] args = new Diagram[n.getArgs().length];
			for (int i = 0; i < args.length; i++)
				args[i] = (compute(n.getArgs()[i]));
			// Rebuilt through the operator with the substituted arguments.
			return n.getHead().apply(args);
		}
	}
	
	/**
	 * return the diagram associated with key if present
	 */
	@Override
	public Diagram visitFreeVariable(FreeVariable var) {
		Diagram ret = substitutionMap.get(var);
		if (ret != null) {
			return ret;
		} else {
			return var;
		}
	}

	
	/**
	 * return the diagram associated with key if present
	 */
	@Override
	public Diagram visitIntVariable(IntVariable n) {
		Diagram ret = substitutionMap.get(n);
		if (ret != null)
			return ret;
		else
			return n;
	}													

	/**
	 * Returns the mapped diagram if present. Otherwise substitutes the range
	 * bounds, rebuilds the level 1 range node if they changed, shifts the
	 * entries that occur in the body up by one level and quantifies the
	 * substituted body again.
	 */
	@Override
	public Diagram visitQuantified(QuantifierNode n) {
		Diagram ret = substitutionMap.get(n);
		if (ret != null)
			return ret;
		else {
			// Substitute left and right nodes
			Map<Diagram, Diagram> map = new LinkedHashMap<Diagram, Diagram>();
			// Stays true while the body can be handled by this visitor unchanged.
			boolean sameRangeMap = true;

			Diagram left = (compute(n.getLow()));
			Diagram right = (compute(n.getHigh()));
			// recreate range node after
			if (left != n.getLow() || right != n.getHigh()) {
				sameRangeMap = false;
				IntVariable nodeRange = Diagram.levelNode(1, left, right);
				map.put(n.declaration(), nodeRange);
			}

			// increment all levels by 1
			Set<? extends Integer> support = n.getBody().support();
			for (Map.Entry<? extends Diagram, ? extends Diagram> diagramEntry: substitutionMap.entrySet()) {
				Diagram key = diagramEntry.getKey();
				if(support.contains(key.structuralHash())) {
					Diagram keyInc = key.shift(1); 
					Diagram value = diagramEntry.getValue();
					Diagram valueInc = value.shift(1);
					map.put(keyInc, valueInc);
					if (sameRangeMap && (key != keyInc || value != valueInc))
						sameRangeMap = false;
				}
			}
			// Reuses this visitor only when no range node was rebuilt and no shift changed a key
			// or a value.
			Substitution substitution = (sameRangeMap) ? this : new Substitution(map);
			Diagram body = (substitution.compute(n.getBody()));
			// Quantified again so that empty ranges and an unused bound level simplify as in
			// quantify.
			return body.quantify(n.getQuantifier(), left, right);
		}
	}

	@Override
	public Diagram visitConditional(IteNode ite) {
		Diagram ret = substitutionMap.get(ite);
		if (ret != null)
			return ret;
		else {
			// Rebuilt through ite, so a constant condition or identical branches collapse.
			return (compute(ite.condition())).ite(
					(compute(ite.thenBranch())), 
					(compute(ite.elseBranch())));
		}
	}

}
