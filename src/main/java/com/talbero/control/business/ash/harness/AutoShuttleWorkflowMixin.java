package com.talbero.control.business.ash.harness;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.itv.HtWorkflowMixin;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtQcToUnload;
import com.talbero.control.testharness.execution.WorkflowExecution;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;

/**
 * Provides helper methods for ash workflow.
 */
public interface AutoShuttleWorkflowMixin extends HtWorkflowMixin {

  /**
   * Advances the ash workflow past unloading at the QC for vessel loads, or at the ASC otherwise
   *
   * @param inWaGkey         Itv's WA Gkey
   * @param inWiMoveKindEnum Move Kind of the acted upon wi
   */
  default void markArriveAtDestination(@NotNull Long inWaGkey, WiMoveKindEnum inWiMoveKindEnum) {
    session().openAndRun(() -> {
      WorkAssignment wa = getEntity(WorkAssignment.class, inWaGkey);
      // Fails fast unless the assignment is a delivery, before any workflow step is executed.
      Assert.assertEquals(WaMovePurposeEnum.ITV_DELIVER, wa.getWorkassignmentMovePurposeEnum());

      WorkflowExecution we = execute(inWaGkey);

      // A null move kind takes the ASC branch, since only VeslLoad unloads at the QC.
      if(WiMoveKindEnum.VeslLoad.equals(inWiMoveKindEnum)){
        we.advancePast(HandleAshAtQcToUnload.class);
      } else {
        we.advancePast(HandleAshAtAscToUnload.class);
      }
    });
  }
}
