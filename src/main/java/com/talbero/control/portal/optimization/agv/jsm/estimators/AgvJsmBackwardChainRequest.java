/*
 * Holds the inputs of one backward chain request: an AGV move, a planned time, the job step type
 * adapter being projected, an optional control action type and a terminal job step type adapter.
 * The move is fixed at construction, and every other value can be replaced through its setter.
 */
package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.control.portal.optimization.agv.model.IAgvMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAgvControlActionType;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents the Backward Chain Request.
 */
public class AgvJsmBackwardChainRequest {


    /**
     * Stores the values as given. When no terminal adapter is passed it uses
     * AgvJobStepTypeAdapter.LadenAtDest, so the terminal adapter is non-null right after
     * construction.
     */
    public AgvJsmBackwardChainRequest(@NotNull IAgvMove inAgvMove, @NotNull Date inPlannedTime,
                                      @NotNull AgvJobStepTypeAdapter inProjectedJobStepTypeAdapter,
                                      @Nullable IAgvControlActionType inControlActionType,
                                      @Nullable AgvJobStepTypeAdapter inTerminalJobStepTypeAdapter) {
        _agvMove = inAgvMove;
        _projectedJobStepTypeAdapter = inProjectedJobStepTypeAdapter;
        _plannedTime = inPlannedTime;
        _actionType = inControlActionType;

        if (inTerminalJobStepTypeAdapter != null) {
            _terminalJobStepTypeAdapter = inTerminalJobStepTypeAdapter;
        } else {
            _terminalJobStepTypeAdapter = AgvJobStepTypeAdapter.LadenAtDest;
        }

    }

    public AgvJobStepTypeAdapter getProjectedJobStepTypeAdapter() {
        return _projectedJobStepTypeAdapter;
    }

    public IAgvMove getAgvMove() {
        return _agvMove;
    }

    public Date getPlannedTime() {
        return _plannedTime;
    }

    /**
     * Returns null when no control action type was passed to the constructor and none has been set
     * since.
     */
    public IAgvControlActionType getActionType() {
        return _actionType;
    }

    /**
     * The planned time and the action type can change after construction, so holders of this
     * request may see different values on later reads.
     */
    public void setPlannedTime(Date inPlannedTime) {
        _plannedTime = inPlannedTime;
    }

    public void setActionType(IAgvControlActionType inActionType) {
        _actionType = inActionType;
    }

    public AgvJobStepTypeAdapter getTerminalJobStepTypeAdapter() {
        return _terminalJobStepTypeAdapter;
    }

    public void setProjectedJobStepTypeAdapter(AgvJobStepTypeAdapter inProjectedJobStepTypeAdapter) {
        this._projectedJobStepTypeAdapter = inProjectedJobStepTypeAdapter;
    }

    public void setTerminalJobStepTypeAdapter(AgvJobStepTypeAdapter inTerminalJobStepTypeAdapter) {
        // Unlike the constructor, this setter applies no default, so passing null stores null.
        this._terminalJobStepTypeAdapter = inTerminalJobStepTypeAdapter;
    }

    private final IAgvMove _agvMove;
    private AgvJobStepTypeAdapter _projectedJobStepTypeAdapter;
    private AgvJobStepTypeAdapter _terminalJobStepTypeAdapter;
    private Date _plannedTime;
    private IAgvControlActionType _actionType;


}
