package com.talbero.control.portal.optimization.rtg.rise.dv;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.talbero.optimization.rise.CopyAndClone;
import com.talbero.optimization.rise.dv.DecisionVariable;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Decision variable with information about which crane is assigned to which job.
 * The core of this decision variable is an array indexed by job index. Each array element contains the assigned
 * crane index and the assigned time slot index.
 */
public class CraneAssignmentDv implements DecisionVariable {

	/**
	 * Assignment information for all jobs. Array indexed by job index. _assignment[m] contains details of assignment
	 * of job m.
	 */
	final Assignment[] _assignments;

	/**
	 * Helper 2D array that reverses assignment information. Indexed by crane and time slot: if crane n is assigned to
	 * job m in its time slot k then _craneTimeSlots[n][k] holds _assignments[m], otherwise it is null.
	 */
	final Assignment[][] _craneTimeSlots;

	int _assignedCount;

	/**
	 * Every job starts unassigned. Each crane gets one time slot per job, so even a crane that
	 * takes every job has a free cell for each.
	 */
	CraneAssignmentDv(int inJobCount, int inCraneCount) {
		_assignments = new Assignment[inJobCount];
		for (int i = 0; i < inJobCount; i++) {
			_assignments[i] = new Assignment(i);
		}

		_craneTimeSlots = new Assignment[inCraneCount][inJobCount];
	}

	/**
	 * Used only by safeClone; the grid must already reference exactly the given Assignment
	 * objects, and the caller sets _assignedCount afterwards.
	 */
	private CraneAssignmentDv(Assignment[] inAssignments, Assignment[][] inSlots) {
		_assignments = inAssignments;
		_craneTimeSlots = inSlots;
	}

	public Assignment getAssignment(int inJobIndex) {
		return _assignments[inJobIndex];
	}

	/**
	 * Returns the live array rather than a copy; writing to its elements changes this variable
	 * without updating the grid or the count.
	 */
	public Assignment[] getAssignments() {
		return _assignments;
	}

	public Assignment[] getAssignmentsForCrane(int inCrane) {
		return _craneTimeSlots[inCrane];
	}

	/**
	 * Live grid, not a copy; outer index is crane, inner index is time slot.
	 */
	public Assignment[][] getCraneTimeSlots() {
		return _craneTimeSlots;
	}

	public int getUnassignedCount() {
		return _assignments.length - _assignedCount;
	}

	public int getAssignedCount() {
		return _assignedCount;
	}

	/**
	 * The job's own old assignment is cleared first, so reassigning it to the cell it already
	 * holds finds that cell empty. Any other job in the target cell is evicted and left
	 * unassigned, lowering the count by one.
	 */
	public void assign(int inJobIndex, int inCraneIndex, int inTimeSlot) {
		Assignment toReassign = _assignments[inJobIndex];
		if(toReassign.isAssigned()) {
			clearAssignment(inJobIndex);
		}

		Assignment existing = _craneTimeSlots[inCraneIndex][inTimeSlot];
		if(existing != null && existing.isAssigned()) {
			clearAssignment(existing._jobIndex);
		}

		assignToEmpty(inJobIndex, inCraneIndex, inTimeSlot);
	}

	/**
	 * @return true if job {@code inJobIndex} is assigned to any crane.
	 */
	public boolean isAssigned(int inJobIndex) {
		return _assignments[inJobIndex].isAssigned();
	}

	/**
	 * @return true if job {@code inJobIndex} is assigned to crane {@code inCraneIndex} and time slot {@code
	 * inTimeSlot}.
	 */
	public boolean isAssigned(int inJobIndex, int inCraneIndex, int inTimeSlot) {
		Assignment a = _assignments[inJobIndex];
		return a.getAssignedCrane() == inCraneIndex && a.getAssignedTimeSlot() == inTimeSlot;
	}

	/**
	 * @return true if at least one of the jobs is already assigned to some crane.
	 */
	public boolean isAnyAssigned(int[] inJobs) {
		for (int i : inJobs) {
			if(_assignments[i].isAssigned()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancels the assignment of job {@code inJobIndex}. This leaves it in an unassigned state. The job must be
	 * assigned prior to calling this method.
	 */
	void clearAssignment(int inJobIndex) {
		Assignment a = _assignments[inJobIndex];
		assert a.isAssigned();
		// The cell must be cleared while the crane and slot indices are still set, since they
		// locate the cell.
		_craneTimeSlots[a._assignedCrane][a._assignedTimeSlot] = null;
		a._assignedCrane = -1;
		a._assignedTimeSlot = -1;
		_assignedCount--;
	}

	/**
	 * Assigns job {@code inJobIndex} to crane {@code inCraneIndex} and time slot {@code inTimeSlot}. Both the job and
	 * the slot must be empty prior to calling this method.
	 */
	void assignToEmpty(int inJobIndex, int inCraneIndex, int inTimeSlot) {
		Assignment a = _assignments[inJobIndex];
		assert !a.isAssigned();
		assert _craneTimeSlots[inCraneIndex][inTimeSlot] == null;

		_craneTimeSlots[inCraneIndex][inTimeSlot] = a;
		a._assignedCrane = inCraneIndex;
		a._assignedTimeSlot = inTimeSlot;
		_assignedCount++;
	}

	/**
	 * Determines whether time slot {@code inTimeSlot} is empty, i.e. no crane has a job assigned in it.
	 */
	boolean isTimeSlotEmpty(int inTimeSlot) {
		for (int crane = 0; crane < _craneTimeSlots.length; crane++) {
			if(_craneTimeSlots[crane][inTimeSlot] != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Unassigned jobs hold time slot -1, so they never count here for any inTimeSlot of -1 or
	 * more.
	 */
	boolean isAnyJobAfter(int inTimeSlot) {
		for (Assignment a : _assignments) {
			if(a.getAssignedTimeSlot() > inTimeSlot) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes time slot {@code inTimeSlot}. Every job that is currently assigned in time slot {@code i > inTimeSlot}
	 * is now assigned to the previous time slot {@code i - 1}.
	 */
	void removeTimeSlot(int inTimeSlot) {
		assert inTimeSlot >= 0;
		assert isTimeSlotEmpty(inTimeSlot);

		// first, empty the affected helper array cells, avoiding overwrites in case two assignments affect same cell
		for (Assignment a : _assignments) {
			if(a.getAssignedTimeSlot() > inTimeSlot) {
				_craneTimeSlots[a.getAssignedCrane()][a.getAssignedTimeSlot()] = null;
				a._assignedTimeSlot--;
			}
		}

		for (Assignment a : _assignments) {
			// Slot inTimeSlot was asserted empty, so every job now at inTimeSlot or later was
			// shifted in the first pass. Example: removing slot 2 moves jobs from slots 3 and 4 to
			// 2 and 3.
			if(a.getAssignedTimeSlot() >= inTimeSlot) {
				_craneTimeSlots[a.getAssignedCrane()][a.getAssignedTimeSlot()] = a;
			}
		}
	}

	/**
	 * Inserts time slot {@code inTimeSlot}. All jobs that are assigned in time slot {@code i >= inTimeSlot} now
	 * move to the next time slot {@code i + 1}.
	 */
	void insertTimeSlot(int inTimeSlot) {
		assert inTimeSlot >= 0;
		// The last slot must be empty, or shifting a job out of it would index past the end of the
		// grid.
		assert isTimeSlotEmpty(_assignments.length - 1);

		// first, empty the affected helper array cells, avoiding overwrites in case two assignments affect same cell
		for (Assignment a : _assignments) {
			if(a.getAssignedTimeSlot() >= inTimeSlot) {
				_craneTimeSlots[a.getAssignedCrane()][a.getAssignedTimeSlot()] = null;
				a._assignedTimeSlot++;
			}
		}

		for (Assignment a : _assignments) {
			// Shifted jobs now sit at inTimeSlot + 1 or later, leaving slot inTimeSlot empty for
			// every crane. Example: inserting at 1 moves jobs from slots 1 and 2 to 2 and 3.
			if(a.getAssignedTimeSlot() > inTimeSlot) {
				_craneTimeSlots[a.getAssignedCrane()][a.getAssignedTimeSlot()] = a;
			}
		}
	}

	public void writeToHasher(DecisionStateHasher inHasher) {
		// Two ints per job in job-index order; an unassigned job contributes -1, -1, so the hash
		// reflects which jobs are unassigned as well as where the others are.
		for (Assignment a : _assignments) {
			inHasher.writeInt(a._assignedCrane);
			inHasher.writeInt(a._assignedTimeSlot);
		}
	}

	public void checkState() {
		if(Arrays.stream(_assignments).anyMatch(Objects::isNull)) {
			throw new IllegalStateException("_assignments cannot contain null element");
		}

		for (Assignment[] arr : _craneTimeSlots) {
			if(_assignments.length != arr.length) {
				throw new IllegalStateException("illegal array length");
			}
		}

		if(_assignedCount != Arrays.stream(_assignments).filter(Assignment::isAssigned).count()) {
			throw new IllegalStateException("_assignmentCount does not match");
		}

		// Assignment.equals() is not defined, so only perform identity check
		Set<Assignment> set = Collections.newSetFromMap(Maps.newIdentityHashMap());
		for (Assignment a : _assignments) {
			if(!set.add(a)) {
				throw new IllegalStateException("_assignment array contains duplicate objects");
			}
		}
		for (Assignment a : _assignments) {
			if(a.isAssigned()) {
				if(_craneTimeSlots[a.getAssignedCrane()][a.getAssignedTimeSlot()] == null) {
					throw new IllegalStateException("assignment is not present in _craneTimeSlots: " + a);
				}
			} else {
				Preconditions.checkState(a._assignedTimeSlot == -1);
				Preconditions.checkState(a._assignedCrane == -1);
			}
		}

		for (int craneIndex = 0; craneIndex < _craneTimeSlots.length; craneIndex++) {
			Assignment[] arr = _craneTimeSlots[craneIndex];
			for (int timeSlotIndex = 0; timeSlotIndex < arr.length; timeSlotIndex++) {
				Assignment a = arr[timeSlotIndex];
				if(a != null) {
					if(!set.remove(a)) {
						throw new IllegalStateException("_craneTimeSlots array contains unrecognized assignment");
					}
					if(a._assignedCrane != craneIndex) {
						throw new IllegalStateException("assigment found in _craneTimeSlots has illegal crane index");
					}
					if(a._assignedTimeSlot != timeSlotIndex) {
						throw new IllegalStateException("assigment found in _craneTimeSlots has time slot index");
					}
				}
			}
		}

		// Whatever is left was never found in the grid, which is allowed only for unassigned jobs.
		if(set.stream().anyMatch(Assignment::isAssigned)) {
			throw new IllegalStateException("an Assignment was assigned but not present in _craneTimeSlots");
		}
	}

	@Override
	public void copyValueOf(DecisionVariable inOther) {
		CraneAssignmentDv other = (CraneAssignmentDv) inOther;
		// This variable's own Assignment objects are kept and overwritten, so their old cells must
		// be emptied before any copied position can collide with them.
		for (Assignment a : _assignments) {
			if(a.isAssigned()) {
				_craneTimeSlots[a.getAssignedCrane()][a.getAssignedTimeSlot()] = null;
			}
		}
		for (int i = 0; i < _assignments.length; i++) {
			Assignment source = other._assignments[i];
			Assignment target = _assignments[i];
			target.copyValueOf(source);
			if(target.isAssigned()) {
				_craneTimeSlots[target.getAssignedCrane()][target.getAssignedTimeSlot()] = target;
			}
		}
		// Assumes both variables have the same job count and crane count.
		_assignedCount = other._assignedCount;
	}

	@Override
	public CraneAssignmentDv safeClone() {
		Assignment[] assignmentsClone = CopyAndClone.safeClone1D(_assignments);
		// The grid is rebuilt from the clones so it references them and not the Assignment objects
		// of this variable.
		Assignment[][] slotsClone = new Assignment[_craneTimeSlots.length][_assignments.length];
		for (Assignment a : assignmentsClone) {
			if(a.isAssigned()) {
				slotsClone[a._assignedCrane][a._assignedTimeSlot] = a;
			}
		}

		CraneAssignmentDv dv = new CraneAssignmentDv(assignmentsClone, slotsClone);
		dv._assignedCount = _assignedCount;
		return dv;
	}

	@Override
	public boolean deepEquals(DecisionVariable inOther) {
		Assignment[] other = ((CraneAssignmentDv) inOther)._assignments;
		// The grid is derived from the assignments, so comparing the assignments alone is enough.
		return CopyAndClone.deepEquals1D(_assignments, other);
	}

	/**
	 * Mutable object that stores assignment information of a job.
	 */
	public static class Assignment implements CopyAndClone<Assignment>, Cloneable {
		final int _jobIndex;
		int _assignedCrane = -1;
		int _assignedTimeSlot = -1;

		Assignment(int inJobIndex) {
			_jobIndex = inJobIndex;
		}

		/**
		 * @return true if this job is assigned, i.e. has an assigned crane.
		 */
		public boolean isAssigned() {
			// Only the crane index is tested; clearAssignment resets both fields together to keep
			// them consistent.
			return _assignedCrane >= 0;
		}

		public int getJobIndex() {
			return _jobIndex;
		}

		/**
		 * @return index of the assigned crane, or -1 if the job is not assigned.
		 * @see #isAssigned()
		 */
		public int getAssignedCrane() {
			return _assignedCrane;
		}

		/**
		 * @return index of the time slot for the assigned crane, or -1 if the job is not assigned.
		 * @see #isAssigned()
		 */
		public int getAssignedTimeSlot() {
			return _assignedTimeSlot;
		}

		@Override
		public void copyValueOf(Assignment inOther) {
			assert _jobIndex == inOther._jobIndex;
			_assignedCrane = inOther._assignedCrane;
			_assignedTimeSlot = inOther._assignedTimeSlot;
		}

		@Override
		public boolean deepEquals(Assignment inOther) {
			return _jobIndex == inOther._jobIndex && _assignedCrane == inOther._assignedCrane && _assignedTimeSlot ==
			       inOther._assignedTimeSlot;
		}

		@Override
		public Assignment safeClone() {
			return clone();
		}

		@Override
		protected Assignment clone() {
			try {
				return (Assignment) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public String toString() {
			return "Assignment{" +
			       "_jobIndex=" + _jobIndex +
			       ", _assignedCrane=" + _assignedCrane +
			       ", _assignedTimeSlot=" + _assignedTimeSlot +
			       '}';
		}
	}
}
