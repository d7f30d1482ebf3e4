/*
 * Registers attributes and associations by id, creating each in two forms through a
 * PropertyFactory, a main one and an opposite one. Both maps keep insertion order, and
 * addToProblem adds every main property before any opposite one.
 */
package cyvavik.oclsolve;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyContainer<PID, CID> implements Declaration {

	/**
	 * Marked transient; the factory is only needed while properties are being created.
	 */
	private transient PropertyFactory<CID> factory;

	private Map<PID, Property> mainProperties = new LinkedHashMap<PID, Property>();

	private Map<PID, Property> oppositeProperties = new LinkedHashMap<PID, Property>();

	public PropertyContainer(ClassifierFactory<CID> classifierFactory) {
		factory = new PropertyFactory<CID>(classifierFactory);
	}

	public Property getProperty(PID propertyId, boolean main) {
		if (main)
			return mainProperties.get(propertyId);
		return oppositeProperties.get(propertyId);
	}

	public void addAttribute(PID id, CID owner, Classifier<?> type, boolean constrained) {
		// A repeated id is ignored, keeping the first registration.
		if (mainProperties.containsKey(id))
			return;

		Property prop = factory.createAttribute(owner, type, true, true);
		mainProperties.put(id, prop);

		// The opposite form passes main=false and the caller's constrained flag, whereas the main
		// form passes true for both.
		prop = factory.createAttribute(owner, type, false, constrained);
		oppositeProperties.put(id, prop);
	}

	public void addAssociation(PID headId, PID tailId, CID head, Multiplicity headMultiplicity, CID tail,
			Multiplicity tailMultiplicity, boolean constrained) {
		// Only the head id is checked, so a known head id skips the whole association, tail
		// included.
		if (mainProperties.containsKey(headId))
			return;

		List<Property> props;
		props = factory.createAssociation(head, headMultiplicity, tail, tailMultiplicity, true, true);
		// createAssociation returns the head end first and the tail end second.
		mainProperties.put(headId, props.get(0));
		mainProperties.put(tailId, props.get(1));

		props = factory.createAssociation(head, headMultiplicity, tail, tailMultiplicity, false, constrained);
		oppositeProperties.put(headId, props.get(0));
		oppositeProperties.put(tailId, props.get(1));
	}

	@Override
	public void addToProblem(Problem p) {
		for (Property prop : mainProperties.values()) {
			prop.addToProblem(p);
		}
		for (Property prop : oppositeProperties.values()) {
			prop.addToProblem(p);
		}
	}
}
