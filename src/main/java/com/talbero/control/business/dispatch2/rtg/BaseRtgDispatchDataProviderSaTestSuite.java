package com.talbero.control.business.dispatch2.rtg;

import com.google.common.collect.Lists;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.dispatch2.IDispatchDataProvider;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.rtg.RtgMove;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.hbr.RtgMoveHbr;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.GroovyHelper;
import com.talbero.framework.util.internationalization.PropertyKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for BaseRtgDispatchDataProvider. Some tests write a lane model through the harness and run
 * the whole dispatcher. Others fill _requestsByLaneName by hand with strict EasyMock requests, so
 * any call a test did not expect fails that test.
 */
public class BaseRtgDispatchDataProviderSaTestSuite extends BaseN4Test implements RtgMixin {

    @Test
    public void testGetRtgMovesWhenNoIdleRtgAvailable() {
        // Only getIdleCheGkeys is intercepted. Returning an empty list once, then verifying,
        // proves getRtgMoves asks for idle CHEs exactly once before giving up.
        GroovyHelper groovy = GroovyHelper.create("extension/system/rtg/RtgDispatcherDefaultDataProvider.groovy", new String[]{"getIdleCheGkeys"});
        groovy.expect("getIdleCheGkeys", new Object[0]).andReturn(Collections.emptyList()).once();
        groovy.replay();

        BaseRtgDispatchDataProvider dataProvider = (BaseRtgDispatchDataProvider) groovy.as(BaseRtgDispatchDataProvider.class);

        // getRtgMoves is called inside an open session, as in the other tests that read move
        // entities.
        session().openAndRun(() -> {
            Assert.assertTrue("empty list returned when no idle RTGs exist in che table", dataProvider.getRtgMoves().isEmpty());
        });
        groovy.verify();
    }

    @Test
    public void testGetIdleCheWithActiveWA() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        harness().writeModel(builder);
        // The first run dispatches the move and gives the crane an active work assignment.
        runRtgDispatcher().assertOneDispatchSuccess();
        // On the second run the crane is no longer idle, so no request is built at all.
        runRtgDispatcher().assertDispatchRequestCount(0);
    }

    @Test
    public void testFindNextMoveForFailedDispatch() {
        // Create mock dispatch request for which we expect only a getFailureKey call.
        IDispatchRequest mockRequest = EasyMock.createMock(IDispatchRequest.class);
        // With the inconsistent-version failure key, findNextAfterFailure must return null after
        // reading only the failure key. verify fails if the lane or stack is looked up.
        EasyMock.expect(mockRequest.getFailureKey()).andReturn(ControlPropertyKeys.DISPATCH_VALIDATE_INCONSISTENT_RTG_MOVE_VERSION_NUMBER).once();
        EasyMock.replay(mockRequest);
        // This uses the unmodified Groovy extension, so its own findNextAfterFailure is the code
        // under test.
        IDispatchDataProvider dataProvider = (IDispatchDataProvider) GroovyHelper.create("extension/system/rtg/RtgDispatcherDefaultDataProvider.groovy").as(IDispatchDataProvider.class);
        IDispatchRequest nextDispatchRequest = dataProvider.findNextAfterFailure(mockRequest);
        Assert.assertNull("next dispatch request should be null", nextDispatchRequest);
        EasyMock.verify(mockRequest);
    }

    @Test
    public void testFailedMoveSkipSameRow() {
        // Test with 3 different fail situations.
        doOneFailedMoveSkipSameRow(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED);
        doOneFailedMoveSkipSameRow(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH);
        doOneFailedMoveSkipSameRow(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
    }

    /**
     * Do one test to see that an inconsistent RTG move does not get re-dispatched
     * to the same stack in the same upcoming row unless there is actually a truck
     * in that row.
     */
    protected void doOneFailedMoveSkipSameRow(PropertyKey inFailureKey) {
        // Lane move that fails
        IDispatchRequest requestA = EasyMock.createMock("requestA", IDispatchRequest.class);
        EasyMock.expect(requestA.getFailureKey()).andReturn(inFailureKey).once();
        EasyMock.expect(requestA.findResource(RtgKeys.TRANSFER_LANE_NAME)).andReturn("A").once();
        // Both requests target stack 1002, so requestB counts as the same stack as the failed
        // move. anyTimes lets the provider read stack and readiness as often as it likes. The
        // once() expectations above require the failure key and lane name to be read exactly once.
        EasyMock.expect(requestA.getMoveDestinationStackGkey()).andReturn(1002L).anyTimes();
        EasyMock.expect(requestA.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.FALSE).anyTimes();

        // Another lane move we're looking for. In a stack that has no truck nearby
        IDispatchRequest requestB = EasyMock.createMock("requestB", IDispatchRequest.class);
        EasyMock.expect(requestB.getMoveDestinationStackGkey()).andReturn(1002L).anyTimes();
        EasyMock.expect(requestB.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.FALSE).anyTimes();

        EasyMock.replay(requestA, requestB);

        BaseRtgDispatchDataProvider dataProvider = new BaseRtgDispatchDataProvider();
        // The lane map is set directly, without loading requests. The key "A" must match the
        // TRANSFER_LANE_NAME returned by requestA, or the provider finds no candidates.
        dataProvider._requestsByLaneName = new HashMap<>();
        dataProvider._requestsByLaneName.put("A", new LinkedList<>());
        dataProvider._requestsByLaneName.get("A").add(requestB);

        // Checking request B answers "null" since there is no truck ready for it.
        Assert.assertNull(dataProvider.findNextAfterFailure(requestA));

        EasyMock.verify(requestA, requestB);
    }

    @Test
    public void testFailedMoveDoNotSkipTruckReady() {
        // Test with 3 different fail situations.
        doOneFailedMoveDoNotSkipTruckReady(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED);
        doOneFailedMoveDoNotSkipTruckReady(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH);
        doOneFailedMoveDoNotSkipTruckReady(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
    }

    /**
     * Do one test to see that an inconsistent RTG move DOES get re-dispatched
     * to the same stack as the failed move, if the requested other move says
     * that its truck is ready.
     */
    protected void doOneFailedMoveDoNotSkipTruckReady(PropertyKey inFailureKey) {
        // Lane move that fails
        IDispatchRequest requestA = EasyMock.createMock(IDispatchRequest.class);
        EasyMock.expect(requestA.getFailureKey()).andReturn(inFailureKey).once();
        EasyMock.expect(requestA.findResource(RtgKeys.TRANSFER_LANE_NAME)).andReturn("A").once();
        EasyMock.expect(requestA.getMoveDestinationStackGkey()).andReturn(1L).anyTimes();
        EasyMock.expect(requestA.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.FALSE).anyTimes();

        // Another lane move we're looking for. In the same stack as the failure
        IDispatchRequest requestB = EasyMock.createMock(IDispatchRequest.class);
        EasyMock.expect(requestB.getMoveDestinationStackGkey()).andReturn(1L).anyTimes();
        // The same stack as the failure, but the truck is ready. That alone must be enough to
        // return requestB.
        EasyMock.expect(requestB.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.TRUE).anyTimes();

        EasyMock.replay(requestA, requestB);

        BaseRtgDispatchDataProvider dataProvider = new BaseRtgDispatchDataProvider();
        dataProvider._requestsByLaneName = new HashMap<>();
        dataProvider._requestsByLaneName.put("A", new LinkedList<>());
        dataProvider._requestsByLaneName.get("A").add(requestB);

        // Checking request B answers "B" since there is a truck ready for it,
        // even though it is same stack that failed for a confusing reason
        Assert.assertEquals(requestB, dataProvider.findNextAfterFailure(requestA));

        EasyMock.verify(requestA, requestB);
    }

    @Test
    public void testFailedMoveDoNotSkipDifferentRow() {
        // Test with 3 different fail situations.
        doOneFailedMoveDoNotSkipDifferentRow(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED);
        doOneFailedMoveDoNotSkipDifferentRow(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH);
        doOneFailedMoveDoNotSkipDifferentRow(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND);
    }

    /**
     * Do one test to see that an inconsistent RTG move DOES get re-dispatched
     * to a different stack from the failed stack.
     */
    protected void doOneFailedMoveDoNotSkipDifferentRow(PropertyKey inFailureKey) {
        // Lane move that fails
        IDispatchRequest requestA = EasyMock.createMock(IDispatchRequest.class);
        EasyMock.expect(requestA.getFailureKey()).andReturn(inFailureKey).once();
        EasyMock.expect(requestA.findResource(RtgKeys.TRANSFER_LANE_NAME)).andReturn("A").once();
        EasyMock.expect(requestA.getMoveDestinationStackGkey()).andReturn(1L).anyTimes();
        EasyMock.expect(requestA.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.FALSE).anyTimes();

        // Another lane move we're looking for. In different stack from the failure
        IDispatchRequest requestB = EasyMock.createMock(IDispatchRequest.class);
        // There is no IS_TRUCK_READY_FOR_TRANSFER expectation on requestB. A move in a different
        // stack must be accepted without checking its truck, because such a call would fail the
        // strict mock.
        EasyMock.expect(requestB.getMoveDestinationStackGkey()).andReturn(2L).anyTimes();

        EasyMock.replay(requestA, requestB);

        BaseRtgDispatchDataProvider dataProvider = new BaseRtgDispatchDataProvider();
        dataProvider._requestsByLaneName = new HashMap<>();
        dataProvider._requestsByLaneName.put("A", new LinkedList<>());
        dataProvider._requestsByLaneName.get("A").add(requestB);

        // Checking request B answers "B" since it is in a different stack from the failure
        Assert.assertEquals(requestB, dataProvider.findNextAfterFailure(requestA));

        EasyMock.verify(requestA, requestB);
    }

    @Test
    public void testFailedMoveWithTruckDoNotSkip() {
        IDispatchRequest requestA = EasyMock.createMock("requestA", IDispatchRequest.class);
        // Container-not-present is handled differently from truck failures. requestB has no
        // expectations, so the provider must return the lane head without calling anything on it.
        EasyMock.expect(requestA.getFailureKey()).andReturn(ControlPropertyKeys.RTG_DISPATCHER_CONTAINER_NOT_PRESENT_AT_MOVE_ORIGIN).once();
        EasyMock.expect(requestA.findResource(RtgKeys.TRANSFER_LANE_NAME)).andReturn("A").once();
        EasyMock.expect(requestA.getMoveDestinationStackGkey()).andReturn(1L).anyTimes();
        EasyMock.expect(requestA.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.TRUE).anyTimes();

        IDispatchRequest requestB = EasyMock.createMock("requestB", IDispatchRequest.class);
        // No expects on requestB: if requestB is called, we will get an error.

        EasyMock.replay(requestA, requestB);

        BaseRtgDispatchDataProvider dataProvider = new BaseRtgDispatchDataProvider();
        dataProvider._requestsByLaneName = new HashMap<>();
        dataProvider._requestsByLaneName.put("A", new LinkedList<>());
        dataProvider._requestsByLaneName.get("A").add(requestB);

        // Checking request B answers "B" since that's how we treat container-not-present cases
        Assert.assertEquals(requestB, dataProvider.findNextAfterFailure(requestA));

        EasyMock.verify(requestA, requestB);
    }

    /**
     * From some fails, in the same row, skip to the next different row.
     */
    @Test
    public void testGetCorrectMoveAfterSkip() {
        // Lane move that fails
        IDispatchRequest requestA = EasyMock.createMock("requestA", IDispatchRequest.class);
        EasyMock.expect(requestA.getFailureKey()).andReturn(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED).once();
        EasyMock.expect(requestA.findResource(RtgKeys.TRANSFER_LANE_NAME)).andReturn("A").once();
        EasyMock.expect(requestA.getMoveDestinationStackGkey()).andReturn(1L).anyTimes();
        EasyMock.expect(requestA.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.FALSE).anyTimes();

        // Another move in the same row as the failure. Must not be dispatched so truck can be positioned
        IDispatchRequest requestB = EasyMock.createMock("requestB", IDispatchRequest.class);
        // requestB comes first in the lane list and sits in the failed stack with no ready truck,
        // so it must be passed over. requestC, in stack 2, is then returned. If the list order
        // were swapped, this would no longer test skipping.
        EasyMock.expect(requestB.getMoveDestinationStackGkey()).andReturn(1L).anyTimes();
        EasyMock.expect(requestB.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.FALSE).anyTimes();

        // Another move in a different row. That one should be issued for dispatch instead.
        IDispatchRequest requestC = EasyMock.createMock("requestC", IDispatchRequest.class);
        EasyMock.expect(requestC.getMoveDestinationStackGkey()).andReturn(2L).anyTimes();
        EasyMock.expect(requestC.findResource(RtgKeys.IS_TRUCK_READY_FOR_TRANSFER)).andReturn(Boolean.TRUE).anyTimes();


        EasyMock.replay(requestA, requestB, requestC);

        BaseRtgDispatchDataProvider dataProvider = new BaseRtgDispatchDataProvider();
        dataProvider._requestsByLaneName = new HashMap<>();
        dataProvider._requestsByLaneName.put("A", new LinkedList<>());
        dataProvider._requestsByLaneName.get("A").add(requestB);
        dataProvider._requestsByLaneName.get("A").add(requestC);

        // Checking request C answers since it is in a different row from the failure
        Assert.assertEquals(requestC, dataProvider.findNextAfterFailure(requestA));

        EasyMock.verify(requestA, requestB, requestC);
    }

    @Test
    public void testFindNextAfterSuccessDifferentCrane() {
        // Last successful move
        IDispatchRequest requestA = EasyMock.createMock("requestA", IDispatchRequest.class);
        EasyMock.expect(requestA.findResource(RtgKeys.TRANSFER_LANE_NAME)).andReturn("A").once();
        // getCheGkey identifies the crane. requestB shares crane 1 with requestA and must be
        // skipped, and requestC (crane 2) is returned. once() on each candidate means every entry
        // is checked a single time.
        EasyMock.expect(requestA.getCheGkey()).andReturn(1L).anyTimes();

        // Another move in the same lane but for crane 1
        IDispatchRequest requestB = EasyMock.createMock("requestB", IDispatchRequest.class);
        EasyMock.expect(requestB.getCheGkey()).andReturn(1L).once();

        // Other move in same lane but for crane 2
        IDispatchRequest requestC = EasyMock.createMock("requestC", IDispatchRequest.class);
        EasyMock.expect(requestC.getCheGkey()).andReturn(2L).once();


        EasyMock.replay(requestA, requestB, requestC);

        BaseRtgDispatchDataProvider dataProvider = new BaseRtgDispatchDataProvider();
        dataProvider._requestsByLaneName = new HashMap<>();
        dataProvider._requestsByLaneName.put("A", new LinkedList<>());
        dataProvider._requestsByLaneName.get("A").add(requestB);
        dataProvider._requestsByLaneName.get("A").add(requestC);

        // Checking request C answers for different crane on same lane
        Assert.assertEquals(requestC, dataProvider.findNextAfterSuccess(requestA));

        EasyMock.verify(requestA, requestB, requestC);
    }

    @Test
    public void testFindNextAfterSuccessNoMoreMoves() {
        // Last successful move
        IDispatchRequest requestA = EasyMock.createMock("requestA", IDispatchRequest.class);
        EasyMock.expect(requestA.findResource(RtgKeys.TRANSFER_LANE_NAME)).andReturn("A").once();
        EasyMock.expect(requestA.getCheGkey()).andReturn(1L).anyTimes();

        // Another move in the same lane but for crane 1
        IDispatchRequest requestB = EasyMock.createMock("requestB", IDispatchRequest.class);
        // The only other move in the lane belongs to the same crane, so the result must be null
        // rather than a second move for crane 1.
        EasyMock.expect(requestB.getCheGkey()).andReturn(1L).once();

        EasyMock.replay(requestA, requestB);

        BaseRtgDispatchDataProvider dataProvider = new BaseRtgDispatchDataProvider();
        dataProvider._requestsByLaneName = new HashMap<>();
        dataProvider._requestsByLaneName.put("A", new LinkedList<>());
        dataProvider._requestsByLaneName.get("A").add(requestB);

        // No different crane moves. Don't give same crane a second move, since we want
        // to lock the cranes on the lane.
        Assert.assertNull(dataProvider.findNextAfterSuccess(requestA));

        EasyMock.verify(requestA, requestB);
    }

    @Test
    public void testGetRtgMoveWithSequenceZero() {
        // we should not dispatch moves that have sequence number zero
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createIntrastackMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("A1", 5, 1, 1))
                .assignTo(builder.lastCrane())
                .writeRtgMoveEntity();
        harness().writeModel(builder);
        session().openAndRun(() -> {
            RtgMove move = (RtgMove) getEntity(RtgMove.class, builder.getMoves().get(0).getRtgMoveGkey());
            // A move whose sequence index is 0 must never yield a dispatch request, even though
            // the crane is idle and covers the lane.
            move.setRtgmoveSequenceIndex(0L);
        });
        runRtgDispatcher().assertDispatchRequestCount(0);
    }

    @Test
    public void testFindPreviousAbortedTransferOut() {
        // The move itself stays in the table, so the next dispatcher run builds another request
        // for it.
        Long waGKey = createOutboundMoveAndDispatchRtg();
        session().openAndRun(() -> {
            WorkAssignment wa = (WorkAssignment) getEntity(WorkAssignment.class, waGKey);
            wa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
        });

        // we should see the previous work assigned
        IDispatchRequest request = runRtgDispatcher().getOnlyDispatchRequest();
        // An aborted work assignment inside the abort handling period is attached as
        // PREVIOUS_ABORTED_WA, and no redirect entry may be present.
        Assert.assertEquals(waGKey, request.findResource(RtgKeys.PREVIOUS_ABORTED_WA));
        Assert.assertFalse(request.findResourceOptional(RtgKeys.PREVIOUS_REDIRECT_WA).isPresent());

        // if the abort handling period has gone, do not expect previous work assignment
        RtgDispatchTestConfigProvider configProvider = RtgTestUtils.getRtgDispatchConfigForTests();
        // A period of 0 ms means the abort is already out of date, so the next request must not
        // carry PREVIOUS_ABORTED_WA.
        configProvider.setAbortHandlingPeriodMillis(0L);
        IDispatchRequest request1 = runRtgDispatcher(configProvider).getOnlyDispatchRequest();
        Assert.assertFalse(request1.containsKey(RtgKeys.PREVIOUS_ABORTED_WA));
    }

    /**
     * Writes one outbound move whose truck has already arrived at T1, dispatches it once and
     * returns the work assignment gkey. Callers then change that work assignment's state.
     */
    private Long createOutboundMoveAndDispatchRtg() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
        builder.createCrane().coveringEntireLane();
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 1, 1, 1))
                .to(builder.coordinate("T1", 1, 1, 1))
                .assignTo(builder.lastCrane())
                .withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1))
                .writeRtgMoveEntity();
        harness().writeModel(builder);

        // we should get the first assignment
        return runRtgDispatcher().assertOneDispatchSuccess().getWaGkey();
    }

    @Test
    public void testFindPreviousLadenRedirect() {
        Long waGKey = createOutboundMoveAndDispatchRtg();
        session().openAndRun(() -> {
            WorkAssignment wa = (WorkAssignment) getEntity(WorkAssignment.class, waGKey);
            wa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.LADEN_REDIRECT);
            // A completed work assignment with purpose LADEN_REDIRECT is reported as
            // PREVIOUS_REDIRECT_WA, never as an aborted one.
            wa.setWorkassignmentStatusEnum(WaStatusEnum.COMPLETED);
        });

        // we should get the redirect
        IDispatchRequest request = runRtgDispatcher().getOnlyDispatchRequest();
        Assert.assertEquals(waGKey, request.findResource(RtgKeys.PREVIOUS_REDIRECT_WA));
        Assert.assertFalse(request.findResourceOptional(RtgKeys.PREVIOUS_ABORTED_WA).isPresent());
    }

    @Test
    public void testRtgMoveSort() {
        // Both moves get sequence index 1, so the time slot decides the order. move1 (slot 1) must
        // come before move0 (slot 2), which reverses the builder order.
        RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
        IRtgMove move0 = builder.move(0);
        IRtgMove move1 = builder.move(1);
        harness().writeModel(builder);
        session().openAndRun(() -> {
            RtgMove entity0 = (RtgMove) getEntity(RtgMove.class, move0.getRtgMoveGkey());
            // a smaller value has higher priority. overridden sequence from smaller to larger
            entity0.setRtgmoveSequenceIndex(1L);
            // overridden time-slot for an opposite order
            entity0.setRtgmoveTimeSlot(2L);

            RtgMove entity1 = (RtgMove) getEntity(RtgMove.class, move1.getRtgMoveGkey());
            entity1.setRtgmoveSequenceIndex(1L);
            entity1.setRtgmoveTimeSlot(1L);
        });

        // Partial mock: only getIdleCheGkeys is replaced, and the sort logic in getRtgMoves stays
        // real. withConstructor() builds it through the no-arg constructor.
        BaseRtgDispatchDataProvider dataProvider = EasyMock.createMockBuilder(BaseRtgDispatchDataProvider.class).addMockedMethod("getIdleCheGkeys").withConstructor().createMock();
        // Crane 0 is the only idle CHE. The default single-call expectation means getRtgMoves must
        // ask for idle CHEs exactly once.
        EasyMock.expect(dataProvider.getIdleCheGkeys()).andReturn(Collections.singletonList(builder.crane(0).getCheGkey()));
        EasyMock.replay(dataProvider);

        session().openAndRun(() -> {
            List<Long> gkeys = dataProvider.getRtgMoves().stream().map(RtgMoveHbr::getRtgmoveGkey).collect(Collectors.toList());
            List<Long> expectedOrder = Lists.newArrayList(move1.getRtgMoveGkey(), move0.getRtgMoveGkey());
            // in priority order
            // seq-index first, then time-slot
            Assert.assertEquals(expectedOrder, gkeys);
        });
        EasyMock.verify(dataProvider);
    }

    @Test
    public void testDoubleDispatchSameLane() {
        RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();

        // Both cranes cover the whole lane, so either one could take either move. Only the lane
        // lock limits dispatch here.
        RtgModelBuilder.RtgCraneBuilder craneA = builder.createCrane().coveringEntireLane();
        RtgModelBuilder.RtgCraneBuilder craneB = builder.createCrane().coveringEntireLane();

        // One outbound move for each crane, different stacks in same lane
        // the first entered into move table -> get dispatched
        // the second entered into move table -> rejected, because the same lane is locked by the other
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 5, 1, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .assignTo(craneA)
                .writeRtgMoveEntity()
                .withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1));

        // The second move starts in the same block and row as the first move, one position further
        // along. Its truck is only in the transfer zone of T1 and has not arrived at a slot.
        builder.createOutboundMove()
                .from(builder.coordinate("A1", 5, 2, 1))
                .to(builder.coordinate("T1", 5, 1, 1))
                .assignTo(craneB)
                .writeRtgMoveEntity()
                .withTruckInTz(builder.findBlockByName("T1"));

        harness().writeModel(builder);

        // Both moves produce requests, so the count is 2. The lane lock allows one success, and
        // the other request fails.
        runRtgDispatcher()
                .assertDispatchRequestCount(2)
                .assertDispatchRequestSuccessCount(1)
                .assertDispatchRequestFailedCount(1);

    }
}
