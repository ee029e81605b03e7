/*
 * Decides which simulated work items the ASC scheduler model reader keeps for one stowage block,
 * by overriding the work filter and dispatchability test it inherits from
 * AscSchedulerSimModelReader. filterWork drops completed work, work whose origin equals its
 * destination, and yard moves from the "Yard" queue that start outside _allBlocks. Yard shifts
 * that pass those checks are kept, and any other work is kept only when isDispatchable returns
 * true. isDispatchable stores the computed move purpose on the work and may set "workIsImminent"
 * to true, so calling it changes the work's attributes as well as answering.
 */
package com.talbero.control.simulation.automation.model.reader;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class AscSTSchedulerSimModelReader extends AscSchedulerSimModelReader {

  public AscSTSchedulerSimModelReader(ISimulationController inController, SimBin inStowageBlock) {
    super(inController,inStowageBlock);
  }



  /**
   * Returns true to drop the work and false to keep it; the checks run in order and the first
   * match decides.
   */
  @Override
  protected boolean filterWork(SimWork inWork) {
    //Filter out work that has movement state complete
    if(WiMoveStageEnum.COMPLETE.equals(inWork.getAttribute("workMoveStage"))) {
      return true;
    }

    // Work planned to end where it starts has nothing to move.
    if(inWork.getFromLocation().equals(inWork.getToLocation())) {
      LOGGER.debug("filtering work instruction, work is planned to from location " + inWork);
      return true;
    }

    //If the fromPosition not in asc stack blocks, filter out
    boolean isOriginInBlocks = _allBlocks.contains(inWork.getFromLocation().getBlock());
    // Read once here and reused below for both the yard-move and yard-shift checks.
    WiMoveKindEnum moveKind = (WiMoveKindEnum)inWork.getAttribute("workMoveKind");
    // All three must hold to drop: origin block outside _allBlocks, move kind YardMove, and queue
    // id exactly "Yard"; a yard move on another queue falls through to the later checks.
    if(!isOriginInBlocks && WiMoveKindEnum.YardMove.equals(moveKind)
        && "Yard".equals(inWork.getQueue().getId())) {
      LOGGER.debug("filtering work instruction, fromPosition not in asc stack blocks for yard move " + inWork);
      return true;
    }

    //No filters for yard shift
    if(WiMoveKindEnum.YardShift.equals(moveKind)) {
      return false;
    }

    //Add only if dispatchable
    return !isDispatchable(inWork);
  }

  /**
   * Computes and stores the move purpose first, then decides only for inbound Receival or
   * VeslDisch and outbound Delivery or VeslLoad work; every other case returns the current
   * "workIsImminent" flag.
   */
  @Override
  protected boolean isDispatchable(SimWork inWork) {
      WaMovePurposeEnum movePurpose = calculateMovePurpose(inWork);
      inWork.setAttribute("workMovePurpose",movePurpose);
      boolean isInboundMove = WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose);
      boolean isOutboundMove = WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose);
      WiMoveKindEnum moveKind = (WiMoveKindEnum)inWork.getAttribute("workMoveKind");

      //Set it to the value already set
      Boolean imminent = (Boolean) inWork.getAttribute("workIsImminent");
      // A missing flag counts as false, so the final return never unboxes null.
      if (inWork.getAttribute("workIsImminent") == null) {
        imminent = false;
      }

      if (isInboundMove) {
        SimWork previous = inWork.getPrevious();
        if (WiMoveKindEnum.Receival.equals(moveKind)) {
          //TBD - expand receival logic
          if (previous == null) {
            return false;
          }
          // A receival is dispatchable only when the previous work's transport assignment is at
          // the ATROWTODROPCNTR step; a missing assignment or step means not yet.
          if (previous.getTransportAssignment() == null || previous.getTransportAssignment().getCurrentStep() == null) {
            return false;
          }
          return CheJobStepStateEnum.ATROWTODROPCNTR.getName().equals(previous.getTransportAssignment().getCurrentStep().getStepId());
        } else if (WiMoveKindEnum.VeslDisch.equals(moveKind)) {
          // With no previous work there is no transport to inspect, so the existing imminent flag
          // decides.
          if (previous == null) {
            return imminent;
          }
          SimAssignment agvAssignment = previous.getTransportAssignment();
          // A transport assignment that can no longer be cancelled marks the discharge as imminent
          // and dispatchable; a null or cancellable assignment falls through to the final return.
          if (agvAssignment != null && !agvAssignment.isCancellable()) {
            inWork.setAttribute("workIsImminent", true);
            return true;
          }
        }

      }
      if (isOutboundMove) {
        SimWork next = inWork.getNext();
        if (WiMoveKindEnum.Delivery.equals(moveKind)) {
          //TBD - expand delivery logic
          if (next == null) {
            return false;
          }
          SimAssignment ahtAssignment = next.getTransportAssignment();
          if (ahtAssignment == null || ahtAssignment.getCurrentStep() == null) {
            return false;
          }
          // A delivery is dispatchable only once the next work's transport assignment is at the
          // ATROWTOCOLLECTCNTR step.
          return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.getName().equals(ahtAssignment.getCurrentStep().getStepId());
        } else if (WiMoveKindEnum.VeslLoad.equals(moveKind)) {
          //If VS_LOAD and next not planned, the work is imminent
          if (next != null && !WiMoveStageEnum.PLANNED.equals(next.getAttribute("workMoveStage")) ) {
            // Example: next work at any stage other than PLANNED makes the load imminent; with no
            // next work, or next still PLANNED, the existing flag decides.
            inWork.setAttribute("workIsImminent", true);
            return true;
          }
        }

      }
    // Reached for other move kinds, other purposes, and the discharge and load cases that did not
    // return above.
    return imminent;
  }

  /**
   * Delegates unchanged to the parent's handling.
   */
  @Override
  protected List<SimWork> invokeOtherDecker(Collection<SimWork> inSimWorks) {
    return super.invokeOtherDecker(inSimWorks);
  }
  private static final Logger LOGGER = Logger.getLogger(AscSTSchedulerSimModelReader.class);


}
