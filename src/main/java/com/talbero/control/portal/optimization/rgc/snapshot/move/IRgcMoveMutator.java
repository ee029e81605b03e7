package com.talbero.control.portal.optimization.rgc.snapshot.move;

import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * An RGC move that can be changed.
 */
public interface IRgcMoveMutator extends IRgcMove {

    /**
     * Marks the move deleted for the given reason.
     */
    void deleteMove(String inReason);

    /**
     * Sets the move in progress.
     */
    void setMoveInProgress();

    /**
     * Sets the move is twin.
     */
    void setMoveIsTwin();

    /**
     * Sets the move is priority.
     */
    void setMoveIsPriority(boolean inMoveIsPriority);

    /**
     * Sets the twin move.
     */
    void setTwinMove(IRgcMove inTwinMove);

    /**
     * Sets the in move stage to be locked.
     */
    void setInMoveStageToBeLocked(boolean inMoveStageToBeLocked);

    /**
     * Sets the move is locked.
     */
    void setMoveIsLocked(boolean inMoveIsLocked);

    /**
     * Sets the start waypoint.
     */
    void setStartWaypoint(IRgcWaypoint inWaypoint);

    /**
     * Sets the end waypoint.
     */
    void setEndWaypoint(IRgcWaypoint inWaypoint);

    /**
     * Sets the RGC move kind.
     */
    void setRgcMoveKind(IRgcMoveKind inMoveKind);

    /**
     * Sets the assigned worker.
     */
    void setAssignedWorker(IRgcWorker inRgcWorker);

    /**
     * Sets the estimated move time.
     */
    void setEstimatedMoveTime(Date inEstimatedMoveTime);

    /**
     * Sets the move state.
     */
    void setMoveState(String inMoveState);

    /**
     * Sets the move hold state.
     */
    void setMoveHoldState(boolean inMoveState);

    /**
     * Sets the chassis in rail TZ.
     */
    void setChassisInRailTz(boolean inChassisInRailTz);

    /**
     * Sets the railcar.
     */
    void setRailcar(@NotNull IRgcRailcar inRailcar);

    /**
     * Sets the WQ gkey.
     */
    void setWqGkey(Long inWqGkey);

    /**
     * Sets the WQ order.
     */
    void setWqOrder(Double inWqOrder);

    /**
     * Sets the WQ name.
     */
    void setWqName(String inWqName);

    /**
     * Sets the WQ type.
     */
    void setWqType(WqTypeEnum inWqType);

    /**
     * Sets the WQ last activation time.
     */
    void setWqLastActivationTime(Date inWqLastActivationTime);

    /**
     * Sets the WI sequence.
     */
    void setWiSequence(Long inWiSequence);

    /**
     * Loads the sequence data of the work instruction.
     */
    void loadWiSequenceData(WorkInstruction inWorkInstruction);

}
