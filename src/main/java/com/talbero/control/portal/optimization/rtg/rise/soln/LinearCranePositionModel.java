/*
 * Holds, for cranes on one shared line and a fixed number of time slots, each crane's motion along
 * the x axis, plus a flag per slot that records a separation conflict. Callers set slot 0 starts
 * and current moves, and place assignments in any slot. They then recalculate slots in increasing
 * time order, because each slot's start positions are copied from the previous slot's end
 * positions. Recalculating a slot copies those starts, pushes idle cranes out of the way of busy
 * ones, and then flags the slot if any pair of busy cranes is closer than the spacing allows.
 * Crane index order is treated as left-to-right order along the axis.
 */
package com.talbero.control.portal.optimization.rtg.rise.soln;

import com.google.common.primitives.Booleans;
import com.talbero.optimization.rise.CopyAndClone;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Arrays;

public class LinearCranePositionModel implements CopyAndClone<LinearCranePositionModel> {
    final int _timeSlotCount;
    final long _minimumCraneSeparationInCms;
    /**
     * Every cell is filled by createMotionArray, so reading a motion never meets null.
     */
    final LinearCraneMotion[][] _craneMotion; //(numberOfCranes,totalNumberOfTimeSlots)
    /**
     * One flag per time slot; once set, it stays set until a reset clears it.
     */
    final boolean[] _conflicts;

    private static LinearCraneMotion[][] createMotionArray(final int numCranes, final int totalNumberOfTimeSlots) {

        LinearCraneMotion[][] craneMotion = new LinearCraneMotion[numCranes][totalNumberOfTimeSlots];
        for (int craneIndex = 0; craneIndex < numCranes; craneIndex++) {
            for (int timeSlotIndex = 0; timeSlotIndex < totalNumberOfTimeSlots; timeSlotIndex++) {
                craneMotion[craneIndex][timeSlotIndex] = new LinearCraneMotion();
            }
        }
        return craneMotion;
    }


    public LinearCranePositionModel(int numberOfCranes,
                                    int totalNumberOfTimeSlots,
                                    long minimumSeparationDistanceCms) {
        // The conflict array's length becomes the slot count, so both arrays agree on the number
        // of slots.
        this(createMotionArray(numberOfCranes, totalNumberOfTimeSlots), new boolean[totalNumberOfTimeSlots],
                minimumSeparationDistanceCms);
    }

    /**
     * Stores the given arrays without copying them; safeClone passes freshly built arrays here.
     */
    private LinearCranePositionModel(LinearCraneMotion[][] craneMotion, boolean[] results,
                                     long minimumSeparationDistanceCms) {
        _craneMotion = craneMotion;
        _conflicts = results;
        _timeSlotCount = results.length;
        _minimumCraneSeparationInCms = minimumSeparationDistanceCms;
    }

    /**
     * Returns the live internal array, so changes made through it change this model.
     */
    public LinearCraneMotion[][] getCraneMotion() {
        return _craneMotion;
    }

    public LinearCraneMotion[] getCraneMotion(final int craneIndex) {
        return _craneMotion[craneIndex];
    }

    void reset() {
        for (LinearCraneMotion[] motions : _craneMotion) {
            for (LinearCraneMotion m : motions) {
                m.reset();
            }
        }
        Arrays.fill(_conflicts, false);
    }

    /**
     * Motions and conflict flags for slots before timeSlotIndex are kept, so later slots can be
     * recalculated from them.
     */
    void resetAtOrBeyondTime(final int timeSlotIndex) {
        for (int craneIndex = 0; craneIndex < _craneMotion.length; craneIndex++) {
            for (int t = timeSlotIndex; t < _craneMotion[craneIndex].length; t++) {
                _craneMotion[craneIndex][t].reset();
            }
        }

        Arrays.fill(_conflicts, timeSlotIndex, _conflicts.length, false);
    }

    /**
     * The fractional part of the x coordinate is dropped by castToLong, so 12.9 becomes 12.
     */
    void setCraneInitialPosition(final int craneIndex, ICoordinate craneCoord) {
        LinearCraneMotion c = _craneMotion[craneIndex][0];
        c.setStartPosition(castToLong(craneCoord.getXCoord()));
    }

    void setCraneHasCurrentMove(final int craneIndex) {
        LinearCraneMotion c = _craneMotion[craneIndex][0];
        c.setCurrent();
    }

    /**
     * Only the x coordinates of the two points are kept.
     */
    void setCraneAssigned(final int craneIndex,
                          final int timeSlotIndex,
                          ICoordinate startCoord,
                          ICoordinate endCoord) {
        LinearCraneMotion craneMotion = _craneMotion[craneIndex][timeSlotIndex];
        craneMotion.setAssigned(castToLong(startCoord.getXCoord()), castToLong(endCoord.getXCoord()));
    }

    void recalculatePositionsPastTime(final int inTimeSlot) {
        for (int t = inTimeSlot; t < _timeSlotCount; t++) {
            recalculatePositions(t);
        }
    }

    /**
     * Starts must be copied first because repositioning and the conflict check read this slot's
     * positions, and conflicts are checked last so they see the pushed positions.
     */
    void recalculatePositions(final int inTimeSlot) {
        updateStartPositionFromPrevious(inTimeSlot);
        repositionIdleCranes(inTimeSlot);
        findConflicts(inTimeSlot);
    }

    public boolean hasConflicts() {
        return Booleans.contains(_conflicts, true);
    }

    public boolean hasConflict(final int inTimeSlot) {
        return _conflicts[inTimeSlot];
    }

    //This must iterate crane motions from left to right.
    void repositionIdleCranes(final int inTimeSlot) {
        for (int busyCraneIndex = 0; busyCraneIndex < _craneMotion.length; busyCraneIndex++) {
            LinearCraneMotion busy = _craneMotion[busyCraneIndex][inTimeSlot];
            if (isBusy(busy)) {

                {
                    long leftMostCoord = busy.getLeftMostCoord();
                    for (int leftCraneIndex = busyCraneIndex - 1; leftCraneIndex >= 0; leftCraneIndex--) {
                        LinearCraneMotion crane = _craneMotion[leftCraneIndex][inTimeSlot];
                        if (!isBusy(crane)) {
                            long newPosition = leftMostCoord - (busyCraneIndex - leftCraneIndex) * _minimumCraneSeparationInCms;
                            crane.pushLeft(newPosition);
                        }
                    }
                }
                {
                    long rightMostCoord = busy.getRightMostCoord();
                    for (int rightCraneIndex = busyCraneIndex + 1; rightCraneIndex < _craneMotion.length; rightCraneIndex++) {
                        LinearCraneMotion crane = _craneMotion[rightCraneIndex][inTimeSlot];
                        if (!isBusy(crane)) {
                            long newPosition = rightMostCoord + (rightCraneIndex - busyCraneIndex) * _minimumCraneSeparationInCms;
                            crane.pushRight(newPosition);
                        }
                    }
                }
            }
        }
    }

    /**
     * REPOSITION and IDLE motions are not busy, so they can be pushed and are skipped by the
     * conflict check.
     */
    static boolean isBusy(LinearCraneMotion cm) {
        MotionType tt = cm.getMotionType();
        return (tt == MotionType.ASSIGNED || tt == MotionType.CURRENT);
    }

    static boolean isOngoingMove(LinearCraneMotion cm) {
        return (cm.getMotionType() == MotionType.CURRENT);
    }

    /**
     * Slot 0 has no previous slot, so its starts stay as setCraneInitialPosition left them.
     */
    void updateStartPositionFromPrevious(final int inTimeSlot) {
        if (inTimeSlot == 0) {
            return;
        }
        final int previous = inTimeSlot - 1;

        for (int craneIndex = 0; craneIndex < _craneMotion.length; craneIndex++) {
            long position = _craneMotion[craneIndex][previous].getEndPosition();
            _craneMotion[craneIndex][inTimeSlot].setStartPosition(position);
        }
    }

    /**
     * Returns at the first conflicting pair, so one conflict is enough to flag the slot and no
     * further pairs are checked.
     */
    void findConflicts(final int inTimeSlot) {
        if (_conflicts[inTimeSlot]) {
            return;
        }

        for (int leftCraneIndex = 0; leftCraneIndex < _craneMotion.length; leftCraneIndex++) {
            LinearCraneMotion leftCrane = _craneMotion[leftCraneIndex][inTimeSlot];
            if (isBusy(leftCrane)) {

                for (int rightCraneIndex = leftCraneIndex + 1; rightCraneIndex < _craneMotion.length; rightCraneIndex++) {
                    LinearCraneMotion rightCrane = _craneMotion[rightCraneIndex][inTimeSlot];
                    if (isBusy(rightCrane)) {

                        //two cranes that both have an ongoing move are not checked against each other.
                        if (!isOngoingMove(leftCrane) || !isOngoingMove(rightCrane)) {

                            int numberOfCranesBetween = (rightCraneIndex - leftCraneIndex - 1);

                            if (isConflict(leftCrane, rightCrane, numberOfCranesBetween)) {
                                _conflicts[inTimeSlot] = true;
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions are compared with >=, so standing exactly one spacing apart counts as a conflict:
     * with a spacing of 100, adjacent ends at 500 and 600 conflict. When cranes stand between
     * them, each extra crane needs a further spacing, and the left crane's furthest right point is
     * tested against the right crane's furthest left point. For example, with one crane between, a
     * spacing of 100, a left maximum of 500 and a right minimum of 650, 500 + 200 >= 650
     * conflicts. Start positions are not compared in either case.
     */
    boolean isConflict(LinearCraneMotion leftCrane, LinearCraneMotion rightCrane, int sparesBetween) {
        assert isBusy(leftCrane) && isBusy(rightCrane);

        if (sparesBetween == 0) {
            return (leftCrane.getIntermediatePosition() + getMinimumSeparationDistanceCms(0) >= rightCrane.getIntermediatePosition()
                    || leftCrane.getEndPosition() + getMinimumSeparationDistanceCms(0) >= rightCrane.getEndPosition());
        } else {
            long rightMove = Math.max(leftCrane.getIntermediatePosition(), leftCrane.getEndPosition());
            long leftMove = Math.min(rightCrane.getIntermediatePosition(), rightCrane.getEndPosition());
            return (rightMove + getMinimumSeparationDistanceCms(sparesBetween) >= leftMove);

        }
    }

    /**
     * (sparesBetween + 1) spacings leave room for every crane in between plus the gap on each
     * side.
     */
    private long getMinimumSeparationDistanceCms(final int sparesBetween) {
        return (sparesBetween + 1) * _minimumCraneSeparationInCms;
    }

    @Override
    public void copyValueOf(LinearCranePositionModel other) {
        // Copies into the existing arrays, so the other model must have at least as many slots and
        // the same number of cranes; the spacing is not copied.
        System.arraycopy(other._conflicts, 0, _conflicts, 0, _timeSlotCount);
        CopyAndClone.copyValueOf2D(other._craneMotion, _craneMotion);
    }

    @Override
    public LinearCranePositionModel safeClone() {

        LinearCraneMotion[][] craneMotion = CopyAndClone.safeClone2D(_craneMotion);
        boolean[] conflicts = Arrays.copyOf(_conflicts, _conflicts.length);
        return new LinearCranePositionModel(craneMotion, conflicts, _minimumCraneSeparationInCms);
    }

    @Override
    public boolean deepEquals(LinearCranePositionModel other) {
        return Arrays.equals(_conflicts, other._conflicts)
                && CopyAndClone.deepEquals2D(_craneMotion, other._craneMotion);
    }

    /**
     * A narrowing cast truncates toward zero, so -12.9 becomes -12, and NaN becomes 0.
     */
    static long castToLong(double x) {
        return (long) x;
    }
}
