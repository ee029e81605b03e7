package com.talbero.control.portal.optimization.agv.jsm.estimators;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A backward chain request for projecting the job steps of an AGV move.
 */
public class AhtJsmBackwardChainRequest {
  /**
   * Only the move is fixed. Planned time, action type and both adapters can be changed after
   * construction.
   */
  private final IAhtMove _agvMove;
  private AhtJobStepTypeAdapter _projectedJobStepTypeAdapter;
  private AhtJobStepTypeAdapter _terminalJobStepTypeAdapter;
  private Date _plannedTime;
  private IAhtControlActionType _actionType;

  /**
   * Constructor
   * @param inAgvMove the agv move to project through
   * @param inPlannedTime the planned time to project from
   * @param inProjectedJobStepTypeAdapter the job step at which projection starts
   * @param inControlActionType  the type of control action the projection represents
   * @param inTerminalJobStepTypeAdapter the terminal step type, or null to use the default
   */
  public AhtJsmBackwardChainRequest(@NotNull IAhtMove inAgvMove,
                                    @NotNull Date inPlannedTime,
                                    @NotNull AhtJobStepTypeAdapter inProjectedJobStepTypeAdapter,
                                    @Nullable IAhtControlActionType inControlActionType,
                                    @Nullable AhtJobStepTypeAdapter inTerminalJobStepTypeAdapter) {
    _agvMove = inAgvMove;
    _projectedJobStepTypeAdapter = inProjectedJobStepTypeAdapter;
    _plannedTime = inPlannedTime;
    _actionType = inControlActionType;
    // The LadenAtDest default is applied only here. setTerminalJobStepTypeAdapter stores whatever
    // it is given, including null.
    if(inTerminalJobStepTypeAdapter != null){
      _terminalJobStepTypeAdapter = inTerminalJobStepTypeAdapter;
    } else {
      _terminalJobStepTypeAdapter = AhtJobStepTypeAdapter.LadenAtDest;
    }
  }

  public AhtJobStepTypeAdapter getProjectedJobStepTypeAdapter() {
    return _projectedJobStepTypeAdapter;
  }

  public IAhtMove getAgvMove() {
    return _agvMove;
  }

  public Date getPlannedTime() {
    return _plannedTime;
  }

  public IAhtControlActionType getActionType() {
    return _actionType;
  }

  public void setPlannedTime(Date inPlannedTime) {
    _plannedTime = inPlannedTime;
  }

  public void setActionType(IAhtControlActionType inActionType) {
    _actionType = inActionType;
  }

  public AhtJobStepTypeAdapter getTerminalJobStepTypeAdapter() {
    return _terminalJobStepTypeAdapter;
  }

  public void setProjectedJobStepTypeAdapter(AhtJobStepTypeAdapter inProjectedJobStepTypeAdapter) {
    _projectedJobStepTypeAdapter = inProjectedJobStepTypeAdapter;
  }

  public void setTerminalJobStepTypeAdapter(AhtJobStepTypeAdapter inTerminalJobStepTypeAdapter) {
    _terminalJobStepTypeAdapter = inTerminalJobStepTypeAdapter;
  }
}
