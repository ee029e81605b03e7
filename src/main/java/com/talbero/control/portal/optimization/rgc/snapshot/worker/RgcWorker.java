/*
 * Holds one crane's state for a solve: a fixed gkey and name key, plus mutable waypoints, times,
 * kinematic constants, accessible ranges, status, assigned moves, a busy flag, a rebalance move
 * count and a working direction. getMutator returns the same object, so writes made through the
 * mutator are seen at once by anyone reading the worker. Construction sets only the identity, a
 * WORKING status and an empty move list. The waypoints, times, constants and ranges stay null
 * until their setters run, so callers must set them before reading them.
 */
package com.talbero.control.portal.optimization.rgc.snapshot.worker;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.rgc.snapshot.layout.IRgcRange;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Worker contains information about the state of the crane in a particular solve.
 */
public class RgcWorker extends AbstractIndexableObjectWithProperties implements IRgcWorkerMutator {

    public RgcWorker(@NotNull final Serializable inInGkey, @NotNull final String inNameKey) {
        // The @NotNull annotations do not block null arguments at runtime, so the check is
        // explicit.
        if (inInGkey == null || inNameKey == null) {
            throw new NullPointerException();
        }
        _gkey = inInGkey;
        _nameKey = inNameKey;

        //Default status to be working
        _cheStatusEnum = CheStatusEnum.WORKING;
        // Starting with an empty mutable list lets getOngoingMove run on a new worker and return
        // null, and lets callers add moves to the list returned by getAssignedMoves.
        _assignedMoves = new ArrayList<>();
    }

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

    @Override
    @NotNull

    public IRgcWaypoint getStartWaypoint() {
        return _startWaypoint;
    }

    @Override
    @NotNull
    public IRgcWaypoint getLastKnownWaypoint() {
        return _lastKnownWaypoint;
    }

    @Override
    @NotNull

    public Date getLastTime() {
        return _lastTime;
    }

    @Override
    @NotNull

    public IRgcKinematicConstants getKinematicConstants() {
        return _kinematicConstants;
    }

    @Override
    @NotNull
    public List<IRgcMove> getAssignedMoves() {
        // Returns the stored list itself, so changes made by callers alter this worker's assigned
        // moves directly.
        return _assignedMoves;
    }

    @Override
    @NotNull

    public Collection<IRgcRange> getAccessibleRanges() {
        // The view blocks changes through this getter but reads through to the collection given to
        // setAccessibleRanges, which is stored by reference. Calling this before any ranges are
        // set passes null to Collections.unmodifiableCollection, which throws
        // NullPointerException.
        return Collections.unmodifiableCollection(_ranges);
    }

    @Override
    @NotNull
    public CheStatusEnum getCheStatusEnum() {
        return _cheStatusEnum;
    }

    @Override
    @NotNull

    public Date getStartTime() {
        return _startTime;
    }

    @Override
    public IRgcWorkerMutator getMutator() {
        return this;
    }

    @Override
    public long getMoveCountBeforeRebalance() {
        return this._moveCountBeforeRebalance;
    }

    @Override
    public void setStartWaypoint(@NotNull final IRgcWaypoint inStartWaypoint) {
        this._startWaypoint = inStartWaypoint;
    }

    @Override
    public void setLastKnownWaypoint(@NotNull final IRgcWaypoint inLastKnownWaypoint) {
        this._lastKnownWaypoint = inLastKnownWaypoint;
    }

    @Override
    public void setLastTime(@NotNull final Date inLastTime) {
        this._lastTime = inLastTime;
    }

    @Override
    public void setKinematicConstants(@NotNull final IRgcKinematicConstants inKinematicConstants) {
        if (inKinematicConstants == null) {
            throw new NullPointerException();
        }
        _kinematicConstants = inKinematicConstants;
    }

    @Override
    public void setAccessibleRanges(@NotNull final Collection<? extends IRgcRange> inRanges) {
        if (inRanges == null) {
            throw new NullPointerException();
        }
        _ranges = inRanges;
    }

    @Override
    public void setCheStatusEnum(@NotNull final CheStatusEnum inCheStatusEnum) {
        if (inCheStatusEnum == null) {
            throw new NullPointerException();
        }
        _cheStatusEnum = inCheStatusEnum;
    }

    @Override
    public void setStartTime(@NotNull final Date inStartTime) {
        if (inStartTime == null) {
            throw new NullPointerException();
        }
        _startTime = inStartTime;
    }

    @Override
    public void setAssignedMoves(final List<IRgcMove> inAssignedMoves) {
        // The list is stored by reference without a null check; a null list makes getOngoingMove
        // throw when it iterates.
        _assignedMoves = inAssignedMoves;
    }

    @Override
    public void setBusy() {
        // The flag only ever goes from false to true; nothing in this class clears it.
        _busy = true;
    }

    @Override
    public void setMoveCountBeforeRebalance(long inMoveCount) {
        this._moveCountBeforeRebalance = inMoveCount;
    }

    @Override
    public void setWorkingDirection(int inWorkingDirection) {
        this._workingDirection = inWorkingDirection;
    }

    @Override
    public boolean isBusy() {
        return _busy;
    }

    @Nullable
    @Override
    public IRgcMove getOngoingMove() {
        // Scans the moves in list order and returns the first one reporting progress. For example,
        // with [A idle, B in progress, C in progress] it returns B. It returns null when the list
        // is empty or no move is in progress.
        IRgcMove ongoingMove = null;
        for (IRgcMove move : getAssignedMoves()) {
            if (move.isMoveInProgress()) {
                ongoingMove = move;
                break;
            }
        }
        return ongoingMove;
    }

    @Override
    public boolean isAccessible(@NotNull IRgcWaypoint inWaypoint) {
        // every waypoint is treated as accessible
        return true;
    }

    @Override
    public int getWorkingDirection() {
        return this._workingDirection;
    }

    @Override
    public String toString() {
        // Includes the index from the superclass along with identity, waypoints, status and start
        // time; the moves, ranges, constants, busy flag and last time are left out.
        return "RgcWorker{" +
                "_index=" + getIndex() +
                ", _nameKey='" + _nameKey + '\'' +
                ", _gkey=" + _gkey +
                ", _startWaypoint=" + _startWaypoint +
                ", _lastKnownWaypoint=" + _lastKnownWaypoint +
                ", _cheStatusEnum=" + _cheStatusEnum +
                ", _startTime=" + _startTime +
                '}';
    }

    private final Serializable _gkey;
    private final String _nameKey;

    private boolean _busy = false;

    private IRgcKinematicConstants _kinematicConstants;
    private Date _startTime;
    private IRgcWaypoint _startWaypoint;
    private IRgcWaypoint _lastKnownWaypoint;
    private Date _lastTime;

    private Collection<? extends IRgcRange> _ranges;
    private CheStatusEnum _cheStatusEnum;
    /**
     * Package-private, so classes in this package can reach the list directly without going
     * through setAssignedMoves.
     */
    List<IRgcMove> _assignedMoves;
    /**
     * Both this count and the working direction read as 0 until their setters are called.
     */
    private long _moveCountBeforeRebalance;
    private int _workingDirection;

}
