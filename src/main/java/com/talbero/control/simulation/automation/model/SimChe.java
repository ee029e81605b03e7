/*
 * Models a piece of equipment and its work. Assignments wait in a FIFO queue and one of them is
 * current. completeAssignment stamps the current assignment with an end time, appends it to the
 * completed list and leaves no assignment current. Moving the next pending assignment into place
 * is left to the caller, through the live queue and setCurrentAssignment. Kinds are Boolean
 * attributes, with grouped checks for rail mounted gantries and tractors, and setPool links the
 * CHE and the pool in both directions.
 */
package com.talbero.control.simulation.automation.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simulated piece of container handling equipment. Its kind is held in its attributes ("isQc", "isAsc",
 * "isAgv", ...). It works its assignments one at a time: pending ones wait in a queue, the current one is under
 * way, and completed ones are kept.
 */
public class SimChe extends SimPositionable {

	/**
	 * The availability of a CHE.
	 */
	public enum Status {
		/** The CHE takes work. */
		WORKING,
		/** The CHE is unavailable. */
		UNAVAIL
	}

	/**
	 * @param inId the id of the CHE
	 */
	public SimChe(@NotNull final String inId) {
		super(inId);
	}

	/**
	 * @return the availability of the CHE; WORKING unless set otherwise
	 */
	@NotNull
	public Status getCurrentStatus() {
		return _currentStatus;
	}

	/**
	 * @param inStatus the availability of the CHE
	 */
	public void setCurrentStatus(@NotNull final Status inStatus) {
		_currentStatus = inStatus;
	}

	/**
	 * @return the bins the CHE may work in; the live list
	 */
	@NotNull
	public List<SimBin> getAssignedLocations() {
		return _assignedLocations;
	}

	/**
	 * @return the assignments waiting to be worked, in order; the live queue
	 */
	@NotNull
	public Queue<SimAssignment> getPendingAssignments() {
		return _pendingAssignments;
	}

	/**
	 * @return the assignment under way, or null
	 */
	@Nullable
	public SimAssignment getCurrentAssignment() {
		return _currentAssignment;
	}

	/**
	 * @param inAssignment the assignment under way, or null
	 */
	public void setCurrentAssignment(@Nullable final SimAssignment inAssignment) {
		_currentAssignment = inAssignment;
	}

	/**
	 * @return the assignments completed, in order of completion; the live list
	 */
	@NotNull
	public List<SimAssignment> getCompletedAssignments() {
		return _completedAssignments;
	}

	/**
	 * Completes the current assignment, if any, at the given time and moves it to the completed ones.
	 *
	 * @param inCompletionTime the time of completion
	 */
	public void completeAssignment(@Nullable final Long inCompletionTime) {
		// With nothing current the call does nothing, so a second call in a row completes nothing
		// more.
		if (_currentAssignment == null) {
			return;
		}
		// The completion time may be null and is stored as given.
		_currentAssignment.setEndTime(inCompletionTime);
		_completedAssignments.add(_currentAssignment);
		// Clearing the field readies the CHE for setCurrentAssignment; the next pending assignment
		// is not taken automatically.
		_currentAssignment = null;
	}

	/**
	 * @param inCheRange a range of bins this CHE covers
	 */
	public void addCheRange(@NotNull final SimCheRange inCheRange) {
		_cheRanges.add(inCheRange);
	}

	/**
	 * @return the ranges of bins this CHE covers; the live list
	 */
	@NotNull
	public List<SimCheRange> getCheRanges() {
		return _cheRanges;
	}

	/**
	 * Puts the CHE into the pool.
	 *
	 * @param inPool the pool the CHE works for
	 */
	public void setPool(@NotNull final SimPool inPool) {
		_pool = inPool;
		// Sets both sides of the link: this CHE's field and the pool's own record of the CHE.
		inPool.addChe(this);
	}

	/**
	 * @return the pool the CHE works for, or null
	 */
	@Nullable
	public SimPool getPool() {
		return _pool;
	}

	/**
	 * @return whether the CHE is a quay crane ("isQc")
	 */
	public boolean isQc() {
		return isFlagSet("isQc");
	}

	/**
	 * @return whether the CHE is an automated stacking crane ("isAsc")
	 */
	public boolean isAsc() {
		return isFlagSet("isAsc");
	}

	/**
	 * @return whether the CHE is a CARMG ("isCarmg")
	 */
	public boolean isCarmg() {
		return isFlagSet("isCarmg");
	}

	/**
	 * @return whether the CHE is an automatic rail mounted gantry, ASC or CARMG
	 */
	public boolean isAutamaticRMG() {
		return isAsc() || isCarmg();
	}

	/**
	 * @return whether the CHE is an AGV ("isAgv")
	 */
	public boolean isAgv() {
		return isFlagSet("isAgv");
	}

	/**
	 * @return whether the CHE is an automated shuttle carrier ("isAsh")
	 */
	public boolean isAsh() {
		return isFlagSet("isAsh");
	}

	/**
	 * @return whether the CHE is a terminal truck ("isUtr")
	 */
	public boolean isUtr() {
		return isFlagSet("isUtr");
	}

	/**
	 * @return whether the CHE is an outside truck ("isOtr")
	 */
	public boolean isOtr() {
		return isFlagSet("isOtr");
	}

	/**
	 * @return whether the CHE is a terminal tractor carrying between quay and yard: an AGV, ASH or UTR
	 */
	public boolean isTT() {
		// True if any one of the three flags is set; quay cranes, ASCs, CARMGs and outside trucks
		// never count.
		return isAgv() || isAsh() || isUtr();
	}

	private boolean isFlagSet(final String inKey) {
		// Only a Boolean true counts, so a CHE with no kind attributes answers false to every kind
		// check.
		return Boolean.TRUE.equals(getAttribute(inKey));
	}

	/**
	 * A new CHE takes work until it is set to UNAVAIL.
	 */
	private Status _currentStatus = Status.WORKING;
	private SimPool _pool;
	private SimAssignment _currentAssignment;
	private final List<SimBin> _assignedLocations = new ArrayList<>();
	/**
	 * The LinkedList is used as a FIFO queue: offer adds at the tail and poll takes from the head.
	 */
	private final Queue<SimAssignment> _pendingAssignments = new LinkedList<>();
	private final List<SimAssignment> _completedAssignments = new ArrayList<>();
	private final List<SimCheRange> _cheRanges = new ArrayList<>();
}
