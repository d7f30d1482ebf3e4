/*
 * Builds the encoded properties for class attributes and for associations between two classes. For
 * an association, each end's class type takes uniqueness derived from both multiplicities, each
 * end is encoded against the opposite class, and when constrained is false an inverse condition
 * ties the two ends together before each end's multiplicity is applied.
 */
package cyvavik.oclsolve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class PropertyFactory<CID> {
	
	private final ClassifierFactory<CID> classifierFactory;

	public PropertyFactory(ClassifierFactory<CID> classifierFactory) {
		this.classifierFactory = classifierFactory;
	}

	public Property createAttribute(CID owner, Classifier<?> type, boolean main,
			boolean constrained) {
		ClassEncoding.AbstractTypeClassifier ownerType = classifierFactory.findEncoding(owner);
		// Encoded against the owner with an empty visited set; the type must be a
		// CardinalityClassifier or the cast throws.
		ClassExpressionEncoding<?> range = ((CardinalityClassifier)type).encode(ownerType, Collections.<ClassExpressionEncoding<?>>emptySet(), constrained, classifierFactory.getClassEncoding());
		return new AssociationProperty(range, ownerType.instancesWhere(main));
	}

	public List<Property> createAssociation(CID head, Multiplicity headMultiplicity, CID tail,
			Multiplicity tailMultiplicity, boolean main, boolean constrained) {

		ClassEncoding.AbstractTypeClassifier headClass = classifierFactory.findEncoding(head);
		ClassEncoding.AbstractTypeClassifier tailClass = classifierFactory.findEncoding(tail);
		
		// Each class type takes the other end's bounds and ordering, with uniqueness from
		// isCompatible, so headType is built from tailMultiplicity's bounds.
		CardinalityClassifier headType = (CardinalityClassifier)classifierFactory.getClassType(head, withUniqueness(tailMultiplicity, headMultiplicity));
		CardinalityClassifier tailType = (CardinalityClassifier)classifierFactory.getClassType(tail, withUniqueness(headMultiplicity, tailMultiplicity));

		Set<ClassExpressionEncoding<?>> visited = Collections.emptySet();
		// The ends are crossed: the tail type is encoded relative to the head class, and the head
		// type relative to the tail class.
		ClassExpressionEncoding<?> tailVar = tailType.encode(headClass, visited, constrained, classifierFactory.getClassEncoding());
		ClassExpressionEncoding<?> headVar = headType.encode(tailClass, visited, constrained, classifierFactory.getClassEncoding());

		AssociationProperty headCollection = new AssociationProperty(tailVar, headClass.instancesWhere(main));
		AssociationProperty tailCollection = new AssociationProperty(headVar, tailClass.instancesWhere(main));

		if (!constrained) {
			BooleanFundamentalExpression inverseCondition;
			// Compatible ends are linked by inclusion in both directions; otherwise equality of
			// the bags is required.
			if (isCompatible(headMultiplicity, tailMultiplicity))
				inverseCondition = headCollection.forAllIncluded(tailCollection).and(tailCollection.forAllIncluded(headCollection));
			else 
				inverseCondition = tailCollection.forAllEqualBags(headCollection);

			// The same condition constrains both ends.
			headCollection = headCollection.withConstraint(inverseCondition);
			tailCollection = tailCollection.withConstraint(inverseCondition);
		}

		List<Property> result = new ArrayList<Property>();
		result.add(headCollection.applyMultiplicity(headMultiplicity));
		result.add(tailCollection.applyMultiplicity(tailMultiplicity));

		return result;
	}

	private static boolean isCompatible(Multiplicity a, Multiplicity b) {
		// True unless neither side is unique and both lower bounds exceed 1; for example two
		// non-unique ends with lower bound 2 are incompatible.
		if (a.isUnique())
			return true;
		if (a.getLower() <= 1)
			return true;
		if (b.isUnique())
			return true;
		if (b.getLower() <= 1)
			return true;
		return false;
	}

	private static Multiplicity withUniqueness(Multiplicity destination, Multiplicity source) {
		boolean unique = isCompatible(source, destination);
		return new Multiplicity(destination.getLower(), destination.getUpper(), destination.isOrdered(), unique);
	}

}
