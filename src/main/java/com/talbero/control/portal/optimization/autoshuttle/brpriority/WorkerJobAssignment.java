package com.talbero.control.portal.optimization.autoshuttle.brpriority;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * See {@link IWorkerJobAssignment}
 */
public class WorkerJobAssignment implements IWorkerJobAssignment  {

	/**
	 * Create an assignment between an AhtMove and an AhtWorker.
	 * @param inMove which can be assigned to the worker
	 * @param inWorker which is capable of handling the job.
	 * @param inTimeToOrigin number of seconds it will take for the worker to reach the origin of the move
	 */
	public WorkerJobAssignment(
			@NotNull IAhtMove inMove,
			@NotNull IAhtWorker inWorker,
			double inTimeToOrigin) {
		_move = inMove;
		_worker = inWorker;
		_timeToOrigin = inTimeToOrigin;
	}

	public IAhtMove getMove() {
		return _move;
	}

	public IAhtWorker getWorker() {
		return _worker;
	}

	public void markAssigned() {
		_assigned = true;
	}

	public boolean isJobAssigned() {
		return _assigned;
	}

	public void revokeAssignment(@NotNull String inReason) {
		LOGGER.debug(toString() + " is ignored because " + inReason);
		// Revoking only clears the flag and logs at debug level, so the assignment can be marked
		// again later.
		_assigned = false;
	}

	public Double getDriveTimeToOrigin() {
		// A negative time is treated as unreachable: -1.0 becomes Double.MAX_VALUE, so it sorts
		// last.
		return _timeToOrigin < 0.0 ? Double.MAX_VALUE : _timeToOrigin;
	}

	@Override
	public void updateStartTime(@NotNull final Date inStartTime) {
		_startTime = inStartTime;
	}

	@Override
	public Date getStartTime() {
		return _startTime;
	}

	public int compareTo(@NotNull IWorkerJobAssignment inOtherObj) {
		// The natural order is ascending drive time, and equal times compare as 0 whatever the
		// move or worker.
		return this.getDriveTimeToOrigin().compareTo(inOtherObj.getDriveTimeToOrigin());
	}

	@Override
	public String toString() {
		// This prints the raw time, so it can show a negative value where getDriveTimeToOrigin
		// reports MAX_VALUE.
		return new StringBuilder("WorkerJobAssignment: ")
				.append("Move: " + _move)
				.append(" Worker: " + _worker)
				.append(" Time to origin:" + _timeToOrigin)
				.toString();
	}

	//-------------------------------------------------------------------------
	protected static final Logger LOGGER = Logger.getLogger(WorkerJobAssignment.class);

	//-------------------------------------------------------------------------
	private IAhtMove _move;
	private IAhtWorker _worker;
	private double _timeToOrigin = Double.MAX_VALUE;
	private boolean _assigned;
	/**
	 * This stays null until updateStartTime is called.
	 */
	private Date _startTime;

}
