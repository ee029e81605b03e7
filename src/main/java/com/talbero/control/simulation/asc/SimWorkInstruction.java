/*
 * Wraps an ASC move for the simulation and adds a service time and a move stage. Everything else
 * (waypoints, unit, work-instruction key, time horizon) is read straight from the move.
 * Instructions sort by service time, with unset times last.
 */
package com.talbero.control.simulation.asc;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.business.atoms.ControlAscMoveTypeEnum;
import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Stores information used for driving the simulation
 */
public class SimWorkInstruction implements Comparable, Serializable {

    private IAscMove _ascMove;
    private long _serviceTimeInSec;
    private WiMoveStageEnum _moveStage;
    /**
     * Stored in the long service-time field, so an instruction whose time was never set compares
     * greater than any real time up to Integer.MAX_VALUE seconds.
     */
    private static final int INFINITE_SERVICE_TIME = Integer.MAX_VALUE;

    public SimWorkInstruction(@NotNull IAscMove inAscMove) {
        _ascMove = inAscMove;
        // The move stage stays null until setMoveStage is called.
        _serviceTimeInSec = INFINITE_SERVICE_TIME;
    }

    public void setServiceTimeInSec(long inServiceTime) {
        _serviceTimeInSec = inServiceTime;
    }

    public long getServiceTimeInSec() {
        return _serviceTimeInSec;
    }

    /**
     * Maps the move purpose of the ASC move to an ASC move type.
     *
     * @deprecated
     */
    @Deprecated
    @NotNull
    public ControlAscMoveTypeEnum getMoveType() {
        // TRANSFER_IN maps to DISCHARGE, TRANSFER_OUT to LOAD, HOUSEKEEPING and REHANDLE to
        // themselves, and any other purpose to YARD. If the move returns a null purpose, the
        // equals call throws NullPointerException.
        WaMovePurposeEnum movePurpose = _ascMove.getMovePurpose();
        if (movePurpose.equals(WaMovePurposeEnum.TRANSFER_IN)) {
            return ControlAscMoveTypeEnum.DISCHARGE;
        } else if (movePurpose.equals(WaMovePurposeEnum.TRANSFER_OUT)) {
            return ControlAscMoveTypeEnum.LOAD;
        } else if (movePurpose.equals(WaMovePurposeEnum.HOUSEKEEPING)) {
            return ControlAscMoveTypeEnum.HOUSEKEEPING;
        } else if (movePurpose.equals(WaMovePurposeEnum.REHANDLE)) {
            return ControlAscMoveTypeEnum.REHANDLE;
        } else {
            return ControlAscMoveTypeEnum.YARD;
        }
    }

    public ControlAscTimeHorizonEnum getTimeHorizonType() {
        return _ascMove.getTimeHorizon();
    }

    public void setMoveStage(WiMoveStageEnum inMoveStage) {
        _moveStage = inMoveStage;
    }

    public WiMoveStageEnum getMoveStage() {
        return _moveStage;
    }

    public Serializable getWiGkey() {
        return _ascMove.getWiGkey();
    }

    public IAscWaypoint getFromPosition() {
        return _ascMove.getStartWaypoint();
    }

    public IAscWaypoint getToPosition() {
        return _ascMove.getEndWaypoint();
    }

    /**
     * This returns the same end waypoint as getToPosition, and the in position below is the same
     * start waypoint as getFromPosition.
     */
    public IAscWaypoint getTransferZoneOutPosition() {
        return _ascMove.getEndWaypoint();
    }

    public IAscWaypoint getTransferZoneInPosition() {
        return _ascMove.getStartWaypoint();
    }

    public Serializable getUnitId() {
        return _ascMove.getUnit().getUfvGkey();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(Object inThat) {
        // Orders by ascending service time. For example, 30 s compared with 90 s returns -1, so
        // the 30 s instruction sorts first, and equal times return 0. Passing anything that is not
        // a SimWorkInstruction throws ClassCastException.
        SimWorkInstruction otherWI = (SimWorkInstruction) inThat;
        if (otherWI.getServiceTimeInSec() < this.getServiceTimeInSec()) {
            return 1;
        } else if (otherWI.getServiceTimeInSec() > this.getServiceTimeInSec()) {
            return -1;
        }
        return 0;
    }

    public IAscMove getAscMove() {
        return _ascMove;
    }
}
