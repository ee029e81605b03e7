/*
 * Holds one crane's schedule counters as plain primitives. A results builder fills them by adding
 * to them while it walks that crane's time slots, so reset must run before each rebuild.
 * copyValueOf, clone and deepEquals let the search copy, snapshot and compare these counters.
 * Those three methods and reset each name every field by hand, so a new field has to be added to
 * all four. Because every field is a primitive, the shallow Object.clone already gives an
 * independent copy.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.talbero.optimization.rise.CopyAndClone;

import java.io.Serializable;

public class YardCraneMetrics implements CopyAndClone<YardCraneMetrics>, Cloneable, Serializable
{
    /**
     * X coordinates closer together than this margin are treated as lying in the same row.
     */
    public static final double ROW_LOCATION_EQUALITY_MARGIN_CMS = 10D;

    // assigned jobs
    int _assignedJobCount;

    // last timeslot with job assigned for this crane
    int _maxAssignedTimeSlot;

    // number of assigned block-to-block transitions (if the block number doesn't change, it isn't a transition).
    int _blockReassignments;
    // block index distance when transitioning between blocks (e.g. block index 4 to 7 = 3).
    int _blockTransitions;
    // number of row-to-row transitions in the same block
    int _rowTransitions;
    // distance within a block
    long _unladenDistanceWithinBlocks;
    // distance across blocks
    long _unladenDistanceBetweenBlocks;

    // repositioning
    long _repositionDistance;
    /**
     * Number of slots in which the crane moves without carrying a job; _repositionDistance holds
     * the sum of those moves' distances.
     */
    int _repositionCount;
    /**
     * Set from whether the crane's first assigned job after any in-progress move is ready to
     * execute; stays false when the crane has no such job.
     */
    boolean _firstMoveReady;
    /**
     * Counts consecutive jobs whose nominal lengths differ, including the step from an in-progress
     * move to the next job.
     */
    int _spreaderChangeCount;
    /**
     * Set to 1 when the crane's first job after any in-progress move is the same object as its
     * previous initial move; otherwise it stays 0.
     */
    int _stabilityCount;

    @Override
    public void copyValueOf(YardCraneMetrics inOther)
    {
        // Copies field by field into this instance, so an existing holder can be reused without
        // allocating a new one.
        this._assignedJobCount = inOther._assignedJobCount;
        this._maxAssignedTimeSlot = inOther._maxAssignedTimeSlot;
        this._unladenDistanceWithinBlocks = inOther._unladenDistanceWithinBlocks;
        this._unladenDistanceBetweenBlocks = inOther._unladenDistanceBetweenBlocks;
        this._blockReassignments = inOther._blockReassignments;
        this._blockTransitions = inOther._blockTransitions;
        this._rowTransitions = inOther._rowTransitions;
        this._repositionDistance = inOther._repositionDistance;
        this._repositionCount = inOther._repositionCount;
        this._firstMoveReady = inOther._firstMoveReady;
        this._spreaderChangeCount = inOther._spreaderChangeCount;
        this._stabilityCount = inOther._stabilityCount;
    }

    public void reset()
    {
        this._assignedJobCount = 0;
        // -1 means no slot has a job yet, so a crane whose last job is in slot 0 can be told apart
        // from an idle crane.
        this._maxAssignedTimeSlot = -1;
        this._unladenDistanceWithinBlocks = 0;
        this._unladenDistanceBetweenBlocks = 0;
        this._repositionDistance = 0;
        this._blockReassignments = 0;
        this._blockTransitions = 0;
        this._rowTransitions = 0;
        this._repositionCount = 0;
        this._firstMoveReady = false;
        this._spreaderChangeCount = 0;
        this._stabilityCount = 0;
    }

    public int getAssignedJobCount() { return _assignedJobCount; }
    public int getMaxAssignedTimeSlot() { return _maxAssignedTimeSlot; }
    /**
     * Counts the empty slots before the last job, assuming at most one job per slot. For example,
     * jobs at slots 0, 2 and 5 give 5 - 3 + 1 = 3 gaps (slots 1, 3 and 4). A crane with no jobs
     * gives 0.
     */
    public int getScheduleGaps() { return _assignedJobCount == 0 ? 0 : (_maxAssignedTimeSlot - _assignedJobCount + 1); }
    public long getUnladenDistanceWithinBlocks() { return _unladenDistanceWithinBlocks; }
    public long getUnladenDistanceBetweenBlocks() { return _unladenDistanceBetweenBlocks; }
    public int getBlockReassignments() { return _blockReassignments; }
    public int getBlockTransitions() { return _blockTransitions; }
    public int getRowTransitions() { return _rowTransitions; }
    public int getRepositionCount() { return _repositionCount; }
    public long getRepositionDistance() { return _repositionDistance; }
    public boolean getFirstMoveReady() { return _firstMoveReady; }
    public int getSpreaderChangeCount() { return _spreaderChangeCount; }
    public int getStabilityCount() { return _stabilityCount; }

    @Override
    public YardCraneMetrics safeClone()
    {
        // Delegates to clone, because a shallow copy of primitive fields shares nothing with this
        // instance.
        return clone();
    }

    @Override
    protected YardCraneMetrics clone()
    {
        try {
            return (YardCraneMetrics) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable; throwing an error here means
            // the method needs no throws clause.
            throw new AssertionError(); // should not happen
        }
    }

    @Override
    public boolean deepEquals(YardCraneMetrics inOther)
    {
        // Compares every counter by value and stops at the first difference; a null inOther throws
        // NullPointerException.
        if (this._assignedJobCount != inOther._assignedJobCount) {
            return false;
        }
        if (this._maxAssignedTimeSlot != inOther._maxAssignedTimeSlot) {
            return false;
        }
        if (this._blockTransitions != inOther._blockTransitions) {
            return false;
        }
        if (this._blockReassignments != inOther._blockReassignments) {
            return false;
        }
        if (this._rowTransitions != inOther._rowTransitions) {
            return false;
        }
        if (this._unladenDistanceWithinBlocks != inOther._unladenDistanceWithinBlocks) {
            return false;
        }
        if (this._unladenDistanceBetweenBlocks != inOther._unladenDistanceBetweenBlocks) {
            return false;
        }
        if (this._repositionDistance != inOther._repositionDistance) {
            return false;
        }
        if (this._repositionCount != inOther._repositionCount) {
            return false;
        }
        if (this._firstMoveReady != inOther._firstMoveReady) {
            return false;
        }
        if (this._spreaderChangeCount != inOther._spreaderChangeCount) {
            return false;
        }
        if (this._stabilityCount != inOther._stabilityCount) {
            return false;
        }
        return true;
    }
}
