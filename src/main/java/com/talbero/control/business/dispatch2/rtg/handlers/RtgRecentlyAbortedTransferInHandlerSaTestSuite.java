/*
 * Drives the RTG dispatcher through aborted transfer-in scenarios on lane A, using a single crane
 * that every move is assigned to. Each test follows the same order: build moves, write them with a
 * config that sets the TZ arrival sequencer to "TRANSFER_ZONE", run the dispatcher, and start the
 * workflow of the dispatched work assignment. It then advances that workflow past
 * HandleAscOrderAccepted, aborts it, reruns the dispatcher, and asserts on the count, order and
 * success of the new dispatch requests. The model must be written before the first dispatcher run,
 * because each run reads the persisted state that the earlier steps left behind.
 */
package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Because this is all hard to setup let's put the tests here.
 * NB: the actual checks are in {@link RtgRecentlyAbortedTransferInHandlerSa}
 *
 */
public class RtgRecentlyAbortedTransferInHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

    //transferIn
    //aborted auto
    //blocking transferIn
    //dsp finds abortedWa
    @Test
    public void test2UTRMoves() {
        // A fresh lane-A builder per test keeps the tests independent; each move below is tied to
        // the crane through builder.lastCrane().
        final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        // Only one crane is created, so lastCrane() in every move refers to this one.
        builder.createCrane().coveringEntireLane();

        // The first move is a vessel discharge from T1 (1,1,1) with its truck already in transfer
        // zone T1. Its gkey is not kept, because the first dispatcher run supplies the work
        // assignment gkey instead.
        builder.createInboundMove()
               .from(builder.coordinate("T1", 1, 1, 1))
               .to(builder.coordinate("A1", 1, 1, 1))
               .withMoveKind(WiMoveKindEnum.VeslDisch)
               .assignTo(builder.lastCrane())
               .withTruckInTz(builder.block("T1"))
               .writeRtgMoveEntity();

        // This move starts from the same T1 coordinate as the first move but ends in A1 row 3, and
        // its truck is still in transit. It is kept so that it can be named as the wrong truck in
        // the abort.
        final IRtgMove blockingMove = builder.createInboundMove()
                                               .from(builder.coordinate("T1", 1, 1, 1))
                                               .to(builder.coordinate("A1", 1, 3, 1))
                                               .withMoveKind(WiMoveKindEnum.VeslDisch)
                                               .assignTo(builder.lastCrane())
                                               .withTruckInTransit()
                                               .writeRtgMoveEntity();

        // The config and the builder are written in one call, so the dispatcher sees the
        // "TRANSFER_ZONE" setting together with the moves.
        final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
        harness().writeModels(configModel, builder);

        // The first run must yield exactly one successful dispatch; its work assignment gkey is
        // both the one aborted and the one later expected under PREVIOUS_ABORTED_WA.
        final Long toBeAbortedWaGkey = runRtgDispatcher().assertOneDispatchSuccess().getWaGkey();

        final WorkflowExecution workflowExecution = execute(toBeAbortedWaGkey);

        // The workflow is advanced past the accepted-order handler first, so the abort acts on an
        // order the workflow has already accepted.
        workflowExecution.advancePast(HandleAscOrderAccepted.class);

        // Aborts through the wrong-truck path, passing the in-transit move as the truck involved.
        abort05WrongTruck(workflowExecution, blockingMove);

        final RtgDispatcherResults dispatchResults = runRtgDispatcher();

        // After the abort, two requests are made and only one succeeds.
        dispatchResults.assertDispatchRequestCount(2);
        dispatchResults.assertDispatchRequestSuccessCount(1);

        // The request at index 1 is the one asserted to succeed, so the failed request is the
        // first one.
        final IDispatchRequest secondDispatchRequest = dispatchResults.getDispatchRequests().get(1);
        Assert.assertTrue(secondDispatchRequest.isDispatchSuccess());
        // The successful request must carry the aborted work assignment gkey under
        // PREVIOUS_ABORTED_WA, which shows that the dispatcher linked it to the earlier abort.
        Assert.assertEquals(toBeAbortedWaGkey, secondDispatchRequest.findResource(RtgKeys.PREVIOUS_ABORTED_WA));
    }

    //transferIn
    //aborted auto
    //blocking transferIn
    //dsp finds abortedWa
    @Test
    public void test2OTRMoves() {
        // The same flow as the discharge test, but both moves are receivals with trucks already in
        // T1.
        final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.createCrane().coveringEntireLane();

        final IRtgMove inboundMove = builder.createInboundMove()
                                            .withMoveKind(WiMoveKindEnum.Receival)
                                            .from(builder.coordinate("T1", 1, 1, 1))
                                            .to(builder.coordinate("A1", 1, 1, 1))
                                            .assignTo(builder.lastCrane())
                                            .withTruckInTz(builder.block("T1"))
                                            .writeRtgMoveEntity();
        // Both trucks are flagged ready for transfer; in the discharge test neither move got this
        // flag.
        inboundMove.setTruckReadyForTransfer(true);

        // This move shares its T1 origin with the first move and ends in A1 row 3.
        final IRtgMove blockingMove = builder.createInboundMove()
                                             .withMoveKind(WiMoveKindEnum.Receival)
                                             .from(builder.coordinate("T1", 1, 1, 1))
                                             .to(builder.coordinate("A1", 1, 3, 1))
                                             .assignTo(builder.lastCrane())
                                             .withTruckInTz(builder.block("T1"))
                                             .writeRtgMoveEntity();
        blockingMove.setTruckReadyForTransfer(true);

        final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
        harness().writeModels(configModel, builder);

        // One successful dispatch is required before the workflow can be driven; the resulting
        // gkey is reused in the final assertion.
        final Long abortedWaGkey = runRtgDispatcher().assertOneDispatchSuccess().getWaGkey();

        final WorkflowExecution workflowExecution = execute(abortedWaGkey);

        workflowExecution.advancePast(HandleAscOrderAccepted.class);

        // The truck for the wrong-truck abort comes from builder.move(1) instead of a local
        // variable.
        abort05WrongTruck(workflowExecution, builder.move(1));

        final RtgDispatcherResults dispatchResults = runRtgDispatcher();

        // The request count and success count repeat the expectations of the discharge test.
        dispatchResults.assertDispatchRequestCount(2);
        dispatchResults.assertDispatchRequestSuccessCount(1);

        final IDispatchRequest secondDispatchRequest = dispatchResults.getDispatchRequests().get(1);
        Assert.assertTrue(secondDispatchRequest.isDispatchSuccess());
        // The second request must reference the aborted work assignment from the first run.
        Assert.assertEquals(abortedWaGkey, secondDispatchRequest.findResource(RtgKeys.PREVIOUS_ABORTED_WA));
    }

    //transferIn
    //aborted auto
    //blocking OUT
    //dsp finds abortedWa
    @Test
    public void test2OTRMovesSecondMoveOutbound() {
        // Here the second move is an outbound delivery instead of a second inbound move.
        final RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.createCrane().coveringEntireLane();

        final IRtgMove inboundMove = builder.createInboundMove()
                                            .withMoveKind(WiMoveKindEnum.Receival)
                                            .from(builder.coordinate("T1", 1, 1, 1))
                                            .to(builder.coordinate("A1", 1, 1, 1))
                                            .assignTo(builder.lastCrane())
                                            .withTruckInTz(builder.block("T1"))
                                            .writeRtgMoveEntity();
        // The inbound receival from T1 to A1 (1,1,1) has its truck in T1 and ready for transfer.
        inboundMove.setTruckReadyForTransfer(true);

        // The outbound delivery runs from A1 (1,3,1) back to the shared T1 coordinate, with its
        // truck in transit but still flagged ready.
        final IRtgMove outboundMove = builder.createOutboundMove()
                                            .withMoveKind(WiMoveKindEnum.Delivery)
                                            .from(builder.coordinate("A1", 1, 3, 1))
                                            .to(builder.coordinate("T1", 1, 1, 1))
                                            .assignTo(builder.lastCrane())
                                            .withTruckInTransit()
                                            .writeRtgMoveEntity();
        outboundMove.setTruckReadyForTransfer(true);

        final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
        harness().writeModels(configModel, builder);

        // The first run must dispatch exactly one move; its work assignment is aborted below.
        final Long abortedWaGkey = runRtgDispatcher().assertOneDispatchSuccess().getWaGkey();

        final WorkflowExecution workflowExecution = execute(abortedWaGkey);

        workflowExecution.advancePast(HandleAscOrderAccepted.class);

        // Aborts with builder.move(1) as the wrong truck, as in the previous test.
        abort05WrongTruck(workflowExecution, builder.move(1));

        final RtgDispatcherResults dispatchResults = runRtgDispatcher();

        dispatchResults.assertDispatchRequestCount(2);
        dispatchResults.assertDispatchRequestSuccessCount(1);

        // The variable name records that the successful second request belongs to the inbound move
        // that was aborted.
        final IDispatchRequest inboundMovePreviouslyAborted = dispatchResults.getDispatchRequests().get(1);
        Assert.assertTrue(inboundMovePreviouslyAborted.isDispatchSuccess());
        // The inbound dispatch must reference the aborted work assignment from the first run.
        Assert.assertEquals(abortedWaGkey, inboundMovePreviouslyAborted.findResource(RtgKeys.PREVIOUS_ABORTED_WA));
    }



    //three inbound moves on UTRs
    // the 2nd and 3rd move are in the same row
    @Test
    public void testUTRMovesAdjacentRowUtrQueuingInboundBeforeLift() {
        // Three inbound moves with no explicit move kind: one in T1 row 3 and two in T1 row 4,
        // both heading to A1 (4,3,1).
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.createCrane().coveringEntireLane();

        // moveXC is expected to be dispatched first; its lift WI gkey is compared against the
        // first request.
        IRtgMove moveXC = builder.createInboundMove()
                                 .from(builder.coordinate("T1", 3, 1, 1))
                                 .to(builder.coordinate("A1", 3, 1, 1))
                                 .assignTo(builder.lastCrane()).withTruckInTz(builder.block("T1")).writeRtgMoveEntity();

        // moveYA is expected to be the successful dispatch after the abort.
        IRtgMove moveYA = builder.createInboundMove()
                                 .from(builder.coordinate("T1", 4, 1, 1))
                                 .to(builder.coordinate("A1", 4, 3, 1))
                                 .assignTo(builder.lastCrane()).withTruckInTz(builder.block("T1")).writeRtgMoveEntity();

        // The third move repeats moveYA's coordinates and is not referenced again.
        builder.createInboundMove()
               .from(builder.coordinate("T1", 4, 1, 1))
               .to(builder.coordinate("A1", 4, 3, 1))
               .assignTo(builder.lastCrane()).withTruckInTz(builder.block("T1")).writeRtgMoveEntity();

        ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL,
                                                               "TRANSFER_ZONE");
        harness().writeModels(configModel, builder);

        // The first run is expected to produce exactly one request, and it must succeed.
        RtgDispatcherResults firstDispatchResults = runRtgDispatcher();

        firstDispatchResults.assertDispatchRequestCount(1);
        firstDispatchResults.assertDispatchRequestSuccessCount(1);

        IDispatchRequest firstDispatchRequest = firstDispatchResults.getDispatchRequests().get(0);
        Assert.assertTrue(firstDispatchRequest.isDispatchSuccess());
        // The dispatched WI must be the lift of moveXC, the move in row 3.
        Assert.assertEquals(moveXC.getLiftWiGkey(), firstDispatchRequest.getWiGkey());

        WorkflowExecution workflowExecution = execute(firstDispatchRequest.getWaGkey());

        workflowExecution.advancePast(HandleAscOrderAccepted.class);

        // abort05 is called without a wrong-truck move, unlike the first three tests.
        abort05(workflowExecution);

        //the UTR of the aborted move is still in T1
        session().openAndRun(() -> {
            // The carry WI of the aborted move is read inside a session so that its CHE's last
            // known slot can be checked.
            WorkInstruction utrWi = getEntity(WorkInstruction.class, moveXC.getCarryWiGkey());
            // The slot must still be "T1", which confirms that the abort left the truck in the
            // transfer zone before the next run.
            Assert.assertEquals("T1", utrWi.getWiItvWorkAssignment().getWorkassignmentChe().getCheLastKnownLocPos().getPosSlot());
        });

        RtgDispatcherResults secondDispatchResults = runRtgDispatcher();

        // The second run makes two requests and only one succeeds.
        secondDispatchResults.assertDispatchRequestCount(2);
        secondDispatchResults.assertDispatchRequestSuccessCount(1);

        // The successful request must be moveYA's lift, not a re-dispatch of moveXC.
        Assert.assertEquals(moveYA.getLiftWiGkey(), secondDispatchResults.getFirstSuccessfulDispatchRequest().getWiGkey());
    }

    //three inbound receivals
    // the 2nd and 3rd move are in the same row
    @Test
    public void testOTRMovesAdjacentRowUtrQueuingInboundBeforeLift() {
        // The same three-move layout as the previous test, but every move is a receival.
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.createCrane().coveringEntireLane();

        IRtgMove moveXC = builder.createInboundMove()
                                 .withMoveKind(WiMoveKindEnum.Receival)
                                 .from(builder.coordinate("T1", 3, 1, 1))
                                 .to(builder.coordinate("A1", 3, 1, 1))
                                 .assignTo(builder.lastCrane()).withTruckInTz(builder.block("T1")).writeRtgMoveEntity();

        IRtgMove moveYA = builder.createInboundMove()
                                 .withMoveKind(WiMoveKindEnum.Receival)
                                 .from(builder.coordinate("T1", 4, 1, 1))
                                 .to(builder.coordinate("A1", 4, 3, 1))
                                 .assignTo(builder.lastCrane()).withTruckInTz(builder.block("T1")).writeRtgMoveEntity();

        builder.createInboundMove()
               .withMoveKind(WiMoveKindEnum.Receival)
               .from(builder.coordinate("T1", 4, 1, 1))
               .to(builder.coordinate("A1", 4, 3, 1))
               .assignTo(builder.lastCrane()).withTruckInTz(builder.block("T1")).writeRtgMoveEntity();

        ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL,
                                                               "TRANSFER_ZONE");
        harness().writeModels(configModel, builder);

        // The first run must give a single successful request, for moveXC.
        RtgDispatcherResults firstDispatchResults = runRtgDispatcher();

        firstDispatchResults.assertDispatchRequestCount(1);
        firstDispatchResults.assertDispatchRequestSuccessCount(1);

        IDispatchRequest firstDispatchRequest = firstDispatchResults.getDispatchRequests().get(0);
        Assert.assertTrue(firstDispatchRequest.isDispatchSuccess());
        Assert.assertEquals(moveXC.getLiftWiGkey(), firstDispatchRequest.getWiGkey());

        WorkflowExecution workflowExecution = execute(firstDispatchRequest.getWaGkey());

        workflowExecution.advancePast(HandleAscOrderAccepted.class);

        // Aborts without a wrong truck; no location check follows here, unlike in the UTR variant.
        abort05(workflowExecution);

        RtgDispatcherResults secondDispatchResults = runRtgDispatcher();

        secondDispatchResults.assertDispatchRequestCount(2);
        secondDispatchResults.assertDispatchRequestSuccessCount(1);

        // After the abort, moveYA's lift is the first successful dispatch.
        Assert.assertEquals(moveYA.getLiftWiGkey(), secondDispatchResults.getFirstSuccessfulDispatchRequest().getWiGkey());
    }


    /**
     * Twin carries plus an inbound move that blocks one twin, where the dispatch order after an
     * abort decides which request succeeds.
     */
    @Test
    public void test2x20TwoUtrInbound() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        builder.createCrane().coveringEntireLane();

        //Inbound
        IRtgMove successfulMove = builder.createInboundMove()
                                         .from(builder.coordinate("T1", 1, 1, 1))
                                         .to(builder.coordinate("A1", 1, 1, 1))
                                         .assignTo(builder.lastCrane()).withTruckInTz(builder.block("T1")).writeRtgMoveEntity();

        // This twin carry is paired with the previous move and has no truck-in-zone call, so it
        // differs from the moves around it in that respect.
        IRtgMove blockedTwinMove = builder.createTwinCarryWithPrevious()
                                          .from(builder.coordinate("T1", 3, 1, 1))
                                          .to(builder.coordinate("A1", 3, 1, 1))
                                          .assignTo(builder.lastCrane()).writeRtgMoveEntity();

        //block the twin move
        IRtgMove blockingMove = builder.createInboundMove()
                                       .from(builder.coordinate("T1", 3, 1, 1))
                                       .to(builder.coordinate("A1", 3, 2, 1))
                                       .assignTo(builder.lastCrane()).withTruckInTz(builder.block("T1")).writeRtgMoveEntity();

        //won't be used yet, as it's blocked
        builder.createTwinCarryWithPrevious()
               .from(builder.coordinate("T1", 7, 1, 1))
               .to(builder.coordinate("A1", 7, 1, 1))
               .assignTo(builder.lastCrane()).writeRtgMoveEntity();
        //Config
        ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL,
                                                               "TRANSFER_ZONE");
        harness().writeModels(configModel, builder);

        //run DSP first time
        RtgDispatcherResults firstDispatchResults = runRtgDispatcher();

        //complete the dispatched move
        IDispatchRequest firstSuccessfulDispatchRequest = firstDispatchResults.getFirstSuccessfulDispatchRequest();

        // The first dispatched move is completed, so that the second run moves on to the blocked
        // twin.
        completeDispatchedMove(firstSuccessfulDispatchRequest);

        RtgDispatcherResults secondDispatchResults = runRtgDispatcher();

        //we get the blocked move
        IDispatchRequest secondDispatchRequest = secondDispatchResults.getFirstSuccessfulDispatchRequest();
        Long actualSecondMoveGKey = secondDispatchRequest.getWiGkey();
        Long expectedMoveGKey = blockedTwinMove.getLiftWiGkey(); //the lift is done by YC
        // Confirms that the blocked twin's lift is dispatched second before the abort scenario
        // starts.
        Assert.assertEquals("This just shows that the setup is correct", expectedMoveGKey, actualSecondMoveGKey);
        //we will abort it
        Long abortedWaGKey = secondDispatchRequest.getWaGkey();
        WorkflowExecution workflowExecution = execute(abortedWaGKey);

        workflowExecution.advancePast(HandleAscOrderAccepted.class);
        // The abort names blockingMove as the wrong truck.
        abort05WrongTruck(workflowExecution, blockingMove);

        // Then DSP gets 3 requests --> fails sequencing 1st move, then 2nd, then success for 3rd
        RtgDispatcherResults thirdDispatcherResults = runRtgDispatcher();

        // Exactly three requests are expected: two failures in move order, then one success.
        thirdDispatcherResults.assertDispatchRequestCount(3);

        List<IDispatchRequest> dispatchRequests = thirdDispatcherResults.getDispatchRequests();
        IDispatchRequest dispatchRequest = dispatchRequests.get(0);
        Assert.assertEquals("The 1st dispatch request is for the 1st move which was completed", successfulMove.getLiftWiGkey(), dispatchRequest.getWiGkey());
        Assert.assertFalse("The dispatch Fails because the move is completed", dispatchRequest.isDispatchSuccess());

        IDispatchRequest dispatchRequest1 = dispatchRequests.get(1);
        Assert.assertEquals("The 2nd dispatch request is for the 2nd move which was blocked", blockedTwinMove.getLiftWiGkey(), dispatchRequest1.getWiGkey());
        Assert.assertFalse("The dispatch fails because the previous move blocks", dispatchRequest1.isDispatchSuccess());
        // The failure key is checked with contains rather than equality, and the assertion message
        // includes the actual key when it fails.
        Assert.assertTrue("The 2nd dispatch request should have failure message RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED, instead it has " + dispatchRequest1.getFailureMessage().getMessageKey().getKey(), dispatchRequest1.getFailureMessage().getMessageKey().getKey().contains("RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED"));

        IDispatchRequest dispatchRequest2 = dispatchRequests.get(2);
        Assert.assertEquals("The 3rd dispatch request is for the 3rd move which was blocking", blockingMove.getLiftWiGkey(), dispatchRequest2.getWiGkey());
        // The third request, for the blocking move, succeeds.
        Assert.assertTrue("The 3rd dispatch request will pass - therefor no more dispatch requests are created", dispatchRequest2.isDispatchSuccess());
    }

}
