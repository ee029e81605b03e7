/*
 * A train as a positionable, keeping the rail cars registered through the SimRailCar constructor
 * and a list of POWs; getAssignedPows returns the field's list itself, so callers change it
 * directly.
 */
package com.talbero.control.simulation.automation.model;

import java.util.ArrayList;
import java.util.List;

public class SimTrain extends SimPositionable {

	public SimTrain(String inRailId) {
		super(inRailId);
	}

	public List<SimPOW> getAssignedPows() {
		return _assignedPows;
	}

	public void assignRailcar(SimRailCar inRailCar) {
		_assignedRailcars.add(inRailCar);
	}
	private List<SimPOW>		_assignedPows = new ArrayList<>();
	private List<SimRailCar>	_assignedRailcars = new ArrayList<>();

}
