/*
 * Holds one AGV worker's state for the optimizer: identity, kinematic constants, start and last
 * known time and waypoint, estimated completion time, stored job step type, and an
 * insertion-ordered queue of assigned moves. isBusy depends on that queue. getJobStepType can
 * derive a step from the head move while the stored step is ATPARALLELBUFFER. getLastKnownTime in
 * turn reads the reported step to decide between start time and last known time.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvJobStepType;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AgvWorker
        extends AbstractIndexableObject
        implements IAgvWorker {


    /**
     * Explicit null checks make a missing gkey or name fail at once with NullPointerException.
     */
    public AgvWorker(@NotNull final Serializable inGkey, @NotNull final String inNameKey) {
        if (inGkey == null || inNameKey == null) {
            throw new NullPointerException();
        }
        this._gkey = inGkey;
        this._nameKey = inNameKey;
        // A new worker starts IDLE, with velocities 1.0 laden and 2.0 unladen, a LiftAGV worker
        // type and the current clock time as start time. Waypoints, last known time and completion
        // estimate stay null until set.
        this._jobStepType = new AgvJobStepType(CheJobStepStateEnum.IDLE.getName());
        this._kinematicConstants = new AgvKinematicConstants(1.0, 2.0);
        this._workerType = new AgvDeferralType("LiftAGV");
        this._startTime = new Date();
    }


    @Override
    public IAgvWorkerType getWorkerType() {
        return this._workerType;
    }

    @Override
    @Nullable
    public Date getEstimatedCompletionTime() {
        return _estimatedCompletionTime;
    }

    @Override
    public void setEstimatedCompletionTime(@NotNull final Date inEstimatedCompletionTime) {
        _estimatedCompletionTime = inEstimatedCompletionTime;
    }


    @Override
    public boolean isBusy() {
        // Busy exactly when at least one move is queued. Removing the last move makes the worker
        // not busy again.
        return !getAssignedMoves().isEmpty();
    }


    @Override
    @NotNull
    public IAgvWaypoint getStartWaypoint() {
        // Null until setStartWaypoint is called, despite the annotation.
        return _startWaypoint;
    }


    @Override
    @NotNull
    public Date getLastKnownTime() {
        // an idle worker reports its start time instead
        if (AgvJobStepType.IDLE.getNameKey().equals(getJobStepType().getNameKey())) {
            return getStartTime();
        }
        // Holds null until setLastKnownTime has been called.
        return _lastKnownTime;
    }

    @Override
    public void setLastKnownTime(@NotNull final Date inLastKnownTime) {
        this._lastKnownTime = inLastKnownTime;
    }


    @Override
    @NotNull
    public AgvKinematicConstants getKinematicConstants() {
        return _kinematicConstants;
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
    public Date getStartTime() {
        return _startTime;
    }


    @Override
    public void setKinematicConstants(@NotNull final AgvKinematicConstants inKinematicConstants) {
        if (inKinematicConstants == null) {
            throw new NullPointerException();
        }
        this._kinematicConstants = inKinematicConstants;
    }


    @Override
    public void setStartTime(@NotNull final Date inStartTime) {
        if (inStartTime == null) {
            throw new NullPointerException();
        }
        this._startTime = inStartTime;
    }


    @Override
    public void setStartWaypoint(@NotNull final IAgvWaypoint inStartWaypoint) {
        if (inStartWaypoint == null) {
            throw new NullPointerException();
        }
        this._startWaypoint = inStartWaypoint;
    }


    @Override
    public void addNextAssignedMove(@NotNull final IAgvMove inMove) {
        // The single-argument form logs at info level.
        this.addNextAssignedMove(inMove, true); // defaults to verbose
    }

    @Override
    public void addNextAssignedMove(@NotNull final IAgvMove inMove, boolean inIsVerbose) {
        if (inMove == null) {
            throw new NullPointerException();
        }
        // ignore duplicates
        if (!_assignedMoves.contains(inMove)) {
            _assignedMoves.add(inMove);
            // Verbose adds log at info level, quiet adds only at trace level. Both levels are
            // checked first, so the message is not built when disabled.
            if (inIsVerbose) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Added the assigned AGV move[" + inMove.getNameKey() + "] to the work queue of the AGV worker[" + getNameKey() + "]");
                }

            } else if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Added the assigned AGV move[" + inMove.getNameKey() + "] to the work queue of the AGV worker[" + getNameKey() + "]");
            }
        }
    }

    @Override
    public void removeAssignedMove(@NotNull IAgvMove inMove) {
        // Removes the first equal entry. Removing a move that is not queued does nothing.
        _assignedMoves.remove(inMove);
    }


    @Override
    @NotNull
    public List<IAgvMove> getAssignedMoves() {
        // A read-only view of the live queue, so callers see later additions and removals but
        // cannot change it.
        return Collections.unmodifiableList(this._assignedMoves);
    }


    @Override
    @NotNull
    public IAgvWaypoint getLastKnownWaypoint() {
        return _lastKnownWaypoint;
    }


    @Override
    public void setLastKnownWaypoint(@NotNull final IAgvWaypoint inLastKnownWaypoint) {
        if (inLastKnownWaypoint == null) {
            throw new NullPointerException();
        }
        this._lastKnownWaypoint = inLastKnownWaypoint;
    }


    @Override
    @NotNull
    public IAgvJobStepType getJobStepType() {
        // at the parallel buffer, derive the job step from the current move
        if ("ATPARALLELBUFFER".equals(_jobStepType.getNameKey()) && isBusy()) {
            final IAgvMove currentMove = getAssignedMoves().get(0);
            final IAgvInstructionType type = currentMove.getInstructionType();
            final IAgvMoveStatus status = currentMove.getStatus();
            final IMoveKind kind = currentMove.getMoveKind();

            if (!"Dispatch".equals(type.getNameKey())) {
                // Every non-Dispatch instruction at the buffer is reported as repositioning,
                // whatever its status or kind.
                return new AgvJobStepType("REPOSITIONING");
            } else {

                if ("Carried".equals(status.getNameKey())) {
                    if ("LOAD".equals(kind.getNameKey())) {
                        return new AgvJobStepType("TOSHIPTODROPCNTR");
                    } else if ("RLOD".equals(kind.getNameKey())) {
                        return new AgvJobStepType("TORAILTODROPCNTR");
                    } else {
                        return new AgvJobStepType("TOROWTODROPCNTR");
                    }

                } else {
                    if ("DSCH".equals(kind.getNameKey())) {
                        return new AgvJobStepType("TOSHIPTOCOLLECTCNTR");
                    } else if ("RDSC".equals(kind.getNameKey())) {
                        return new AgvJobStepType("TORAILTOCOLLECTCNTR");
                    } else {
                        return new AgvJobStepType("TOROWTOCOLLECTCNTR");
                    }

                }

            }

        } else {
            // Outside the buffer case, including an ATPARALLELBUFFER worker with no moves, the
            // stored type is returned unchanged.
            return _jobStepType;
        }

    }


    @Override
    public void setJobStepType(@NotNull final IAgvJobStepType inJobStepType) {
        if (inJobStepType == null) {
            throw new NullPointerException();
        }
        this._jobStepType = inJobStepType;
    }


    @Override
    public String toString() {
        // Prints the stored _jobStepType field, not the value getJobStepType would derive.
        return "AgvWorker {" +
                ", gkey=" + _gkey +
                ", _name=" + _nameKey +
                ", _index=" + getIndex() +
                ", _jobStepState=" + _jobStepType +
                ", _lastTime=" + _lastKnownTime +
                "\n" + ", _lastWaypoint=" + _lastKnownWaypoint +
                '}';
    }


    private final Serializable _gkey;
    private final String _nameKey;
    private AgvKinematicConstants _kinematicConstants;
    private Date _startTime;
    private Date _lastKnownTime;
    private IAgvWaypoint _startWaypoint;
    private IAgvWaypoint _lastKnownWaypoint;
    private Date _estimatedCompletionTime;
    private IAgvJobStepType _jobStepType;
    private final List<IAgvMove> _assignedMoves = new LinkedList<>();
    private final IAgvWorkerType _workerType;

    private static Logger LOGGER = LogManager.getLogger(AgvWorker.class);


}
