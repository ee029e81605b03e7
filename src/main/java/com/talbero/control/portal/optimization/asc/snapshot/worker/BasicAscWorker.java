/*
 * Holds the mutable state of one ASC worker in a snapshot: its identity, the block ranges it can
 * reach, its waypoints, its kinematic constants, its status enums and an ordered list of assigned
 * moves. The object acts as its own mutator, so every read and write goes to one instance. The
 * unassign methods release moves by clearing each move's link back to the worker. When the current
 * move is dropped they also return the worker to IDLE, with a new start time and its last known
 * waypoint as the start. Ranges, waypoints, start time, kinematic constants and job step state
 * start out null and must be set before the methods that read them.
 */
package com.talbero.control.portal.optimization.asc.snapshot.worker;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.portal.optimization.AbstractIndexableObjectWithProperties;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscBlockRange;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"TypeMayBeWeakened", "ClassWithoutLogger", "ReturnOfCollectionOrArrayField"})
public class BasicAscWorker extends AbstractIndexableObjectWithProperties implements IAscWorkerMutator {

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Constructor with required arguments
     *
     * @param inInGkey   gkey of the worker
     * @param inNameKey  name of the worker
     */
    public BasicAscWorker(@NotNull Serializable inInGkey,
                          @NotNull String inNameKey) {
        // The explicit checks are needed because @NotNull is not enforced at run time. Status
        // starts as WORKING, while the job step state stays null until setJobStepStateEnum is
        // called.
        if (inInGkey == null || inNameKey == null) {
            throw new NullPointerException();
        }

        _gkey = inInGkey;
        _nameKey = inNameKey;
        _cheStatusEnum = CheStatusEnum.WORKING;
    }

    @Override
    public boolean isBusy() {
        // Depends only on the current move, not on the assigned list, so a worker with queued
        // moves but no current move is not busy.
        return _currentMove != null;
    }

    @NotNull
    @Override
    public IAscWaypoint getStartWaypoint() {
        return _startWaypoint;
    }

    @NotNull
    @Override
    public IAscKinematicConstants getKinematicConstants() {
        return _kinematicConstants;
    }

    @NotNull
    @Override
    public Serializable getGkey() {
        return _gkey;
    }

    @NotNull
    @Override
    public String getNameKey() {
        return _nameKey;
    }

    @Override
    @NotNull
    public Collection<IAscBlockRange> getRanges() {
        // Returns a read-only view over the collection given to setRanges, so it throws
        // NullPointerException if setRanges was never called. Later changes made through that
        // caller-held collection show through the view.
        return Collections.unmodifiableCollection(_ranges);
    }

    @Override
    public IAscBlockRange getRangeOverStowageBlock() {
        // Returns the first range, in the collection's iteration order, that is not a transfer
        // zone, or null when every range is a transfer zone or there are none.
        for (IAscBlockRange r : _ranges) {
            if (!r.isTransferZone()) {
                return r;
            }
        }
        return null;
    }

    @Override
    public boolean isAccessible(@NotNull IAscWaypoint inWaypoint) {
        IAscBlockRange rangeToCheck = inWaypoint.getCoordinates();
        // A CORRECTED_UNIT_RANGE property on the waypoint replaces its coordinates for this check.
        // The waypoint is accessible only if one worker range on its own contains that range.
        if (inWaypoint.containsOptionalProperty("CORRECTED_UNIT_RANGE", IAscBlockRange.class)) {
            rangeToCheck = (IAscBlockRange) inWaypoint.getOptionalProperty("CORRECTED_UNIT_RANGE");
        }

        for (IAscBlockRange cheRange : getRanges()) {
            if (cheRange.contains(rangeToCheck)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public IAscMove getCurrentMove() {
        return _currentMove;
    }

    @NotNull
    @Override
    public Date getStartTime() {
        return _startTime;
    }

    @Override
    public void setKinematicConstants(@NotNull IAscKinematicConstants inKinematicConstants) {
        if (inKinematicConstants == null) {
            throw new NullPointerException();
        }
        _kinematicConstants = inKinematicConstants;
    }

    @Override
    public void setStartTime(@NotNull Date inStartTime) {
        if (inStartTime == null) {
            throw new NullPointerException();
        }
        _startTime = inStartTime;
    }

    @Override
    public void setStartWaypoint(@NotNull IAscWaypoint inStartWaypoint) {
        if (inStartWaypoint == null) {
            throw new NullPointerException();
        }
        _startWaypoint = inStartWaypoint;
    }

    @Override
    public void setCurrentMove(@Nullable IAscMove inCurrentMove) {
        _currentMove = inCurrentMove;
    }

    @Override
    public void addNextAssignedMove(@NotNull IAscMove inMove) {
        if (inMove == null) {
            throw new NullPointerException();
        }
        _assignedMoves.add(inMove);
    }

    @Override
    public void unassignAllMoves(@NotNull Date inStartTime) {
        // Each move's link to this worker is cleared before the list is emptied. The start
        // waypoint is reset last, so if no last known waypoint was set, setStartWaypoint throws
        // after the moves have already been released.
        for (IAscMove m : _assignedMoves) {
            m.getMutator().clearAssignedWorker();
        }
        _assignedMoves.clear();
        setCurrentMove(null);
        setJobStepStateEnum(CheJobStepStateEnum.IDLE);
        setStartTime(inStartTime);
        setStartWaypoint(getLastKnownWaypoint());
    }

    @Override
    public void unassignAllButCurrentMove() {
        // When busy, the head of the list is taken to be the current move and kept. Because
        // subList is a view, clearing it removes the rest from _assignedMoves: busy with A, B, C
        // releases B and C and keeps A, while an idle worker releases all. A busy worker with an
        // empty list makes subList throw IndexOutOfBoundsException.
        List<IAscMove> toRemove = isBusy() ? _assignedMoves.subList(1, _assignedMoves.size()) :  _assignedMoves;
        for (IAscMove m : toRemove) {
            m.getMutator().clearAssignedWorker();
        }

        toRemove.clear();
    }

    @Override
    public void unassignMove(IAscMove inMove,
                             Date inStartTime) {
        // A move that is not in the list is ignored. The remaining moves are renumbered from 1 in
        // list order, so removing B from A, B, C gives A sequence 1 and C sequence 2; worker state
        // is reset only when the removed move was the current one.
        if (_assignedMoves.remove(inMove)) {
            inMove.getMutator().clearAssignedWorker();
            int sequence = 1;
            for (IAscMove move : _assignedMoves) {
                move.getMutator().setAssignedWorker(this, sequence++);
            }
            if (inMove == _currentMove) {
                setCurrentMove(null);
                setJobStepStateEnum(CheJobStepStateEnum.IDLE);
                setStartTime(inStartTime);
                setStartWaypoint(getLastKnownWaypoint());
            }
        }
    }

    @Override
    @NotNull
    public List<IAscMove> getAssignedMoves() {
        // Read-only view of the live list, so it reflects later assignments.
        return Collections.unmodifiableList(_assignedMoves);
    }

    @NotNull
    @Override
    public List<IAscMove> getAssignedPlannedMoves() {
        // Builds a new list on each call and skips moves already in progress, so later assignments
        // do not change a returned result.
        List<IAscMove> plannedMoves = new LinkedList<>();

        for (IAscMove move : _assignedMoves) {
            if (move.isMoveInProgress()) {
                continue;
            }

            plannedMoves.add(move);
        }

        return Collections.unmodifiableList(plannedMoves);
    }

    @Override
    public IAscWaypoint getLastKnownWaypoint() {
        return _lastKnownWaypoint;
    }

    @Override
    public void setLastKnownWaypoint(@NotNull IAscWaypoint inLastKnownWaypoint) {
        if (inLastKnownWaypoint == null) {
            throw new NullPointerException();
        }
        _lastKnownWaypoint = inLastKnownWaypoint;
    }

    @Override
    public void setRanges(@NotNull Collection<? extends IAscBlockRange> inRanges) {
        if (inRanges == null) {
            throw new NullPointerException();
        }
        _ranges = inRanges;
    }

    @NotNull
    @Override
    public CheJobStepStateEnum getJobStepState() {
        return _jobStepStateEnum;
    }

    @NotNull
    @Override
    public CheStatusEnum getCheStatusEnum() {
        return _cheStatusEnum;
    }

    @Override
    public void setCheStatusEnum(@NotNull CheStatusEnum inCheStatusEnum) {
        if (inCheStatusEnum == null) {
            throw new NullPointerException();
        }

        _cheStatusEnum = inCheStatusEnum;
    }

    @Override
    public void setJobStepStateEnum(@NotNull CheJobStepStateEnum inJobStepStateEnum) {
        if (inJobStepStateEnum == null) {
            throw new NullPointerException();
        }
        _jobStepStateEnum = inJobStepStateEnum;
    }

    @Override
    public IAscWaypoint getHomeWaypoint() {
        return _homeWaypoint;
    }

    @Override
    public void setHomeWaypoint(@NotNull IAscWaypoint inWaypoint) {
        _homeWaypoint = inWaypoint;


    }

    @Override
    public IAscWorkerMutator getMutator() {
        return this;
    }

    @Override
    public boolean isAscWorkerAvailable() {
        final Object property = getOptionalProperty("CHE_SUSPEND_AUTO_DISPATCH");
        // A worker is available only when its status is one of the online CHE statuses and
        // CHE_SUSPEND_AUTO_DISPATCH is not Boolean.TRUE. Any other flag value, including null,
        // leaves the worker available.
        return (ControlUtils.getOnlineCheStatusEnums().contains(_cheStatusEnum) && !Boolean.TRUE.equals(property));
    }

    @Override
    public boolean isSideLoadingCrane() {
        // Returns true as soon as one transfer-zone range has a COLLOW or COLHIGH association;
        // ranges that are not transfer zones are never considered.
        for (IAscBlockRange range : getRanges()){
            if (range.isTransferZone() &&
                    (TZBlockAssociationEnum.COLLOW.equals(range.getTzAssociation())
                    || TZBlockAssociationEnum.COLHIGH.equals(range.getTzAssociation()))){
                return true;
            }
        }
        return false;
    }

    //~ Instance fields ----------------------------------------------------------------------------
    private final Serializable _gkey;
    private final String _nameKey;

    private IAscKinematicConstants _kinematicConstants;
    private Date _startTime;

    private IAscWaypoint _startWaypoint;
    private IAscWaypoint _lastKnownWaypoint;
    private IAscWaypoint _homeWaypoint;

    // Null means no current move; isBusy and the unassign methods test this field.
    private IAscMove _currentMove;

    // Holds the collection passed to setRanges by reference rather than as a copy.
    private Collection<? extends IAscBlockRange> _ranges;

    private CheJobStepStateEnum _jobStepStateEnum;
    private CheStatusEnum _cheStatusEnum;

    // Assigned moves in sequence order. unassignMove renumbers from this order, and
    // unassignAllButCurrentMove treats the first entry as the current move.
    private final List<IAscMove> _assignedMoves = new LinkedList<>();

    @Override
    public String toString() {
        return "BasicAscWorker{" +
            "_index=" + getIndex() +
            ", _nameKey='" + _nameKey + '\'' +
            ", _gkey=" + _gkey +
            '}';
    }
}
