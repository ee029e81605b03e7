/*
 * Tests rail discharge and rail load moves on lane A with one crane covering the whole lane. Every
 * test writes its model, runs the RTG sequencer for the lane and expects exactly one sequenced
 * move. The workflow tests dispatch that move and step the execution through the ASC task handlers
 * in order. After each step, assertState checks the work assignment status, the work instruction
 * move stage and the crane job step state together. Discharge reaches the transfer point empty
 * before lifting. Load lifts first and then arrives laden. The splitting tests only check that the
 * sequenced move carries lift and carry work instruction keys that resolve to stored entities.
 */
package com.talbero.control.business.rtg;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzLaden;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzUnladen;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscInitializeOrder;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.junit.Assert;
import org.junit.Test;

public class RtgRailMovesSaTestSuite extends BaseN4Test implements RtgMixin {
  @Test
  public void testRailDischargeWorkflow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    // Covering the whole lane lets the one crane reach both T1 and block A1.
    builder.createCrane().coveringEntireLane();

    // The truck is already at T1, so the move has a truck in place when the sequencer runs.
    builder.createInboundMove().from(builder.coordinate("T1", 1, 1, 1))
            .to(builder.coordinate("A1", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.RailDisch)
            .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    harness().writeModel(builder);

    RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
    sequencerResults.assertMoveCount(1);

    // The dispatch request supplies the work assignment, work instruction and CHE keys that every
    // later assertState reads.
    IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
    WorkflowExecution execution = execute(request.getWaGkey());

    //Initial status
    execution.advancePast(HandleAscInitializeOrder.class);
    // After initialisation only the work assignment has moved on, to SENDING; the instruction is
    // still PLANNED and the crane IDLE.
    assertState(request, WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    //Sent
    execution.advancePast(HandleAscOrderSent.class);
    assertState(request, WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    //Accepted
    execution.advancePast(HandleAscOrderAccepted.class);
    // Acceptance is the first step that changes the instruction stage and the crane job step.
    assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

    //Empty at TZ
    execution.advancePast(HandleAscAtTzUnladen.class);
    // For discharge the crane reaches the T1 row empty before any lift, so the stage stays
    // CARRY_READY.
    assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYATROW);

    //Container Lifted
    execution.advancePast(HandleAscContainerLifted.class);
    // The lift switches the stage to CARRY_UNDERWAY and the crane to laden travel.
    assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

    //Complete
    execution.complete();
    // After completion all three entities are expected in their final states, with the crane back
    // at IDLE.
    assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
  }

  @Test
  public void testRailLoadWorkflow() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // The reverse of the discharge test: the container starts in A1 and goes to T1.
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
            .to(builder.coordinate("T1", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.RailLoad)
            .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    harness().writeModel(builder);

    RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
    sequencerResults.assertMoveCount(1);

    IDispatchRequest request = runRtgDispatcher().assertOneDispatchSuccess();
    WorkflowExecution execution = execute(request.getWaGkey());

    //Initial status
    execution.advancePast(HandleAscInitializeOrder.class);
    assertState(request, WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    //Sent
    execution.advancePast(HandleAscOrderSent.class);
    assertState(request, WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

    //Accepted
    execution.advancePast(HandleAscOrderAccepted.class);
    assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY, CheJobStepStateEnum.EMPTYTOROW);

    //Container Lifted
    execution.advancePast(HandleAscContainerLifted.class);
    assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENTOROW);

    //Container at Row
    execution.advancePast(HandleAscAtTzLaden.class);
    // The crane is laden at the T1 row while the instruction stage stays CARRY_UNDERWAY until
    // completion.
    assertState(request, WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.LADENATROW);

    //Complete
    execution.complete();
    assertState(request, WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
  }

  @Test
  public void testRailDischargeSplitting() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Only the destination and the truck position are given, with no origin, and the move must
    // still be split.
    builder.createInboundMove()
            .to(builder.coordinate("A1", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.RailDisch)
            .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    harness().writeModel(builder);

    RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
    sequencerResults.assertMoveCount(1);

    session().openAndRun(() -> {
      // Both the lift key and the carry key must resolve to a work instruction, which shows the
      // move was split into two.
      IRtgMove sequencedMove = sequencerResults.getOnlyMove();
      Assert.assertNotNull(getEntity(WorkInstruction.class, sequencedMove.getLiftWiGkey()));
      Assert.assertNotNull(getEntity(WorkInstruction.class, sequencedMove.getCarryWiGkey()));
    });
  }

  @Test
  public void testRailLoadSplitting() {
    RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
    builder.createCrane().coveringEntireLane();

    // Only the origin is given, with no destination, which mirrors the discharge splitting case.
    builder.createOutboundMove().from(builder.coordinate("A1", 1, 1, 1))
            .withMoveKind(WiMoveKindEnum.RailLoad)
            .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1));

    harness().writeModel(builder);

    RtgSequencerResults sequencerResults = runRtgSequencer(builder.getLaneName());
    sequencerResults.assertMoveCount(1);

    session().openAndRun(() -> {
      IRtgMove sequencedMove = sequencerResults.getOnlyMove();
      Assert.assertNotNull(getEntity(WorkInstruction.class, sequencedMove.getLiftWiGkey()));
      Assert.assertNotNull(getEntity(WorkInstruction.class, sequencedMove.getCarryWiGkey()));
    });
  }

  /**
   * Opens a fresh session and loads the work assignment, work instruction and CHE by the request's
   * keys; the three expected values must be given in that order.
   */
  void assertState(IDispatchRequest inRequest, WaStatusEnum inWaStatus, WiMoveStageEnum inMoveStage, CheJobStepStateEnum inJobStep) {
    session().openAndRun(() -> {
      Assert.assertEquals(inWaStatus, ((WorkAssignment)getEntity(WorkAssignment.class, inRequest.getWaGkey())).getWorkassignmentStatusEnum());
      Assert.assertEquals(inMoveStage, ((WorkInstruction)getEntity(WorkInstruction.class, inRequest.getWiGkey())).getWiMoveStage());
      Assert.assertEquals(inJobStep, ((Che)getEntity(Che.class, inRequest.getCheGkey())).getCheJobStepStateEnum());
    });
  }
}
