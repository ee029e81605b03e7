/*
 * Reports how a parking-spot search ended as a solve completion event. One constructor records a
 * chosen bin gkey, name and value. The other two record a failure flag and, optionally, whether
 * the current position is acceptable. Fields not set by the chosen constructor keep their defaults
 * of null, 0 or false.
 */
package com.talbero.control.portal.optimization.parking;

import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.io.Serializable;

/**
 * ParkingSpotCompletionEvent indicates the completion of the process of finding
 * and returning a parking spot.
 *
 */
public class ParkingSpotCompletionEvent implements ISolveCompletionEvent {

	private Serializable _binGkey;
	private String _chosenParkingSpot;
	private int _chosenSpotValue;
	private boolean _failedToDeck;
	private boolean _currentPositionOK;

	/**
	 * The failed-to-deck and current-position flags stay false on this success path.
	 */
	public ParkingSpotCompletionEvent(Serializable inBinGkey, String inBinName, int inChosenSpotValue) {
		_binGkey = inBinGkey;
		_chosenParkingSpot = inBinName;
		_chosenSpotValue = inChosenSpotValue;
	}

	public ParkingSpotCompletionEvent(boolean inIsFailToDeck) {
		_failedToDeck = inIsFailToDeck;
	}
	
	public ParkingSpotCompletionEvent(boolean inIsFailToDeck, boolean inCurrentPositionOK) {
		_failedToDeck = inIsFailToDeck;
		_currentPositionOK = inCurrentPositionOK;
	}

	public Serializable getBinGkey() {
		return _binGkey;
	}

	public String getChosenParkingSpot() {
		return _chosenParkingSpot;
	}
	
	public int getChosenSpotValue() {
		return _chosenSpotValue;
	}

	public boolean isFailedToDeck() {
		return _failedToDeck;
	}
	
	public boolean isCurrentPositionOK() {
		return _currentPositionOK;
	}

}
