package com.talbero.control.business.dispatch2.rtg.handlers;

import com.talbero.argo.business.atoms.WaAbortTypeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.argo.testharness.config.ConfigModel;
import com.talbero.control.ControlConfig;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.dispatch2.BasicDispatchContext;
import com.talbero.control.business.dispatch2.IDispatchRequest;
import com.talbero.control.business.dispatch2.rtg.RtgKeys;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.builder.RtgModelWriter;
import com.talbero.control.business.rtg.harness.RtgDispatcherResults;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.model.truck.ITruck;
import com.talbero.control.testharness.execution.WorkflowExecution;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.resolver.N4Resolver;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.road.business.model.TruckVisitDetails;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for RtgRecentlyAbortedTransferHandler. The first four tests drive the handler directly
 * against EasyMock mocks. The rest build a lane model, run the RTG dispatcher through the harness,
 * and abort work assignments part way through their workflow.
 */
public class RtgRecentlyAbortedTransferOutHandlerSaTestSuite extends BaseN4Test implements RtgMixin {

	@Test
	public void testNoAbortedWA() {

		// This is a default (not nice) mock, so any call other than the expected findResource
		// fails the test. That proves the handler stops right after finding no previously aborted
		// work assignment.
		IDispatchRequest mockDispatchRequest = EasyMock.createMock(IDispatchRequest.class);
		EasyMock.expect(mockDispatchRequest.findResource(RtgKeys.PREVIOUS_ABORTED_WA, null)).andReturn(null).once();
		EasyMock.replay(mockDispatchRequest);

		RtgRecentlyAbortedTransferHandler handler = new RtgRecentlyAbortedTransferHandler();
		// No N4Resolver is set in this test, so the handler must not try to load anything when the
		// resource is null.
		handler.setDispatchContext(new BasicDispatchContext(mockDispatchRequest, Collections.emptyList()));
		handler.process();
		EasyMock.verify(mockDispatchRequest);
	}

	@Test
	public void testAbortNot05() {

		IDispatchRequest mockDispatchRequest = EasyMock.createMock(IDispatchRequest.class);
		EasyMock.expect(mockDispatchRequest.findResource(RtgKeys.PREVIOUS_ABORTED_WA, null)).andReturn(1001L).once();
		WorkAssignment previousAbortedWa = new WorkAssignment();
		// The error details lack the ABORT_05 text. Together with the missing getRoasteryBean and
		// setFailureReason expectations, this checks that the handler loads the work assignment
		// and then stops.
		previousAbortedWa.setWorkassignmentErrorDetails("garbage");

		N4Resolver mockN4Resolver = EasyMock.createMock(N4Resolver.class);
		EasyMock.expect(mockN4Resolver.loadEntity(WorkAssignment.class, 1001L)).andReturn(previousAbortedWa);
		// Both mocks must be replayed before process() runs. Otherwise the recorded expectations
		// would capture the handler's calls instead of answering them.
		EasyMock.replay(mockDispatchRequest, mockN4Resolver);

		RtgRecentlyAbortedTransferHandler handler = new RtgRecentlyAbortedTransferHandler();
		handler.setDispatchContext(new BasicDispatchContext(mockDispatchRequest, Collections.emptyList()));
		handler.setN4Resolver(mockN4Resolver);
		handler.process();
		EasyMock.verify(mockDispatchRequest, mockN4Resolver);
	}

	@Test
	public void testAbort05AbortedWiIsNull() {
		// The handler is built before its mocks. It only reads the context and resolver when
		// process() runs.
		RtgRecentlyAbortedTransferHandler handler = new RtgRecentlyAbortedTransferHandler();
		IDispatchRequest mockDispatchRequest = EasyMock.createMock(IDispatchRequest.class);
		EasyMock.expect(mockDispatchRequest.findResource(RtgKeys.PREVIOUS_ABORTED_WA, null)).andReturn(1001L).once();
		Capture<UserMessage> userMessageCapture = new Capture<>();
		// The capture records the message passed to setFailureReason. That call is expected
		// exactly once.
		mockDispatchRequest.setFailureReason(EasyMock.capture(userMessageCapture));
		EasyMock.expectLastCall();

		WorkAssignment previousAbortedWa = new WorkAssignment();
		// Both the ABORT_05 text and the wrong-truck abort type are set, so the handler goes past
		// the early exits and looks up the work instruction.
		previousAbortedWa.setWorkassignmentErrorDetails("ABORT_05 in production something else here");
		previousAbortedWa.setWorkassignmentAbortTypeEnum(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK);

		N4Resolver mockN4Resolver = EasyMock.createMock(N4Resolver.class);
		IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);
		// A null work instruction for the aborted assignment must produce the
		// DISPATCH_RECENTLY_ABORTED_TRANSFER failure reason checked at the end.
		EasyMock.expect(mockControlFinder.findWiForWa(previousAbortedWa)).andReturn(null).once();

		EasyMock.expect(mockN4Resolver.loadEntity(WorkAssignment.class, 1001L)).andReturn(previousAbortedWa);
		EasyMock.expect(mockN4Resolver.getRoasteryBean("controlFinder")).andReturn(mockControlFinder);
		EasyMock.replay(mockDispatchRequest, mockN4Resolver, mockControlFinder);

		handler.setDispatchContext(new BasicDispatchContext(mockDispatchRequest, Collections.emptyList()));
		handler.setN4Resolver(mockN4Resolver);
		handler.process();
		EasyMock.verify(mockDispatchRequest, mockN4Resolver, mockControlFinder);

		assertPropertyKey(ControlPropertyKeys.DISPATCH_RECENTLY_ABORTED_TRANSFER, userMessageCapture.getValue());
	}

	@Test
	public void testAbort05AbortedTpIsEmpty() {
		// The bin gkey 1001 is what the handler compares against the request's origin stack gkey.
		// The failure request returns 1001 and the success request returns -1.
		AbstractBin mockToBin = EasyMock.createMock(AbstractBin.class);
		EasyMock.expect(mockToBin.getAbnGkey()).andReturn(1001L).anyTimes();
		EasyMock.replay(mockToBin);

		// Both overrides fix the transfer point to mockToBin and report it empty. The outcome then
		// depends only on how the request's stack gkeys compare with the bin gkey.
		final RtgRecentlyAbortedTransferHandler handler = new RtgRecentlyAbortedTransferHandler() {
			@Override
			public boolean isTransferPointEmpty(final AbstractBin inTransferPoint) {
				return true;
			}

			@Override
			protected AbstractBin getTransferPointForAbortedWi(final WorkInstruction inAbortedWi, final AbstractBin inAbortedBin) {
				return mockToBin;
			}
		};

		IDispatchRequest mockDispatchRequestSuccess = EasyMock.createMock(IDispatchRequest.class);
		EasyMock.expect(mockDispatchRequestSuccess.findResource(RtgKeys.PREVIOUS_ABORTED_WA, null)).andReturn(1001L).anyTimes();
		// -1 matches no bin gkey, so this request runs through process() without a failure reason.
		// It has no setFailureReason expectation, so such a call would fail as unexpected.
		EasyMock.expect(mockDispatchRequestSuccess.getMoveOriginStackGkey()).andReturn(-1L).anyTimes();
		EasyMock.expect(mockDispatchRequestSuccess.getMoveDestinationStackGkey()).andReturn(-1L).anyTimes();

		IDispatchRequest mockDispatchRequestFailure = EasyMock.createMock(IDispatchRequest.class);
		EasyMock.expect(mockDispatchRequestFailure.findResource(RtgKeys.PREVIOUS_ABORTED_WA, null)).andReturn(1001L).anyTimes();
		// Only the origin stack gkey is stubbed here. A match on the origin (1001 == 1001) must be
		// enough to fail the request, because a call for the destination gkey would be unexpected.
		EasyMock.expect(mockDispatchRequestFailure.getMoveOriginStackGkey()).andReturn(1001L).anyTimes();
		Capture<UserMessage> userMessageCapture = new Capture<>();
		mockDispatchRequestFailure.setFailureReason(EasyMock.capture(userMessageCapture));
		EasyMock.expectLastCall();

		WorkAssignment previousAbortedWa = new WorkAssignment();
		previousAbortedWa.setWorkassignmentErrorDetails("ABORT_05 in production something else here");
		previousAbortedWa.setWorkassignmentAbortTypeEnum(WaAbortTypeEnum.ABORT_ON_WRONG_TRUCK);
		previousAbortedWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.TRANSFER_OUT);

		N4Resolver mockN4Resolver = EasyMock.createMock(N4Resolver.class);

		final LocPosition toPos = new LocPosition();
		toPos.setPosBin(mockToBin);

		WorkInstruction mockWorkInstruction = EasyMock.createMock(WorkInstruction.class);
		EasyMock.expect(mockWorkInstruction.getWiToPosition()).andReturn(toPos).anyTimes();
		// describeWi is stubbed with anyTimes so the handler may call it any number of times
		// without an unexpected-call failure.
		EasyMock.expect(mockWorkInstruction.describeWi()).andReturn(null).anyTimes();

		IControlFinder mockControlFinder = EasyMock.createMock(IControlFinder.class);
		EasyMock.expect(mockControlFinder.findWiForWa(previousAbortedWa)).andReturn(mockWorkInstruction).anyTimes();

		// anyTimes is used because the same resolver, finder and work instruction serve both
		// process() runs below.
		EasyMock.expect(mockN4Resolver.loadEntity(WorkAssignment.class, 1001L)).andReturn(previousAbortedWa).anyTimes();
		EasyMock.expect(mockN4Resolver.getRoasteryBean("controlFinder")).andReturn(mockControlFinder).anyTimes();
		EasyMock.replay(mockDispatchRequestFailure, mockDispatchRequestSuccess, mockN4Resolver, mockControlFinder, mockWorkInstruction);

		//Verify binGkey does not match toPosition -> then process will continue on, but do nothing
		handler.setDispatchContext(new BasicDispatchContext(mockDispatchRequestSuccess, Collections.emptyList()));
		// The same handler instance is reused for both requests. Only the dispatch context changes
		// between the runs.
		handler.setN4Resolver(mockN4Resolver);
		handler.process();
		Assert.assertFalse(userMessageCapture.hasCaptured());

		//Verify binGkey matches toPosition -> then mockN4Resolver will match, isTransferPointEmpty will fail.
		handler.setDispatchContext(new BasicDispatchContext(mockDispatchRequestFailure, Collections.emptyList()));
		handler.process();
		assertPropertyKey(ControlPropertyKeys.RTG_DISPATCHER_TRUCK_NOT_ARRIVED, userMessageCapture.getValue());
	}

	/**
	 * Scenario test for RTG transfer out handler UTR test case
	 * Ensures that when we have two-UTR moves queued and both of them are valid, both of the move will get dispatched.
	 */
	@Test
	public void test2UTRMovesNotAbort05() {

		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		//Twin-Carry first move
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 1, 1))
				.to(builder.coordinate("T1", 1, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckInTransit()
				.writeRtgMoveEntity();
		//Twin-Carry second move
		builder.createOutboundMove()
				.from(builder.coordinate("A1", 1, 3, 1))
				.to(builder.coordinate("T1", 1, 1, 1))
				.assignTo(builder.lastCrane())
				.withTruckArrivedAt(builder.coordinate("T1", 1, 1, 1)) //Ready for transfer
				.writeRtgMoveEntity();

		harness().writeModel(builder);

		//Dispatch first move
		IDispatchRequest firstDispatchRequest = runRtgDispatcher().assertOneDispatchSuccess();
		final Long abortedWaGKey = firstDispatchRequest.getWaGkey();

		//Abort on the first move
		//Both move will be eligible to dispatch InSa but only first move dispatching succeeds and it gets aborted before second UTR move dispatch.
		session().openAndRun(() -> {
			WorkAssignment previousAbortedWa = (WorkAssignment) getEntity(WorkAssignment.class, abortedWaGKey);
			previousAbortedWa.setWorkassignmentStatusEnum(WaStatusEnum.ABORTED);
			// ABORT_04 is used so the aborted assignment does not carry the ABORT_05 text the
			// handler looks for.
			previousAbortedWa.setWorkassignmentErrorDetails("ABORT_04"); //Something else other than not arrived.
		});
		//Second UTR move will get dispatched
		RtgDispatcherResults rtgDispatcherResults = runRtgDispatcher();
		// The rerun yields two requests and no successes. The second request still records the
		// aborted assignment under PREVIOUS_ABORTED_WA.
		rtgDispatcherResults.assertDispatchRequestCount(2);
		rtgDispatcherResults.assertDispatchRequestSuccessCount(0);
		//Since second UTR move is dispatched before first UTR move is marked failed, Following line might be less meaningful.
		//Still keeping it to validate that second move is actually the UTR move which was queued. 
		IDispatchRequest secondDispatchRequest = rtgDispatcherResults.getDispatchRequests().get(1);
		Assert.assertEquals(abortedWaGKey, secondDispatchRequest.findResource(RtgKeys.PREVIOUS_ABORTED_WA));
	}

	/**
	 * 1 Move:
	 * 1- Dispatch a single outbound move - that can move a slot to another slot in the transfer point
	 * 2- complete the move
	 * 3- find the correct oldest truck visit detail
	 * 5- assert it completes
	 *
	 */
	@Test
	public void testSingleOutboundCompletes() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
			   .withMoveKind(WiMoveKindEnum.Delivery)
			   .from(builder.coordinate("A1", 1, 1, 1))
			   .to(builder.coordinate("T1", 1, 1, 1))
			   .assignTo(builder.lastCrane())
			   .withTruckInTz(builder.block("T1"))
			   .writeRtgMoveEntity()
			   .setTruckReadyForTransfer(true);

		// The transfer-zone arrival setting is used by every scenario test in this suite.
		final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");

		harness().writeModels(configModel, builder);
		RtgDispatcherResults firstDispatchResults = runRtgDispatcher();
		final IDispatchRequest firstSuccessfulDispatchRequest = firstDispatchResults.getFirstSuccessfulDispatchRequest();
		completeDispatchedMove(firstSuccessfulDispatchRequest);

		session().openAndRun(() -> {
			ITruck truck = builder.move(0).getTruck();
			TruckVisitDetails truckVisitDetails = (TruckVisitDetails) getEntity(TruckVisitDetails.class, (Serializable) truck.findResource(RtgModelWriter.TRUCK_VISIT_DETAILS_GKEY));
			AbstractBin tpSlot = truckVisitDetails.getTvdtlsPosition().getPosBin();

			// This asserts that the truck visit sits on the move's end slot. An empty result below
			// then shows the row lookup ignores a completed move's truck on that same slot.
			Assert.assertEquals(tpSlot.getAbnGkey(), builder.move(0).getEndCoordinate().getBinGkey());

			// A direct instance is used so findOccupyingTruckVisitDetailsForRow is called without
			// any dispatch context.
			RtgRecentlyAbortedTransferHandler handler = new RtgRecentlyAbortedTransferHandler(); //not using mixins here as they all point to same UtdTransferPointRowUtil which is under test

			Assert.assertTrue(handler.findOccupyingTruckVisitDetailsForRow(tpSlot).isEmpty());
		});
	}

	/*
	 * 2 UTR Move
	 * 1- define 2 UTR moves going to same point, where we want to only dispatch 1st one and cause it to abort
	 * 2- dispatch 1st one
	 * 3- abort
	 * 4- we expect the 1st to have a valid truck??
	 * 5- we expect both moves to dispatch
	 */
	@Test
	public void test2UTRMoves() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		//Twin-Carry first move
		final IRtgMove abortedMove = builder.createOutboundMove()
			   .from(builder.coordinate("A1", 1, 1, 1))
			   .to(builder.coordinate("T1", 1, 1, 1))
			   .assignTo(builder.lastCrane())
			   .withTruckInTz(builder.block("T1"))
			   .writeRtgMoveEntity();
		//Twin-Carry second move
		final IRtgMove moveInTransit = builder.createOutboundMove()
			   .from(builder.coordinate("A1", 1, 3, 1))
			   .to(builder.coordinate("T1", 1, 1, 1))
			   .assignTo(builder.lastCrane())
			   .withTruckInTransit()
			   .writeRtgMoveEntity();

		final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		harness().writeModels(configModel, builder);

		//Dispatch first move
		Long abortedWaGkey = runRtgDispatcher()
				.assertOneDispatchSuccess().getWaGkey();

		final WorkflowExecution wfExecution = execute(abortedWaGkey);
		// The abort helpers act on the workflow after HandleAscOrderAccepted, so the assignment is
		// already accepted when it is aborted.
		wfExecution.advancePast(HandleAscOrderAccepted.class);
		// The abort names the truck of the move still in transit as the wrong truck.
		abort05WrongTruck(wfExecution, moveInTransit);

		//Second UTR move will get dispatched
		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestCount(1);
		dispatchResults.assertDispatchRequestSuccessCount(1);
		IDispatchRequest firstDispatchRequest = dispatchResults.getDispatchRequests().get(0);
		Assert.assertTrue(firstDispatchRequest.isDispatchSuccess());
		// The single successful request re-dispatches the aborted move's lift and not the
		// in-transit move's.
		Assert.assertEquals(abortedMove.getLiftWiGkey(), firstDispatchRequest.getWiGkey());
		//Since second UTR move is dispatched before first UTR move is marked failed, Following line might be less meaningful.
		//Still keeping it to validate that second move is actually the UTR move which was queued.
		Assert.assertEquals(abortedWaGkey, firstDispatchRequest.findResource(RtgKeys.PREVIOUS_ABORTED_WA));
	}


/**
 * This test shows us that if the truck is not ready, we execute the move to truck, and if there is a 2nd move ready to queue for the same ro, that we skip it
 *
 */
	@Test
	public void testMixedMovesAdjacentRowUtrQueuingOutboundBeforeLift() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		//Twin-Carry first move
		final IRtgMove moveXC = builder.createOutboundMove()
									 .from(builder.coordinate("A1", 3, 1, 1))
									 .to(builder.coordinate("T1", 3, 1, 1))
									 .assignTo(builder.lastCrane())
									 .withTruckInTz(builder.block("T1"))
									 .writeRtgMoveEntity();
		//Single-Carry second move
		final IRtgMove moveYA = builder.createOutboundMove()
									 .withMoveKind(WiMoveKindEnum.Delivery)
									 .from(builder.coordinate("A1", 4, 3, 1))
									 .to(builder.coordinate("T1", 4, 1, 1))
									 .assignTo(builder.lastCrane())
									 .withTruckInTz(builder.block("T1"))
									 .writeRtgMoveEntity();
		//Twin-Carry third move
		builder.createOutboundMove()
			   .from(builder.coordinate("A1", 4, 3, 1))
			   .to(builder.coordinate("T1", 4, 1, 1))
			   .assignTo(builder.lastCrane())
			   .withTruckInTz(builder.block("T1"))
			   .writeRtgMoveEntity();

		final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		harness().writeModels(configModel, builder);

		//Dispatch first and only move
		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestCount(1);
		dispatchResults.assertDispatchRequestSuccessCount(1); //Setup is set up so that only the first outbound lift is dispatchable, the 2nd is blocked by that, and the UTRs are blocked as they are twin-move
		IDispatchRequest firstDispatchRequest = dispatchResults.getDispatchRequests().get(0);
		Assert.assertTrue(firstDispatchRequest.isDispatchSuccess());
		Assert.assertEquals(moveXC.getLiftWiGkey(), firstDispatchRequest.getWiGkey());
		final WorkflowExecution wfExecution = execute(firstDispatchRequest.getWaGkey());
		wfExecution.advancePast(HandleAscOrderAccepted.class);
		abort05(wfExecution);
		session().openAndRun(() -> {
			WorkInstruction utrWi = (WorkInstruction) getEntity(WorkInstruction.class, moveXC.getCarryWiGkey());
			// The truck's last known slot is T1, so after the abort the truck is already at the
			// transfer zone.
			Assert.assertEquals("T1", utrWi.getWiItvWorkAssignment().getWorkassignmentChe().getCheLastKnownLocPos().getPosSlot()); //Assert that the truck has moved, but we are waiting for the TruckVisitDetail
		});
		//Second UTR move will get dispatched
		dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestCount(2);
		dispatchResults.assertDispatchRequestSuccessCount(1); //The 2nd move (which is the lift of the YA move) will go through because it is from a different row

		//Verify it is the correct move that gets dispatched when truck becomes available
		IDispatchRequest successfulDispatch = dispatchResults.getFirstSuccessfulDispatchRequest();
		// The successful request is the lift of moveYA, from row 4, not the aborted row 3 move.
		Assert.assertEquals(moveYA.getLiftWiGkey(), successfulDispatch.getWiGkey());
	}

	/*
	 *
	 * if 2 TS moves queue, one on the row after the last aborted, send it to truck anyway
	 */
@Test
public void testOTRMovesAdjacentRowUtrQueuingOutboundBeforeLift() {
	RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
	builder.createCrane().coveringEntireLane();
	// This follows the previous test, but here every move is a Delivery.
	final IRtgMove moveXC = builder.createOutboundMove()
								 .withMoveKind(WiMoveKindEnum.Delivery)
								 .from(builder.coordinate("A1", 3, 1, 1))
								 .to(builder.coordinate("T1", 3, 1, 1))
								 .assignTo(builder.lastCrane())
								 .withTruckInTz(builder.block("T1"))
								 .writeRtgMoveEntity();
	final IRtgMove moveYA = builder.createOutboundMove()
								 .withMoveKind(WiMoveKindEnum.Delivery)
								 .from(builder.coordinate("A1", 4, 3, 1))
								 .to(builder.coordinate("T1", 4, 1, 1))
								 .assignTo(builder.lastCrane())
								 .withTruckInTz(builder.block("T1"))
								 .writeRtgMoveEntity();
	builder.createOutboundMove()
		   .withMoveKind(WiMoveKindEnum.Delivery)
		   .from(builder.coordinate("A1", 4, 3, 1))
		   .to(builder.coordinate("T1", 4, 1, 1))
		   .assignTo(builder.lastCrane())
		   .withTruckInTz(builder.block("T1"))
		   .writeRtgMoveEntity();

	final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
	harness().writeModels(configModel, builder);

	//Dispatch first and only move
	RtgDispatcherResults dispatchResults = runRtgDispatcher();
	dispatchResults.assertDispatchRequestCount(1);
	dispatchResults.assertDispatchRequestSuccessCount(1); //Setup is set up so that only the first outbound lift is dispatchable, the 2nd is blocked by that, and the UTRs are blocked as they are twin-move
	IDispatchRequest firstDispatchRequest = dispatchResults.getDispatchRequests().get(0);
	Assert.assertTrue(firstDispatchRequest.isDispatchSuccess());
	Assert.assertEquals(moveXC.getLiftWiGkey(), firstDispatchRequest.getWiGkey());
	final WorkflowExecution wfExecution = execute(firstDispatchRequest.getWaGkey());
	wfExecution.advancePast(HandleAscOrderAccepted.class);
	abort05(wfExecution);
	//Second UTR move will get dispatched
	dispatchResults = runRtgDispatcher();
	dispatchResults.assertDispatchRequestCount(2);
	dispatchResults.assertDispatchRequestSuccessCount(1); //The 2nd move (which is the lift of the YA move) will go through because it is from a different row

	//Verify it is the correct move that gets dispatched when truck becomes available
	IDispatchRequest successfulDispatch = dispatchResults.getFirstSuccessfulDispatchRequest();
	Assert.assertEquals(moveYA.getLiftWiGkey(), successfulDispatch.getWiGkey());
}

	@Test
	public void test2OTRMovesSecondMoveInbound() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		builder.createOutboundMove()
			   .withMoveKind(WiMoveKindEnum.Delivery)
			   .from(builder.coordinate("A1", 1, 1, 1))
			   .to(builder.coordinate("T1", 1, 1, 1))
			   .assignTo(builder.lastCrane())
			   .withTruckInTz(builder.block("T1"))
			   .writeRtgMoveEntity()
			   .setTruckReadyForTransfer(true);
		// The inbound move starts from the same T1 slot the outbound move delivers to.
		builder.createInboundMove()
			   .withMoveKind(WiMoveKindEnum.Receival)
			   .from(builder.coordinate("T1", 1, 1, 1))
			   .to(builder.coordinate("A1", 1, 3, 1))
			   .assignTo(builder.lastCrane())
			   .withTruckInTransit()
			   .writeRtgMoveEntity()
			   .setTruckReadyForTransfer(true);

		final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		harness().writeModels(configModel, builder);

		Long abortedWaGkey = runRtgDispatcher().assertOneDispatchSuccess().getWaGkey();

		final WorkflowExecution wfExecution = execute(abortedWaGkey);
		wfExecution.advancePast(HandleAscOrderAccepted.class);
		// The wrong truck reported is the inbound move's truck.
		abort05WrongTruck(wfExecution, builder.move(1));
		//Second move gets dispatched
		RtgDispatcherResults dispatchResults = runRtgDispatcher();
		dispatchResults.assertDispatchRequestCount(2);
		dispatchResults.assertDispatchRequestSuccessCount(1);
		// Index 1 is the second request of the rerun. It succeeds and carries the aborted
		// assignment gkey.
		IDispatchRequest secondMoveDispatchRequest = dispatchResults.getDispatchRequests().get(1);
		Assert.assertTrue(secondMoveDispatchRequest.isDispatchSuccess());
		Assert.assertEquals(abortedWaGkey, secondMoveDispatchRequest.findResource(RtgKeys.PREVIOUS_ABORTED_WA));
	}
	/*
	 *
	 * If last truck has 2 twin moves, and one of them aborts with correct move purpose, we send to same truck, else say dunno
	 */

/*
	if we have 2 MTDX moves, send the first one, abort on the second
	then complete the first
	if the second is allowed to go again, and we send it correct, no log
	else a log

 	if there are 2 MTDX on the same truck and an X on the queue we still get a fail result and log because we only even attempt to send if it is the following carry1
	 */

	@Test
	public void test2x202UtrOutbound(){
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		builder.createCrane().coveringEntireLane();
		IRtgMove successfulMove = builder.createOutboundMove()
			   .from(builder.coordinate("A1", 1, 1, 1))
			   .to(builder.coordinate("T1", 1, 1, 1))
			   .assignTo(builder.lastCrane())
			   .withTruckInTz(builder.block("T1"))
			   .writeRtgMoveEntity();

		// Twin carry paired with the row 1 move. Its target T1 3,1,1 is the same slot blockingMove
		// delivers to.
		IRtgMove blockedMove = builder.createTwinCarryWithPrevious()
			   .from(builder.coordinate("A1", 3, 1, 1))
			   .to(builder.coordinate("T1", 3, 1, 1))
			   .assignTo(builder.lastCrane())
			   .writeRtgMoveEntity();

		IRtgMove blockingMove = builder.createOutboundMove()
					  .from(builder.coordinate("A1", 3, 2, 1))
					  .to(builder.coordinate("T1", 3, 1, 1))
					  .assignTo(builder.lastCrane())
					  .withTruckInTz(builder.block("T1"))
					  .writeRtgMoveEntity();

		builder.createTwinCarryWithPrevious()
			   .from(builder.coordinate("A1", 7, 1, 1))
			   .to(builder.coordinate("T1", 7, 1, 1))
			   .assignTo(builder.lastCrane())
			   .writeRtgMoveEntity();

		final ConfigModel configModel = new ConfigModel().withConfig(ControlConfig.CONTROL_RTG_SEQUENCER_TZ_ARRIVAL, "TRANSFER_ZONE");
		harness().writeModels(configModel, builder);

		RtgDispatcherResults firstDispatchResults = runRtgDispatcher();
		final IDispatchRequest firstSuccessfulDispatchRequest = firstDispatchResults.getFirstSuccessfulDispatchRequest();
		// The first move is completed so the next run dispatches the twin carry paired with it.
		completeDispatchedMove(firstSuccessfulDispatchRequest);

		RtgDispatcherResults secondDispatchResults = runRtgDispatcher();
		final IDispatchRequest secondDispatchRequest = secondDispatchResults.getFirstSuccessfulDispatchRequest();

		final Long actualSecondMoveGKey = secondDispatchRequest.getWiGkey();
		final Long expectedMoveGKey = blockedMove.getLiftWiGkey();
		// This guards the setup: the second run must pick blockedMove before the abort is staged.
		Assert.assertEquals("This just shows that the setup is correct", expectedMoveGKey, actualSecondMoveGKey);


		final Long blockedWaGKey = secondDispatchRequest.getWaGkey();
		final WorkflowExecution wfExecution = execute(blockedWaGKey);
		wfExecution.advancePast(HandleAscOrderAccepted.class);
		// The blocked move is aborted, with blockingMove named as the wrong truck.
		abort05WrongTruck(wfExecution, blockingMove);

		RtgDispatcherResults thirdDispatcherResults = runRtgDispatcher();
		thirdDispatcherResults.assertDispatchRequestCount(3);

		final List<IDispatchRequest> dispatchRequests = thirdDispatcherResults.getDispatchRequests();
		IDispatchRequest dispatchRequest = dispatchRequests.get(0); //the move we completed
		Assert.assertEquals("The 1st dispatch request is for the 1st move which was completed", successfulMove.getLiftWiGkey(), dispatchRequest.getWiGkey());
		Assert.assertFalse("The dispatch Fails because the move is completed", dispatchRequest.isDispatchSuccess());

		dispatchRequest = dispatchRequests.get(1); //the move that aborted
		Assert.assertEquals("The 2nd dispatch request is for the 2nd move which was blocked", blockedMove.getLiftWiGkey(), dispatchRequest.getWiGkey());
		// Index 1 fails with TP_BLOCKED because blockingMove targets the same slot, T1 3,1,1.
		thirdDispatcherResults.assertFailureReason(1, ControlPropertyKeys.RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED);

		dispatchRequest = dispatchRequests.get(2); //the blocking move
		Assert.assertEquals("The 3rd dispatch request is for the 3rd move which was blocking", blockingMove.getLiftWiGkey(), dispatchRequest.getWiGkey());
		// The row 7 twin carry gets no request, so the run ends with exactly three requests.
		Assert.assertTrue("The 3rd dispatch request will pass - therefor no more dispatch requests are created", dispatchRequest.isDispatchSuccess());

	}
}
