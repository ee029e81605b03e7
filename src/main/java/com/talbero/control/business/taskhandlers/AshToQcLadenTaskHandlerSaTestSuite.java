/*
 * Drives the ASH task handlers through a laden carry. The CHE first travels to an ASC and is
 * loaded there; then, after the CHE dispatcher creates an ITV deliver work assignment, it carries
 * the unit to QC position QCTP.QC01 and unloads it. Each test builds fresh entities with
 * createTestEntities and feeds a work-assignment gkey or an event field map to one handler at a
 * time. After each step it checks the WA status, the WI move stage, the CHE job step and which ECI
 * equipment events exist. Other tests run handlers out of order or backwards, and drive the abort
 * and reject task handler extensions with different problem codes. State is shared through the
 * inherited _data fixture and the yard 1111 hibernate sessions that each step opens and ends.
 */
package com.talbero.control.business.taskhandlers;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshAtQcToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshContainerGrounded;
import com.talbero.control.business.taskhandlers.ash.HandleAshContainerLifted;
import com.talbero.control.business.taskhandlers.ash.HandleAshInitializeOrder;
import com.talbero.control.business.taskhandlers.ash.HandleAshLoadedAtAsc;
import com.talbero.control.business.taskhandlers.ash.HandleAshOrderSent;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToAscToLoad;
import com.talbero.control.business.taskhandlers.ash.HandleAshTravelToQcToUnload;
import com.talbero.control.business.taskhandlers.ash.HandleAshUnloadedAtQc;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.tls.TlsVesselLoadJobTestData;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

/**
 * Handler calls, state assertions and session handling come from the inherited singles base class;
 * this class adds the scenarios and the abort and reject extension helpers.
 */
public class AshToQcLadenTaskHandlerSaTestSuite extends BaseTaskHandlerTestCaseForSingles {
	private static final Logger LOGGER = Logger.getLogger(AshToQcLadenTaskHandlerSaTestSuite.class);

	public AshToQcLadenTaskHandlerSaTestSuite(String inS) {
		super(inS);
		// Set in the constructor, so the mock adapter id and type are already in place when setUp
		// and any test method run.
		setMockEciAdapterId("tls1");
		setMockEciAdapterType("tls");
	}

	/**
	 * Passed to changeModelForYard1111 in setUp; the value is used as given.
	 */
	private static final String YARD_MODEL_CODE = "65250";
	private static final String DESTINATION_UNREACHABLE = "DESTINATION_UNREACHABLE";
	private static final String INVALID_TIER = "INVALID_TIER";
	private static final String EXECUTION_FAILED = "EXECUTION_FAILED";

	@Override
	@BeforeTest
	protected void setUp() throws Exception {
		// The base setup runs first, and only then is the yard model changed, so the change acts
		// on the environment the base has prepared.
		super.setUp();
		// Only this class's own logger is raised to DEBUG; other loggers keep their levels.
		LOGGER.setLevel(Level.DEBUG);
		changeModelForYard1111(YARD_MODEL_CODE);
	}

	@Override
	@AfterTest
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected BaseSingleCntrMoveTestData initializeGlobalData() throws BizViolation {
		// The TLS vessel-load fixture supplies the carry CHE, WA, unit and positions that every
		// scenario below reads through _data.
		BaseSingleCntrMoveTestData data = TlsVesselLoadJobTestData.getTestData();
		data.initYardAndChes();
		return data;
	}

	/**
	 * Builds the per-test state in two sessions. The first activates the global data, purges old
	 * moves and history and creates the units; the second dispatches the carry WI. A BizViolation
	 * fails the test, and the finally block ends whichever session is open at that moment.
	 */
	private void createTestEntities() {
		try {
			startHibernateAtYard1111();
			activateInitializedGlobalData();
			_data.purgeMovesAndHistory();
			_data.initUnits();
			// Ending this session before dispatching means the dispatch in the next session sees
			// the purged history and new units as a separate unit of work.
			endHibernate();
			startHibernateAtYard1111();
			_data.dispatchCarryWi();
		} catch (BizViolation bv) {
			// Fails the test with the violation as its cause; the finally block still ends the
			// open session, so a failed test does not leave a session open.
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}

	public void testNonExistentWorkAssignment() {
		// The gkey -1 matches no work assignment. Each handler is run through the three-argument
		// form with false, the same form used later for handlers that are expected to leave all
		// states untouched.
		Map<String, Object> inMap = handlerInputMap(-1L);
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap, false);
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap, false);
		assertHandlerRunsOk(new HandleAshTravelToQcToUnload(), inMap, false);
		assertHandlerRunsOk(new HandleAshAtQcToUnload(), inMap, false);
		assertHandlerRunsOk(new HandleAshUnloadedAtQc(), inMap, false);
	}

	/**
	 * The full happy path with no skipped steps. Leg one goes from IDLE to being loaded at the
	 * ASC. Leg two, after dispatch, goes from travelling to the QC through grounding to unloading.
	 * Each transition is pinned to its WA, WI and CHE states and its ECI events.
	 */
	public void testAllTasksInOrder() {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		// Built before dispatch from whatever gkey getCarryWaGkey returns at this point; it is
		// rebuilt at the start of leg two.
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		// Run before any handler. The laden abort scenario also calls it, while the unladen abort
		// scenarios never do.
		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// After initialization the WA is SENDING, but neither the IDLE nor the TYCO event has been
		// recorded yet.
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYCO", false);
		assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		// TYCO first appears once the CHE is accepted and heading to the row; AYCO is still absent
		// until the container is lifted.
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);
		// Takes an event field map naming the CHE destination rather than the plain input map. Its
		// effect is only checked after the dispatcher below has run.
		assertHandlerRunsOk(new HandleAshAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "WSTP.01WS.1"));

		// dispatching creates the ITV deliver work assignment
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());
		startHibernateAtYard1111();
		// Only UNKNOWN status is searched, so the check finds only a deliver WA that has not yet
		// been sent. get(0) throws if the dispatcher created none for the carry CHE.
		WaStatusEnum[] waStatusEnums = new WaStatusEnum[]{WaStatusEnum.UNKNOWN};
		List<WorkAssignment> deliverWa = getControlFinder().findWorkAssignmentForChe(_data.getCarryChe(), waStatusEnums, WaMovePurposeEnum.ITV_DELIVER);
		assertEquals(WaMovePurposeEnum.ITV_DELIVER,deliverWa.get(0).getWorkassignmentMovePurposeEnum());
		endHibernate();

		// After dispatch the asserted WA status reads UNKNOWN again, while the WI has moved on to
		// CARRY_UNDERWAY and the CHE is at the row.
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("AYCO", false);
		assertEcEvent("TVDR", false);
		// The lift event carries the fixture's origin TZ position as destination; only after it do
		// the AYCO and ASWP events exist.
		assertHandlerRunsOk(new HandleAshContainerLifted(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), _data.getOriginTzPosition()));
		assertEcEvent("AYCO", true);
		assertEcEvent("ASWP", true);
		// Loading completes leg one with a CMPL event; TVDR is still absent because leg two has
		// not started.
		assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TVDR", false);

		// Rebuilt so leg two uses the gkey getCarryWaGkey returns after dispatch rather than the
		// map captured before it.
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TVDR", false);
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TVDR", false);
		assertHandlerRunsOk(new HandleAshTravelToQcToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
		// TVDR appears only when the CHE is accepted and heading to the ship, mirroring TYCO in
		// leg one.
		assertEcEvent("TVDR", true);
		assertEcEvent("AVDR", false);
		// Enabled only for the QC arrival onward and switched off again at the end of the test.
		// With it on, arriving at the QC already idles the CHE and leaves the WA in
		// PENDING_COMPLETION.
		sessionForYard1111().invokeRunnable(() -> setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true));
		assertHandlerRunsOk(new HandleAshAtQcToUnload(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC01"));
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("AVDR", false);
		assertEcEvent("CMPL", true);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		// Grounding names the unit id and QCTP.QC01. It changes none of the three states, but it
		// adds the AVDR and ASQG events and updates the unit's last known ECI position.
		assertHandlerRunsOk(new HandleAshContainerGrounded(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC01", null, _data.getUnitId(), null));
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("AVDR", true);
		assertEcEvent("ASQG", true);
		assertUfvLastKnownEciPos("QCTP.QC01");
		// Only the unload handler moves the WA from PENDING_COMPLETION to COMPLETED, and it
		// records the IDLE event.
		assertHandlerRunsOk(new HandleAshUnloadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

		// Reset through the same yard session helper, so the queue-next-order setting does not
		// stay on for tests that run after this one.
		sessionForYard1111().invokeRunnable(() -> setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, false));
	}

	/**
	 * Leaves out OrderSent and AtAscToLoad in leg one, and OrderSent and AtQcToUnload in leg two,
	 * to check that later handlers still accept the skipped-over states.
	 */
	public void testSkipOrderSentAndArrived() {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);

		// Accepted straight from SENDING, with no SENT step in between.
		assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);

		// Without the AtAscToLoad step, loading still completes the WA and starts the carry, but
		// the CHE job step stays TOROWTOCOLLECTCNTR instead of moving to ATROWTOCOLLECTCNTR.
		assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TVDR", false);

		// Dispatch is verified by the inherited helper here, instead of running the dispatcher and
		// querying as in the ordered test.
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertEcEvent("TVDR", false);
		assertHandlerRunsOk(new HandleAshTravelToQcToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
		assertEcEvent("TVDR", true);
		assertEcEvent("AVDR", false);

		// Grounding while the WA is ACCEPTED moves the WI to CARRY_COMPLETE but leaves the WA
		// ACCEPTED and the CHE en route. Only the unload handler then completes the WA and idles
		// the CHE.
		assertHandlerRunsOk(new HandleAshContainerGrounded(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC01", null, _data.getUnitId(), null));
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.TOSHIPTODROPCNTR);
		assertHandlerRunsOk(new HandleAshUnloadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);
	}

	/**
	 * Keeps only initialize, loaded, grounded and unloaded. The CHE never leaves IDLE in any of
	 * the assertions.
	 */
	public void testSkipAllButInitAndComplete() {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);
		// Loading is accepted while the WA is still SENDING and completes it directly.
		assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TVDR", false);

		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.IDLE);
		assertEcEvent("TVDR", false);

		// Grounding is accepted from SENDING as well, and it advances only the WI stage.
		assertHandlerRunsOk(new HandleAshContainerGrounded(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC01", null, _data.getUnitId(), null));
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAshUnloadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		// Unlike the ordered run, no IDLE event is recorded at the end, even though the CHE job
		// step is IDLE throughout.
		assertEcEvent("IDLE", false);
	}

	/**
	 * After each forward step, earlier handlers must throw BizViolation and leave every state
	 * unchanged. Once a WA is COMPLETED, the same earlier handlers must instead run without error
	 * and still change nothing.
	 */
	public void testBackwardsTransitionsDisallowed() {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		// Turned on for the whole scenario, which is why arriving at the QC below already idles
		// the CHE and records IDLE.
		sessionForYard1111().invokeRunnable(() -> setSetting(ControlConfig.CONTROL_ASH_QUEUE_NEXT_ORDER, true));

		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", false);
		assertEcEvent("TYCO", false);
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertEcEvent("TYCO", false);
		// Going back from SENT to initialize is refused, and the next line checks that the refusal
		// left SENT in place.
		assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);

		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertEcEvent("TYCO", true);
		assertEcEvent("AYCO", false);

		assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		assertHandlerThrowsBizViolation(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		// Run with the plain input map rather than a destination event map; it still moves the WA
		// to PENDING_COMPLETION and the WI to CARRY_UNDERWAY.
		assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("AYCO", false);
		assertEcEvent("TVDR", false);

		assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerThrowsBizViolation(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", false);
		assertEcEvent("TVDR", false);
		assertEcEvent("AYCO", false);

		// On a COMPLETED WA, the handlers that threw before completion are now run with the false
		// form, and each is followed by a check that nothing moved.
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Leg two repeats the same backward checks against the newly dispatched work.
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TVDR", false);
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TVDR", false);
		assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertHandlerRunsOk(new HandleAshTravelToQcToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
		assertEcEvent("TVDR", true);
		assertEcEvent("AVDR", false);

		assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);
		assertHandlerThrowsBizViolation(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

		// With queue-next-order on, the QC arrival records CMPL and IDLE at once, and it idles the
		// CHE before grounding.
		assertHandlerRunsOk(new HandleAshAtQcToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("AVDR", false);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

		assertHandlerThrowsBizViolation(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertHandlerThrowsBizViolation(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		// A leg-one handler is refused in leg two too, so a travel-to-ASC step cannot be replayed
		// after the carry has completed.
		assertHandlerThrowsBizViolation(new HandleAshTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAshContainerGrounded(),
				eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "QCTP.QC01", null, _data.getUnitId(), null));
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("AVDR", true);

		assertHandlerRunsOk(new HandleAshUnloadedAtQc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("CMPL", true);
		assertEcEvent("IDLE", true);

		// Checked with false after the final completion, and the states stay COMPLETED, so no new
		// laden dispatch replaces the finished work.
		assertLadenItvDispatched(false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertEcEvent("IDLE", true);
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
		assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap, false);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_COMPLETE, CheJobStepStateEnum.IDLE);
	}

	/**
	 * Aborts the ITV receive WA after the dispatcher has produced both receive and deliver WAs,
	 * then checks that an ABORTED receive WA exists and that ABUL is recorded.
	 */
	public void testAbortUnladenAshAfterPNR() {

		runTestForAbortAfterPNR("EXECUTION_FAILED");
		startHibernateAtYard1111();
		// Only ABORTED is searched, so get(0) throws unless the abort left the receive WA in that
		// state.
		WaStatusEnum[] waStatusEnums = new WaStatusEnum[]{WaStatusEnum.ABORTED};
		List<WorkAssignment> deliverWa = getControlFinder().findWorkAssignmentForChe(_data.getCarryChe(), waStatusEnums, WaMovePurposeEnum.ITV_RECEIVE);
		assertEquals(WaMovePurposeEnum.ITV_RECEIVE,deliverWa.get(0).getWorkassignmentMovePurposeEnum());
		endHibernate();
		assertEcEvent(_data.getCarryCheName(), "ABUL", true);
	}

	/**
	 * Test abortion of a unladen ASH service work assignment with destination unreachable
	 * problem code.
	 */
	public void testAbortUnladenAshWithDestinationUnreachable() {
		runTestForAbortUnladenAsh("DESTINATION_UNREACHABLE");
		// For an unladen abort, DESTINATION_UNREACHABLE leaves the WI in SYSTEM_BYPASS, while
		// EXECUTION_FAILED below leaves it in NONE. The laden tests show the opposite pairing.
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
		assertEcEvent(_data.getCarryCheName(), "ABUL", true);
		// The ITV is also checked as undispatched from the WI after the abort.
		assertWiItvUndispatched();
	}

	/**
	 * Test abortion of a unladen ASH service work assignment with execution failed
	 * problem code.
	 */
	public void testAbortUnladenAshWithExecutionFailed() {
		runTestForAbortUnladenAsh("EXECUTION_FAILED");
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
		assertEcEvent(_data.getCarryCheName(), "ABUL", true);
		assertWiItvUndispatched();
	}

	/**
	 * Executes various initialization tasks which run the given work assignment (WA)
	 * state to ACCEPTED and WI state to PLANNED, then aborts the work assignment.
	 *
	 * @param inAbortCode Problem code for the abort event.
	 */
	private void runTestForAbortUnladenAsh(@NotNull String inAbortCode) {
		// No ASC transfer is completed here, so the WA is aborted before any container is on the
		// CHE.
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);
		// Aborted while the CHE is heading to the row, with the WI still PLANNED.
		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
	}

	/**
	 * Test scenario: the carry CHE arrives at the ASC to load and the dispatcher creates the
	 * ITV receive and deliver work assignments. The receive work assignment is then aborted and
	 * the deliver work assignment rejected. Verify that:
	 * - the receive work assignment is in ABORTED state.
	 * - the deliver work assignment is in REJECTED state.
	 * - a cancel was requested for the deliver work assignment.
	 */
	private void runTestForAbortAfterPNR(@NotNull String inAbortCode) {
		createTestEntities();
		startHibernateAtYard1111();
		// The suspend-auto-dispatch flag is cleared only when it is non-null; a null flag is left
		// as it is. The same null check guards the assertion on it after the abort.
		Boolean isCheSuspendAutoDispatchFlagSet = _data.getCarryChe().getCheSuspendAutoDispatch();
		if (isCheSuspendAutoDispatchFlagSet != null) {
			_data.getCarryChe().setCheSuspendAutoDispatch(Boolean.FALSE);
		}
		endHibernate();

		// bus events collected here are used to verify the cancel request for the deliver WA
		BlockingQueue<IBusEvent> busEventQueue = getEventQueueForCheResetEvent();

		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());

		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAshAtAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Runs while the carry WA is PENDING_COMPLETION at the row; this is the point at which the
		// receive and deliver WAs are expected.
		ControlTestUtils.runCheDispatcher(getTestUserContextAtYrd1111());

		// find the ITV deliver and receive work assignments
		startHibernateAtYard1111();
		// The broad status filter finds both WAs whichever of these five states the dispatcher
		// left them in.
		WaStatusEnum[] waStatusEnums = new WaStatusEnum[]{WaStatusEnum.UNKNOWN, WaStatusEnum.ABORTED,
				WaStatusEnum.PENDING_REJECTION, WaStatusEnum.PENDING_COMPLETION, WaStatusEnum.SENDING};
		List<WorkAssignment> deliverWas = getControlFinder().findWorkAssignmentForChe(_data.getCarryChe(), waStatusEnums, WaMovePurposeEnum.ITV_DELIVER);
		List<WorkAssignment> receiveWas = getControlFinder().findWorkAssignmentForChe(_data.getCarryChe(), waStatusEnums, WaMovePurposeEnum.ITV_RECEIVE);
		endHibernate();
		// Both lists are read by get(0), so an empty result throws here before any abort is
		// attempted.
		Long receiveWaGkey = receiveWas.get(0).getWorkassignmentGkey();
		Long deliverWaGkey = deliverWas.get(0).getWorkassignmentGkey();

		//AshInitializeOrderTH
		Map<String, Object> inMapDeliver = handlerInputMap(deliverWaGkey);
		// The deliver WA, not the carry gkey, is taken through initialize and order-sent; the
		// asserted states read SENDING and then SENT.
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMapDeliver);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Ash Order sent TH
		assertHandlerRunsOk(new HandleAshOrderSent(), inMapDeliver);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// The receive WA is aborted before the deliver WA is rejected, and both use the same
		// problem code.
		assertAbortTaskHandlerExtensionRunsOk(receiveWaGkey, inAbortCode);
		assertRejectTaskHandlerExtensionRunsOk(deliverWaGkey, inAbortCode);
		startHibernateAtYard1111();
		Che carryChe = _data.getCarryChe();
		// Both WAs are hydrated again inside a fresh session, so their statuses reflect what the
		// extensions wrote.
		WorkAssignment receiveWa = WorkAssignment.hydrate(receiveWaGkey);
		WorkAssignment deliverWa = WorkAssignment.hydrate(deliverWaGkey);
		assertEquals("Unexpected state for receive WA.", WaStatusEnum.ABORTED, receiveWa.getWorkassignmentStatusEnum());
		assertEquals("Unexpected state for deliver WA.", WaStatusEnum.REJECTED, deliverWa.getWorkassignmentStatusEnum());
		Boolean isCheSuspendAutoDispatchSet = carryChe.getCheSuspendAutoDispatch();
		if (isCheSuspendAutoDispatchSet != null) {
			assertFalse("Che has SuspendAutoDispatch flag unexpectedly set", carryChe.getCheSuspendAutoDispatch().booleanValue());
		}
		endHibernate();

		// After abort and reject, the WI falls back from CARRY_UNDERWAY to PLANNED with
		// SYSTEM_BYPASS, and the CHE is IDLE.
		assertWaWiCheStates(WaStatusEnum.REJECTED, WiMoveStageEnum.PLANNED, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
		assertNotNull(deliverWa);
		// Searches the bus events collected from the start of the scenario for a cancel request
		// carrying the deliver WA gkey.
		assertCancelRequestedForWa(busEventQueue, deliverWaGkey);

	}

	/**
	 * Test abortion of a laden ASH service work assignment with destination unreachable
	 * problem code.
	 */
	public void testAbortLadenAshWaWithDestinationUnreachable() {
		runTestForAbortLadenAsh("DESTINATION_UNREACHABLE");
		// For a laden abort, DESTINATION_UNREACHABLE leaves the WI suspend state NONE and the WI
		// stays CARRY_UNDERWAY; the event is ABLA, not ABUL.
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
		assertEcEvent(_data.getCarryCheName(), "ABLA", true);
	}

	/**
	 * Test abortion of a laden ASH service work assignment with invalid tier
	 * problem code.
	 */
	public void testAbortLadenAshWaWithInvalidTier() {
		runTestForAbortLadenAsh("INVALID_TIER");
		// INVALID_TIER gives the same result as DESTINATION_UNREACHABLE for a laden abort.
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.NONE, CheJobStepStateEnum.IDLE);
		assertEcEvent(_data.getCarryCheName(), "ABLA", true);
	}

	/**
	 * Test abortion of a laden ASH service work assignment with execution failed
	 * problem code.
	 */
	public void testAbortLadenAshWithExecutionFailed() {
		runTestForAbortLadenAsh("EXECUTION_FAILED");
		// EXECUTION_FAILED is the laden code that produces SYSTEM_BYPASS, the reverse of the
		// unladen pairing.
		assertWaWiCheStates(WaStatusEnum.ABORTED, WiMoveStageEnum.CARRY_UNDERWAY, WiSuspendStateEnum.SYSTEM_BYPASS, CheJobStepStateEnum.IDLE);
		assertEcEvent(_data.getCarryCheName(), "ABLA", true);
	}

	/**
	 * Executes various initialization tasks which run the laden work assignment (WA)
	 * state to ACCEPTED with WI state CARRY_UNDERWAY and the CHE travelling to the ship,
	 * then aborts the work assignment.
	 *
	 * @param inAbortCode Problem code for the abort event.
	 */
	private void runTestForAbortLadenAsh(@NotNull String inAbortCode) {
		createTestEntities();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);
		Map<String, Object> inMap = handlerInputMap(_data.getCarryWaGkey());
		completeAscTransferContainerOnAgv();

		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.IDLE);

		assertHandlerRunsOk(new HandleAshTravelToAscToLoad(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.PLANNED, CheJobStepStateEnum.TOROWTOCOLLECTCNTR);


		// The destination here is WSRACK.W09.1, unlike the WSTP.01WS.1 used in the ordered test;
		// both are accepted.
		assertHandlerRunsOk(new HandleAshAtAscToLoad(), eventFieldMapForCheAtDest(_data.getCarryWaGkey(), "WSRACK.W09.1"));
		assertWaWiCheStates(WaStatusEnum.PENDING_COMPLETION, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		assertHandlerRunsOk(new HandleAshLoadedAtAsc(), inMap);
		assertWaWiCheStates(WaStatusEnum.COMPLETED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		// Leg two starts from the freshly dispatched work, which is why the input map is rebuilt
		// just below.
		assertLadenItvDispatched();
		assertWaWiCheStates(WaStatusEnum.UNKNOWN, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);

		//AshInitializeOrderTH
		inMap = handlerInputMap(_data.getCarryWaGkey());
		assertHandlerRunsOk(new HandleAshInitializeOrder(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENDING, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TVDR", false);

		// Ash Order sent TH
		assertHandlerRunsOk(new HandleAshOrderSent(), inMap);
		assertWaWiCheStates(WaStatusEnum.SENT, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		assertEcEvent("TVDR", false);

		assertHandlerRunsOk(new HandleAshTravelToQcToUnload(), inMap);
		assertWaWiCheStates(WaStatusEnum.ACCEPTED, WiMoveStageEnum.CARRY_UNDERWAY, CheJobStepStateEnum.TOSHIPTODROPCNTR);

		// Aborted while the CHE is heading to the ship with the container still on it.
		assertAbortTaskHandlerExtensionRunsOk(_data.getCarryWaGkey(), inAbortCode);
	}

	/**
	 * Asserts that an equipment event does or does not exist for the CHE and the ECI event type provided.
	 * Starts and ends hibernate at YRD1111.
	 *
	 * @param inCheName      The ID of the CHE for which to find equipment events.
	 * @param inEcEventType  The ID of the ECI event of interest.
	 * @param isExistenceReqd true if the equipment event is reqd, false otherwise.
	 */
	@Override
	protected void assertEcEvent(String inCheName, String inEcEventType, boolean isExistenceReqd) {
		// Opens a yard 1111 session around the lookup and ends it afterwards, so callers do not
		// need a session of their own. The four nulls are passed for the extra arguments of the
		// seven-argument overload.
		startHibernateAtYard1111();
		assertEcEvent(inCheName, inEcEventType, null, null, null, null, isExistenceReqd);
		endHibernate();
	}

	/**
	 * Asserts that ASH order aborted task handler extension can be run successfully. It constructs a event field map to
	 * pass to task handler extension entry service and employs the service to execute the TH extension method and assertion
	 * is made on the extension.
	 *
	 * @param inWaGkey The gkey of the work assignment for which the abort can be attempted.
	 * @param inAbortCode The problem code for abort event.
	 */
	@Override
	protected void assertAbortTaskHandlerExtensionRunsOk(@NotNull Serializable inWaGkey, @NotNull String inAbortCode) {
		// The extension reads its input as a metafield map holding the WA gkey and the problem
		// code. handlerInputMap wraps it into the string-keyed map that the extension service
		// takes, and the extension is chosen by its name string.
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
		eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inAbortCode);
		Map<String, Object> theMap = handlerInputMap(eventFieldMap);
		assertTaskHandlerExtensionRunsOk("HandleAshOrderAborted", theMap);
	}

	/**
	 * Asserts that ASH order rejected task handler extension can be run successfully. It constructs a event field map to
	 * pass to task handler extension entry service and employs the service to execute the TH extension method and assertion
	 * is made on the extension.
	 *
	 * @param inWaGkey The gkey of the work assignment for which the reject can be attempted.
	 * @param inReasonCode The problem code for the reject event.
	 */
	protected void assertRejectTaskHandlerExtensionRunsOk(@NotNull Serializable inWaGkey, @NotNull String inReasonCode) {
		// Same shape as the abort helper, but it runs the rejected extension. The reason code is
		// stored under the same ECI order problem code field.
		Map<MetafieldId, Serializable> eventFieldMap = new HashMap<>();
		eventFieldMap.put(ArgoField.WORKASSIGNMENT_GKEY, inWaGkey);
		eventFieldMap.put(EciBizMetafield.ECI_ORDER_PROBLEM_CODE, inReasonCode);
		Map<String, Object> theMap = handlerInputMap(eventFieldMap);
		assertTaskHandlerExtensionRunsOk("HandleAshOrderRejected", theMap);
	}

}
