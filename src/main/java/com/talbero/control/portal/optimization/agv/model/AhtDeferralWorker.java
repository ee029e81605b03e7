/*
 * Models a deferral pool as a worker that moves can be assigned to. It is built either from a
 * special-action record, which supplies its key and worker type, or from a zone and worker type,
 * whose names form the key and whose zone supplies the first Dispatch waypoint as the start.
 * Assigned moves are kept in order without duplicates, the completion estimate comes from the
 * zone's queue push rates, and quarantine identity is delegated to the zone. Vehicle-specific
 * capabilities answer with fixed false, empty or null values.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.dtm.waypoints.IAhtWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvSpecialActionRecord;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtJobStepType;
import com.talbero.framework.persistence.Entity;
import com.talbero.optimization.portal.queueing.QueueServerClass;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AhtDeferralWorker extends AbstractAhtWorker implements IAhtWorker, IAhtQuarantineExceptionAware {
    public AhtDeferralWorker(AgvSpecialActionRecord inDeferralWorkerRecord) {
        // The record supplies the key, and its string form becomes the name key. The deferral
        // zone, job step type and waypoints stay null on this path until their setters are called,
        // so findDelegateZone falls back to the dummy.
        _gkey = inDeferralWorkerRecord.synthesizeGkey();
        _nameKey = inDeferralWorkerRecord.synthesizeGkey().toString();
        _deferralWorkerRecord = inDeferralWorkerRecord;
        // Throws IllegalArgumentException unless the record's type name is one of the
        // IAhtWorkerType constants.
        _workerType = new AhtDeferralType(inDeferralWorkerRecord.getTypeName());
        setStartTime(ArgoUtils.timeNow());
    }

    public AhtDeferralWorker(IAhtZone inZone, IAhtWorkerType inAgvWorkerType) {
        // The key is built from the worker type and zone names and doubles as the name key.
        _gkey = synthesizeGkey(inAgvWorkerType.getNameKey(), inZone.getZoneName());
        _nameKey = _gkey.toString();
        _deferralZone = inZone;
        _workerType = inAgvWorkerType;

        // A worker built from a zone starts in the IDLE job step.
        setJobStepType(new AhtJobStepType("IDLE"));
        setStartTime(ArgoUtils.timeNow());
        // Takes the first eligible Dispatch waypoint as both start and last known position; the
        // zone must offer at least one such waypoint, otherwise next() fails.
        IAhtWaypoint startWaypoint = inZone.getEligibleWaypoints(new AhtInstructionType("Dispatch"))
                .iterator()
                .next();
        setLastKnownWaypoint(startWaypoint);
        setStartWaypoint(startWaypoint);
    }

    @Override
    public Class<? extends Entity> getRelatedEntityClass() {
        return findDelegateZone().getRelatedEntityClass();
    }

    @Override
    public @Nullable Serializable getRelatedEntityPrimaryKey() {
        return findDelegateZone().getRelatedEntityPrimaryKey();
    }

    @Override
    public @Nullable Serializable getEcAlarmCheKey() {
        return findDelegateZone().getEcAlarmCheKey();
    }

    @Override
    public String getQuarantineDescription() {
        return getNameKey();
    }

    /**
     * Returns the deferral zone when it implements IAhtQuarantineExceptionAware; otherwise,
     * including a null zone as on the record-built path, a new DummyAhtQuarantineExceptionAware is
     * created on each call. The three quarantine getters above depend on this.
     */
    private @NotNull IAhtQuarantineExceptionAware findDelegateZone() {
        IAhtZone zone = getDeferralZone();
        if (zone instanceof IAhtQuarantineExceptionAware) {
            return (IAhtQuarantineExceptionAware) zone;
        }
        return new DummyAhtQuarantineExceptionAware();
    }

    public static Serializable synthesizeGkey(String inWorkerTypeName, String inZoneName) {
        // Plain concatenation with no separator: type name "Pool" and zone "Z1" give "PoolZ1".
        return inWorkerTypeName + inZoneName;
    }

    public @NotNull Serializable getGkey() {
        return _gkey;
    }

    public @NotNull String getNameKey() {
        return _nameKey;
    }

    public boolean isEligibleForCancel() {
        return false;
    }

    public boolean isLaden() {
        return false;
    }

    public boolean isParking() {
        return false;
    }

    /**
     * Start time plus one cycle. Without a zone the cycle is 3600 divided by the worker type's
     * default hourly rate. With a zone that has queues, that default is dropped and the cycle is
     * the longest per-queue time among queues whose discounted push rate is positive.
     */
    public @Nullable Date getEstimatedCompletionTime() {
        double secondsInOneHr = 3600.0;
        double cycleTime = secondsInOneHr / this.getWorkerType().getDefaultPerformanceRate();
        IAhtZone deferralZone = getDeferralZone();
        if (deferralZone != null) {
            if (deferralZone.getAgvZoneQueueMap().isEmpty() == false) {
                // Any queue at all resets the default, so if every discounted push rate is zero
                // the cycle stays 0 and the estimate equals the start time.
                cycleTime = 0d;
            }
            for (IAhtZoneQueue queue : deferralZone.getAgvZoneQueueMap().values()) {
                // The zone's push rate factor scales each queue's rate: rate 20 with factor 0.5
                // gives 10 per hour, a 3600 / 10 = 360 second cycle, kept if it is the largest so
                // far.
                double discountedPushRate = queue.getPushRate() * deferralZone.getPushRateFactor();
                if (discountedPushRate > 0d) {
                    double queueCycleTime = secondsInOneHr / discountedPushRate;
                    cycleTime = Math.max(cycleTime, queueCycleTime);
                }
            }
        }
        // The cast to int drops fractional seconds, e.g. 3600 / 7 = 514.28 becomes 514.
        return DateUtils.addSeconds(this.getStartTime(), (int) cycleTime);

    }

    /**
     * Ignored: the estimate is always recomputed from the start time and zone.
     */
    public void setEstimatedCompletionTime(@NotNull Date inEstimatedCompletionTime) {

    }

    public IAhtZone getDeferralZone() {
        return _deferralZone;
    }

    public IAhtWorkerType getWorkerType() {
        return _workerType;
    }

    public AgvSpecialActionRecord getDeferralWorkerRecord() {
        return _deferralWorkerRecord;
    }

    public @NotNull IAhtWaypoint getStartWaypoint() {
        return _startWaypoint;
    }

    public @NotNull Date getStartTime() {
        return _startTime;
    }

    public @NotNull IAhtWaypoint getLastKnownWaypoint() {
        return _lastKnownWaypoint;
    }

    public @NotNull AhtKinematicConstants getKinematicConstants() {
        return _kinematicConstants;
    }

    public @NotNull List<IAhtMove> getAssignedMoves() {
        return _assignedMoves;
    }

    /**
     * Rejects null explicitly and skips a move already in the list by equals, so each move appears
     * once in assignment order; the LinkedList contains check scans the whole list.
     */
    public void addNextAssignedMove(@NotNull IAhtMove inMove) {
        if (inMove == null) {
            throw new NullPointerException();
        }
        if (_assignedMoves.contains(inMove) == false) {
            _assignedMoves.add(inMove);
        }
    }

    /**
     * Same duplicate rule as the single-argument form; the flag only chooses whether a newly added
     * move is logged at info or trace level, and nothing is logged for a duplicate.
     */
    public void addNextAssignedMove(@NotNull IAhtMove inMove, boolean inIsVerbose) {
        if (inMove == null) {
            throw new NullPointerException();
        }
        if (_assignedMoves.contains(inMove) == false) {
            _assignedMoves.add(inMove);
            if (inIsVerbose) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Added the assigned AGV move[" +
                            inMove.getNameKey() + "] to the work queue of the AGV Deferral worker[" +
                            this.getNameKey() + "]");
                }
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Added the assigned AGV move[" +
                            inMove.getNameKey() + "] to the work queue of the AGV Deferral worker[" +
                            this.getNameKey() + "]");
                }
            }

        }
    }

    /**
     * Removes a move from the assigned moves of this worker.
     *
     * @param inMove - move to remove
     */
    public void removeAssignedMove(@NotNull IAhtMove inMove) {
        _assignedMoves.remove(inMove);
    }

    public @NotNull IAhtJobStepType getJobStepType() {
        return _jobStepType;
    }

    public void setJobStepType(IAhtJobStepType inStep) {
        _jobStepType = inStep;
    }

    public boolean isBusy() {
        return false;
    }

    public boolean isAutoDispacthed() {
        return true;
    }

    /**
     * The kinematic constants stay null until this setter is called, since neither constructor
     * sets them.
     */
    public void setKinematicConstants(@NotNull AhtKinematicConstants inKinematicConstants) {
        if (inKinematicConstants == null) {
            throw new NullPointerException();
        }
        _kinematicConstants = inKinematicConstants;
    }

    public void setStartTime(@NotNull Date inStartTime) {
        if (inStartTime == null) {
            throw new NullPointerException();
        }
        _startTime = inStartTime;
    }

    public void setStartWaypoint(@NotNull IAhtWaypoint inStartWaypoint) {
        if (inStartWaypoint == null) {
            throw new NullPointerException();
        }
        _startWaypoint = inStartWaypoint;
    }

    /**
     * Null until setLastKnownTime is called; that setter, unlike the other setters here, accepts
     * null without checking.
     */
    public @NotNull Date getLastKnownTime() {
        return _lastKnownTime;
    }

    public void setLastKnownTime(@NotNull Date inLastKnownTime) {
        _lastKnownTime = inLastKnownTime;
    }

    public void setLastKnownWaypoint(@NotNull IAhtWaypoint inLastKnownWaypoint) {
        if (inLastKnownWaypoint == null) {
            throw new NullPointerException();
        }
        _lastKnownWaypoint = inLastKnownWaypoint;
    }

    /**
     * The QC transfer type, load-D2B, planned destination, eligible move kinds, same-transfer-zone
     * and lift-capability settings are fixed for this worker: getters return the undefined
     * request, false, null or an empty list, and the setters discard their arguments.
     */
    public QueueServerClass getTransferTypeAtQc() {
        return QueueServerClass.getUndefinedTransferTypeRequest();
    }

    public void setTransferTypeAtQc(@Nullable QueueServerClass inServerClass) {

    }

    public void setEligibleForLoadD2B(boolean inEligibleForLoadD2B) {

    }

    public boolean isEligibleForLoadD2B() {
        return false;
    }

    public IAhtWaypoint getPlannedDestination() {
        return null;
    }

    public void setPlannedDestination(@NotNull IAhtWaypoint inPlannedDestination) {

    }

    public void setEligibleMoveKinds(@NotNull Collection<WiMoveKindEnum> inMoveKinds) {

    }

    public void clearEligibleMoveKinds() {

    }

    public Collection<WiMoveKindEnum> getEligibleMoveKinds() {
        return Collections.emptyList();
    }

    public boolean isMoveKindEligible(@NotNull WiMoveKindEnum inMoveKind) {
        return false;
    }

    public void setS2BFromSameTransferZoneOnly() {

    }

    public boolean isS2BFromSameTransferZoneOnly() {
        return false;
    }

    public void setIsCheLiftCapable(boolean inIsCheLiftCapable) {

    }

    public boolean isCheLiftCapable() {
        return false;
    }


    public String toString() {
        final StringBuilder sb = new StringBuilder("AgvDeferralWorker {");
        sb.append("_index=").append(getIndex());
        sb.append(", _nameKey='").append(_nameKey).append('\'');
        sb.append(", _gkey=").append(_gkey);
        sb.append(", _startWaypoint=").append(_startWaypoint);
        sb.append(", _startTime=").append(_startTime);
        sb.append('}');
        return sb.toString();
    }


    private static Logger LOGGER = LogManager.getLogger(AhtDeferralWorker.class);

    private final Serializable _gkey;
    private final String _nameKey;

    private AhtKinematicConstants _kinematicConstants;

    private Date _startTime;
    private Date _lastKnownTime;

    private IAhtWaypoint _startWaypoint;
    private IAhtWaypoint _lastKnownWaypoint;
    private IAhtJobStepType _jobStepType;

    /**
     * Final, and returned directly by getAssignedMoves, so callers see and can change this same
     * list.
     */
    private final List<IAhtMove> _assignedMoves = new LinkedList<IAhtMove>();

    private final IAhtWorkerType _workerType;

    /**
     * Set only by the zone constructor, while _deferralWorkerRecord is set only by the record
     * constructor, so each worker has just one of the two.
     */
    private IAhtZone _deferralZone;
    private AgvSpecialActionRecord _deferralWorkerRecord;

}
