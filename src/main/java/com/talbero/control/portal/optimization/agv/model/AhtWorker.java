package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;
import com.talbero.framework.persistence.Entity;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an AGV worker snapshot.
 */
public class AhtWorker extends AbstractAhtWorker implements IAhtWorker, IAhtQuarantineExceptionAware {
    public AhtWorker(@NotNull final Serializable inGkey, @NotNull final String inNameKey) {
        if (inGkey == null || inNameKey == null) {
            throw new NullPointerException();
        }
        this._gkey = inGkey;
        this._nameKey = inNameKey;
        // Defaults until the snapshot is filled in: IDLE job step, laden velocity 1.0, unladen
        // velocity 2.0, worker type "LiftAGV", auto-dispatched.
        this._jobStepType = new AhtJobStepType(CheJobStepStateEnum.IDLE.getName());
        this._kinematicConstants = new AhtKinematicConstants(1.0d, 2.0d);
        this._workerType = new AhtDeferralType("LiftAGV");
        // Each clock reading is taken separately, so _timeNow can be slightly later than
        // _startTime. For an idle worker, getStartTime then returns _timeNow.
        _startTime = ArgoUtils.timeNow();
        _timeNow = ArgoUtils.timeNow();
        _isAutoDispatched =true;
        _transferTypeAtQc = QueueServerClass.getSynchronousTransferType(); //By default, use the synchronous transfer type
    }

    @Override
    public IAhtWorkerType getWorkerType() {
        return _workerType;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Date getEstimatedCompletionTime() {
        return _estimatedCompletionTime;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setEstimatedCompletionTime(@NotNull final Date inEstimatedCompletionTime) {
        _estimatedCompletionTime = inEstimatedCompletionTime;
    }

    public void setAutoDispatched (boolean inAutoDispatched) {
        this._isAutoDispatched = inAutoDispatched;
    }

    @Override
    public boolean isAutoDispacthed () {
        return _isAutoDispatched;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBusy() {
        // Busy means at least one assigned move, whatever the status of that move.
        return !(getAssignedMoves().isEmpty());
    }

    @Override
    public Class<? extends Entity> getRelatedEntityClass() {
        return Che.class;
    }

    @Override
    public Serializable getRelatedEntityPrimaryKey() {
        return getGkey();
    }

    @Override
    public Serializable getEcAlarmCheKey() {
        return getGkey();
    }

    @Override
    public String getQuarantineDescription() {
        return getNameKey();
    }

    /**
     * Returns the planned initial waypoint of his worker.
     */
    @NotNull
    @Override
    public IAhtWaypoint getStartWaypoint() {
        return _startWaypoint;
    }

    @NotNull
    @Override
    public Date getLastKnownTime() {
        //_lastTime is set to the end time of the last move. But, _startTime has the correct time in the case of jobStepType = IDLE.
        if ("IDLE".equals(getJobStepType().getNameKey())) {
            return getStartTime();
        }
        return _lastKnownTime;
    }

    @Override
    public void setLastKnownTime(@NotNull final Date inLastKnownTime) {
        _lastKnownTime = inLastKnownTime;
    }

    @Override
    public AhtKinematicConstants getKinematicConstants() {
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

    @NotNull
    @Override
    public Date getStartTime() {
        //When the start time is not after the current time and the worker is either idle
        // or its first move is planned but not carried, the current time is used as start time
        if (!_startTime.after(_timeNow) && (!isBusy() || "Planned".equals(getAssignedMoves().get(0).getStatus().getNameKey()))) {
            return _timeNow;
        }
        return _startTime;
    }

    @Override
    public void setKinematicConstants(@NotNull final AhtKinematicConstants inKinematicConstants) {
        if (inKinematicConstants == null) {
            throw new NullPointerException();
        }
        _kinematicConstants = inKinematicConstants;
    }

    /**
     * Sets the available start time to travel.
     */
    @Override
    public void setStartTime(@NotNull final Date inStartTime) {
        if (inStartTime == null) {
            throw new NullPointerException();
        }
        _startTime = inStartTime;
    }

    /**
     * Sets the planned initial waypoint of his worker.
     */
    @Override
    public void setStartWaypoint(@NotNull final IAhtWaypoint inStartWaypoint) {
        if (inStartWaypoint == null) {
            throw new NullPointerException();
        }
        _startWaypoint = inStartWaypoint;
    }

    @Override
    public void addNextAssignedMove(@NotNull final IAhtMove inMove) {
        // Defaults to verbose, so each addition is logged at info level.
        addNextAssignedMove(inMove, true);
    }

    @Override
    public void addNextAssignedMove(@NotNull final IAhtMove inMove, boolean inIsVerbose) {
        if (inMove == null) {
            throw new NullPointerException();
        }
        // A move already in the chain is ignored without logging. Otherwise it is appended at the
        // back, and insertion order defines the chain order.
        if (!_assignedMoves.contains(inMove)) {
            _assignedMoves.add(inMove);
            if (inIsVerbose) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Added the assigned AGV move[" + inMove.getNameKey() + "] to the work queue of the AGV worker[" + getNameKey() + "]");
                }
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Added the assigned AGV move[" + inMove.getNameKey() + "] to the work queue of the AGV worker[" + getNameKey() + "]");
                }
            }
        }
    }

    @Override
    public void removeAssignedMove(@NotNull final IAhtMove inMove) {
        // Removing a move that is not in the chain leaves the list unchanged.
        _assignedMoves.remove(inMove);
    }

    /**
     * Returns the read-only list of wi objects assigned to this worker.
     *
     * @return can be empty but never null
     */
    @NotNull
    @Override
    public List<IAhtMove> getAssignedMoves() {
        // This is a live view: callers see later additions and removals but cannot modify the
        // list.
        return Collections.unmodifiableList(_assignedMoves);
    }

    /**
     * Returns the last known waypoint of this worker.
     */
    @NotNull
    @Override
    public IAhtWaypoint getLastKnownWaypoint() {
        return _lastKnownWaypoint;
    }

    @Override
    public void setLastKnownWaypoint(@NotNull final IAhtWaypoint inLastKnownWaypoint) {
        if (inLastKnownWaypoint == null) {
            throw new NullPointerException();
        }
        _lastKnownWaypoint = inLastKnownWaypoint;
    }

    @Override
    public IAhtJobStepType getJobStepType() {
        //A snapshot with the parallel buffer job step type is not accurate,
        //that's why we refresh it from the current job step type retrieved from AGV move.
        if ("ATPARALLELBUFFER".equals(_jobStepType.getNameKey()) && isBusy()) {
            //caveat: we are not absolutely certain we are looking at the same move as the true one from Navis.
            IAhtMove currentMove = getAssignedMoves().get(0);
            IAhtInstructionType type = currentMove.getInstructionType();
            IAhtMoveStatus status = currentMove.getStatus();
            IMoveKind kind = currentMove.getMoveKind();
            //A move that is not dispatched maps to the REPOSITIONING job step type.
            if (!"Dispatch".equals(type.getNameKey())) return new AhtJobStepType("REPOSITIONING");
            //Job step types based on move stages and move kinds depict parallel buffers.
            if ("Carried".equals(status.getNameKey())) {
                //load
                if ("LOAD".equals(kind.getNameKey())) return new AhtJobStepType("ATSHIPTODROPCNTR");
                if ("RLOD".equals(kind.getNameKey())) return new AhtJobStepType("ATRAILTODROPCNTR");
                //other move kinds
                return new AhtJobStepType("ATROWTODROPCNTR");
            } else {
                //discharge
                if ("DSCH".equals(kind.getNameKey())) return new AhtJobStepType("ATSHIPTOCOLLECTCNTR");
                if ("RDSC".equals(kind.getNameKey())) return new AhtJobStepType("ATRAILTOCOLLECTCNTR");
                //other move kinds
                return new AhtJobStepType("ATROWTOCOLLECTCNTR");
            }
        }
        return _jobStepType;
    }

    @Override
    public void setJobStepType(@NotNull final IAhtJobStepType inJobStepType) {
        if (inJobStepType == null) {
            throw new NullPointerException();
        }
        _jobStepType = inJobStepType;
    }

     /**
     * This defines what EC can pick assigned moves of this AGV snapshot and thus to cancel them its discretion.
     */
    @Override
    public boolean isEligibleForCancel() {
        // Only the last move of the chain decides. It needs a job key, no related moves, and a
        // status other than Carried, Complete or Protected; earlier moves are not checked.
        if (getAssignedMoves().isEmpty() || !isAutoDispacthed()) {  //Assigned moves of a AGV snapshot represent its move chain
            return false;
        }

        //Business rule A) AGV can only cancel pending moves (e.g., a move not being carried, completed or protected)
        //Business rule B) AGV can only cancel moves that have a job key and no related moves
        IAhtMove lastMove = getAssignedMoves().get(getAssignedMoves().size() - 1); // last move of the move chain
        if (lastMove == null || lastMove.getJobGKey() == null || !lastMove.getRelatedMoveKeys().isEmpty() ||
                "Carried".equals(lastMove.getStatus().getNameKey()) || "Complete".equals(lastMove.getStatus().getNameKey()) ||
                "Protected".equals(lastMove.getStatus().getNameKey())) return false;
        return true;
    }

    @Override
    public boolean isLaden() {
        if(!getAssignedMoves().isEmpty()) {
            //We don't look at later moves, instead use the status of the first move
            IAhtMoveStatus firstMoveStatus = getAssignedMoves().get(0).getStatus();
            // A Carried or Complete first move counts as laden. Any other status, and an empty
            // chain, count as unladen.
            return "Carried".equals(firstMoveStatus.getNameKey()) || "Complete".equals(firstMoveStatus.getNameKey());
        } else {
            return false;
        }
    }

    @Override
    public boolean isParking() {
        if(getAssignedMoves().isEmpty()) {
            return false;
        } else {
            // Parking is judged only by the instruction type of the first move.
            return "Park".equals(getAssignedMoves().get(0).getInstructionType().getNameKey());
        }
    }

    /**
     * Get transfer type (queue type) at quay crane (abbr. as TT@QC)
     * @return the current transfer type (queue type), may be null.
     */
    @Override
    public QueueServerClass getTransferTypeAtQc() {
        return _transferTypeAtQc;
    }

    @Override
    public void setTransferTypeAtQc(@Nullable final QueueServerClass inServerClass) {
        _transferTypeAtQc = inServerClass;
    }

    @Override
    public boolean isStuckWithCurrentMove() {
        return _isStuckWithCurrentMove;
    }

    @Override
    public void setIsStuckWithCurrentMove(boolean inIsStuckWithCurrentMove) {
        _isStuckWithCurrentMove = inIsStuckWithCurrentMove;
    }

    @Override
    public void setEligibleForLoadD2B(boolean inEligibleForLoadD2B) {
        //Eligibility of load D2B is only granted with the ATSHIPTODROPCNTR job step
        _isEligibleForLoadD2B = inEligibleForLoadD2B && "ATSHIPTODROPCNTR".equals(_jobStepType.getNameKey());
        if (_isEligibleForLoadD2B) LOGGER.debug("Worker " + getNameKey() + " carrying a load " + getAssignedMoves().get(0).getNameKey() + " is eligible for D2B");
    }

    @Override
    public boolean isEligibleForLoadD2B() {
        return _isEligibleForLoadD2B;
    }

    public void setStartWaypointAtPbOutsideZones(boolean inIsStartWaypointAtPbOutsideZones) {
        _isStartWaypointAtPbOutsideZones = inIsStartWaypointAtPbOutsideZones;
    }

    @Override
    public boolean isStartWaypointAtPbOutsideZones() {
        return _isStartWaypointAtPbOutsideZones;
    }

    @Override
    public IAhtWaypoint getPlannedDestination() {
        return _plannedDestinationWaypoint;
    }

    @Override
    public void setPlannedDestination(@NotNull final IAhtWaypoint inPlannedDestination) {
        _plannedDestinationWaypoint = inPlannedDestination;
    }

    @Override
    public void setEligibleMoveKinds(@NotNull final Collection<WiMoveKindEnum> inMoveKinds) {
        // Adds to the current kinds rather than replacing them; call clearEligibleMoveKinds first
        // to start over. Repeated kinds are kept in the list but do not change isMoveKindEligible.
        _eligibleMoveKinds.addAll(inMoveKinds);
    }

    @Override
    public void clearEligibleMoveKinds() {
        _eligibleMoveKinds.clear();
    }

    @Override
    public Collection<WiMoveKindEnum> getEligibleMoveKinds() {
        return Collections.unmodifiableCollection(_eligibleMoveKinds);
    }

    @Override
    public boolean isMoveKindEligible(@NotNull final WiMoveKindEnum inMoveKind) {
        return _eligibleMoveKinds.contains(inMoveKind);
    }

    @Override
    public void setS2BFromSameTransferZoneOnly() {
        // One-way: nothing in this class sets the flag back to false.
        _isS2BEligibleFromSameTzOnly = true;
    }

    @Override
    public boolean isS2BFromSameTransferZoneOnly() {
        return _isS2BEligibleFromSameTzOnly;
    }

    @Override
    public void setIsCheLiftCapable(boolean inIsCheLiftCapable) {
        _isCheLiftCapable = inIsCheLiftCapable;
    }

    @Override
    public boolean isCheLiftCapable() {
        return _isCheLiftCapable;
    }

    @Override
    public String toString() {
        return "AhtWorker {" +
                ", gkey=" + _gkey +
                ", _name=" + _nameKey +
                ", _index=" + this.getIndex() +
                ", _jobStepState=" + _jobStepType +
                ", _lastTime=" + _lastKnownTime +
                ", _lastWaypoint=" + _lastKnownWaypoint +
                ", _plannedDestinationWaypoint=" + _plannedDestinationWaypoint +
                '}';
    }

    private final Serializable _gkey;
    private final String _nameKey;
    private AhtKinematicConstants _kinematicConstants;
    private Date _startTime;
    private Date _lastKnownTime;
    private IAhtWaypoint _startWaypoint;
    private IAhtWaypoint _lastKnownWaypoint;
    private IAhtWaypoint _plannedDestinationWaypoint;
    private Date _estimatedCompletionTime;
    private boolean _isAutoDispatched;
    private Date _timeNow;

    private QueueServerClass _transferTypeAtQc;    //transfer types at quay cranes
    private boolean _isStuckWithCurrentMove;

    // A one-way list of moves with the earlier start time is always located at the front of the list.
    private final List<IAhtMove> _assignedMoves = new LinkedList<>();
    private final IAhtWorkerType _workerType;
    private boolean _isEligibleForLoadD2B;
    private boolean _isStartWaypointAtPbOutsideZones;
    private boolean _isS2BEligibleFromSameTzOnly;
    private final Collection<WiMoveKindEnum> _eligibleMoveKinds = new ArrayList<>();
    private boolean _isCheLiftCapable; //Captures whether the CHE is capable of lifts.
    private static Logger LOGGER = LogManager.getLogger(AhtWorker.class);
}
