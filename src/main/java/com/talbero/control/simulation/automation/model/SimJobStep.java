/*
 * Tracks the timing of one step of a SimAssignment. The estimated start, estimated duration and
 * wait time combine into an estimated end time, and the actual end and actual duration are
 * recorded alongside them. The step's id is the assignment id, then "_", then the step id.
 */
package com.talbero.control.simulation.automation.model;

public class SimJobStep extends SimObject {

	public SimJobStep(SimAssignment inAssignment, String inStepId) {
		super(inAssignment.getId() + "_" + inStepId);
		_assignment = inAssignment;
		_stepId = inStepId;
	}

	public String getStepId() {
		return _stepId;
	}

	public SimAssignment getAssignment() {
		return _assignment;
	}

	public Long getEstimatedStartTime() {
		return _estimatedStartTime;
	}

	/**
	 * Moving the start also shifts any wait start by the same amount, so the wait keeps its place
	 * relative to the start; for example, a start moving from 100 to 130 with a wait start of 150
	 * gives a wait start of 180. If a wait start is set, a start time must already exist, or the
	 * subtraction unboxes null.
	 */
	public void setEstimatedStartTime(Long inEstimatedTime) {
		if (_waitStartTime != null) {
			_waitStartTime += inEstimatedTime - _estimatedStartTime;
		}
		_estimatedStartTime = inEstimatedTime;
	}

	/**
	 * The start and the duration must both be set, or unboxing throws; for example, start 100,
	 * duration 40 and wait 10 give an end of 150.
	 */
	public Long getEstimatedEndTime() {
		return _estimatedStartTime + _estimatedDuration +
				(_waitDuration == null ? 0 : _waitDuration);
	}

	public Long getActualEndTime() {
		return _actualEndTime;
	}

	public void setActualEndTime(Long inActualTime) {
		_actualEndTime = inActualTime;
	}

	public Long getEstimatedDuration() {
		return _estimatedDuration;
	}

	public void setEstimatedDuration(Long inEstimatedDuration) {
		_estimatedDuration = inEstimatedDuration;
	}

	public Long getWaitStartTime() {
		return _waitStartTime;
	}
	public void setWaitStartTime(Long inWaitStartTime) {
		_waitStartTime = inWaitStartTime;
	}

	public Long getWaitDuration() {
		return _waitDuration;
	}

	/**
	 * With no wait start the wait is reset to 0. If the end is not after the start, the previous
	 * wait is kept. For example, a wait start of 150 and an end of 170 give a wait of 20.
	 */
	public void updateWaitDuration(Long inWaitEndTime) {
		if (_waitStartTime == null) {
			_waitDuration = 0L;
		}
		else if (inWaitEndTime > _waitStartTime) {
			_waitDuration = inWaitEndTime - _waitStartTime;
		}
	}

	public Long getActualDuration() {
		return _actualDuration;
	}

	public void setActualDuration(Long inActualDuration) {
		_actualDuration = inActualDuration;
	}

	private final String _stepId;
	private SimAssignment _assignment;
	private Long _estimatedStartTime;
	private Long _estimatedDuration;
	private Long _waitStartTime;
	private Long _waitDuration = 0L;
	private Long _actualEndTime;
	private Long _actualDuration;
}
