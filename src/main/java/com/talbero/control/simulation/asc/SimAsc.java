/*
 * Holds the changing state of one simulated ASC on top of its scheduler worker. Key, name, worker
 * and block are fixed at construction. The side of the block, end-work permission, job step,
 * dispatched work instruction and positions are set by the simulation as the crane works. The
 * constructor seeds position and job step from the worker's last known values and derives the
 * block name from that waypoint's coordinates, once only.
 */
package com.talbero.control.simulation.asc;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simulated ASC: its worker of the scheduler snapshot, its side of the block, its job step, where it is and
 * which work instruction it is dispatched to.
 */
public class SimAsc implements Serializable {

    /**
     * Creates the ASC at the last known waypoint of its worker, in the worker's job step. Its block is the block
     * of that waypoint.
     *
     * @param inAscGkey the key of the ASC
     * @param inAscName the name of the ASC
     * @param inAscWorker the worker of the ASC
     */
    public SimAsc(@NotNull final Serializable inAscGkey, @NotNull final String inAscName, @NotNull final IAscWorker inAscWorker) {
        _ascGkey = inAscGkey;
        _ascName = inAscName;
        _ascWorker = inAscWorker;
        // Read from the worker once; later positions go through setLastKnownPosition, which
        // changes only this field and not the worker.
        _lastKnownPosition = inAscWorker.getLastKnownWaypoint();
        _jobState = inAscWorker.getJobStepState();
        // A missing waypoint or missing coordinates both give a null block id, and because the
        // field is final it stays null even if a position is set later.
        _blockId = _lastKnownPosition == null || _lastKnownPosition.getCoordinates() == null
                ? null : _lastKnownPosition.getCoordinates().getBlockName();
    }

    /**
     * @return the key of the ASC
     */
    @NotNull
    public Serializable getAscGkey() {
        return _ascGkey;
    }

    /**
     * @return the name of the ASC
     */
    @NotNull
    public String getAscName() {
        return _ascName;
    }

    /**
     * @return the worker of the ASC
     */
    @NotNull
    public IAscWorker getAscWorker() {
        return _ascWorker;
    }

    /**
     * @return the name of the block of the ASC
     */
    @Nullable
    public String getBlockId() {
        return _blockId;
    }

    /**
     * @return the side of the block the ASC serves
     */
    @Nullable
    public SimASCType getAscType() {
        return _ascType;
    }

    /**
     * @param inAscType the side of the block the ASC serves
     */
    public void setASCType(@Nullable final SimASCType inAscType) {
        _ascType = inAscType;
    }

    /**
     * @return whether the ASC may do the work at the ends of the block
     */
    public boolean isCanDoEndWork() {
        return _canDoEndWork;
    }

    /**
     * @param inCanDoEndWork whether the ASC may do the work at the ends of the block
     */
    public void setCanDoEndWork(final boolean inCanDoEndWork) {
        _canDoEndWork = inCanDoEndWork;
    }

    /**
     * @return the job step the ASC is in
     */
    @Nullable
    public CheJobStepStateEnum getJobState() {
        return _jobState;
    }

    /**
     * @param inJobState the job step the ASC is in
     */
    public void setJobState(@Nullable final CheJobStepStateEnum inJobState) {
        _jobState = inJobState;
    }

    /**
     * @return whether the ASC is in a job step other than idle
     */
    public boolean getIsWorking() {
        // A null job step counts as not working, the same as IDLE; any other non-null step counts
        // as working.
        return _jobState != null && _jobState != CheJobStepStateEnum.IDLE;
    }

    /**
     * @return the key of the work instruction the ASC is dispatched to, or null
     */
    @Nullable
    public Serializable getDispatchWorkInstruction() {
        return _dispatchWorkInstruction;
    }

    /**
     * @param inDispatchWorkInstruction the key of the work instruction the ASC is dispatched to, or null
     */
    public void setDispatchWorkInstruction(@Nullable final Serializable inDispatchWorkInstruction) {
        _dispatchWorkInstruction = inDispatchWorkInstruction;
    }

    /**
     * @return where the ASC was last known to be
     */
    @Nullable
    public IAscWaypoint getLastKnownPosition() {
        return _lastKnownPosition;
    }

    /**
     * @param inLastKnownPosition where the ASC was last known to be
     */
    public void setLastKnownPosition(@Nullable final IAscWaypoint inLastKnownPosition) {
        _lastKnownPosition = inLastKnownPosition;
    }

    /**
     * @return where the ASC started its current move
     */
    @Nullable
    public IAscWaypoint getMoveStartPosition() {
        return _moveStartPosition;
    }

    /**
     * @param inMoveStartPosition where the ASC started its current move
     */
    public void setMoveStartPosition(@Nullable final IAscWaypoint inMoveStartPosition) {
        _moveStartPosition = inMoveStartPosition;
    }

    /**
     * @return the key of the last move of the ASC, or null
     */
    @Nullable
    public Serializable getLastMoveGkey() {
        return _lastMoveGkey;
    }

    /**
     * @param inLastMoveGkey the key of the last move of the ASC
     */
    public void setLastMoveGkey(@Nullable final Serializable inLastMoveGkey) {
        _lastMoveGkey = inLastMoveGkey;
    }

    @Override
    public String toString() {
        // Side and job step print as null while they are unset.
        return String.format("%s(%s %s %s)", getClass().getSimpleName(), _ascName, _ascType, _jobState);
    }

    private final Serializable _ascGkey;
    private final String _ascName;
    private final IAscWorker _ascWorker;
    private final String _blockId;
    /**
     * Null until setASCType is called; the constructor does not derive the side.
     */
    private SimASCType _ascType;
    /**
     * False until setCanDoEndWork is called.
     */
    private boolean _canDoEndWork;
    private CheJobStepStateEnum _jobState;
    /**
     * Null while the ASC has no dispatched work instruction.
     */
    private Serializable _dispatchWorkInstruction;
    private IAscWaypoint _lastKnownPosition;
    /**
     * Kept apart from the last known position so that both the start and the latest point of a
     * move are available; null until set.
     */
    private IAscWaypoint _moveStartPosition;
    private Serializable _lastMoveGkey;
}
