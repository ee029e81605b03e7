/*
 * Represents one step of an ASC move: the operation type it performs, its position in the move's
 * workflow, its job step state, its waypoints, and its start and end times. The times are stored
 * unshifted. getStartTime and getEndTime pass them through the owning move's applyTimeShift, while
 * getDuration uses the raw values. setMoveAndOperationType must run before the time getters,
 * because they dereference the move. It also derives the workflow index and the job step state
 * from the move's workflow.
 */
package com.talbero.control.portal.optimization.asc.snapshot.move;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.JobStepProjectionRelationTypeEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class BasicAscMoveStep extends AbstractIndexableObject implements IAscMoveStep {

	@Override
	@NotNull
	public Serializable getGkey() {
		return _gkey;
	}

	@Override
	@NotNull
	public String getNameKey() {
		return _nameKey;
	}

	/**
	 * Returns the stored end time as adjusted by the owning move's time shift, so the stored value
	 * itself is never rewritten.
	 */
	@Override
	public Date getEndTime() {
		return getMove().applyTimeShift(_endTime);
	}

	@Override
	public JobExecutionOrderEnum getJobExecutionOrder() {
		return null;
	}

	@Override
	public int getIndexInWorkflow() {
		return _indexInWorkflow;
	}

	@Override
	@NotNull
	public IAscMove getMove() {
		return _move;
	}

	@Override
	public Date getStartTime() {
		return getMove().applyTimeShift(_startTime);
	}

	@Override
	@NotNull
	public IAscOperationType getOperationType() {
		return _operationType;
	}

	@Override
	public String toString() {
		return "BasicAscMoveStep{" +
				"_gkey=" + _gkey +
				", _nameKey=" + _nameKey +
				", _operationType=" + _operationType +
				", _startTime=" + _startTime +
				", _endTime=" + _endTime +
				'}';
	}

	/**
	 * Checks every precondition before assigning any field, so a failed call leaves the step
	 * unchanged. The index is the first position of the operation type in the workflow's list,
	 * found by equals: for operations [A, B, C] and B it is 1. The job step state comes from the
	 * workflow's map and is null when the workflow has no entry for this operation.
	 * setJobStepStateEnum can replace it afterwards.
	 */
	public void setMoveAndOperationType(@NotNull IAscMove inMove,
										@NotNull IAscOperationType inOperationType) {
		if (inMove == null || inOperationType == null) {
			throw new NullPointerException();
		}
		IMoveWorkflow workflow = inMove.getMoveWorkflow();
		if (workflow == null) {
			throw new IllegalStateException("move must contain a workflow");
		}
		int posIndex = workflow.getOperations().indexOf(inOperationType);
		if (posIndex == -1) {
			throw new IllegalStateException("workflow must contain operation type: " + inOperationType);
		}
		_move = inMove;
		_operationType = inOperationType;
		_indexInWorkflow = posIndex;
		_jobStepStateEnum = workflow.getJobStepStateEnum(inOperationType);
	}

	@Override
	public void setEndTime(Date inEndTime) {
		_endTime = inEndTime;
	}

	@Override
	public void setStartTime(Date inStartTime) {
		_startTime = inStartTime;
	}

	public BasicAscMoveStep(Serializable inGkey, String inNameKey) {
		_gkey = inGkey;
		_nameKey = inNameKey;
	}

	@Override
	public CheJobStepStateEnum getJobStep() {
		return _jobStepStateEnum;
	}

	public void setJobStepStateEnum(CheJobStepStateEnum inJobStepStateEnum) {
		_jobStepStateEnum = inJobStepStateEnum;
	}

	/**
	 * Primary key and gkey are the same value, fixed at construction.
	 */
	@Override
	public Serializable getPrimaryKey() {
		return getGkey();
	}

	@Override
	public IJobStepProjection getJspRelatedProjection() {
		return _jspRelatedProjection;
	}

	public void setJspRelatedProjection(IJobStepProjection inJspRelatedProjection) {
		_jspRelatedProjection = inJspRelatedProjection;
	}

	@Override
	public JobStepProjectionRelationTypeEnum getJspRelationType() {
		return _jspRelationType;
	}

	public void setJspRelationType(JobStepProjectionRelationTypeEnum inJspRelationType) {
		_jspRelationType = inJspRelationType;
	}

	@Override
	public IAscWaypoint getStartWaypoint() {
		return _startWaypoint;
	}

	@Override
	public void setStartWaypoint(IAscWaypoint inWaypoint) {
		_startWaypoint = inWaypoint;
	}

	@Override
	public IAscWaypoint getEndWaypoint() {
		return _endWaypoint;
	}

	@Override
	public void setEndWaypoint(IAscWaypoint inWaypoint) {
		_endWaypoint = inWaypoint;
	}

	/**
	 * Uses the stored, unshifted times, so both must have been set. The result is whole seconds,
	 * truncated: 90,500 ms between them gives 90.
	 */
	@Override
	public int getDuration() {
		return (int)(_endTime.getTime() - _startTime.getTime()) / 1000;
	}

	private CheJobStepStateEnum _jobStepStateEnum;
	private IJobStepProjection _jspRelatedProjection;
	private JobStepProjectionRelationTypeEnum _jspRelationType;
	/**
	 * Set only through setMoveAndOperationType and null until then, so getStartTime, getEndTime
	 * and getMove depend on that call.
	 */
	private IAscMove _move;
	private IAscOperationType _operationType;
	/**
	 * Position of _operationType in the move workflow's operation list.
	 */
	private int _indexInWorkflow;
	private Date _startTime;
	private Date _endTime;
	private IAscWaypoint _startWaypoint;
	private IAscWaypoint _endWaypoint;
	private final Serializable _gkey;
	private final String _nameKey;
}
