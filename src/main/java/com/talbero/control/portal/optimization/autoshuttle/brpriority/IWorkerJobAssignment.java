package com.talbero.control.portal.optimization.autoshuttle.brpriority;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * This interface represents the interaction between an IAhtMove and an IAhtWorker.
 * An assignment can be marked as assigned or have its assignment revoked.
 */
public interface IWorkerJobAssignment extends Comparable<IWorkerJobAssignment> {

	/**
	 * The AhtModel worker to be used for the {@link #getMove()} for this assignment.
	 * @return The IAhtWorker assigned to the move.
	 * @see #getMove()
	 */
	public IAhtWorker getWorker();

	/**
	 * An AhtModel move for which the assigned {@link IAhtWorker} is capable of handling.
	 *
	 * @return An IAhtMove.
	 * @see #getWorker()
	 */
	public IAhtMove getMove();

	/**
	 * Return the time in seconds that the {@link IAhtWorker} is estimated to take to reach the origin of the {@link IAhtMove}
	 *
	 * @return total number of seconds.
	 */
	public Double getDriveTimeToOrigin();

	/**
	 * Whether this assignment is currently marked as assigned.
	 *
	 * @return true if assigned, otherwise false.
	 */
	public boolean isJobAssigned();

	/**
	 * Mark this assignment as part of a solution.
	 */
	public void markAssigned();

	/**
	 * Mark this assignment as not possible to perform as part of a solution.
	 */
	public void revokeAssignment(@NotNull String inReason);

	/**
	 * Update the start time of the assignment's job.
	 * @param inStartTime the time to assign.
	 */
	public void updateStartTime(@NotNull Date inStartTime);

	/**
	 * Get the assigned start time of the assignment's job.
	 * @return a date object representing the job's start time, null if no start time has been assigned.
	 */
	public Date getStartTime();

}
