/*
 * A reversible move that unassigns one job in the CraneAssignmentDv found at a given position of
 * the decision state. executeMove saves the job's crane and time slot and then clears the job. If
 * that slot is now empty and some job sits in a later slot, it removes the slot so later jobs move
 * down by one. undoMove reinserts a removed slot before reassigning the job, so it must follow
 * executeMove on the same state.
 */
package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;

public class SingleUnassignMove implements Move
{

	final int _dvIndex;
	int _jobIndex;
	//these members represent the state to which the job will be reassigned if this move is undone
	
	private int _craneIndex;
	private int _timeSlot;
	/**
	 * Set by executeMove so that undoMove knows whether the slot has to be inserted back before
	 * the job can return to it.
	 */
	private boolean _timeSlotRemoved;
	
	SingleUnassignMove(int inDvIndex, int inJobIndex)
	{
		_dvIndex = inDvIndex;
		_jobIndex = inJobIndex;
	}
	
	@Override
	public void executeMove(final DecisionState inState)
	{
		CraneAssignmentDv dv = (CraneAssignmentDv) inState.get(_dvIndex);
		CraneAssignmentDv.Assignment assignment = dv.getAssignment(_jobIndex);
		
		//record assignment state for undo
		_craneIndex = assignment.getAssignedCrane();
		_timeSlot = assignment.getAssignedTimeSlot();
		dv.clearAssignment(_jobIndex);
				
		_timeSlotRemoved = false;
		//Remove time slots when possible
		if(dv.isTimeSlotEmpty(_timeSlot) && dv.isAnyJobAfter(_timeSlot))
		{
			_timeSlotRemoved = true;
			dv.removeTimeSlot(_timeSlot);
		}
	}

	@Override
	public void undoMove(final DecisionState inState)
	{
		CraneAssignmentDv dv = (CraneAssignmentDv) inState.get(_dvIndex);
		if(_timeSlotRemoved)
		{
			dv.insertTimeSlot(_timeSlot);
		}
		
		dv.assignToEmpty(_jobIndex, _craneIndex, _timeSlot);
	}
	
	public int getDvIndex()
	{
		return _dvIndex;
	}
	
	public int getJobIndex()
	{
		return _jobIndex;
	}
	
	public int getCraneIndex()
	{
		return _craneIndex;
	}
	
	public int getTimeSlot()
	{
		return _timeSlot;
	}

	@Override
	public String toString()
	{
		return "SingleUnassignMove{" +
				   "_dvIndex=" + _dvIndex +
				   ", _jobIndex=" + _jobIndex +
				   '}';
	}
}
