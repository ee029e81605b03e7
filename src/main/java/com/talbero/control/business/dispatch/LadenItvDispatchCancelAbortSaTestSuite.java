package com.talbero.control.business.dispatch;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheLiftOperationalStatusEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.DeckingTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.taskhandlers.BaseTaskHandlerTestCase;
import com.talbero.control.data.BasicInterBlockJobAltTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.DeckingTypeEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.atoms.WqTypeEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import junit.framework.Test;
import junit.framework.TestSuite;

import org.jetbrains.annotations.Nullable;

/**
 * Tests cancel and abort of AGV and ASC work assignments around laden ITV dispatch. Each step runs
 * in its own session between startHibernateAtYard1111 and endHibernate, and work assignments are
 * fetched again by gkey after each boundary.
 */
@SuppressWarnings("serial")
public class LadenItvDispatchCancelAbortSaTestSuite extends BaseLadenItvTestCase {

	public LadenItvDispatchCancelAbortSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * JUnit 3 builds the suite from every public test method of this class.
	 */
	public static Test suite() {
		return new TestSuite(LadenItvDispatchCancelAbortSaTestSuite.class);
	}

	public void testReceiveSingleFromAscAbortOnSet() throws BizViolation {
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();

		// The carry CHE's lift status and the origin transfer zone's rack status are set in their
		// own session, before any dispatch.
		testData.getCarryChe().setCheLiftOperationalStatus(CheLiftOperationalStatusEnum.FULL);

		StackBlock rackTz = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), testData.getOriginAscBlockTzName());
		ControlTestUtils.updateTzBlockRackStatus(rackTz, true);
		endHibernate();

		startHibernateAtYard1111();
		testData.dispatchCarryWi();
		testData.arriveAgvAtAscToLoad();

		WorkInstruction ascWi = testData.getMoveTo1stTz();
		WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
		// The lift is reported before the abort, so the abort arrives with the container already
		// lifted.
		_ascTasks.processAscContainerLifted(ascWa, null, null, ArgoUtils.timeNow());

		// First ensure that the handler extension gets called correctly.
		ControlTestUtils.assertTaskHandlerExtensionRunsOk(
				ContextHelper.getThreadUserContext(),
				"HandleAscOrderAborted",
				BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(),
														ascWa.getWorkassignmentGkey()));

		// Despite the abort, the decking history should be recorded.
		DeckingTestUtils.assertDeckingHistoryRecordCreated(
				testData.getCarryWi().getWiUyv().getPrimaryKey(),
				DeckingTypeEnum.TZ_DECKING_ALT.getKey(),
				testData.getCarryWi().getWiFromPosition());

		endHibernate();
	}


	public void testReceiveSingleFromAscCanceledLadenThenManuallyDispatchedBack() throws BizViolation {

		// Begin test with basic 1-load
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();

		// Do the Move one part underway to get unladen REC WA in place to cancel
		startHibernateAtYard1111();
		testData.dispatchCarryWi();
		testData.arriveAgvAtAscToLoad();
		testData.completeAscLoadContainerOnAgv().getWiGkey();
		endHibernate();

		startHibernateAtYard1111();
		// Now have this AGV laden up
		assertTrue("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());
		WorkAssignment newWorkAssignment = assertLadenItvDispatchYieldsNewWa(testData.getCarryChe());
		assertLadenDispatchWaState(newWorkAssignment, testData.getCarryChe());
		assertLadenWiIsToTpOfTheTz(newWorkAssignment, testData.getDestinationAscBlockTzName(), testData.getCarryWi());
		assertWiPosSlot(testData.getCarryWi(), testData.getDestinationTzPosition());
		assertFalse("isLadenDispatchRequested", testData.getCarryWi().isLadenDispatchRequested());

		WorkInstruction splitWi = ControlTestUtils.findOrCreateTransferZoneWorkInstruction(testData.getCarryWi(), 
				QueueServerClass.getUndefinedTransferTypeRequest(), null);
		assertNotNull(splitWi);
		// The destination ASC WI follows the transfer-zone WI. It stays PLANNED while the AGV
		// arrives to unload.
		WorkInstruction destAscWi = splitWi.getNextWorkInstruction();

		testData.arriveAgvAtAscToUnload();
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, testData.getCarryWi().getWiMoveStage());
		assertEquals(WiMoveStageEnum.PLANNED, destAscWi.getWiMoveStage());

		// Now cancel the laden AGV move, as if operator input
		_agvTasks.processAhtCancelAccepted(newWorkAssignment, "user cancelled", null);
		endHibernate();
		startHibernateAtYard1111();

		// The cancel leaves the carry WI in SYSTEM_BYPASS, so it has to be resumed before it can
		// be replanned or dispatched.
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData.getCarryWi().getWiSuspendState());

		// Clear suspended state on the WIs
		resumeWorkInstructions(testData.getCarryWi());

		// Now replan the WI back to the original position
		testData.replanCarryWiTo(testData.getOrigin());

		// Now try to re-dispatch the laden AGV move, which should yield nothing
		assertLadenItvDispatchYieldsNoWa(testData.getCarryChe());

		// And last have the AGV do the laden move manually
		WorkAssignment ladenNewItvWa = getControlDispatcher().manuallyDispatchLadenItv(testData.getCarryChe());
		assertNotNull(ladenNewItvWa);
		// A WA from manual laden dispatch is expected in UNKNOWN status.
		assertEquals(WaStatusEnum.UNKNOWN, ladenNewItvWa.getWorkassignmentStatusEnum());

		endHibernate();
	}


	//-------------------------------------------------------------
	// All cancel-related tests for twinning in stacking mode

	public void testTwinFromDiffAscAgvOfflineBeforeReceiving2ndTwin() throws Exception {

		// Begin test by setting up for inter-block move with 2 twinned loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());
		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment wa1 = testData1.dispatchCarryWi();

		_agvTasks.processAhtTravelToAscToLoad(wa1, new Date());

		// Then have AGV arrive at source ASC and load the first container
		testData1.arriveAgvAtAscToLoad();
		testData1.completeAscLoadContainerOnAgv(wa1).getWiGkey();

		// Now have this AGV laden up
		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		
		// Then have the ASC start lifting the twin while the AGV goes out of service
		WorkAssignment transferOutWa = testData2.getMoveTo1stTz().getWiCheWorkAssignment();
		// The gkey is read while the session is open, because the check that uses it runs after
		// endHibernate.
		Long transferOutWaGkey = transferOutWa.getWorkassignmentGkey();
		_ascTasks.processAscMovingToLiftContainer(transferOutWa, null);
		testData1.getCarryChe().setCheStatusEnum(CheStatusEnum.OUTOFSERVICE);

		endHibernate();
		// The event queue is taken between sessions and before the cancel, so the events the
		// cancel publishes land in it. The check at the end of the test reads this queue after the
		// last session has closed.
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();
		startHibernateAtYard1111();

		// Now cancel the second receive WA due to the out-of-service timeout
		receiveWa2 = WorkAssignment.hydrate(receiveWa2.getWorkassignmentGkey());
		_agvTasks.processAhtCancelAccepted(receiveWa2, "out-of-service timeout", null);

		// Then the WA is rejected and both carry WIs are bypassed
		assertEquals(WaStatusEnum.REJECTED, receiveWa2.getWorkassignmentStatusEnum());
		// The out-of-service cancel of the second receive bypasses both twinned carry WIs, not
		// just the one on the cancelled WA.
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData1.getCarryWi().getWiSuspendState());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData2.getCarryWi().getWiSuspendState());

		endHibernate();
		
		// Make sure a cancel was requested for the transfer-out ASC WA
		assertCancelRequestedForWa(busEventQueue, transferOutWaGkey);
	}


	public void testTwinFromDiffAscCancelBeforeReceiving1stTwin() throws Exception {

		// Begin test by setting up for inter-block move with 2 twinned loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());
		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment wa1 = testData1.dispatchCarryWi();

		_agvTasks.processAhtTravelToAscToLoad(wa1, new Date());

		// Then just before or on arrival at ASC we now get the AGV cancel instead
		Long transferOutWaGkey = testData1.getMoveTo1stTz().getWiCheWorkAssignment().getWorkassignmentGkey();
		endHibernate();
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();
		startHibernateAtYard1111();
		wa1 = WorkAssignment.hydrate(wa1.getWorkassignmentGkey());
		_agvTasks.processAhtCancelAccepted(wa1, "user cancelled", null);

		// Then after this 1st carry WA cancel, only the 1st carry WI will get suspended
		assertEquals(WaStatusEnum.REJECTED, wa1.getWorkassignmentStatusEnum());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData1.getCarryWi().getWiSuspendState());
		// The cancel comes before any container is loaded, so only the first carry WI is bypassed
		// and its twin stays NONE.
		assertEquals(WiSuspendStateEnum.NONE, testData2.getCarryWi().getWiSuspendState());
		endHibernate();

		// The transfer-out WA cancel request picked up by ASC should have been sent
		assertCancelRequestedForWa(busEventQueue, transferOutWaGkey);
	}


	public void testTwinFromDiffAscCancelBeforeReceiving2ndTwin() throws Exception {

		// Begin test by setting up for inter-block move with 2 twinned loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());
		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment wa1 = testData1.dispatchCarryWi();

		_agvTasks.processAhtTravelToAscToLoad(wa1, new Date());

		// Then have AGV arrive at source ASC and load the first container
		testData1.arriveAgvAtAscToLoad();
		testData1.completeAscLoadContainerOnAgv(wa1).getWiGkey();

		// Now have this AGV laden up
		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		wa1 = null;

		// Laden dispatch sends the AGV to the second twin's origin transfer zone to receive it.
		assertLadenDispatchWaState(receiveWa2, testData2.getCarryChe());
		assertLadenWiIsToTpOfTheTz(receiveWa2, testData2.getOriginAscBlockTzName(), testData2.getCarryWi());
		assertWiPosSlotInBlock(testData2.getCarryWi(), testData2.getOriginAscBlockTzName());

		// But then have the ASC respond to this twin move
		WorkAssignment transferOutWa = testData2.getMoveTo1stTz().getWiCheWorkAssignment();
		_ascTasks.processAscAtTzUnladen(transferOutWa, null);
		_ascTasks.processAscContainerLifted(transferOutWa, null, null, null);

		endHibernate();
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();
		startHibernateAtYard1111();

		// Now cancel the second receive WA after the ASC has lifted the container
		receiveWa2 = WorkAssignment.hydrate(receiveWa2.getWorkassignmentGkey());
		_agvTasks.processAhtCancelAccepted(receiveWa2, "user cancelled", null);

		// Assert that all appropriate moves are suspended
		assertEquals(WaStatusEnum.REJECTED, receiveWa2.getWorkassignmentStatusEnum());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData1.getCarryWi().getWiSuspendState());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData2.getCarryWi().getWiSuspendState());

		endHibernate();

		// Verify no cancel was seen for asc wa.
		assertCancelNotRequestedForWa(busEventQueue);

		startHibernateAtYard1111();

		// Unsuspend first move
		resumeWorkInstructions(testData1.getCarryWi());
		endHibernate();
		startHibernateAtYard1111();

		// Now attempt to do the manual laden dispatch, but this will find nothing
		assertLadenManualItvDispatchYieldsNoWa(testData1.getCarryChe());
		endHibernate();
		startHibernateAtYard1111();

		// Unsuspend 2nd move
		resumeWorkInstructions(testData2.getCarryWi());
		endHibernate();
		startHibernateAtYard1111();

		// Attempt regular laden dispatch first to illustrate nothing is there
		assertLadenItvDispatchYieldsNoWa(testData1.getCarryChe());

		// Then do the manual laden dispatch, which should pick up the second twin's WI
		receiveWa2 = assertLadenManualItvDispatchYieldsNewWa(testData1.getCarryChe());
		assertLadenDispatchWaState(receiveWa2, testData2.getCarryChe());
		assertWaHasWis(receiveWa2, testData2.getCarryWi());
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, receiveWa2.getWorkassignmentMovePurposeEnum());

		endHibernate();
	}


	public void testTwinFromDiffAscCancelBeforeDelivering1stTwin() throws Exception {

		// Begin test by setting up for inter-block move with 2 twinned loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());
		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment receiveWa1 = testData1.dispatchCarryWi();

		_agvTasks.processAhtTravelToAscToLoad(receiveWa1, new Date());

		// Then have AGV arrive at source ASC and load the first container
		testData1.arriveAgvAtAscToLoad();
		testData1.completeAscLoadContainerOnAgv(receiveWa1).getWiGkey();

		// Now have this AGV laden up
		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		receiveWa1 = null;

		assertLadenDispatchWaState(receiveWa2, testData2.getCarryChe());
		assertLadenWiIsToTpOfTheTz(receiveWa2, testData2.getOriginAscBlockTzName(), testData2.getCarryWi());
		assertWiPosSlotInBlock(testData2.getCarryWi(), testData2.getOriginAscBlockTzName());

		// Then have the 2nd ASC move progress and dispatch underway, so AGV will be involved in 2nd move
		Long waGkey = receiveWa2.getWorkassignmentGkey();
		endHibernate();
		startHibernateAtYard1111();
		receiveWa2 = WorkAssignment.hydrate(waGkey);
		testData2.arriveAgvAtAscToLoad(receiveWa2);
		testData2.completeAscLoadContainerOnAgv(receiveWa2).getWiGkey();
		receiveWa2 = null;

		// Now also have this AGV laden up on 2nd load
		WorkAssignment deliverWa1 = assertLadenItvDispatchYieldsNewWa(testData2.getCarryChe());

		endHibernate();
		startHibernateAtYard1111();

		// Now cancel the first delivery WA
		deliverWa1 = WorkAssignment.hydrate(deliverWa1.getWorkassignmentGkey());
		_agvTasks.processAhtCancelAccepted(deliverWa1, "user cancelled", null);

		// Assert that all appropriate moves are suspended
		assertEquals(WaStatusEnum.REJECTED, deliverWa1.getWorkassignmentStatusEnum());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData1.getCarryWi().getWiSuspendState());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData2.getCarryWi().getWiSuspendState());

		endHibernate();
		startHibernateAtYard1111();

		// Try a manual laden dispatch while the moves are still suspended, this will return nothing
		assertLadenManualItvDispatchYieldsNoWa(testData1.getCarryChe());
		endHibernate();
		startHibernateAtYard1111();

		// Unsuspend the first move
		resumeWorkInstructions(testData1.getCarryWi());
		endHibernate();
		startHibernateAtYard1111();

		// Now the regular laden dispatch finds nothing, while the manual one delivers the first load
		assertLadenItvDispatchYieldsNoWa(testData1.getCarryChe());
		// Unlike the receive case, resuming only the first carry WI is enough here. Manual
		// dispatch then delivers the first load alone as ITV_DELIVER.
		deliverWa1 = assertLadenManualItvDispatchYieldsNewWa(testData1.getCarryChe());
		assertLadenDispatchWaState(deliverWa1, testData1.getCarryChe());
		assertEquals(WaMovePurposeEnum.ITV_DELIVER, deliverWa1.getWorkassignmentMovePurposeEnum());
		assertWaHasWis(deliverWa1, testData1.getCarryWi());

		endHibernate();
	}


	public void testTwinFromDiffAscCancelBeforeDelivering2ndTwin() throws Exception {

		// Begin test by setting up for inter-block move with 2 twinned loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset();
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());
		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment receiveWa1 = testData1.dispatchCarryWi();

		_agvTasks.processAhtTravelToAscToLoad(receiveWa1, new Date());

		// Then have AGV arrive at source ASC and load the first container
		testData1.arriveAgvAtAscToLoad();
		testData1.completeAscLoadContainerOnAgv(receiveWa1).getWiGkey();

		// Now have this AGV laden up
		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		Long waGkey = receiveWa2.getWorkassignmentGkey();
		receiveWa1 = null;

		assertLadenDispatchWaState(receiveWa2, testData2.getCarryChe());
		assertLadenWiIsToTpOfTheTz(receiveWa2, testData2.getOriginAscBlockTzName(), testData2.getCarryWi());
		assertWiPosSlotInBlock(testData2.getCarryWi(), testData2.getOriginAscBlockTzName());

		// Then have the 2nd ASC move progress and dispatch underway, so AGV will be involved in 2nd move
		endHibernate();
		startHibernateAtYard1111();
		receiveWa2 = WorkAssignment.hydrate(waGkey);
		testData2.arriveAgvAtAscToLoad(receiveWa2);
		testData2.completeAscLoadContainerOnAgv(receiveWa2).getWiGkey();
		receiveWa2 = null;

		// Now also have this AGV laden up on 2nd load
		WorkAssignment deliverWa1 = assertLadenItvDispatchYieldsNewWa(testData2.getCarryChe());
		Serializable waKey = deliverWa1.getPrimaryKey();

		endHibernate();
		startHibernateAtYard1111();

		// Now deliver the first load
		deliverWa1 = (WorkAssignment)_hibernateApi.load(WorkAssignment.class, waKey);
		testData1.arriveAgvAtAscToUnload(deliverWa1);
		testData1.completeAscUnloadContainerFromAgv(deliverWa1);
		deliverWa1 = null;

		// Now first carry has delivered, so the twin is getting delivered
		WorkAssignment deliverWa2 = assertLadenItvDispatchYieldsNewWa(testData2.getCarryChe());
		// The gkey of the transfer-in ASC WA is read now, after the ASC starts moving to lift,
		// because the cancel request for it is checked at the end, outside any session.
		Long transferInWaGkey = testData2.processAscMovingToLiftContainer().getWorkassignmentGkey();
		endHibernate();
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();
		startHibernateAtYard1111();

		// The 2nd delivery WA will get canceled at this point
		deliverWa2 = WorkAssignment.hydrate(deliverWa2.getWorkassignmentGkey());
		_agvTasks.processAhtCancelAccepted(deliverWa2, "user cancelled", null);

		// Then only the 2nd carry WI will get suspended, the 1st carry WI has already been delivered
		assertEquals(WaStatusEnum.REJECTED, deliverWa2.getWorkassignmentStatusEnum());
		// The first carry WI stays NONE because it was delivered before the cancel. Only the WI
		// still on the cancelled WA is bypassed.
		assertEquals(WiSuspendStateEnum.NONE, testData1.getCarryWi().getWiSuspendState());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData2.getCarryWi().getWiSuspendState());

		endHibernate();
		// The 2nd transfer-in WA cancel request picked up by ASC should have been sent
		assertCancelRequestedForWa(busEventQueue, transferInWaGkey);
	}


	public void testTwinFromDiffAscAbortBeforeReceiving2ndTwin() throws Exception {

		// Begin test by setting up for inter-block move with 2 twinned loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData1 = BasicInterBlockJobTestData.getTestData();
		testData1.reset(false);
		BasicInterBlockJobTestData testData2 = BasicInterBlockJobAltTestData.getTestData();
		testData2.reset(false);
		ControlTestUtils.twinUpPlans(testData1.getCarryWi(), testData2.getCarryWi());

		// Also plan a couple of extra moves between the same positions
		final String extraUnit1Id = "EX1U1234567";
		final String extraUnit2Id = "EX2U1234567";
		// Any units left with these IDs are purged first, so the units created below start from a
		// known state on each run.
		ControlTestUtils.purgeUnit(extraUnit1Id);
		ControlTestUtils.purgeUnit(extraUnit2Id);
		UnitYardVisit extraUyv1 = ControlTestUtils.createUnitInYard(extraUnit1Id, "4200", testData1.getOrigin());
		UnitYardVisit extraUyv2 = ControlTestUtils.createUnitInYard(extraUnit2Id, "4200", testData1.getOrigin());
		ControlTestUtils.planUnitYardMove(extraUyv1, testData1.getDestination()).getWiGkey();
		// Only the second extra WI's gkey is kept, because only that move is pre-dispatched later.
		Long extraWi2Gkey = ControlTestUtils.planUnitYardMove(extraUyv2, testData1.getDestination()).getWiGkey();

		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment receiveWa1 = testData1.dispatchCarryWi();

		_agvTasks.processAhtTravelToAscToLoad(receiveWa1, new Date());

		// Then have AGV arrive at source ASC and load the first container
		testData1.arriveAgvAtAscToLoad();
		testData1.completeAscLoadContainerOnAgv(receiveWa1).getWiGkey();
		// Now have this AGV laden up
		WorkAssignment receiveWa2 = assertLadenItvDispatchYieldsNewWa(testData1.getCarryChe());
		receiveWa1 = null;

		assertLadenDispatchWaState(receiveWa2, testData2.getCarryChe());
		assertLadenWiIsToTpOfTheTz(receiveWa2, testData2.getOriginAscBlockTzName(), testData2.getCarryWi());
		assertWiPosSlotInBlock(testData2.getCarryWi(), testData2.getOriginAscBlockTzName());

		// Then the receive WA for the twin gets an ABORT on it
		endHibernate();

		startHibernateAtYard1111();

		// Handler extension should be called successfully
		ControlTestUtils.assertTaskHandlerExtensionRunsOk(
				ContextHelper.getThreadUserContext(),
				"HandleAgvOrderAborted",
				BaseTaskHandlerTestCase.handlerInputMap(ContextHelper.getThreadUserContext(),
														receiveWa2.getWorkassignmentGkey()));

		endHibernate();

		startHibernateAtYard1111();

		// Then the WA is ABORTED and both carry WIs are bypassed
		receiveWa2 = WorkAssignment.hydrate(receiveWa2.getWorkassignmentGkey());
		// After the abort, the WA status is ABORTED rather than REJECTED as after a cancel. Both
		// carry WIs are still bypassed.
		assertEquals(WaStatusEnum.ABORTED, receiveWa2.getWorkassignmentStatusEnum());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData1.getCarryWi().getWiSuspendState());
		assertEquals(WiSuspendStateEnum.SYSTEM_BYPASS, testData2.getCarryWi().getWiSuspendState());
		endHibernate();

		startHibernateAtYard1111();

		// Unsuspend both moves
		resumeWorkInstructions(testData1.getCarryWi());
		resumeWorkInstructions(testData2.getCarryWi());

		// Pre-dispatch the second carry WI and an extra move to the same AGV
		WorkAssignment extraWa1 = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(testData2.getCarryWi(), testData2.getCarryCheGkey()
				, WaMovePurposeEnum.ITV_RECEIVE, null
				, QueueServerClass.getSynchronousTransferTypeRequest(false)
				, null
				, QueueServerClass.getSynchronousTransferTypeRequest(false)
				, new Date());
		assertNotNull(extraWa1);

		WorkAssignment extraWa2 = ControlTestUtils.getControlDispatcher().preDispatchUnitMove(WorkInstruction.hydrate(extraWi2Gkey)
				, testData2.getCarryCheGkey()
				, WaMovePurposeEnum.ITV_RECEIVE, null
				, QueueServerClass.getSynchronousTransferTypeRequest(false)
				, null
				, QueueServerClass.getSynchronousTransferTypeRequest(false)
				, new Date());
		assertNotNull(extraWa2);

		endHibernate();

		startHibernateAtYard1111();

		// Now the regular laden dispatch finds nothing, while the manual one picks up the second twin's WI
		assertLadenItvDispatchYieldsNoWa(testData1.getCarryChe());
		// Manual dispatch returns a WA holding only the second twin's carry WI, not the
		// pre-dispatched extra move.
		receiveWa2 = assertLadenManualItvDispatchYieldsNewWa(testData1.getCarryChe());
		assertLadenDispatchWaState(receiveWa2, testData2.getCarryChe());
		assertWaHasWis(receiveWa2, testData2.getCarryWi());
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE, receiveWa2.getWorkassignmentMovePurposeEnum());

		endHibernate();
	}


	//-------------------------------------------------------------
	
	// To replicate, need work instructions in both unladen and laden phase between same from/to pos
	public void testLadenAscWaCanceledWhenUnladenAgvWaCanceled() throws BizViolation {
		
		// Begin test by setting up for inter-block move with single loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment receiveWa1 = testData.dispatchCarryWi();

		// Make ASC also on its way by then having AGV arrive at source ASC
		testData.arriveAgvAtAscToLoad();
		WorkInstruction ascWi = testData.getMoveTo1stTz();
		WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
		Long transferOutWaGkey = ascWa.getWorkassignmentGkey();

		_agvTasks.processAhtTravelToAscToLoad(receiveWa1, new Date());
		_ascTasks.processAscAtTzUnladen(ascWa, null);
		_ascTasks.processAscContainerLifted(ascWa, null, null, null);
		// The ASC has lifted the container before the AGV WA is cancelled, so the cancel hits a
		// laden ASC WA.
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, ascWi.getWiMoveStage());

		// Re-enable auto dispatch for the AGV and clear the carry WI's intended CHE
		testData.getCarryChe().setCheSuspendAutoDispatch(false);
		WorkInstruction agvWi = testData.getCarryWi();
		agvWi.updateIntendedChe(null);
		getControlManager().resetPrefTransferFields(agvWi);
		// Save and flush write these changes to the database before the session ends.
		_hibernateApi.save(agvWi);
		_hibernateApi.flush();
		endHibernate();
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();
		startHibernateAtYard1111();

		// Now cancel the unladen AGV WA
		final WorkAssignment agvWa = WorkAssignment.hydrate(receiveWa1.getWorkassignmentGkey());
		_agvTasks.processAhtCancelAccepted(agvWa, "Opportunistic AGV cancel", null);

		// The carry WI should not get suspended.
		assertEquals(WaStatusEnum.REJECTED, agvWa.getWorkassignmentStatusEnum());
		// Cancelling the unladen AGV WA leaves the carry WI NONE, unlike the laden cancels above.
		assertEquals(WiSuspendStateEnum.NONE, testData.getCarryWi().getWiSuspendState());
		endHibernate();

		// The transfer-out WA cancel request picked up by ASC should have been sent
		assertCancelRequestedForWa(busEventQueue, transferOutWaGkey);
		// The live positionable cache for the yard is rebuilt between sessions, before the ASC's
		// cancel acceptance is processed.
		YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getYardKey(getTestUserContextAtYrd1111()));
		startHibernateAtYard1111();
		
		// Fake ASC response to RSS with cancel accepted
		WorkAssignment ascWa1 = WorkAssignment.hydrate(transferOutWaGkey);
		_ascTasks.processAscCancelAccepted(ascWa1, null, new Date());
		// Accepting the ASC cancel leaves the ASC's CHE with auto dispatch suspended.
		assertTrue(ascWa1.getWorkassignmentChe().getCheSuspendAutoDispatch());
		
		//WA should be REJECTED and error details are set.
		assertEquals(WaStatusEnum.REJECTED, ascWa1.getWorkassignmentStatusEnum());
		String waErrorMsg = ascWa1.getWorkassignmentErrorDetails();
		assertNotNull(waErrorMsg);
		
		//The previous ASC wi should not be suspended
		WorkInstruction ascWi1 = testData.getCarryWi().getPreviousWorkInstruction();
		assertEquals(WiSuspendStateEnum.NONE, ascWi1.getWiSuspendState());
		
		// ASC wa should update wa error details to let user know about the action.
		assertWaErrorDetails(transferOutWaGkey,
				ControlUtils.getMessage(ControlPropertyKeys.CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION, null));

		endHibernate();
	}

	//-------------------------------------------------------------
	// To replicate, need work instructions in both unladen and laden phase between same from/to pos
	
	public void testUnladenAscBecameLadenByTheTimeTeamsAcceptsAgvWaCancel() throws BizViolation {
		
		// Begin test by setting up for inter-block move with single loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment receiveWa1 = testData.dispatchCarryWi();

		// Make ASC also on its way by then having AGV arrive at source ASC
		testData.arriveAgvAtAscToLoad();
		WorkInstruction ascWi = testData.getMoveTo1stTz();
		WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
		Long transferOutWaGkey = ascWa.getWorkassignmentGkey();

		_agvTasks.processAhtTravelToAscToLoad(receiveWa1, new Date());
		_ascTasks.processAscAtTzUnladen(ascWa, null);
		// The ASC is only at the transfer zone unladen here, so the ASC WI is CARRY_READY and not
		// yet CARRY_UNDERWAY.
		assertEquals(WiMoveStageEnum.CARRY_READY, ascWi.getWiMoveStage());

		// Re-enable auto dispatch for the AGV and clear the carry WI's intended CHE
		testData.getCarryChe().setCheSuspendAutoDispatch(false);
		WorkInstruction agvWi = testData.getCarryWi();
		agvWi.updateIntendedChe(null);
		getControlManager().resetPrefTransferFields(agvWi);
		_hibernateApi.save(agvWi);
		_hibernateApi.flush();
		endHibernate();
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();
		startHibernateAtYard1111();

		// Now cancel the unladen AGV WA
		final WorkAssignment agvWa = WorkAssignment.hydrate(receiveWa1.getWorkassignmentGkey());
		_agvTasks.processAhtCancelAccepted(agvWa, "Opportunistic AGV cancel", null);

		// The carry WI should not get suspended.
		assertEquals(WaStatusEnum.REJECTED, agvWa.getWorkassignmentStatusEnum());
		assertEquals(WiSuspendStateEnum.NONE, testData.getCarryWi().getWiSuspendState());
		
		WorkAssignment ascWa1 = WorkAssignment.hydrate(transferOutWaGkey);
		// The lift is reported only after the AGV cancel is accepted. This models the ASC turning
		// laden before it handles the cancel, and the outcome is expected to match the laden case.
		_ascTasks.processAscContainerLifted(ascWa1, null, null, ArgoUtils.timeNow());
	
		endHibernate();

		// The transfer-out WA cancel request picked up by ASC should have been sent
		assertCancelRequestedForWa(busEventQueue, transferOutWaGkey);
		
		startHibernateAtYard1111();
		
		// Fake ASC response to RSS with cancel accepted
		YardTestUtils.rebuildLivePositionableCacheForYard((Long)ContextHelper.getThreadYardKey());
		WorkAssignment ascWa2 = WorkAssignment.hydrate(transferOutWaGkey);
		_ascTasks.processAscCancelAccepted(ascWa2, null, new Date());
		
		//WA should be REJECTED and error details are set.
		assertEquals(WaStatusEnum.REJECTED, ascWa2.getWorkassignmentStatusEnum());
		String waErrorMsg = ascWa2.getWorkassignmentErrorDetails();
		assertNotNull(waErrorMsg);
		
		//The previous ASC wi should not be suspended
		WorkInstruction ascWi1 = testData.getCarryWi().getPreviousWorkInstruction();
		assertEquals(WiSuspendStateEnum.NONE, ascWi1.getWiSuspendState());
		
		// ASC wa should update wa error details to let user know about the action.
		assertWaErrorDetails(transferOutWaGkey,
				ControlUtils.getMessage(ControlPropertyKeys.CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION, null));

		endHibernate();
	}

	//-------------------------------------------------------------
	// Laden asc wa should not be cancelled when agv is opportunistically dispatched for another ASC.
	
	public void testLadenAscWaNotCanceledWhenUnladenAgvWaOpportunisticCanceled() throws BizViolation {
	
		// Begin test by setting up for inter-block move with single loads
		startHibernateAtYard1111();
		BasicInterBlockJobTestData testData = BasicInterBlockJobTestData.getTestData();
		testData.reset();
		endHibernate();

		// Make AGV move happen by having 1st WI/MoveKey hit start of move
		startHibernateAtYard1111();
		WorkAssignment receiveWa1 = testData.dispatchCarryWi();

		// Make ASC also on its way by then having AGV arrive at source ASC
		testData.arriveAgvAtAscToLoad();
		WorkInstruction ascWi = testData.getMoveTo1stTz();
		WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
		final Long transferOutWaGkey = ascWa.getWorkassignmentGkey();

		_agvTasks.processAhtTravelToAscToLoad(receiveWa1, new Date());
		_ascTasks.processAscAtTzUnladen(ascWa, null);
		_ascTasks.processAscContainerLifted(ascWa, null, null, null);
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, ascWi.getWiMoveStage());

		// Re-enable auto dispatch for the AGV and clear the carry WI's intended CHE
		testData.getCarryChe().setCheSuspendAutoDispatch(false);
		WorkInstruction agvWi = testData.getCarryWi();
		agvWi.updateIntendedChe(null);
		getControlManager().resetPrefTransferFields(agvWi);
		_hibernateApi.save(agvWi);
		_hibernateApi.flush();
		endHibernate();
		startHibernateAtYard1111();

		// Init another AGV at the origin TZ and pre-dispatch it to the carry WI
		Che agv89583 = ControlTestUtils.initAgvChe("AGV89583");
		AgvTestUtils.positionAhtAtTz(agv89583, testData.getOriginAscBlockTzName());		
		// A second AGV is pre-dispatched to the same carry WI. With it in place, cancelling the
		// first AGV's WA leaves the laden ASC WA ACCEPTED and sends no cancel to the ASC.
		preDispatchAgv(agv89583, agvWi);
		
		endHibernate();
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();
		startHibernateAtYard1111();

		// Now cancel the unladen AGV WA
		final WorkAssignment agvWa = WorkAssignment.hydrate(receiveWa1.getWorkassignmentGkey());
		_agvTasks.processAhtCancelAccepted(agvWa, "Opportunistic AGV cancel", null);

		// The carry WI should not get suspended.
		assertEquals(WaStatusEnum.REJECTED, agvWa.getWorkassignmentStatusEnum());
		assertEquals(WiSuspendStateEnum.NONE, testData.getCarryWi().getWiSuspendState());
		
		// The transfer-out WA cancel request should not have been sent
		endHibernate();
		// The queue is checked outside a session, after endHibernate, and the next session is
		// opened only for the ASC assertions below.
		assertCancelNotRequestedForWa(busEventQueue);
		startHibernateAtYard1111();
		
		// The ASC WA should still be accepted
		WorkAssignment ascWa1 = WorkAssignment.hydrate(transferOutWaGkey);		
		// The ASC WA keeps ACCEPTED and has no error details, because no cancel reached it.
		assertEquals(WaStatusEnum.ACCEPTED , ascWa1.getWorkassignmentStatusEnum());

		//WA should have no error details.
		String waErrorMsg = ascWa1.getWorkassignmentErrorDetails();
		assertNull(waErrorMsg);
		
		//The previous ASC wi should not be suspended
		WorkInstruction ascWi1 = testData.getCarryWi().getPreviousWorkInstruction();
		assertEquals(WiSuspendStateEnum.NONE, ascWi1.getWiSuspendState());
		endHibernate();
	}

	//-------------------------------------------------------------
	
	public void testCanceledTwinDeliveryOrderDispatchedManuallyToAnotherBlock() throws BizViolation {
		
		// Setup twin delivery
		BasicVesselTwinLoadJobTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();		
		data.setDestination1("030282"); //set to avoid twins with opposite doors
		data.setDestination2("010282"); //set to avoid twins with opposite doors
		startHibernateAtYard1111();
		data.reset();
		ControlTestUtils.initAscBlockAndChe("2A", "2W", null, "ASC02");
		ControlTestUtils.layoutYardNoAgvRepositioning();
		endHibernate();
		startHibernateAtYard1111();
		
		// Make both doors fore facing
		data.getUfv1().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		data.getUfv2().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		data.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.FWD);
		data.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.FWD);
	
		// Move to ASC
		data.dispatchTwinnedCarryWi();
		data.arriveAgvToAscToLoad();
		data.completeAscLoadContainerOnAgv();
		endHibernate();
		startHibernateAtYard1111();

		WorkInstruction wi1 = data.getCarryWi1();		
		assertTrue("isLadenDispatchRequested",wi1.isLadenDispatchRequested());

		WorkInstruction wi2 = data.getCarryWi2();
		assertTrue("isLadenDispatchRequested",wi2.isLadenDispatchRequested());

		WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
		assertLadenDispatchWaState(firstDeliverWa, data.getCarryChe());
		assertWaHasWis(firstDeliverWa, wi1, wi2);
		
		// In-transit
		_agvTasks.processAhtExitedOrigin(firstDeliverWa	, new Date());
				
		// Cancel
		endHibernate();
		
		// The reset event is published through the REST service while no session is open, before
		// the cancel is accepted.
		ControlRestServices restService = new ControlRestServices();
		restService.publishResetCheEvent(getTestUserContextAtYrd1111(), String.valueOf(data.getCarryCheGkey()), false);
				
		startHibernateAtYard1111();
		
		// The listener is registered before the cancel is processed, so the reset event raised by
		// it can still be awaited after the next session boundary.
		ControlTestUtils.listenForCheEvent(
				data.getCarryCheName(),
				BusEventTypeEnum.ECI_CHE_RESET.getName(),
				ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
		Date date = Calendar.getInstance().getTime();
		
		_agvTasks.processAhtCancelAccepted(data.getCarryWaFromWi(), "Canceled by test",	date);
		
		endHibernate();
		
		startHibernateAtYard1111();
		
		// This waits for the reset event, bounded by the given timeout, before the bypass state is
		// checked.
		ControlTestUtils.waitForCheEvent(data.getCarryCheName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), 30L,
					ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);

				
		assertTrue(data.getCarryWi1().isBypassed());
		assertTrue(data.getCarryWi2().isBypassed());
		
		// Re-enable auto dispatch for the AGV
		data.getCarryChe().setCheSuspendAutoDispatch(Boolean.FALSE);			
		
		//replan the WIs
		LocPosition newPlannedPosition1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "2A0111", null,   wi1.getWiUfv().getBasicLength(),true);

		LocPosition newPlannedPosition2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "2A0133", null,    wi2.getWiUfv().getBasicLength(),true);
		
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("YARD_WQ", WqTypeEnum.YARD);
		
		// Each call returns a new WI, whose gkey is used below to fetch the WI that is expected at
		// the transfer-zone slot.
		WorkInstruction newWi1 = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi1(), wq, newPlannedPosition1);
		WorkInstruction newWi2 = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi2(), wq, newPlannedPosition2);
		
		Serializable newWi1Gkey = newWi1.getWiGkey();
		Serializable newWi2Gkey = newWi2.getWiGkey();
		
		// The replanned WIs stay CARRY_UNDERWAY, because the containers are already on the AGV.
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi1.getWiMoveStage());
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi2.getWiMoveStage());			

		endHibernate();
		startHibernateAtYard1111();
		
		WorkAssignment ladenNewItvWa = assertLadenManualItvDispatchYieldsNewWa(data.getCarryChe());		
		assertNotNull(ladenNewItvWa);
		assertEquals(WaStatusEnum.UNKNOWN, ladenNewItvWa.getWorkassignmentStatusEnum());
		
		Serializable[] waWiGkeys = ControlUtils.listWiKeysForWa(ladenNewItvWa);
		// With both carry WIs planned FWD, the twin stays on one WA, which has 2 WIs, each ending
		// at a transfer zone.
		assertTrue("Unexpected number of WIs attached to the WA ", waWiGkeys.length == 2);
		for(Serializable wiGkey : waWiGkeys) {
			WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
			assertNotNull(wi);		
			assertTrue("Expecting the WI to split at the Tz for the laden move " + wi.describeWi() , wi.getWiToPosition().isTransferZone());
		}

		//checks the corrected operational positions of the loads
		//load #1
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "AGV.AGV01.R.F", getCorrectedOpPosId(data.getUfv1().getPrimaryEqId()));
		//load #2
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "AGV.AGV01.F.F", getCorrectedOpPosId(data.getUfv2().getPrimaryEqId()));
		
		//checks the destination of the twin move
		//load #1
		WorkInstruction tzWi1 = (WorkInstruction) HibernateApi.getInstance()
			.get(WorkInstruction.class, newWi1Gkey);
		assertNotNull("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()", tzWi1);
		//load #2
		WorkInstruction tzWi2 = (WorkInstruction) HibernateApi.getInstance()
			.get(WorkInstruction.class, newWi2Gkey);
		assertNotNull("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()", tzWi2);		
		
		//checks the TZ slots of the new WIs
		//load #1
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "2W0411.1", tzWi1.getWiPosition().getPosSlot());
		//load #2
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "2W0431.1", tzWi2.getWiPosition().getPosSlot());
		endHibernate();		
	}
	
	/**
	 * This is the same scenario as the previous test, except that load 2 is planned AFT while load
	 * 1 is planned FWD.
	 */
	public void testCanceledTwinVesselLoadWithOppositeDoorsDispatchedManuallyToSameBlock() throws BizViolation {
		
		// Setup twin delivery
		BasicVesselTwinLoadJobTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();		
		data.setDestination1("030282"); //set to avoid twins with opposite doors
		data.setDestination2("010282"); //set to avoid twins with opposite doors
		startHibernateAtYard1111();
		data.reset();
		ControlTestUtils.initAscBlockAndChe("2A", "2W", null, "ASC02");
		ControlTestUtils.layoutYardNoAgvRepositioning();
		endHibernate();
		startHibernateAtYard1111();
		
		// Make the doors face opposite directions
		data.getUfv1().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		data.getUfv2().updateCurrentDoorDir(DoorDirectionEnum.AFT);		
		data.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.FWD);
		data.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.AFT);
	
		// Move to ASC
		data.dispatchTwinnedCarryWi();
		data.arriveAgvToAscToLoad();
		data.completeAscLoadContainerOnAgv();
		endHibernate();
		startHibernateAtYard1111();

		WorkInstruction wi1 = data.getCarryWi1();		
		assertTrue("isLadenDispatchRequested",wi1.isLadenDispatchRequested());

		WorkInstruction wi2 = data.getCarryWi2();
		assertTrue("isLadenDispatchRequested",wi2.isLadenDispatchRequested());

		WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
		assertLadenDispatchWaState(firstDeliverWa, data.getCarryChe());
		assertWaHasWis(firstDeliverWa, wi1, wi2);
		
		// In-transit
		_agvTasks.processAhtExitedOrigin(firstDeliverWa	, new Date());
				
		// Cancel
		endHibernate();
		
		ControlRestServices restService = new ControlRestServices();
		restService.publishResetCheEvent(getTestUserContextAtYrd1111(), String.valueOf(data.getCarryCheGkey()), false);
				
		startHibernateAtYard1111();
		
		ControlTestUtils.listenForCheEvent(
				data.getCarryCheName(),
				BusEventTypeEnum.ECI_CHE_RESET.getName(),
				ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
		Date date = Calendar.getInstance().getTime();
		
		_agvTasks.processAhtCancelAccepted(data.getCarryWaFromWi(), "Canceled by test",	date);
		
		endHibernate();
		
		startHibernateAtYard1111();
		
		ControlTestUtils.waitForCheEvent(data.getCarryCheName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), 30L,
					ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);

				
		assertTrue(data.getCarryWi1().isBypassed());
		assertTrue(data.getCarryWi2().isBypassed());
		
		// Re-enable auto dispatch for the AGV
		data.getCarryChe().setCheSuspendAutoDispatch(Boolean.FALSE);			
		
		//replan the WIs
		LocPosition newPlannedPosition1 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "2A0111", null,   wi1.getWiUfv().getBasicLength(),true);

		LocPosition newPlannedPosition2 = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "2A0133", null,    wi2.getWiUfv().getBasicLength(),true);
		
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("YARD_WQ", WqTypeEnum.YARD);
		
		WorkInstruction newWi1 = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi1(), wq, newPlannedPosition1);
		WorkInstruction newWi2 = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi2(), wq, newPlannedPosition2);
		
		Serializable newWi1Gkey = newWi1.getWiGkey();
		Serializable newWi2Gkey = newWi2.getWiGkey();
		
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi1.getWiMoveStage());
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi2.getWiMoveStage());			

		endHibernate();
		startHibernateAtYard1111();
		
		WorkAssignment ladenNewItvWa = assertLadenManualItvDispatchYieldsNewWa(data.getCarryChe());		
		assertNotNull(ladenNewItvWa);
		assertEquals(WaStatusEnum.UNKNOWN, ladenNewItvWa.getWorkassignmentStatusEnum());
		
		Serializable[] waWiGkeys = ControlUtils.listWiKeysForWa(ladenNewItvWa);
		// With the two carry WIs planned in different door directions, the new WA holds a single
		// WI, not 2.
		assertTrue("Unexpected number of WIs atatched to the WA ", waWiGkeys.length == 1);
		
		WorkInstruction wi = WorkInstruction.hydrate(waWiGkeys[0]);
		assertNotNull(wi);		
		assertTrue("Expecting the WI to split at the Tz for the laden move " + wi.describeWi() , wi.getWiToPosition().isTransferZone());

		//checks the corrected operational positions of the loads
		//load #1
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "AGV.AGV01.R.F", getCorrectedOpPosId(data.getUfv1().getPrimaryEqId()));
		//load #2
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "AGV.AGV01.F.R", getCorrectedOpPosId(data.getUfv2().getPrimaryEqId()));
		
		//checks the destination of the twin move
		//load #1
		WorkInstruction tzWi1 = (WorkInstruction) HibernateApi.getInstance()
			.get(WorkInstruction.class, newWi1Gkey);
		assertNotNull("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()", tzWi1);
		//load #2
		WorkInstruction tzWi2 = (WorkInstruction) HibernateApi.getInstance()
			.get(WorkInstruction.class, newWi2Gkey);
		assertNotNull("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()", tzWi2);		
		
		//checks the TZ slots of the new WIs
		//load #1
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "2W0411.1", tzWi1.getWiPosition().getPosSlot());
		//load #2
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "2W0431.1", tzWi2.getWiPosition().getPosSlot());
		endHibernate();		
	}
	
	/**
	 * This is the single-load version of the cancel, replan and manual dispatch flow.
	 */
	public void testCanceledSingleDeliveryOrderDispatchedToAnotherBlock() throws BizViolation {
		
		// Setup delivery
		BasicVesselLoadJobTestData data = BasicVesselLoadJobTestData.getVesselLoadJobTestData();		
		
		startHibernateAtYard1111();
		data.reset();
		ControlTestUtils.initAscBlockAndChe("2A", "2W", null, "ASC02");
		ControlTestUtils.layoutYardNoAgvRepositioning();
		endHibernate();
		startHibernateAtYard1111();
		
		// Make the door fore facing
		data.getUfv().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		data.getCarryWi().updateWiDoorDirection(DoorDirectionEnum.FWD);
	
		// Move to ASC
		WorkAssignment receiveWa = data.dispatchCarryWi();
		data.arriveAgvAtAscToLoad(receiveWa);
		data.completeAscLoadContainerOnAgv(receiveWa);
		endHibernate();
		startHibernateAtYard1111();

		WorkAssignment firstDeliverWa = assertLadenItvDispatchYieldsNewWa(data.getCarryChe());
		assertLadenDispatchWaState(firstDeliverWa, data.getCarryChe());
		assertWaHasWis(firstDeliverWa, data.getCarryWi());
		
		// In-transit
		_agvTasks.processAhtExitedOrigin(firstDeliverWa	, new Date());
				
		// Cancel
		endHibernate();
		
		ControlRestServices restService = new ControlRestServices();
		restService.publishResetCheEvent(getTestUserContextAtYrd1111(), String.valueOf(data.getCarryCheGkey()), false);
				
		startHibernateAtYard1111();
		
		ControlTestUtils.listenForCheEvent(
				data.getCarryCheName(),
				BusEventTypeEnum.ECI_CHE_RESET.getName(),
				ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);
		Date date = Calendar.getInstance().getTime();
		
		_agvTasks.processAhtCancelAccepted(data.getCarryWaFromWi(), "Canceled by test",	date);
		
		endHibernate();
		
		startHibernateAtYard1111();
		
		ControlTestUtils.waitForCheEvent(data.getCarryCheName(), BusEventTypeEnum.ECI_CHE_RESET.getName(), 30L,
					ControlTestUtils.WaitForEventClassEnum.ECI_EVENT);

				
		assertTrue(data.getCarryWi().isBypassed());
		
		// Re-enable auto dispatch for the AGV
		data.getCarryChe().setCheSuspendAutoDispatch(Boolean.FALSE);			
		
		//replan the WI
		LocPosition newPlannedPosition = LocPosition.createYardPosition(ContextHelper.getThreadYard(), "2A0111", null,   data.getUfv().getBasicLength(),true);
		
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("YARD_WQ", WqTypeEnum.YARD);
		
		WorkInstruction newWi = getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi(), wq, newPlannedPosition);
		Serializable newWiGkey = newWi.getWiGkey();
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, newWi.getWiMoveStage());			


		endHibernate();
		startHibernateAtYard1111();
		
		WorkAssignment ladenNewItvWa = assertLadenManualItvDispatchYieldsNewWa(data.getCarryChe());		
		assertNotNull(ladenNewItvWa);
		assertEquals(WaStatusEnum.UNKNOWN, ladenNewItvWa.getWorkassignmentStatusEnum());
		assertWaHasWis(ladenNewItvWa, newWi);		
		Serializable[] waWiGkeys = ControlUtils.listWiKeysForWa(ladenNewItvWa);
		assertEquals( "number of WIs attached to the WA ", 1	, waWiGkeys.length);

		// For a single load no matching event exists, so the helper returns null.
		assertEquals("corrected ops pos ID", null, getCorrectedOpPosId(data.getUnitId()));		
		
		WorkInstruction tzWi = (WorkInstruction) HibernateApi.getInstance()
			.get(WorkInstruction.class, newWiGkey);
		assertNotNull("plan to TZ", tzWi);
		assertEquals("testCanceledTwinDeliveryOrderDispatchedToAnotherBlock()"
				, "2W0421.1", tzWi.getWiPosition().getPosSlot());
		endHibernate();		
	}
	
	
	/**
	 * This returns the operational position ID of an EcEvent with type description "UC1C" for the
	 * given unit, or null when there is none. No ordering is added to the query, so with several
	 * matches the result is whichever comes first in the list.
	 */
	@Nullable
    private static String getCorrectedOpPosId(String inUfvEquipId) {
        DomainQuery ecEventsDq = QueryUtils.createDomainQuery("EcEvent")
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_TYPE_DESCRIPTION, "UC1C"))
        .addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_ID_NAME, inUfvEquipId));

        List<EcEvent> ecEventList = HibernateApi.getInstance().findEntitiesByDomainQuery(ecEventsDq);
                
        return ecEventList.isEmpty() ? null : ecEventList.get(0).getEceventPosOperationalPosId();
    }

	
	/**
	 * This replans the first twin after its container is loaded, and expects its ITV work
	 * assignment to be unlinked.
	 */
	public void testWorkInstructionReplannedAfterItvDeliveryCompleted() throws BizViolation {
		
		// Setup twin delivery
		BasicVesselTwinLoadJobTestData data = BasicVesselTwinLoadJobTestData.getVesselTwinLoadJobTestData();		
		data.setDestination1("030282"); //set to avoid twins with opposite doors
		data.setDestination2("010282"); //set to avoid twins with opposite doors
		startHibernateAtYard1111();
		data.reset();
		endHibernate();
		startHibernateAtYard1111();
		
		// Make both doors fore facing
		data.getUfv1().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		data.getUfv2().updateCurrentDoorDir(DoorDirectionEnum.AFT);
		data.getCarryWi1().updateWiDoorDirection(DoorDirectionEnum.FWD);
		data.getCarryWi2().updateWiDoorDirection(DoorDirectionEnum.FWD);
	
		// Move to ASC
		data.dispatchTwinnedCarryWi();
		data.arriveAgvToAscToLoad();
		data.completeAscLoadContainerOnAgv();
		endHibernate();
		startHibernateAtYard1111();
		
		// Re plan First work instruction
		WorkQueue wq = InventoryTestUtils.findOrCreateWorkQueue("YARD_WQ", WqTypeEnum.YARD);
		assertNotNull("work instruction ToPosition is null", data.getCarryWi1().getWiToPosition());
		// The WI is replanned to its current to-position, so the unlinking is tested with an
		// unchanged destination.
		getControlDispatcher().unDispatchLoadAndAssignNewYardMove(data.getCarryWi1(), wq, data.getCarryWi1().getWiToPosition());
		endHibernate();
		startHibernateAtYard1111();
		
		//Assertions
		assertNull("Itv work assignment is not delinked after the carry underway work instruction is replanned",data.getCarryWi1().getWiItvWorkAssignment());
		
		endHibernate();
	}

}
