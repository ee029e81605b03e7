/*
 * Pairs one crane with one move and records the sequence number and time slot it was scheduled in;
 * all four values are fixed at construction. BasicRtgModel builds these in assignMove, with
 * sequences from 1, and in setCurrentMove, with sequence and slot both 0.
 */
package com.talbero.control.portal.optimization.rtg.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

public class BasicRtgAssignment implements IRtgAssignment, Serializable {
	private final IRtgCrane _rtgCrane;
	private final IRtgMove _rtgMove;
	private final int _sequence;
	private final int _timeSlot;

	public BasicRtgAssignment(IRtgCrane inRtgCrane, IRtgMove inRtgMove, int inSequence, int inTimeSlot) {
		_rtgCrane = inRtgCrane;
		_rtgMove = inRtgMove;
		_sequence = inSequence;
		_timeSlot = inTimeSlot;
	}

	@Override
	public int getTimeSlot() {
		return _timeSlot;
	}

	@Override
    public IRtgCrane getCrane() {
		return _rtgCrane;
	}
	
	@Override
    public Collection<IRtgMove> getMoves() {
		// Collections.singleton gives an immutable one-element set, so no moves can be added
		// through this view.
		return Collections.singleton(_rtgMove);
	}

	@Override
    public int getSequence() {
		return _sequence;
	}

	@Override
	public IRtgMove getMove() {
		return _rtgMove;
	}

	@Override
	public String toString() {
		return "BasicRtgAssignment{" +
				" seq=" + _sequence +
				", timeslot=" + _timeSlot +
				", crane=" + _rtgCrane +
				", move=" + _rtgMove +
				'}';
	}
}
