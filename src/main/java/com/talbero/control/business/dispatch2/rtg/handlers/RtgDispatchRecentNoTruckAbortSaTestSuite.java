/*
 * Six scenarios drive a single crane covering lane A through one dispatch and a no-truck abort,
 * then check the state the abort leaves behind. Each test builds a move with the RTG model builder
 * and writes it together with the sequencer's transfer-zone arrival config. It then dispatches the
 * move, runs its workflow up to a chosen handler and calls abort06TruckNotPresent. Aborts after
 * the container is lifted are expected to leave the work instruction live and give the crane a
 * laden redirect. Aborts before the lift are expected to bypass the instruction and leave the
 * crane with no active WA. Two tests read the sequencer's output instead of entities, and one
 * follows the redirect through two later dispatches.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgDispatchTestConfigProvider;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The harness, sessions and entity lookups, along with the dispatcher, sequencer and workflow
 * helpers, are inherited from BaseN4Test or RtgMixin; each test builds its own lane model and
 * config before writing them.
 */
public class RtgDispatchRecentNoTruckAbortSaTestSuite extends BaseN4Test implements RtgMixin {

  /**
   * Outbound vessel load from A1 (5,4,1) to T1 (5,1,1), with T1 given as the truck's transfer
   * zone, aborted for a missing truck after the box is lifted.
   */
  @Test
  public void testAbortNoUtrAfterLiftForRtg() {
    RtgModelBuilder rtgModel = RtgModelFactory.newBuilderForLaneA();
    // Only one crane is created, and later lookups go through the aborted WA's CHE, so every WA
    // checked below belongs to this crane.
    rtgModel.createCrane().coveringEntireLane();

    // Every test uses this same sequencer arrival setting, written to the harness alongside the
    // lane model.
    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    rtgModel.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.VeslLoad)
        .from(rtgModel.coordinate("A1", 5, 4, 1))
        .to(rtgModel.coordinate("T1", 5, 1, 1))
        .withTruckInTz(rtgModel.block("T1"))
        .assignTo(rtgModel.lastCrane())
        .writeRtgMoveEntity();

    harness().writeModels(configModel, rtgModel);

    // Expects a single successful dispatch and takes its request, whose WA gkey drives the
    // workflow run.
    IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
    WorkflowExecution moveExe = execute(dispatchRequest.getWaGkey());
    // Stopping after HandleAscContainerLifted means the crane already holds the box when the abort
    // is raised, which makes this an after-lift case.
    moveExe.advancePast(HandleAscContainerLifted.class);
    abort06TruckNotPresent(moveExe);

    // Entity reads need an open session, so all checks run inside this block.
    session().openAndRun(() -> {
      WorkAssignment abortedWa = getEntity(WorkAssignment.class, moveExe.getWaGkey());
      assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
      assertEquals(WaAbortTypeEnum.ABORT_ON_NO_TRUCK, abortedWa.getWorkassignmentAbortTypeEnum());
      assertEquals("ABORT_06: No Truck", abortedWa.getWorkassignmentErrorDetails());

      IControlFinder controlFinder = (IControlFinder) getRoasteryBean("controlFinder");
      WorkInstruction abortedWaWi = controlFinder.findWiForWa(abortedWa);
      assertNotNull("abortedWaWi", abortedWaWi);
      // After a lift the original WI stays live rather than bypassed, the opposite of the two
      // before-lift tests below.
      assertFalse("wi expected to not be bypassed", abortedWaWi.isBypassed());

      // The crane's active WA is now a new one with status UNKNOWN and purpose LADEN_REDIRECT.
      WorkAssignment redirectWa = controlFinder.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
      assertEquals(WaStatusEnum.UNKNOWN, redirectWa.getWorkassignmentStatusEnum());
      assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, redirectWa.getWorkassignmentMovePurposeEnum());
      WorkInstruction redirectWi = controlFinder.findWiForWa(redirectWa);
      assertNotNull("redirectWi", redirectWi);
      // The redirect WI's current position must equal the aborted WI's from-position, the stack
      // slot the box was lifted from.
      assertEquals("redirectWi dest must match abortedWaWi origin",
          abortedWaWi.getWiFromPosition(), redirectWi.getWiPosition());
      // verify dest moved to ufv last known position
      assertNotNull("redirectWi", redirectWi);
      assertEquals(redirectWi.getWiUfv().getUfvLastKnownPosition(), redirectWi.getWiToPosition());

      AbstractBin originStackBin = abortedWaWi.getWiFromPosition().getPosBin();
      // The abort must not leave the origin stack temp blocked; this is checked on the bin of the
      // aborted WI's from-position.
      assertFalse("originStackBin is not temp blocked", StackStatusUtils.isTempBlocked(originStackBin));
    });
  }

  /**
   * The same after-lift vessel-load abort, checked through the sequencer instead: the crane's
   * current assignment must be an intrastack move, and the original carry WI must still be
   * scheduled.
   */
  @Test
  public void testRunSequencerWhilePuttingLoadBackInStowageBlock() {
    RtgModelBuilder rtgModel = RtgModelFactory.newBuilderForLaneA();
    rtgModel.createCrane().coveringEntireLane();

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    rtgModel.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.VeslLoad)
        .from(rtgModel.coordinate("A1", 5, 4, 1))
        .to(rtgModel.coordinate("T1", 5, 1, 1))
        .withTruckInTz(rtgModel.block("T1"))
        .assignTo(rtgModel.lastCrane())
        .writeRtgMoveEntity();

    harness().writeModels(configModel, rtgModel);

    IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
    WorkflowExecution moveExe = execute(dispatchRequest.getWaGkey());
    moveExe.advancePast(HandleAscContainerLifted.class);
    abort06TruckNotPresent(moveExe);

    // The sequencer runs for lane A by name after the abort, while the crane still holds the
    // lifted box.
    RtgSequencerResults results = runRtgSequencer(rtgModel.getLaneName());
    IRtgMove currentMove = results.getOnlyCrane().getCurrentAssignment().getMove();
    assertNotNull("expecting a current move", currentMove);
    assertTrue(currentMove.isIntrastack());
    // Start and end coordinates are equal, so the intrastack move puts the box back at the
    // coordinate it was lifted from.
    assertEquals(currentMove.getStartCoordinate(), currentMove.getEndCoordinate());

    IRtgMove scheduledMove = results.getOnlyMove();
    assertNotNull("expecting a scheduled move", scheduledMove);
    // move(0) is the only move the builder made, so the one scheduled move must carry the original
    // carry WI gkey.
    assertEquals(scheduledMove.getCarryWiGkey(), rtgModel.move(0).getCarryWiGkey());
  }

  /**
   * Repeats the sequencer check for a Delivery move whose truck is flagged ready for transfer,
   * expecting the same intrastack current move and scheduled carry WI as in the vessel-load case.
   */
  @Test
  public void testRunSequencerWhilePuttingDeliveryBackInStowageBlock() {
    RtgModelBuilder rtgModel = RtgModelFactory.newBuilderForLaneA();
    rtgModel.createCrane().coveringEntireLane();

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    // setTruckReadyForTransfer is called on the IRtgMove that writeRtgMoveEntity returns, after
    // the entity write; the vessel-load tests leave this flag unset.
    rtgModel.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(rtgModel.coordinate("A1", 5, 4, 1))
        .to(rtgModel.coordinate("T1", 5, 1, 1))
        .withTruckInTz(rtgModel.block("T1"))
        .assignTo(rtgModel.lastCrane())
        .writeRtgMoveEntity()
        .setTruckReadyForTransfer(true);

    harness().writeModels(configModel, rtgModel);

    IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
    WorkflowExecution moveExe = execute(dispatchRequest.getWaGkey());
    moveExe.advancePast(HandleAscContainerLifted.class);
    abort06TruckNotPresent(moveExe);

    RtgSequencerResults results = runRtgSequencer(rtgModel.getLaneName());
    IRtgMove currentMove = results.getOnlyCrane().getCurrentAssignment().getMove();
    assertNotNull("expecting a current move", currentMove);
    assertTrue(currentMove.isIntrastack());
    assertEquals(currentMove.getStartCoordinate(), currentMove.getEndCoordinate());

    IRtgMove scheduledMove = results.getOnlyMove();
    assertNotNull("expecting a scheduled move", scheduledMove);
    assertEquals(scheduledMove.getCarryWiGkey(), rtgModel.move(0).getCarryWiGkey());
  }

  /**
   * Two deliveries go to one crane. The first dispatched move is aborted after the lift and its
   * redirect is completed. The other move is then dispatched. Finally, once the abort handling
   * period is set to zero, the aborted move is dispatched again.
   */
  @Test
  public void testAbortNoOtrAfterLiftForRtg() {
    RtgModelBuilder rtgModel = RtgModelFactory.newBuilderForLaneA();
    rtgModel.createCrane().coveringEntireLane();

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    // deliveryMove0 starts at A1 (1,3,1) and deliveryMove1 at A1 (5,4,1); both end in T1 at
    // different bays, and both trucks are flagged ready.
    IRtgMove deliveryMove0 = rtgModel.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(rtgModel.coordinate("A1", 1, 3, 1))
        .to(rtgModel.coordinate("T1", 1, 1, 1))
        .withTruckInTz(rtgModel.block("T1"))
        .assignTo(rtgModel.lastCrane())
        .writeRtgMoveEntity();
    deliveryMove0.setTruckReadyForTransfer(true);

    IRtgMove deliveryMove1 = rtgModel.createOutboundMove()
        .withMoveKind(WiMoveKindEnum.Delivery)
        .from(rtgModel.coordinate("A1", 5, 4, 1))
        .to(rtgModel.coordinate("T1", 5, 1, 1))
        .withTruckInTz(rtgModel.block("T1"))
        .assignTo(rtgModel.lastCrane())
        .writeRtgMoveEntity();
    deliveryMove1.setTruckReadyForTransfer(true);

    harness().writeModels(configModel, rtgModel);

    IDispatchRequest dispatchRequest0 = runRtgDispatcher().assertOneDispatchSuccess();
    WorkflowExecution moveExe = execute(dispatchRequest0.getWaGkey());
    moveExe.advancePast(HandleAscContainerLifted.class);
    abort06TruckNotPresent(moveExe);

    // openAndGet hands the redirect WA gkey out of the session so the redirect can be executed
    // after the session closes.
    Long redirectWaGkey = session().openAndGet(() -> {
      WorkAssignment abortedWa = getEntity(WorkAssignment.class, moveExe.getWaGkey());
      assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
      assertEquals(WaAbortTypeEnum.ABORT_ON_NO_TRUCK, abortedWa.getWorkassignmentAbortTypeEnum());

      // Same as previous test cycle, confirm that we have a redirect
      assertEquals("ABORT_06: No Truck", abortedWa.getWorkassignmentErrorDetails());
      IControlFinder api = (IControlFinder) getRoasteryBean("controlFinder");

      WorkAssignment redirectWa = api.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
      assertEquals(WaStatusEnum.UNKNOWN, redirectWa.getWorkassignmentStatusEnum());
      assertEquals(WaMovePurposeEnum.LADEN_REDIRECT, redirectWa.getWorkassignmentMovePurposeEnum());

      WorkInstruction bypassedWi = api.findWiForWa(abortedWa);
      assertNotNull("bypassedWi", bypassedWi);
      // Despite the variable name, after a lift this WI is expected to stay live, not bypassed.
      assertFalse("wi expected to not be bypassed", bypassedWi.isBypassed());

      WorkInstruction redirectWi = api.findWiForWa(redirectWa);
      assertNotNull("redirectWi", redirectWi);
      // The redirect must end at the last known position of the aborted WI's unit, the same rule
      // the first test checks.
      assertEquals(bypassedWi.getWiUfv().getUfvLastKnownPosition(), redirectWi.getWiToPosition());

      AbstractBin originStackBin = bypassedWi.getWiFromPosition().getPosBin();
      assertFalse("originStackBin is not temp blocked", StackStatusUtils.isTempBlocked(originStackBin));

      return redirectWa.getWorkassignmentGkey();
    });
    // Runs the redirect workflow to completion before the next dispatcher run.
    execute(redirectWaGkey).complete();

    // Next dispatch goes to the second move's destination stack
    RtgDispatcherResults results1 = runRtgDispatcher();
    results1.assertDispatchRequestSuccessCount(1);
    IDispatchRequest dispatchRequest = results1.getFirstSuccessfulDispatchRequest();
    // The destination bin of deliveryMove1 shows the dispatcher chose the other move over the one
    // just aborted.
    assertEquals(deliveryMove1.getEndCoordinate().getBinGkey(), dispatchRequest.getMoveDestinationStackGkey());
    execute(dispatchRequest.getWaGkey()).complete();

    // Without an abort handling period, the first move is dispatched again
    RtgDispatchTestConfigProvider config = RtgTestUtils.getRtgDispatchConfigForTests();
    // Only this run uses a zero abort handling period; the earlier runs used the dispatcher's
    // default test config.
    config.setAbortHandlingPeriodMillis(0L);
    RtgDispatcherResults results2 = runRtgDispatcher(config);
    results2.assertDispatchRequestSuccessCount(1);
    IDispatchRequest dispatchRequest2 = results2.getFirstSuccessfulDispatchRequest();
    // Both the unit and the destination stack must be deliveryMove0's, so the move retried is the
    // aborted one.
    assertEquals(deliveryMove0.getUfvGkey(), dispatchRequest2.getUfvGkey());
    assertEquals(deliveryMove0.getEndCoordinate().getBinGkey(), dispatchRequest2.getMoveDestinationStackGkey());
  }

  /**
   * Inbound vessel discharge from T1 (5,1,1) to A1 (5,1,1), aborted before the lift: the WI is
   * expected to be bypassed and the crane left with no redirect.
   */
  @Test
  public void testAbortNoUtrBeforeLiftForRtg() {
    RtgModelBuilder rtgModel = RtgModelFactory.newBuilderForLaneA();
    rtgModel.createCrane().coveringEntireLane();

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    rtgModel.createInboundMove()
        .withMoveKind(WiMoveKindEnum.VeslDisch)
        .from(rtgModel.coordinate("T1", 5, 1, 1))
        .to(rtgModel.coordinate("A1", 5, 1, 1))
        .withTruckInTz(rtgModel.block("T1"))
        .assignTo(rtgModel.lastCrane())
        .writeRtgMoveEntity();

    harness().writeModels(configModel, rtgModel);

    IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
    WorkflowExecution moveExe = execute(dispatchRequest.getWaGkey());
    // Stopping after HandleAscOrderAccepted, before the container-lifted handler, makes this the
    // before-lift case.
    moveExe.advancePast(HandleAscOrderAccepted.class);
    abort06TruckNotPresent(moveExe);
    session().openAndRun(() -> {
      WorkAssignment abortedWa = getEntity(WorkAssignment.class, moveExe.getWaGkey());
      assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
      assertEquals(WaAbortTypeEnum.ABORT_ON_NO_TRUCK, abortedWa.getWorkassignmentAbortTypeEnum());
      assertEquals("ABORT_06: No Truck", abortedWa.getWorkassignmentErrorDetails());

      IControlFinder api = (IControlFinder) getRoasteryBean("controlFinder");
      WorkAssignment assignment = api.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
      // No redirect exists before a lift, so the crane's active WA lookup is expected to return
      // null.
      assertNull("crane should not have any active was", assignment);
      WorkInstruction bypassedWi = api.findWiForWa(abortedWa);
      assertNotNull("bypassedWi", bypassedWi);
      assertTrue("wi expected to be bypassed", bypassedWi.isBypassed());

      // For an inbound move the from-position is the T1 slot, so this checks that the
      // transfer-zone bin is not temp blocked.
      AbstractBin originStackBin = bypassedWi.getWiFromPosition().getPosBin();
      assertFalse("originStackBin is not temp blocked", StackStatusUtils.isTempBlocked(originStackBin));
    });
  }

  /**
   * The same before-lift abort for a Receival with its truck flagged ready; here the WI is read
   * through the list lookup rather than findWiForWa.
   */
  @Test
  public void testAbortNoOtrBeforeLiftForRtg() {
    RtgModelBuilder rtgModel = RtgModelFactory.newBuilderForLaneA();
    rtgModel.createCrane().coveringEntireLane();

    ConfigModel configModel = new ConfigModel()
        .withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

    rtgModel.createInboundMove()
        .withMoveKind(WiMoveKindEnum.Receival)
        .from(rtgModel.coordinate("T1", 5, 1, 1))
        .to(rtgModel.coordinate("A1", 5, 1, 1))
        .withTruckInTz(rtgModel.block("T1"))
        .assignTo(rtgModel.lastCrane())
        .writeRtgMoveEntity()
        .setTruckReadyForTransfer(true);

    harness().writeModels(configModel, rtgModel);

    IDispatchRequest dispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
    WorkflowExecution moveExe = execute(dispatchRequest.getWaGkey());
    moveExe.advancePast(HandleAscOrderAccepted.class);
    abort06TruckNotPresent(moveExe);
    session().openAndRun(() -> {
      WorkAssignment abortedWa = getEntity(WorkAssignment.class, moveExe.getWaGkey());
      assertEquals(WaStatusEnum.ABORTED, abortedWa.getWorkassignmentStatusEnum());
      assertEquals(WaAbortTypeEnum.ABORT_ON_NO_TRUCK, abortedWa.getWorkassignmentAbortTypeEnum());
      assertEquals("ABORT_06: No Truck", abortedWa.getWorkassignmentErrorDetails());

      IControlFinder api = (IControlFinder) getRoasteryBean("controlFinder");
      WorkAssignment assignment = api.findActiveWorkAssignmentForChe(abortedWa.getWorkassignmentChe());
      assertNull("crane should not have any active was", assignment);
      // Checks the first entry of the aborted WA's WI list.
      WorkInstruction bypassedWi = api.findWorkInstructionsForWorkAssignment(abortedWa).get(0);
      assertNotNull("bypassedWi", bypassedWi);
      assertTrue("wi expected to be bypassed", bypassedWi.isBypassed());

      AbstractBin originStackBin = bypassedWi.getWiFromPosition().getPosBin();
      assertFalse("originStackBin is not temp blocked", StackStatusUtils.isTempBlocked(originStackBin));
    });
  }

}
