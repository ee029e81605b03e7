/*
 * Base for simulated instructions: the destination is the inherited current location, each
 * subclass supplies the origin, and an instruction may be tied to one SimAssignment.
 */
package com.talbero.control.simulation.automation.model;

public abstract class SimInstruction extends SimPositionable {

	public SimInstruction(String inId) {
		super(inId);
	}

	public SimAssignment getCheAssignment() {
		return _cheAssignment;
	}

	public void setCheAssignment(SimAssignment inCheAssignment) {
		_cheAssignment = inCheAssignment;
	}

	public abstract SimBin getFromLocation();

	public SimBin getToLocation() {
		return getLocation();
	}

	private SimAssignment _cheAssignment;
}
