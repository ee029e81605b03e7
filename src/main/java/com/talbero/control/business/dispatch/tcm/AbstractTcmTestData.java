/*
 * Abstract base for transfer-zone move tests. It holds the move's parameters, set through chained
 * setters, and a step machine that walks a move through named steps. _moveOrderList gives the step
 * names in order, and _nextMoveType names the pending step. _nextMove runs that step and returns
 * the Callable for the step after it. Two helpers each run in a yard 1111 session and rethrow any
 * error: one splits a work instruction through a transfer plan, the other creates and attaches an
 * AGV work assignment.
 */
package com.talbero.control.business.dispatch.tcm;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.TransferZoneWorkInstructionProvider;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;

import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractTcmTestData extends BaseControlTestCase {
  String _cvId = "ITVV01";
  String _qcName = "QC101";
  String _containerName;
  String _equipmentType = "2200";
  String _source;
  String _destination;
  /**
   * The value -1 means no AGV has been set; setAgvGkey replaces it.
   */
  long _agvGkey = -1; /*not required*/
  LocPosition _tzLocPosition;
  AgvTasks _agvTasks = new AgvTasks();
  /**
   * No code here assigns this field, so it stays 0 until something else sets it.
   */
  long _itvWiGkey;

  /**
   * Used while advancing steps (tracks the next move)
   */
  Callable<Callable> _nextMove;
  String _nextMoveType;
  /**
   * The ordered names of the move's steps. It must be set before advanceTo is called, because
   * advanceTo reads it unconditionally.
   */
  List<String> _moveOrderList;

  public AbstractTcmTestData(@NotNull final String inTestName) {
    super(inTestName);
  }

  /**
   * Executes the pending steps of the move in order until the requested step has been executed.
   * Throws an exception if the requested step is not part of this move.
   *
   * @param inAdvanceDischargeMoveTo
   * @throws Exception
   */
  public void advanceTo(String inAdvanceDischargeMoveTo) throws Exception {
    // An unknown target is rejected before any step runs, so a bad name never executes a partial
    // sequence.
    if (!_moveOrderList.contains(inAdvanceDischargeMoveTo)) {
      throw new RuntimeException(inAdvanceDischargeMoveTo + " not a correct state for this move");
    }

    // Calling _nextMove does not change _nextMoveType. Each step must move it to the following
    // name, or set it to null, or this loop never ends.
    while (checkNextMoveToExecute(inAdvanceDischargeMoveTo)) {
      /*e.g. if the comparison am asking for is 4) we want to go from 1 -> 4*/
      _nextMove = _nextMove.call();
    }
  }

  /**
   * Returns true while the target is at or after the pending step in _moveOrderList. For example,
   * with order [A, B, C, D], next A and target C, the indexes compare as 2 >= 0, 2 >= 1 and 2 >=
   * 2, so A, B and C run. When next becomes D, 2 >= 3 fails and the loop stops. A null target or
   * null pending step stops the loop.
   */
  private boolean checkNextMoveToExecute(String inAdvanceDischargeMoveTo) {
    if (inAdvanceDischargeMoveTo == null || _nextMoveType == null) {
      return false;
    }
    else if (_moveOrderList.indexOf(inAdvanceDischargeMoveTo) >= _moveOrderList.indexOf(_nextMoveType)) {
      return true;
    }
    return false;
  }

  //this is to split work instruction
  long splitWorkInstruction(final long inWiGkey, final LocPosition inLocPosition, final boolean isLoadWi) {
    // Looks up the background work queue and creates a transfer plan for the work instruction at
    // the given position. It returns the gkey of the work instruction the plan call returns.
    // throwIfError rethrows any failure inside the session instead of returning a result.
    PersistenceTemplate<Long> pt = sessionForYard1111().invokeCallable(() -> {
      WorkQueue backgroundQueue = WorkQueue.findWorkQueue(WorkQueue.getBackgroundWqName());
      WorkInstruction wi = TransferZoneWorkInstructionProvider.createTransferPlanForWi(WorkInstruction.hydrate(
          inWiGkey), backgroundQueue, inLocPosition, isLoadWi);
      return wi.getWiGkey();
    }).throwIfError();

    // The result is unboxed into a long, so a null result would throw a NullPointerException here.
    return (Long) pt.getResult();
  }

  //to create work assignment
  long createWorkAssignmentFor(final long inWiGkey, final long inAgvGkey,
                               final WaMovePurposeEnum inWaMovePurposeEnum) {
    // Creates a pending-dispatch work assignment for the AGV with the given purpose and sets it as
    // the work instruction's ITV work assignment. It then updates the instruction's dispatch
    // fields from the AGV and the assignment's purpose, and returns the new assignment's gkey.
    PersistenceTemplate<Long> pt = sessionForYard1111().invokeCallable(() -> {
      final WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
      final Che agv = Che.hydrate(inAgvGkey);
      final WorkAssignment agvWa = getWorkAssignmentManager().createPendingDispatchWorkAssignment(agv,
                                                                                                  inWaMovePurposeEnum);
      // The assignment must exist before it is attached. The dispatch fields are updated last, so
      // they use the purpose stored on the assignment.
      wi.updateWiItvWorkAssignment(agvWa);
      getControlDispatcher().updateWorkInstructionDispatchFields(wi, agv,
                                                                 agvWa.getWorkassignmentMovePurposeEnum());
      return agvWa.getWorkassignmentGkey();
    }).throwIfError();
    return (Long) pt.getResult();
  }

  public long getItvWiGkey() {
    return _itvWiGkey;
  }

  /**
   * Each setter returns this, so a test can chain them while building its data.
   */
  public AbstractTcmTestData setCvId(final String inCvId) {
    _cvId = inCvId;
    return this;
  }

  public AbstractTcmTestData setQcName(final String inQcName) {
    _qcName = inQcName;
    return this;
  }

  public AbstractTcmTestData setContainerName(final String inContainerName) {
    _containerName = inContainerName;
    return this;
  }

  public AbstractTcmTestData setEquipmentType(final String inEquipmentType) {
    _equipmentType = inEquipmentType;
    return this;
  }

  public AbstractTcmTestData setSource(final String inSource) {
    _source = inSource;
    return this;
  }

  public AbstractTcmTestData setDestination(final String inDestination) {
    _destination = inDestination;
    return this;
  }

  public AbstractTcmTestData setAgvGkey(final long inAgvGkey) {
    _agvGkey = inAgvGkey;
    return this;
  }

  public AbstractTcmTestData setTzLocPosition(LocPosition inTzLocPosition) {
    _tzLocPosition = inTzLocPosition;
    return this;
  }


}
