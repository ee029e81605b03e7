package com.talbero.control.business.ras.autostow.solution;

import com.talbero.control.business.ras.model.RasUnit;
import com.talbero.optimization.rise.dv.AbstractDecisionVariableFactory;
import com.talbero.optimization.rise.dv.DecisionVariable;

public class RasDeckingAssignmentDvFactory extends AbstractDecisionVariableFactory {

	/**
	 * Create a new Factory.
	 * @param inDvIndex Index
	 */
	public RasDeckingAssignmentDvFactory(int inDvIndex, RasUnit inContainerToDeck) {
		// The unit's toString becomes the factory name, so the unit must not be null.
		super(inContainerToDeck.toString(), inDvIndex);
		_containerToDeck = inContainerToDeck;
	}

	/**
	 * Create DV
	 */
	@Override
	public DecisionVariable createDv() {
		// Every variable made here is for the same unit.
		return new RailAutoStowAssignmentDv(_containerToDeck);
	}

	/**
	 * Which container are we deciding where to put?
	 */
	private final RasUnit _containerToDeck;


}
