/*
 * A rail car tied to one SimTrain: the constructor adds the car to the train's railcar list, so
 * the train must be non-null, and each construction adds one entry.
 */
package com.talbero.control.simulation.automation.model;

public class SimRailCar extends SimPositionable {

	public SimRailCar(String inRailCarId, SimTrain inAssociatedTrain) {
		super(inRailCarId);
		_associatedTrain = inAssociatedTrain;
		_associatedTrain.assignRailcar(this);
	}

	public SimTrain getAssociatedTrain() {
		return _associatedTrain;
	}

	private SimTrain		_associatedTrain;
}
