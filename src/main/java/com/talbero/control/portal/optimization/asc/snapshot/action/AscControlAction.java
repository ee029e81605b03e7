/*
 * Holds one ASC container movement as a mutable snapshot object that serves both as a control
 * action and as its own move, so getMove hands back the same instance. Identity (gkey and name) is
 * fixed at construction, while the worker, waypoints, instruction type, transfer type and job-step
 * projection map are filled in afterwards through setters. The instruction type decides which end
 * of the move reports the stored transfer type: inbound at the origin, outbound at the
 * destination, and no transfer in every other case.
 */
package com.talbero.control.portal.optimization.asc.snapshot.action;

import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.portal.IJobStepProjection;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.AbstractIndexableObject;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.control.portal.optimization.IMove;
import com.talbero.control.portal.optimization.IWaypoint;
import com.talbero.control.portal.optimization.IWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.ZoneLocationGroupType;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * An action to move an ASC container from one position to another.  The starting and ending location are defined as
 * references to the IWaypoint class.
 * <p/>
 * The action is its own move, and always reports a single move execution order.
 * </p>
 *
 */
public class AscControlAction extends AbstractIndexableObject implements IControlAction, IMove {
  /**
   * Identity fields are final and set only by the constructor; every field below is assigned later
   * by a setter and stays null until then.
   */
  private final Serializable _gkey;
  private final String _name;
  private IWorker _worker;
  private IWaypoint _startWaypoint;
  private IWaypoint _endWaypoint;
  private CheInstructionTypeEnum _cheInstructionTypeEnum;
  private ControlHorizTransferTypeEnum _transferTypeEnum;
  private Map<CheJobStepStateEnum, IJobStepProjection> _projectionMap;

  public AscControlAction(Serializable inGkey, String inName) {
    _gkey = inGkey;
    _name = inName;
  }

  /**
   * Looks the state up in the map handed to setProjectionMap, so that setter must have run before
   * this is called.
   */
  @Override
  public IJobStepProjection getJobStepProjection(@NotNull CheJobStepStateEnum inJobStepType) {
    return _projectionMap.get(inJobStepType);
  }

  @Override
  @NotNull
  public IWorker getWorker() {
    return _worker;
  }

  @Override
  @NotNull
  public IMove getMove() {
    return this;
  }

  @Override
  public CheInstructionTypeEnum getPrimaryInstructionType() {
    return _cheInstructionTypeEnum;
  }

  /**
   * Example: with ASC_INBOUND and a stored transfer type T this returns T while the destination
   * returns NO_TRANSFER; a null instruction type fails the equals test and yields NO_TRANSFER.
   */
  @Override
  public ControlHorizTransferTypeEnum getTransferTypeAtOrigin() {
    if (CheInstructionTypeEnum.ASC_INBOUND.equals(_cheInstructionTypeEnum)) {
      return _transferTypeEnum;
    }
    return ControlHorizTransferTypeEnum.NO_TRANSFER;
  }

  /**
   * Mirror of the origin rule: only ASC_OUTBOUND exposes the stored transfer type here, so an
   * outbound action reports T at the destination and NO_TRANSFER at the origin.
   */
  @Override
  public ControlHorizTransferTypeEnum getTransferTypeAtDestination() {
    if (CheInstructionTypeEnum.ASC_OUTBOUND.equals(_cheInstructionTypeEnum)) {
      return _transferTypeEnum;
    }
    return ControlHorizTransferTypeEnum.NO_TRANSFER;
  }

  /**
   * Zone types are not tracked for ASC actions; both ends always report UNSPECIFIED.
   */
  @Override
  public ZoneLocationGroupType getTransferZoneTypeAtOrigin() {
    return ZoneLocationGroupType.UNSPECIFIED;
  }

  @Override
  public ZoneLocationGroupType getTransferZoneTypeAtDestination() {
    return ZoneLocationGroupType.UNSPECIFIED;
  }

  @Override
  @NotNull
  public Serializable getGkey() {
    return _gkey;
  }

  @Override
  @NotNull
  public String getNameKey() {
    return _name;
  }

  @Override
  @NotNull
  public IWaypoint getStartWaypoint() {
    return _startWaypoint;
  }

  @Override
  @NotNull
  public IWaypoint getEndWaypoint() {
    return _endWaypoint;
  }

  public void setEndWaypoint(IWaypoint inEndWaypoint) {
    _endWaypoint = inEndWaypoint;
  }

  public void setStartWaypoint(IWaypoint inStartWaypoint) {
    _startWaypoint = inStartWaypoint;
  }

  public void setWorker(IWorker inWorker) {
    _worker = inWorker;
  }

  public void setCheInstructionTypeEnum(CheInstructionTypeEnum inCheInstructionTypeEnum) {
    _cheInstructionTypeEnum = inCheInstructionTypeEnum;
  }

  public void setTransferTypeEnum(ControlHorizTransferTypeEnum inTransferTypeEnum) {
    _transferTypeEnum = inTransferTypeEnum;
  }

  public void setProjectionMap(Map<CheJobStepStateEnum, IJobStepProjection> inProjectionMap) {
    _projectionMap = inProjectionMap;
  }

  /**
   * Gets the number of moves expected in this action
   *
   * @return a single move
   */
  @Override
  public JobExecutionOrderEnum getMoveExecutionOrder() {
    return JobExecutionOrderEnum.SINGLE;
  }

  /**
   * The projection map is left out of the text.
   */
  @Override
  public String toString() {
    return "AscControlAction{" +
            "_gkey=" + _gkey +
            ", _name='" + _name + '\'' +
            ", _startWaypoint=" + _startWaypoint +
            ", _endWaypoint=" + _endWaypoint +
            ", _cheInstructionTypeEnum=" + _cheInstructionTypeEnum +
            ", _transferTypeEnum=" + _transferTypeEnum +
            ", _worker=" + _worker +
            '}';
  }
}
