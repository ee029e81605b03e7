/*
 * A reposition instruction: getFromLocation returns the destination, so its origin and destination
 * are the same current location.
 */
package com.talbero.control.simulation.automation.model;

public class SimReposition extends SimInstruction {
	public SimReposition(String inId) {
		super(inId);
	}

	private void setFromLocation(SimBin inFromLocation) {
		_fromLocation = inFromLocation;
	}

	@Override
	public SimBin getFromLocation() {
		return getToLocation();
	}

	private SimBin _fromLocation;
}
