/*
 * Drives one carry work assignment (WA) through the AGV task handlers. After each step it checks
 * three things: the WA status, the move stage of the work instruction (WI) and the job step of the
 * carrying CHE, plus whether particular event type codes have been recorded. Each test starts with
 * createTestEntities, which resets yard state for the origin and destination blocks and dispatches
 * the carry WI. Handler input maps are built from the carry WA gkey, and a fresh map is built
 * after the laden dispatch for the second leg. Some tests skip steps, replay earlier handlers, run
 * ASC handlers on their own WA gkeys, or change yard settings between sessions, then check how the
 * states react.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.MoveKindAllowed;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.util.StackStatusUtils;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvAtAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvExitedOrigin;
import com.talbero.control.business.taskhandlers.agv.HandleAgvInitializeOrder;
import com.talbero.control.business.taskhandlers.agv.HandleAgvLoadedAtAsc;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderProgressUpdated;
import com.talbero.control.business.taskhandlers.agv.HandleAgvOrderSent;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.agv.HandleAgvTravelToAscToUnload;
import com.talbero.control.business.taskhandlers.agv.HandleAgvUnloadedAtAsc;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzLaden;
import com.talbero.control.business.taskhandlers.asc.HandleAscAtTzUnladen;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLanded;
import com.talbero.control.business.taskhandlers.asc.HandleAscContainerLifted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderAccepted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderCompleted;
import com.talbero.control.business.taskhandlers.asc.HandleAscOrderSent;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicInterBlockJobTestData;
import com.talbero.control.data.ITruckContainerPosition;
import com.talbero.control.data.TruckDeliveryWithTvAndTranTestData;
import com.talbero.control.portal.dispatch.CheAssignment;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;
import com.talbero.yard.business.model.YardStack;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 *  Test cases for AGV to ASC task handler flows.
 *  Checks that the task states are updated and the expected EC events are recorded as the handlers run.
 */
public class AgvToAscTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {

	/**
	 * Passes the test name straight to the base suite; no state of its own is set up here.
	 */
	public AgvToAscTaskHandlerSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		// The base setup runs first; only then is this class's logger raised to DEBUG. LOGGER is
		// static, so it is already initialized by the time any instance method runs.
		super.setUp();
		// Affects only the logger obtained for this class, not the root logger.
		LOGGER.setLevel(Level.DEBUG);
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		// Only delegates to the base teardown; this suite keeps no resources of its own to
		// release.
		super.tearDown();
	}

	/**
	 * Builds the starting state that most tests rely on: WA UNKNOWN, WI PLANNED, CHE IDLE. Setup
	 * and dispatch run in two separate hibernate sessions. A BizViolation from either part becomes
	 * a test failure, and the finally block ends whichever session is open at that moment.
	 */
	void createTestEntities() {
		try {
			startHibernateAtYard1111();
			activateInitializedGlobalData();

			// Stack status records are cleared before being initialized again for just the origin
			// and destination TZ blocks. Tests start from the same stack state whatever an earlier
			// test wrote, for example the rack status that
			// testDelayWiCompletionForRackTransfersUntilAgvOrderCompletion sets through
			// StackStatusUtils.
			ControlTestUtils.purgeAllStackStatusRecords();
			ControlTestUtils.initializeStackStatusForBlock(_data.getOriginTzName());
			ControlTestUtils.initializeStackStatusForBlock(_data.getDestinationTzName());

			// Resets the carry CHE's last known position. This is why the first travel-to-load
			// step in several tests finds the CHE's last known position to be "LOST".
			ControlTestUtils.resetCheLastKnownLocPos(_data.getCarryChe());
			// Moves and history from earlier runs are purged before units are initialized, so the
			// dispatch below works from a clean set of moves.
			_data.purgeMovesAndHistory();
			_data.initUnits();

			// The setup session is ended and a new one opened, so the dispatch runs in a session
			// separate from the purge and unit setup.
			endHibernate();
			startHibernateAtYard1111();

			// Dispatching the carry WI is the step that gives the tests a WA gkey to drive. Tests
			// that call handlers before this has run would have no carry WA to act on.
			_data.dispatchCarryWi();
		} catch (BizViolation bv) {
			// Turns the checked BizViolation into a test failure named after this method, so
			// callers need no throws clause.
			failOnException("createTestEntities", bv);
		} finally {
			// Runs on success and on failure, closing either the first session (if setup threw) or
			// the dispatch session.
			endHibernate();
		}
	}

	/**
	 * Supplies the inter-block job test data, with yard and CHEs already initialized, as this
	 * suite's global data. The truck-delivery test builds its own data instead and calls
	 * resetGlobalData when done.
	 */
	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		// BasicInterBlockJobTestData describes a carry from an origin TZ to a destination TZ. The
		// accessors used below for origin, destination, TZ names and ECS-format positions come
		// from it.
		BaseSingleCntrMoveTestData data = BasicInterBlockJobTestData.getTestData();
		data.initYardAndChes();
		return data;
	}

	@SuppressWarnings("unused")
	public void testNonExistentWorkAssignment() {
		// No entities are created in this test, so a gkey of -1 matches no work assignment. The
		// same map is reused for eight AGV handlers, each run with a false third argument instead
		// of the two-argument form used by the normal flows; the exit-origin and progress handlers
		// are not exercised here.
		Map<String, Object> inMap = handlerInputMap(Long.valueOf(-1L));

		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap, false);

		assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap, false);

		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap, false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap, false);

		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap, false);

		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap, false);
	}

	/**
	 * Simple account of all task handlers to ensure TVs can make progress. Check states and events at waypoints.
	 */
	@SuppressWarnings("unused")
	public void testAllTasksInOrder() {
		// Happy path in two legs on the same carry gkey. The first leg runs init, sent, travel,
		// exit, arrive and loaded for collection, ending in a laden dispatch. The second leg
		// repeats the order steps for the drop and finishes with unloaded.
		createTestEntities();

		// Starting triple produced by createTestEntities; every test that calls it begins with
		// this check.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		// Initializing the order moves only the WA status to SENDING; the WI stays PLANNED and the
		// CHE IDLE, and neither the "IDLE" nor the "TYCO" event exists yet.
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		// Order-sent advances the WA to SENT and still records no "TYCO" event. That event appears
		// only once travel starts.
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		// Travel-to-load is what moves the WA to ACCEPTED and the CHE job step to
		// TOROWTOCOLLECTCNTR. The CHE's last known position is still "LOST" from the reset in
		// createTestEntities.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertCarryCheLastKnownPosIs("LOST");
		// "TYCO" now exists while "AYCO" does not; the next event in this leg appears only on
		// arrival.
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		// Exiting the origin leaves all three states as they were; only the unit's last known
		// position is checked, and it equals the job's origin.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertUfvLastKnownPos(_data.getOrigin());

		// Arrival is driven by a field map holding the ITV position at the origin TZ in ECS format
		// instead of the plain gkey map. The handler then has a reported position from which it
		// sets the CHE's last known position to a TP of the origin TZ.
		assertHandlerRunsOk(new HandleAgvAtAscToLoad(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtOriginTzEcsFormat()));
		// Only the job step moves, from TOROWTOCOLLECTCNTR to ATROWTOCOLLECTCNTR; the WA stays
		// ACCEPTED and the WI PLANNED.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		assertEcEvent("AYCO", true);
		assertEcEvent("TYDR", false);

		// The ASC side of the transfer is completed before the AGV reports loaded. The N4
		// move-completion tests further down replace this call with explicit ASC handler calls.
		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		// Loaded marks the AGV WA COMPLETED and moves the WI to CARRY_UNDERWAY; the CHE job step
		// keeps its arrival value ATROWTOCOLLECTCNTR.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		// "CMPL" is recorded for the finished collection leg, while "IDLE" and the drop event
		// "TYDR" are still absent.
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		// After the laden dispatch the WA status reads UNKNOWN again with the WI still
		// CARRY_UNDERWAY, which is the starting point for the second leg.
		assertLadenItvDispatched();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		// Second leg: initializing the order again moves the WA back to SENDING. The WI and CHE
		// job step keep the values left by the first leg.
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		// Travel-to-unload sets the job step to TOROWTODROPCNTR. The CHE is still at the origin
		// TP, and the unit's last known ECI position is the origin TP constant "WSTP.01WS.1".
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		assertUfvLastKnownEciPos(AUTODB_ORIG_WS_TP);
		// "TYDR" appears here, the drop counterpart of "TYCO" in the first leg.
		assertEcEvent("TYDR", true);
		assertEcEvent("AYDR", false);

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		// After exiting, the CHE's last known position is the origin TZ itself rather than one of
		// its TPs, and the unit's last known position is the origin TZ as well.
		assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());
		assertUfvLastKnownPos(_data.getOriginTzName());

		// Arrival at the drop uses the ITV position at the destination TZ in ECS format, which is
		// how the CHE's last known position becomes a TP of the destination TZ.
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtDestTzEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getDestinationTzName());
		assertEcEvent("AYDR", true);
		// "CMPL" is still present from the first leg; "IDLE" stays absent until the unload
		// finishes.
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);

		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		// Unloaded closes both records: WA COMPLETED, WI COMPLETE and CHE IDLE. The unit's
		// position and the carry WI's position both match the destination TP constant
		// "WSTP.02WS.1".
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(AUTODB_DEST_WS_TP);
		assertEcEvent("CMPL", true);
		// Only at this point does the "IDLE" event exist.
		assertEcEvent("IDLE", true);
	}

	/**
	 * Check if a WI can be released when the order sent and arrival steps are skipped.
	 */
	@SuppressWarnings("unused")
	public void testSkipOrderSentAndArrived() {
		// Same two legs as the ordered test, but order-sent and the arrival steps are left out to
		// show that the handlers accept the shortened sequence.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		//Order sent is skipped
		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		// Travel-to-load goes straight from SENDING to ACCEPTED without a SENT step in between.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		// Because arrival at the load stop was skipped, the job step is still TOROWTOCOLLECTCNTR
		// here instead of ATROWTOCOLLECTCNTR. The loaded handler does not change it.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertLadenItvDispatched();

		// Laden dispatch resets the WA status to UNKNOWN but keeps the skipped-arrival job step.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		// The second leg starts from the job step left by the first leg, TOROWTOCOLLECTCNTR.
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		//Order sent is skipped
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		// Travel-to-unload from SENDING advances both the WA status and the job step, as
		// travel-to-load did in the first leg.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertEcEvent("TYDR", true);
		assertEcEvent("AYDR", false);

		//Arrival at the drop stop is skipped
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		// Unloaded right after travel still reaches the same final triple as the full flow, and
		// "IDLE" is recorded.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	/**
	 * Check if a WI can be released if transitions miss many states.
	 */
	public void testSkipAllButInitAndComplete() {
		// Only init and the completion handler run in each leg; no travel or arrival handler is
		// called at all.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		// With no travel step, the CHE job step is never moved off IDLE. The loaded handler still
		// completes the WA and puts the WI into CARRY_UNDERWAY.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertLadenItvDispatched();

		// Laden dispatch resets the WA to UNKNOWN; the CHE remains IDLE.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		// Second init from UNKNOWN yields SENDING again, with the CHE still IDLE.
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		// Unloaded goes straight from SENDING to the completed triple; "IDLE" is not checked in
		// this test.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
	}

	/**
	 * Check how AGV orders respond to a WI that is completed manually.
	 */
	public void testWiCompletedManually() throws BizViolation {
		// Runs the full ordered first leg and the second leg up to travel-to-unload, then
		// completes the WI through the control manager instead of a handler. It then checks that
		// the later AGV handlers still run on the already-complete WI.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertCarryCheLastKnownPosIs("LOST");
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);

		assertHandlerRunsOk(new HandleAgvAtAscToLoad(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtOriginTzEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		assertEcEvent("AYCO", true);
		assertEcEvent("TYDR", false);

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertLadenItvDispatched();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		assertEcEvent("TYDR", true);
		assertEcEvent("AYDR", false);
		// The manual completion needs its own session; it is ended before the state assert, which
		// reads the states separately.
		startHibernateAtYard1111();
		// Records a CARRY_COMPLETE yard move on the carry WA looked up from the WI. The assert
		// that follows shows the WI stage becoming COMPLETE while the WA stays ACCEPTED and the
		// job step stays TOROWTODROPCNTR.
		getControlManager().recordWaYardMove(_data.getCarryWaFromWi(), WiMoveStageEnum.CARRY_COMPLETE, null);
		endHibernate();
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.TOROWTODROPCNTR);

		assertHandlerRunsOk(new HandleAgvAtAscToUnload(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtDestTzEcsFormat()));
		// Arrival at the drop still advances the job step even though the WI is already COMPLETE.
		// The WI stage is not changed back by the handler.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.ATROWTODROPCNTR);
		// Even with the manual completion, the unit and carry WI positions both end at the
		// destination TP constant after the arrival.
		assertUfvAndCarryWiPosMatch(AUTODB_DEST_WS_TP);
		assertCarryCheLastKnownPosIsTp(_data.getDestinationTzName());
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);

		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		// Unloaded completes the WA and idles the CHE; the WI stays COMPLETE from the manual step.
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	/**
	 * Whether landing in a different valid TP slot updates the location.
	 */
	public void testLandInDiffValidSlot() {
		// Checks that an unload reported at a TP slot other than the planned destination moves the
		// unit and WI there.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertLadenItvDispatched();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYDR", false);

		// Alternate TP in the same ECI format as the constants.
		String altCompletionTPEciFormat = "WSTP.02WS.3";
		// Guards the test's premise: if the data's destination were this same slot, the test would
		// not show anything about a different slot.
		assertFalse(altCompletionTPEciFormat.equals(_data.getDestinationPositionEcsFormat()));

		Map<String, Object> altAgvDestMap = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), altCompletionTPEciFormat);
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), altAgvDestMap);
		// Neither order-sent nor travel-to-unload ran in this leg, so the WA status is still
		// SENDING; only the job step moves to ATROWTODROPCNTR.
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);

		//Release to the alternate TP rather than the original destination
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), altAgvDestMap);
		// Both the unit's and the carry WI's recorded positions follow the reported slot instead
		// of the planned destination "WSTP.02WS.1".
		assertUfvAndCarryWiPosMatch(altCompletionTPEciFormat);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
	}

	/**
	 * When the landing slot location is not valid.
	 */
	public void testLandInDiffInvalidSlot() {
		// Same flow as the valid-slot test, but the arrival reports a bin name that is not a valid
		// TP slot.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertLadenItvDispatched();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYDR", false);

		// A bin name that does not follow the slot form used by the valid positions in this suite.
		String eciTpInvalidPosBin = "WSTP.INVAL";

		Map<String, Object>  altAgvDestMap = eventFieldMapForCheAtDest(_data.getCarryWaGkey(), eciTpInvalidPosBin);
		// The arrival handler still runs without error on the unrecognized position; only the job
		// step moves, and the WA stays SENDING.
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), altAgvDestMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);

		//Release ends at the original destination TP
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertUfvAndCarryWiPosMatch(AUTODB_DEST_WS_TP);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
	}

	/**
	 * Test different 'no-downshift' transitions and the impact.
	 */
	@SuppressWarnings("unused")
	public void testBackwardsTransitionsDisallowed() {
		// Checks that handlers for earlier steps cannot move states backwards. While the WA is
		// active, an earlier handler throws a BizViolation and leaves every state unchanged. Once
		// the WA is COMPLETED, the same handlers run with the false third argument and still
		// change nothing.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYCO", false);

		// Init after SENT is rejected: the handler throws and the triple still reads SENT,
		// PLANNED, IDLE.
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);

		// After ACCEPTED, both init and order-sent are rejected, each leaving the ACCEPTED state
		// untouched.
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		// This arrival uses the plain gkey map without a reported position; the job step still
		// moves to ATROWTOCOLLECTCNTR.
		assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("AYCO", true);
		assertEcEvent("TYDR", false);

		// Rejections continue after arrival; the job step keeps ATROWTOCOLLECTCNTR.
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);

		// Once the WA is COMPLETED the earlier handlers no longer throw; each runs with the false
		// third argument and the states stay COMPLETED, CARRY_UNDERWAY, ATROWTOCOLLECTCNTR.
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// The laden dispatch happens only after the replays above, so those replays all act on the
		// completed first-leg WA.
		assertLadenItvDispatched();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		// Second leg: init after SENT is rejected here too, with the SENT state kept.
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertEcEvent("TYDR", true);
		assertEcEvent("AYDR", false);

		// After travel-to-unload, init and order-sent are rejected and TOROWTODROPCNTR stays.
		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

		assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

		// Arrival again uses the plain map; the job step advances to ATROWTODROPCNTR.
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);

		assertHandlerThrowsBizViolation(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

		assertHandlerThrowsBizViolation(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

		// Travel-to-load during the drop leg runs without an exception but does not move the job
		// step back to a collect step.
		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);

		// The drop completes normally after all the rejected and ignored calls.
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

		// After the final completion, the earlier handlers are replayed with the false argument,
		// and none of them changes the completed triple.
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvAtAscToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
	}


	/**
	 * Test abort on an AGV after the order is accepted.
	 */
	public void testAgvAbortAfterOrderAcceptance() {
		// Aborts the carry WA while it is travelling empty to the collection stop.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		// The abort below is applied at this state: WA ACCEPTED, WI PLANNED, job step
		// TOROWTOCOLLECTCNTR.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		// Runs the abort extension with the reason "DESTINATION_UNREACHABLE" against the carry WA
		// gkey.
		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), "DESTINATION_UNREACHABLE");
		// An unladen abort leaves the WA ABORTED with the WI back at PLANNED, its suspend state
		// NONE, and the CHE IDLE.
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE,
				CheJobStepStateEnum.IDLE);
		// The event is checked under the carry CHE's name through the three-argument assertEcEvent
		// override at the bottom of this class.
		assertEcEvent(_data.getCarryCheName(), "ABUL", true);
	}

	/**
	 * Exercise an Abort task handler on a laden Agv WA, then restart the AGV order to the destination.
	 */
	public void testAbortLadenAgvWa() throws BizViolation {
		// Aborts the second-leg WA while the AGV is laden, then resumes the same WA to the
		// destination. Compare the unladen abort in the previous test, which ends in ABORTED.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);


		assertHandlerRunsOk(new HandleAgvAtAscToLoad(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtOriginTzEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		completeAscTransferContainerOnAgv();
		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		// First leg ends with the usual laden dispatch; the WA reads UNKNOWN with the WI in
		// CARRY_UNDERWAY.
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		startHibernateAtYard1111();
		_data.getCarryWi().getWiToPosition().getPosBin().getAbnGkey();
		endHibernate();

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

		// After exit, the CHE and unit are both in the origin TZ, which is the state the abort is
		// applied to.
		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);


		assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());
		assertUfvLastKnownPos(_data.getOriginTzName());

		//Disallow all move kinds on the TP next to the destination
		startHibernateAtYard1111();
		// Looks up the destination TZ block in the yard bin model; the test only requires that it
		// exists.
		StackBlock wsTzBlock = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(),
				_data.getDestinationTzName());
		assertNotNull(wsTzBlock);


		// Pins the data's destination TZ position. The position "020431.1" created below is the TP
		// the existing comment calls adjacent, and it holds only while the data keeps this
		// destination.
		assertEquals("020421.1",
				_data.getDestinationTzPosition());
		// Builds the adjacent TP position in yard 1111 and takes its bin to attach move-kind
		// settings.
		LocPosition destTzPos = LocPosition.createYardPosition(getYrd1111(),
				"020431.1",
				null,
				null, true);
		AbstractBin adjacentTp = destTzPos.getPosBin();
		// Finds or creates the move-kind record for that bin so it can be edited within this
		// session.
		MoveKindAllowed mka = YardTestUtils.findOrCreateMoveKindAllowed(adjacentTp);
		mka.setMovekindallowedMoveKinds("");

		endHibernate();

		// Runs the same abort extension and reason as the unladen test.
		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), "DESTINATION_UNREACHABLE");
		// A laden abort does not end in ABORTED: the WA returns to UNKNOWN, the WI stays
		// CARRY_UNDERWAY and the CHE becomes IDLE.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);

		// The map is rebuilt after the abort, and order-sent runs without a fresh init. It moves
		// the WA from UNKNOWN straight to SENT.
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		// Travel-to-unload then resumes the drop leg, giving ACCEPTED and TOROWTODROPCNTR again.
		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
	}

	/**
	 * Delay WI completion of Rack move until AGV releases the rack.
	 */

	public void testDelayWiCompletionForRackTransfersUntilAgvOrderCompletion() {
		// Marks the destination stack as a rack after the laden dispatch. It then checks that the
		// WI stays CARRY_UNDERWAY through the arrival and becomes COMPLETE only once the AGV
		// reports unloaded.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvAtAscToLoad(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtOriginTzEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		completeAscTransferContainerOnAgv();
		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertLadenItvDispatched();

		//Mark the destination stack as a rack
		startHibernateAtYard1111();
		// The destination bin is taken from the carry WI's to-position and downcast to a yard
		// stack. Its stack status is then found or created for the current thread's yard.
		AbstractBin bin = _data.getCarryWi().getWiToPosition().getPosBin();
		YardStack yardStack = YardStack.downcast(bin);
		StackStatus stackStatus = StackStatus.findOrCreateStackStatus(yardStack, ContextHelper.getThreadYard());
		// Sets the rack flag on that stack status; the session ends right after, before the second
		// leg starts.
		StackStatusUtils.updateRackStatus(stackStatus, true);
		endHibernate();
		// Changing the rack status does not alter the WA, WI or CHE states read right after.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		// The literal here equals the origin TP constant AUTODB_ORIG_WS_TP.
		assertUfvLastKnownEciPos("WSTP.01WS.1");

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());
		assertUfvLastKnownPos(_data.getOriginTzName());

		String autodbPosRack = "WSRACK.02WS.1";

		// Arrival reports the rack position "WSRACK.02WS.1" instead of the destination TP.
		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "WSRACK.02WS.1"));
		// At arrival the WI is still CARRY_UNDERWAY and the unit's last known position is still
		// the origin TZ, so the move is not completed on arrival at the rack.
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertUfvLastKnownPos(_data.getOriginTzName());
		assertCarryCheLastKnownPosIsTp(_data.getDestinationTzName());
		assertEcEvent("AYDR", true);
		assertEcEvent("IDLE", false);

		// The same rack position is passed to unloaded, which is what completes the WI. The unit
		// and WI positions then match the rack.
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "WSRACK.02WS.1"));
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch("WSRACK.02WS.1");
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	/**
	 * Show how AGV order progress and error detail updates are recorded on the work assignment.
	 */
	public void testOrderUpdatesForProgressAndErrorDetails() {
		// Only the progress handler is exercised; no state-changing AGV handler runs, so the WA
		// keeps its dispatched state throughout.
		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// A freshly dispatched carry WA has no progress text.
		assertCarryWaProgress(null);

		// The cast requires the data's gkey to be a Long, and it throws ClassCastException
		// otherwise.
		Long carryWaGkey = (Long) _data.getCarryWaGkey();
		assertHandlerRunsOk(new HandleAgvOrderProgressUpdated(), eventFieldMapForOrderProgress(carryWaGkey, PROGRESS1));
		assertCarryWaProgress(PROGRESS1);

		// A second update replaces the first value rather than appending to it.
		assertHandlerRunsOk(new HandleAgvOrderProgressUpdated(), eventFieldMapForOrderProgress(carryWaGkey, PROGRESS2));
		assertCarryWaProgress(PROGRESS2);

		// A null progress value clears the stored progress back to null.
		assertHandlerRunsOk(new HandleAgvOrderProgressUpdated(), eventFieldMapForOrderProgress(carryWaGkey, null));
		assertCarryWaProgress(null);

		// Error details arrive through the same handler as progress but are stored as separate
		// error details on the WA.
		assertHandlerRunsOk(new HandleAgvOrderProgressUpdated(),
				eventFieldMapForOrderErrorDetails(carryWaGkey, ERROR_DETAILS));
		assertWaErrorDetails(carryWaGkey, ERROR_DETAILS);
	}

	public void testNotCancelAscForTruckDelivery() throws Exception {
		// Uses truck delivery test data instead of the suite's global data: the container sits at
		// position 1 on the truck, 1234 mm from container centre to chassis back.
		TruckDeliveryWithTvAndTranTestData data = TruckDeliveryWithTvAndTranTestData.getTestDataForTruckPosition(new ITruckContainerPosition() {
			@Override
			public int getPositionOnTruck() {
				return 1;
			}

			@Override
			public long getCtrCenterToChassisBackMm() {
				return 1234L;
			}
		});

		// Initialize and process test data
		sessionForYard1111().invokeRunnable(() -> data.reset()).throwIfError();

		// The lambda cannot assign to a local variable, so the dispatched ASC WA gkey is passed
		// out through an AtomicLong.
		AtomicLong ascWaGkey = new AtomicLong();
		// The truck arrives at the TP before the ASC is assigned, so the fetch WI carries a truck
		// visit gkey when hydrated below.
		data.arriveTruckAtTp();

		sessionForYard1111().invokeRunnable(() -> {
			Serializable fetchWiGkey = data.getFetchWiGkey();
			WorkInstruction fetchWi = WorkInstruction.hydrate(fetchWiGkey);
			assertNotNull("Truck visit gkey should be present", fetchWi.getWiTvGkey());

			// Assign Che to work on this truck
			CheAssignment cheAssignment = ControlTestUtils.tryAssignUnitToChe(data.getUyv(), data.getFetchChe());
			WorkAssignment ascWa = getControlDispatcher().dispatch(cheAssignment);
			assertNotNull(ascWa);
			ascWaGkey.set(ascWa.getWorkassignmentGkey());
		}).throwIfError();

		Map<String, Object> map = handlerInputMap(Long.valueOf(ascWaGkey.get()));

		// The ASC order advances through sent, accepted and lifted, so the container is in the
		// ASC's hands when the CHE dispatcher runs.
		assertHandlerRunsOk(new HandleAscOrderSent(), map);

		assertHandlerRunsOk(new HandleAscOrderAccepted(), map);

		assertHandlerRunsOk(new HandleAscContainerLifted(), map);

		// The event queue is obtained before the dispatcher runs, so any reset events raised
		// during the run land in it.
		BlockingQueue<IBusEvent> eventBlockingQueue = getEventQueueForCheResetEvent();

		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		// The dispatcher run must not have requested a cancel for the ASC WA that is mid-lift.
		assertCancelNotRequestedForWa(eventBlockingQueue, Long.valueOf(ascWaGkey.get()));

		// Restores the suite's global data after this test, which worked on its own truck delivery
		// data.
		resetGlobalData();
	}

	/**
	 * Direct delivery through a TP with N4 move completion support.
	 */
	@SuppressWarnings("all")
	public void testAllTasksOutOfOrderThroughDirectTpWithN4MoveCompletion() {
		// N4 move completion is switched on before entities are created. In this mode ASC handler
		// calls replace completeAscTransferContainerOnAgv, and the ASC and AGV steps are
		// interleaved out of order.
		turnOnN4MoveCompletion();

		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertCarryCheLastKnownPosIs("LOST");
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		// The first leg runs as in the ordered test up to exiting the origin before the ASC WA is
		// looked up.
		assertUfvLastKnownPos(_data.getOrigin());

		//Look up the Asc WA
		Long ascWaGkey[] = new Long[1];   //use array to capture the gkey from the lambda
		// Finds the ASC WA behind the move to the first TZ. A one-element array carries its gkey
		// out of the lambda.
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction ascWi = _data.getMoveTo1stTz();
			assertNotNull(ascWi);
			WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
			assertNotNull(ascWa);
			ascWaGkey[0] = ascWa.getWorkassignmentGkey();
		}).throwIfError();

		//Check the move stage for the WA
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);

		assertHandlerRunsOk(new HandleAgvAtAscToLoad(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtOriginTzEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		assertEcEvent("AYCO", true);
		assertEcEvent("TYDR", false);

		Map<String, Object> ascWaMap = handlerInputMap(ascWaGkey[0]);
		// Lifting moves the ASC WI to CARRY_UNDERWAY; arriving laden at the TZ leaves it there.
		assertHandlerRunsOk(new HandleAscContainerLifted(), ascWaMap);

		assertWaWiStates(ascWaGkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		assertHandlerRunsOk(new HandleAscAtTzLaden(), ascWaMap);
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		// The AGV loaded step follows the ASC steps instead of completeAscTransferContainerOnAgv,
		// and it gives the same carry states as the ordered test.
		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		//Process the asc drop out of order with the AGV handlers
		assertHandlerRunsOk(new HandleAscContainerLanded(), ascWaMap);
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertHandlerRunsOk(new HandleAscOrderCompleted(), ascWaMap);
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
		// After the ASC completes, the unit's last known position is the origin TZ position.
		assertUfvLastKnownPos(_data.getOriginTzPosition());

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		// Travel-to-unload still reports the unit at the origin TP constant despite the ASC steps
		// that ran first.
		assertUfvLastKnownEciPos(AUTODB_ORIG_WS_TP);
		assertEcEvent("TYDR", true);
		assertEcEvent("AYDR", false);

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());
		assertUfvLastKnownPos(_data.getOriginTzName());

		//Dispatch the final ASC move
		Long ascWa2Gkey[] = new Long[1];   //use array to capture the gkey from the lambda
		// The second ASC WA comes from processAscMovingToLiftContainer inside a session; its gkey
		// is passed out through another one-element array.
		sessionForYard1111().invokeRunnable(() -> {
			ascWa2Gkey[0] = _data.processAscMovingToLiftContainer().getWorkassignmentGkey();
		}).throwIfError();

		//Check the move stage for the second ASC WA
		assertWaWiStates(ascWa2Gkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);

		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getItvPositionAtDestTzEcsFormat()));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getDestinationTzName());
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);

		// The ASC map is rebuilt for the second ASC WA; the first WA's map is not used again.
		ascWaMap = handlerInputMap(ascWa2Gkey[0]);
		// Arriving unladen at the TZ keeps the second ASC WI at CARRY_READY; only the lift moves
		// it to CARRY_UNDERWAY.
		assertHandlerRunsOk(new HandleAscAtTzUnladen(), ascWaMap);
		assertWaWiStates(ascWa2Gkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);
		assertHandlerRunsOk(new HandleAscContainerLifted(), ascWaMap);
		assertWaWiStates(ascWa2Gkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);
		// The AGV unloaded step completes the carry while the second ASC move is still underway.
		// The unit is then at the destination TZ position.
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(AUTODB_DEST_WS_TP);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
		assertUfvLastKnownPos(_data.getDestinationTzPosition());

		// Landing completes the second ASC WI and moves the unit's last known position from the
		// destination TZ position to the job's destination.
		assertHandlerRunsOk(new HandleAscContainerLanded(), ascWaMap);
		assertWaWiStates(ascWa2Gkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);
		assertUfvLastKnownPos(_data.getDestination());

		// Completing the second ASC order keeps the unit at the destination and leaves the
		// already-completed carry triple unchanged.
		assertHandlerRunsOk(new HandleAscOrderCompleted(), ascWaMap);
		assertUfvLastKnownPos(_data.getDestination());
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	/**
	 * Delivery through a RACK with N4 move completion support.
	 */
	@SuppressWarnings("all")
	public void testAllTasksOutOfOrderThroughRackWithN4MoveCompletion() {
		// Rack counterpart of the direct-TP N4 test: the origin and destination TZ blocks are
		// marked as racks, and the ASC move at the origin completes before the AGV reports loaded.
		turnOnN4MoveCompletion();

		createTestEntities();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		//Mark the origin TZ block as a rack
		sessionForYard1111().invokeRunnable(() -> {
			StackBlock rackTz = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(), _data.getOriginTzName());
			assertNotNull(rackTz);
			ControlTestUtils.updateTzBlockRackStatus(rackTz, true);
		}).throwIfError();

		//Look up the ASC WA
		Long ascWaGkey[] = new Long[1];   //use array to capture the gkey from the lambda
		// Right after createTestEntities the ASC WA for the first TZ move already exists and is
		// ACCEPTED with its WI at CARRY_READY.
		sessionForYard1111().invokeRunnable(() -> {
			WorkInstruction ascWi = _data.getMoveTo1stTz();
			assertNotNull(ascWi);
			WorkAssignment ascWa = ascWi.getWiCheWorkAssignment();
			assertNotNull(ascWa);
			ascWaGkey[0] = ascWa.getWorkassignmentGkey();
		}).throwIfError();

		//Check the move stage for the WA
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_READY);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYCO", false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertCarryCheLastKnownPosIs("LOST");
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertUfvLastKnownPos(_data.getOrigin());

		Map<String, Object> ascWaMap = handlerInputMap(ascWaGkey[0]);
		// Here the ASC lifts before the AGV has even arrived at the load stop.
		assertHandlerRunsOk(new HandleAscContainerLifted(), ascWaMap);
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		String autodbPosRack1 = "WSRACK.01WS.1";
		// The AGV arrival reports the rack position "WSRACK.01WS.1"; the CHE's last known position
		// is still a TP of the origin TZ.
		assertHandlerRunsOk(new HandleAgvAtAscToLoad(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "WSRACK.01WS.1"));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		assertEcEvent("AYCO", true);
		assertEcEvent("TYDR", false);

		// The ASC then reaches the TZ laden, lands and completes its order, all before the AGV
		// reports loaded.
		assertHandlerRunsOk(new HandleAscAtTzLaden(), ascWaMap);
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY);

		assertHandlerRunsOk(new HandleAscContainerLanded(), ascWaMap);
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.ACCEPTED, WiMoveStageEnum.COMPLETE);

		assertHandlerRunsOk(new HandleAscOrderCompleted(), ascWaMap);
		assertWaWiStates(ascWaGkey[0], WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE);
		// After the ASC completes, the unit's last known position is the origin TZ position.
		assertUfvLastKnownPos(_data.getOriginTzPosition());

		// AGV loaded gives the same carry states as in the other flows even though the ASC move is
		// already complete.
		assertHandlerRunsOk(new HandleAgvLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYDR", false);

		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//NEW
		inMap = handlerInputMap(_data.getCarryWaGkey());

		//Mark the destination TZ block as a rack
		sessionForYard1111().invokeRunnable(() -> {
			StackBlock rackTz = StackBlock.findStackBlock(ControlTestUtils.getYardBinModel(),
					_data.getDestinationTzName());
			assertNotNull(rackTz);
			ControlTestUtils.updateTzBlockRackStatus(rackTz, true);
		}).throwIfError();

		//Normal calls through the handler flow
		assertHandlerRunsOk(new HandleAgvInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY,
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TYDR", false);

		assertHandlerRunsOk(new HandleAgvTravelToAscToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getOriginTzName());
		// Travel-to-unload reports the unit at the origin rack position where the ASC landed it,
		// not at the origin TP constant.
		assertUfvLastKnownEciPos("WSRACK.01WS.1");
		assertEcEvent("TYDR", true);
		assertEcEvent("AYDR", false);

		assertHandlerRunsOk(new HandleAgvExitedOrigin(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTODROPCNTR);

		assertCarryCheLastKnownPosIsTz(_data.getOriginTzName());
		assertUfvLastKnownPos(_data.getOriginTzName());

		// Drop position on the destination rack, used for both the arrival and the unload below.
		String autodbPosRack2 = "WSRACK.02WS.2";

		assertHandlerRunsOk(new HandleAgvAtAscToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(),
				autodbPosRack2));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTODROPCNTR);
		assertCarryCheLastKnownPosIsTp(_data.getDestinationTzName());
		assertEcEvent("AYDR", true);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);

		// The rack position is passed to unloaded so the final unit and WI positions follow it.
		assertHandlerRunsOk(new HandleAgvUnloadedAtAsc(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), autodbPosRack2));
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.COMPLETE, CheJobStepStateEnum.IDLE);
		assertUfvAndCarryWiPosMatch(autodbPosRack2);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
		// The unit's last known position is then checked against the literal "020412".
		assertUfvLastKnownPos("020412");
	}
    /**
     * Three-argument form used for the abort test's event check. It opens its own session around
     * the lookup and passes null for the four remaining criteria.
     */
    @Override
    protected void assertEcEvent(String inCheName, String inEcEventType, boolean inExists) {
        //Match on the CHE and event type only
        startHibernateAtYard1111();
        // The four nulls leave the other match criteria unset, so only the CHE name, event type
        // and expected presence decide the result.
        assertEcEvent(inCheName, inEcEventType, null, null, null, null, inExists);
        endHibernate();
    }


	/**
	 * Static logger whose level setUp raises to DEBUG for each run.
	 */
	private static final Logger LOGGER = Logger.getLogger(AgvToAscTaskHandlerSaTestSuite.class);

	/**
	 * Destination and origin TP positions in ECI format; position checks compare against these
	 * after travel and unload.
	 */
	private static final String AUTODB_DEST_WS_TP = "WSTP.02WS.1";
	private static final String AUTODB_ORIG_WS_TP = "WSTP.01WS.1";

	/**
	 * Sample progress values. The test sets the first, replaces it with the second, then clears it
	 * with null.
	 */
	private static final String PROGRESS1 = "Progress1";
	private static final String PROGRESS2 = "Progress2";
	/**
	 * Error detail text sent through the progress handler and expected back on the WA.
	 */
	private static final String ERROR_DETAILS = "ErrorDetails";

}
