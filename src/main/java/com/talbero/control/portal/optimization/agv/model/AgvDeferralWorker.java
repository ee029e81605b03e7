/*
 * Implements IAgvWorker as a worker that never reports busy and keeps an ordered queue of assigned
 * moves. It is built in one of two ways. From an AgvSpecialActionRecord, it takes its key and type
 * from the record. From a zone and a worker type, it also sets an idle job step, the current time
 * and a dispatch-eligible waypoint as its starting state. Kinematic constants, last known time and
 * estimated completion time are filled only by their setters.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvSpecialActionRecord;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvDeferralWorker extends AbstractIndexableObject implements IAgvWorker {
    /**
     * Only the keys, the record and a type built from the record's type name are set here. Job
     * step type, start time, waypoints and kinematic constants stay unset until their setters run.
     */
    public AgvDeferralWorker(AgvSpecialActionRecord inDeferralWorkerRecord) {
        _gkey = inDeferralWorkerRecord.synthesizeGkey();
        _nameKey = inDeferralWorkerRecord.synthesizeGkey().toString();
        _deferralWorkerRecord = inDeferralWorkerRecord;
        _workerType = new AgvDeferralType(inDeferralWorkerRecord.getTypeName());
    }

    /**
     * The gkey is the worker type's name key joined to the zone name, so TypeA and Z1 give
     * TypeAZ1, and the name key is the same string. If the zone has no eligible dispatch waypoint,
     * iterator().next() throws NoSuchElementException.
     */
    public AgvDeferralWorker(IAgvZone inZone, IAgvWorkerType inAgvWorkerType) {
        _gkey = synthesizeGkey(inAgvWorkerType.getNameKey(), inZone.getZoneName());
        _nameKey = _gkey.toString();
        _workerType = inAgvWorkerType;

        //we are always in dwell when doing the deferral dummy worker
        setJobStepType(new AgvJobStepType("IDLE"));
        //we set the deferral round start time to the current time
        setStartTime(new Date());

        //we just have to pick one waypoint to start from inorder to calculate dtm like estimates.
        //so lets take some start waypoint which is eligible for dispatch operation
        IAgvWaypoint startWaypoint = inZone.getEligibleWaypoints(new AgvInstructionType("Dispatch")).iterator().next();
        // Start and last known waypoint begin as the same object, and a later setLastKnownWaypoint
        // changes only the latter.
        setLastKnownWaypoint(startWaypoint);
        setStartWaypoint(startWaypoint);
    }

    /**
     * Static, so the key can be computed without an instance. The two strings are joined with no
     * separator.
     */
    public static Serializable synthesizeGkey(String inWorkerTypeName, String inZoneName) {
        return inWorkerTypeName + inZoneName;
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

    @Nullable
    @Override
    public Date getEstimatedCompletionTime() {
        return _estimatedCompletionTime;
    }

    @Override
    public void setEstimatedCompletionTime(@NotNull Date inEstimatedCompletionTime) {
        _estimatedCompletionTime = inEstimatedCompletionTime;
    }

    @Override
    public IAgvWorkerType getWorkerType() {
        return _workerType;
    }



    public AgvSpecialActionRecord getDeferralWorkerRecord() {
        return _deferralWorkerRecord;
    }

    @Override
    @NotNull
    public IAgvWaypoint getStartWaypoint() {
        return _startWaypoint;
    }

    @Override
    @NotNull
    public Date getStartTime() { return _startTime; }

    @Override
    @NotNull
    public IAgvWaypoint getLastKnownWaypoint() {
        return _lastKnownWaypoint;
    }

    @Override
    @NotNull
    public AgvKinematicConstants getKinematicConstants() {
        return _kinematicConstants;
    }

    @Override
    @NotNull
    public List<IAgvMove> getAssignedMoves() {
        // Returns the internal list itself, not a copy, so callers that change it bypass the
        // duplicate check in addNextAssignedMove.
        return _assignedMoves;
    }

    @Override
    public void addNextAssignedMove(@NotNull IAgvMove inMove) {
        // Null is refused explicitly. A move already queued, as judged by equals, is ignored, so
        // repeated calls with the same move add it once at its first position.
        if (inMove == null) throw new NullPointerException();

        if (!_assignedMoves.contains(inMove)){
            _assignedMoves.add(inMove);
        }
    }

    @Override
    public void addNextAssignedMove(@NotNull IAgvMove inMove, boolean inIsVerbose) {
        if (inMove == null) throw new NullPointerException();

        if (!_assignedMoves.contains(inMove)) {
            _assignedMoves.add(inMove);
            // Verbose calls log at info level and others only at trace, and nothing is logged when
            // the move was already queued.
            if(inIsVerbose) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Added the assigned AGV move[" + inMove.getNameKey() + "] to the work queue" +
                            " of the AGV Deferral worker[" + getNameKey() + "]");
                }
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Added the assigned AGV move[" + inMove.getNameKey() + "] to the work queue" +
                            " of the AGV Deferral worker[" + getNameKey() + "]");
                }
            }
        }
    }

    @Override
    public void removeAssignedMove(@NotNull IAgvMove inMove) {

        // Removes the first equal element; an absent move leaves the queue unchanged.
        _assignedMoves.remove(inMove);
    }

    @Override
    @NotNull
    public IAgvJobStepType getJobStepType() {
        return _jobStepType;
    }

    @Override
    public void setJobStepType(IAgvJobStepType inStep) {
        _jobStepType = inStep;
    }

    @Override
    public boolean isBusy() {
        // Always false, whatever moves are queued.
        return false;
    }

    @Override
    public void setKinematicConstants(@NotNull AgvKinematicConstants inKinematicConstants) {
        // This setter and the start time and waypoint setters reject null, while setLastKnownTime
        // and setEstimatedCompletionTime store whatever they receive.
        if (inKinematicConstants == null) throw new NullPointerException();

        _kinematicConstants = inKinematicConstants;
    }

    @Override
    public void setStartTime(@NotNull Date inStartTime) {
        if (inStartTime == null) throw new NullPointerException();
        _startTime = inStartTime;
    }

    @Override
    public void setStartWaypoint(@NotNull IAgvWaypoint inStartWaypoint) {
        if (inStartWaypoint == null) throw new NullPointerException();

        _startWaypoint = inStartWaypoint;
    }

    @Override
    @NotNull
    public Date getLastKnownTime() { return _lastKnownTime; }

    @Override
    public void setLastKnownTime(@NotNull Date inLastKnownTime) { _lastKnownTime = inLastKnownTime; }

    @Override
    public void setLastKnownWaypoint(@NotNull IAgvWaypoint inLastKnownWaypoint) {
        if (inLastKnownWaypoint == null) throw new NullPointerException();
        _lastKnownWaypoint = inLastKnownWaypoint;
    }

    @Override
    public String toString() {
        return "AgvDeferralWorker {" +
                "_index=" + getIndex() +
                ", _nameKey='" + _nameKey + '\'' +
                ", _gkey=" + _gkey +
                ", _startWaypoint=" + _startWaypoint +
                ", _startTime=" + _startTime +
                '}';
    }

    private static Logger LOGGER = LogManager.getLogger(AgvDeferralWorker.class);

    private final  Serializable _gkey;
    private final String _nameKey;
    private AgvKinematicConstants _kinematicConstants;
    private Date _startTime;
    private Date _lastKnownTime;
    private Date _estimatedCompletionTime;
    private IAgvWaypoint _startWaypoint;
    private IAgvWaypoint _lastKnownWaypoint;
    private IAgvJobStepType _jobStepType;
    /**
     * The LinkedList keeps insertion order, which is the order in which moves were added to the
     * queue.
     */
    private final List<IAgvMove> _assignedMoves = new LinkedList<IAgvMove>();
    private final IAgvWorkerType _workerType;
    private AgvSpecialActionRecord _deferralWorkerRecord;

}
