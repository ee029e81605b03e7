/*
 * Integration tests that drive TLS crane moves (ASC and ASH) by calling a Groovy web-service code
 * extension, then check the resulting CHE, work-assignment and work-instruction state in the
 * database. Each test returns early when no ECI adapter is initialized, turns off timed requests,
 * loads and resets shared test data, and registers an event-bus callback that writes the first
 * WorkAssignment key it sees into that data. The move itself and each later check run in their own
 * Hibernate session opened by startHibernateAtYard1111 and closed by endHibernate, so entities are
 * re-hydrated after every move instead of reused. The callback is cleared in a finally block so it
 * stops writing into the test data even when an assertion fails. Two methods without the "test"
 * prefix repeat moves in a loop and log per-move and total durations.
 */
package com.talbero.control.webservice.tls;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.extension.ArgoExtensionTypes;
import com.talbero.control.data.PositionParts;
import com.talbero.control.data.tls.TlsInterblockJobTestData;
import com.talbero.control.data.tls.TlsIntrablockJobTestData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.eci.tls.emulation.TlsEmulationTestHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.tls.TlsAssertRequests;
import com.talbero.extension.ExtensionTestUtils;
import com.talbero.extension.handler.ExtensionResponseStatus;
import com.talbero.extension.handler.GeneralN4CodeExtensionResponse;
import com.talbero.external.util.ArgoExtensionUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.api.SearchResults;
import com.talbero.inventory.business.api.UnitFinder;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * JUnit 3 style suite on top of the auto-job execution base class; it names the TLS adapter and
 * emulation helper and adds move and setup scenarios driven through code extensions.
 */
public class TlsPerfWebServiceSaTestSuite extends BaseAutoJobExecutionTestCase {

	public TlsPerfWebServiceSaTestSuite(String inS) {
		super(inS);
	}

	@Override
	@NotNull
	protected String[] getCandidateEciAdapterTypes() {
		// Only the "tls" adapter type is offered as a candidate, so this suite exercises nothing
		// but the TLS adapter.
		return new String[]{"tls"};
	}

	@Override
	@NotNull
	protected Class<? extends EciEmulationTestHelper> getEciEmulationTestHelperClass() {
		return TlsEmulationTestHelper.class;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Before every test, yard 1111 is switched to YARD_MODEL and the perform-move extension is
		// deleted and re-created, so each test starts with the current extension registered.
		changeModelForYard1111(YARD_MODEL);
		createPerformMoveExtension();
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		// No checklist items are supplied; this suite checks state through its event callbacks and
		// the assertions after each move.
		return new ICheckListItem[0];
	}

	@Override
	protected void evaluateEventChecklist(MuleMessage message) throws BizViolation {

	}

	/**
	 * Public wrapper that exposes the base class emulation setup so it can be started on demand.
	 */
	public void startEmulation() throws BizViolation {
		setUpEciEmulation();
	}

	/**
	 * Matching public wrapper for tearing the emulation down.
	 */
	public void stopEmulation() throws Exception {
		tearDownEciEmulation();
	}


	/**
	 * Single ASC move; the unit's position is read before the move because performAscMove uses it
	 * to decide where the crane must finish.
	 */
	public void testPerformAscMove() throws BizViolation {
		// Without an initialized ECI adapter the test returns here and passes without checking
		// anything.
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		TlsAssertRequests.activateTimedRequests(false);
		// insert data
		TlsIntrablockJobTestData data = setupAscTestData();

		// setup callback for when WA and WIs are issued
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		// The callback holds the same data object passed to performAscMove, so the WorkAssignment
		// key it records during the move lands in the shared test data.
		EventCallback ascMoveCallback = getAscMoveCallback(data);
		eventBusTestComponent.setEventCallback(ascMoveCallback);
		eventBusTestComponent.setActive(true);

		try {
			// The unit's last position is read in its own session, which is closed before
			// performAscMove opens its own sessions.
			startHibernateAtYard1111();
			UnitFacilityVisit ufv = getUfvFor(data.getUnitId(), getYrd1111().getPrimaryKey());
			LocPosition ufvLastLoc = ufv.getUfvLastKnownPosition();
			endHibernate();
			// perform the move
			performAscMove(data, false, ufvLastLoc);
		} finally {
			// Clearing the callback and deactivating the component in finally keeps later tests
			// from pushing events into this test's data, even after a failed assertion.
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}


	/**
	 * Runs two ASC moves on the same data: the first with cancel setup must leave a REJECTED work
	 * assignment, the second a COMPLETED one.
	 */
	public void testPerformAscMoveCancelledWithRedispatch() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		TlsAssertRequests.activateTimedRequests(false);
		// insert data
		TlsIntrablockJobTestData data = setupAscTestData();

		// setup callback for when WA and WIs are issued
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		EventCallback ascMoveCallback = getAscMoveCallback(data);
		eventBusTestComponent.setEventCallback(ascMoveCallback);
		eventBusTestComponent.setActive(true);

		try {
			startHibernateAtYard1111();
			UnitFacilityVisit ufv = getUfvFor(data.getUnitId(), getYrd1111().getPrimaryKey());
			LocPosition ufvLastLoc = ufv.getUfvLastKnownPosition();
			// The CHE is hydrated here only so its current slot can be logged before the cancel
			// run.
			Che che = Che.hydrate(data.getCarryCheGkey());
			LOGGER.debug("Performing move that should result in a cancel : che pos right now = " + che.getCheLastKnownLocPos().getPosSlot() + " : origin = " + data.getOrigin() + " : dest = " + data.getDestination() + " : UFV last pos = " + ufvLastLoc);
			endHibernate();
			// Perform a move that determines the job will be cancelled after actually dispatching it.
			// cancel will be issued and the move will be redispatched to the CHE again before it can
			// complete. When redispatched, the CHE will now pickup the container.
			performAscMove(data, true, ufvLastLoc);

			// re-retrieve the ufv and the che since it was modified by the previous move.
			startHibernateAtYard1111();
			// Unit and CHE are read again in a new session because the first move changed their
			// positions, and the expected finish slot of the second move depends on the new unit
			// position.
			ufv = getUfvFor(data.getUnitId(), getYrd1111().getPrimaryKey());
			ufvLastLoc = ufv.getUfvLastKnownPosition();
			che = Che.hydrate(data.getCarryCheGkey());
			LOGGER.debug("Performing move that should NOT result in a cancel : che pos right now = " + che.getCheLastKnownLocPos().getPosSlot() + " : origin = " + data.getOrigin() + " : dest = " + data.getDestination() + " : UFV last pos = " + ufvLastLoc);
			endHibernate();
			// Perform a move that determines the job will not be cancelled.
			performAscMove(data, false, ufvLastLoc);
		} finally {
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}

	/**
	 * Manual timing run, left out of the normal JUnit 3 run because the name lacks the "test"
	 * prefix; it performs 1000 moves without verifying CHE or work-assignment state.
	 */
	public void manualTestExecuteContinuousAscMoves() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		TlsAssertRequests.activateTimedRequests(false);

		// create the extension
		createPerformMoveExtension();

		// retrieve the test data
		startHibernateAtYard1111();
		TlsIntrablockJobTestData data = TlsIntrablockJobTestData.getTestData();
		// Reset happens once, before the loop; the 1000 moves then run on the same CHE and unit.
		data.reset();
		endHibernate();

		String carryCheName = data.getCarryCheName();
		String unitId = data.getUnitId();
		String origin = data.getOrigin();
		String destination = data.getDestination();
		long startTime = ArgoUtils.timeNowMillis();
		// Odd counters move origin to destination and even counters move back, so counter 1 goes A
		// to B and counter 2 goes B to A, returning the unit to its start after every pair.
		for (int counter = 1; counter <= 1000; ++counter) {
			// swap origin/dest on each move to enable continuous moving
			if ((counter % 2) == 0) {
				origin = data.getDestination();
				destination = data.getOrigin();
			} else {
				origin = data.getOrigin();
				destination = data.getDestination();
			}

			long startMove = ArgoUtils.timeNowMillis();
			startHibernateAtYard1111();
			// Passing false means no timeoutSecs parameter is sent, so ASC_TIMEOUT_SECONDS has no
			// effect in this loop.
			GeneralN4CodeExtensionResponse response = executeMove(carryCheName, origin, destination, unitId, false, ASC_TIMEOUT_SECONDS);
			assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
			endHibernate();
			long endMove = ArgoUtils.timeNowMillis();

			// duration covers only the last move, while total runs from startTime, taken once
			// before the loop, so total grows with every iteration.
			long duration = endMove - startMove;
			long total = endMove - startTime;
			LOGGER.warn("----- COMPLETED " + counter + " MOVES ~ LAST DURATION " + duration + " TOTAL DURATION " + total + " -----");
		}
	}

	/**
	 * Single ASH move; unlike the ASC test, no unit position is read first because performAshMove
	 * accepts either the parking block or the destination as the finish slot.
	 */
	public void testPerformAshMove() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		TlsAssertRequests.activateTimedRequests(false);
		// insert data
		TlsInterblockJobTestData data = setupAshTestData();

		// setup callback for when WA and WIs are issued
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		EventCallback ashMoveCallback = getAshMoveCallback(data);
		eventBusTestComponent.setEventCallback(ashMoveCallback);
		eventBusTestComponent.setActive(true);

		try {
			// perform the move
			performAshMove(data, false);
		} finally {
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}

	/**
	 * Cancel-then-complete sequence for the ASH, mirroring the ASC version; the data is not
	 * re-read between the two calls because performAshMove does not need the unit's earlier
	 * position.
	 */
	public void testPerformAshMoveCancelledWithRedispatch() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		TlsAssertRequests.activateTimedRequests(false);
		// insert data
		TlsInterblockJobTestData data = setupAshTestData();

		// setup callback for when WA and WIs are issued
		MuleTestComponent eventBusTestComponent = EventBusTestUtils.getTestComponent();
		EventCallback ashMoveCallback = getAshMoveCallback(data);
		eventBusTestComponent.setEventCallback(ashMoveCallback);
		eventBusTestComponent.setActive(true);

		try {
			// Perform a move that determines the job will be cancelled after actually dispatching it.
			// cancel will be issued and the move will be redispatched to the CHE again before it can
			// complete. When redispatched, the CHE will now pickup the container.
			LOGGER.debug("Performing move that should result in a cancel");
			performAshMove(data, true);

			// Perform a move that determines the job will not be cancelled.
			LOGGER.debug("Performing move that should NOT result in a cancel");
			performAshMove(data, false);
		} finally {
			eventBusTestComponent.setEventCallback(null);
			eventBusTestComponent.setActive(false);
		}
	}

	/**
	 * Manual ASH timing run of 4 moves; no event callback is registered here, so the callback
	 * never records a work-assignment key during these moves.
	 */
	public void manualTestExecuteContinuousAshMoves() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		TlsAssertRequests.activateTimedRequests(false);

		// create the extension
		createPerformMoveExtension();

		TlsInterblockJobTestData data = setupAshTestData();

		long startTime = ArgoUtils.timeNowMillis();
		for (int counter = 1; counter <= 4; ++counter) {
			// Odd counters set W09 to W10 and even counters W10 to W09, so moves 1 to 4 go
			// W09→W10, W10→W09, W09→W10, W10→W09.
			setupAshPositions(data, (counter % 2) == 1);

			long startMove = ArgoUtils.timeNowMillis();
			performAshMove(data, false);
			long endMove = ArgoUtils.timeNowMillis();

			long duration = endMove - startMove;
			long total = endMove - startTime;
			LOGGER.warn("----- COMPLETED " + counter + " MOVES ~ LAST DURATION " + duration + " TOTAL DURATION " + total + " -----");
		}
	}

	/**
	 * Runs one ASC move and then checks its effects in a second session: crane finish slot, job
	 * step IDLE, status WORKING, a work assignment in the expected status and exactly one work
	 * instruction.
	 */
	private void performAscMove(@NotNull TlsIntrablockJobTestData inData, boolean inSetUpForCancel, @NotNull LocPosition inUfvLastKnownPos)
		throws BizViolation {
		startHibernateAtYard1111();
		GeneralN4CodeExtensionResponse response = executeMove(inData.getCarryCheName(),
															  inData.getOrigin(),
															  inData.getDestination(),
															  inData.getUnitId(),
															  inSetUpForCancel,
															  ASC_TIMEOUT_SECONDS);
		// A non-OK response fails the test before any state check runs.
		assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		String codeExtentionResponseResult = (String) response.getResult();
		LOGGER.debug("codeExtentionResponseResult = " + codeExtentionResponseResult);
		// Closing this session before the checks means the CHE and work assignment below are
		// loaded fresh after the extension's changes.
		endHibernate();

		startHibernateAtYard1111();
		// Must be sure is where it should be
		Che che = Che.hydrate(inData.getCarryCheGkey());
		String expectedChePosSlotOnFinish;
		// If the unit was already at the destination, the crane is expected to finish at the
		// origin, otherwise at the destination; for example with origin A and destination B, a
		// unit last seen at B gives an expected slot of A.
		if (inUfvLastKnownPos.getPosSlot().equals(inData.getDestination())) {
			expectedChePosSlotOnFinish = inData.getOrigin();
		} else {
			expectedChePosSlotOnFinish = inData.getDestination();
		}
		assertEquals("ASC " + che + " positions don't match", expectedChePosSlotOnFinish, che.getCheLastKnownLocPos().getPosSlot());
		assertEquals("ASC " + inData.getCarryCheGkey() + " should have job step state IDLE", CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
		assertEquals("ASC " + inData.getCarryCheGkey() + " should have status WORKING", CheStatusEnum.WORKING, che.getCheStatusEnum());

		LOGGER.debug("Testing state for CHE auto dispatch" + che.getCheSuspendAutoDispatch() + " for " + che);

		UnitFacilityVisit ufv = getUfvFor(inData.getUnitId(), getYrd1111().getPrimaryKey());
		ufv.getUfvLastKnownPosition();

		// A cancel setup must leave a REJECTED work assignment and a normal run a COMPLETED one;
		// the finder is asked only for assignments in that status.
		WaStatusEnum expectedWaStatus = inSetUpForCancel ? WaStatusEnum.REJECTED : WaStatusEnum.COMPLETED;
		List<WorkAssignment> was = findWAsForChe(che, expectedWaStatus);
		assertFalse(was.isEmpty());
		// Only the first assignment returned is checked; the status assertions below confirm the
		// finder's filter for that entry.
		WorkAssignment workAssignment = was.get(0);
		if (inSetUpForCancel) {
			assertEquals("Work assignment " + workAssignment.getPrimaryKey() + " is not rejected", WaStatusEnum.REJECTED, workAssignment.getWorkassignmentStatusEnum());
		} else {
			assertEquals("Work assignment " + workAssignment.getPrimaryKey() + " is not complete", WaStatusEnum.COMPLETED, workAssignment.getWorkassignmentStatusEnum());
		}

		List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(workAssignment);
		assertFalse(wis.isEmpty());
		// Exactly one work instruction must belong to the assignment.
		assertEquals(1, wis.size());
		WorkInstruction wi = wis.get(0);
		// COMPLETE and PLANNED are both accepted whatever inSetUpForCancel is; the message records
		// which case was run so a failure shows it.
		List<WiMoveStageEnum> expectedWiMoveStageEnums = Arrays.asList(WiMoveStageEnum.COMPLETE, WiMoveStageEnum.PLANNED);
		assertTrue("inSetUpForCancel ? " + inSetUpForCancel + " WI " + wi + " had unexpected move stage " + wi.getWiMoveStage(), expectedWiMoveStageEnums.contains(wi.getWiMoveStage()));
		endHibernate();
	}

	/**
	 * Finds the unit facility visit by container digits through the unitFinder bean, then loads it
	 * by the primary key found.
	 */
	private static UnitFacilityVisit getUfvFor(@NotNull String inUnitId, @NotNull Serializable inYardGKey) throws BizViolation {
		UnitFinder finder = (UnitFinder) Roastery.getBean("unitFinder");
		SearchResults results = finder.findUfvInYardByDigits(inUnitId, false);
		LOGGER.debug("UFV for " + inUnitId + " : " + results);
		// This is a Java assert, so the single-match check only runs when assertions are enabled
		// with -ea; otherwise the first found key is loaded without a count check.
		assert 1 == results.getFoundCount();
		return (UnitFacilityVisit) HibernateApi.getInstance().load(UnitFacilityVisit.class,
																				   results.getFoundPrimaryKey());
	}

	/**
	 * Runs one ASH move using the TZ positions and then checks crane state and work-assignment
	 * status in a new session; work instructions are not checked here.
	 */
	private void performAshMove(@NotNull TlsInterblockJobTestData inData, boolean inSetUpForCancel) throws BizViolation {
		startHibernateAtYard1111();
		GeneralN4CodeExtensionResponse response = executeMove(inData.getCarryCheName(),
				inData.getOriginTzPosition(),
				inData.getDestinationTzPosition(),
				inData.getUnitId(),
				inSetUpForCancel,
				ASH_TIMEOUT_SECONDS);
		assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		String codeExtentionResponseResult = (String) response.getResult();
		LOGGER.debug("codeExtentionResponseResult for PICK = " + codeExtentionResponseResult);
		endHibernate();

		startHibernateAtYard1111();
		Che ash = Che.hydrate(inData.getCarryCheGkey());
		String ashLastPos = ash.getCheLastKnownLocPos().getPosSlot();
		// The finish slot is accepted if it equals either the parking block name or the
		// destination; the |= keeps a parking-block match true even when the destination differs.
		boolean endPosOk = inData.getParkingBlockName().equals(ashLastPos);
		endPosOk |= inData.getDestination().equals(ashLastPos);
		assertTrue(String.format("ASH " + inData.getCarryCheGkey() + " positions don't match, expecting %s or %s, got %s", inData.getParkingBlockName(), inData.getDestination(), ashLastPos), endPosOk);
		assertEquals("ASH " + inData.getCarryCheGkey() + " should have job step state IDLE", CheJobStepStateEnum.IDLE, ash.getCheJobStepStateEnum());
		assertEquals("ASH " + inData.getCarryCheGkey() + " should have status WORKING", CheStatusEnum.WORKING, ash.getCheStatusEnum());

		WaStatusEnum expectedWaStatus = inSetUpForCancel ? WaStatusEnum.REJECTED : WaStatusEnum.COMPLETED;
		LOGGER.debug("Looking for WAs in expected state of " + expectedWaStatus + " for " + ash);
		// Same status rule as the ASC check: REJECTED after a cancel setup, COMPLETED otherwise,
		// and only the first assignment found is checked.
		List<WorkAssignment> was = findWAsForChe(ash, expectedWaStatus);
		assertFalse(was.isEmpty());
		WorkAssignment workAssignment = was.get(0);
		if (inSetUpForCancel) {
			assertEquals("Work assignment " + workAssignment.getPrimaryKey() + " is not rejected", WaStatusEnum.REJECTED, workAssignment.getWorkassignmentStatusEnum());
		} else {
			assertEquals("Work assignment " + workAssignment.getPrimaryKey() + " is not complete", WaStatusEnum.COMPLETED, workAssignment.getWorkassignmentStatusEnum());
		}

		endHibernate();
	}


	/**
	 * Re-creates the data-setup extension and runs each reset command in list order within one
	 * session; every call must return OK.
	 */
	public void testDataInitialization() {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		createInitializeDataExtension();
		startHibernateAtYard1111();
		Map<String, Object> params = getNewParmsForYardScope();

		for (String command : RESET_DATA_VALID_COMMANDS) {
			// The same map is reused, so each iteration overwrites "command" while the yard scope
			// entries stay.
			params.put("command", command);
			GeneralN4CodeExtensionResponse response = ArgoExtensionUtils.invokeGeneralN4CodeExtension(SETUP_TEST_DATA_GROOVY, params);
			assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		}
		endHibernate();
	}

	/**
	 * Same pattern as testDataInitialization, for the emulation extension and its commands.
	 */
	public void testEmulationInitialization() {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		createInitializeEmulationExtension();
		startHibernateAtYard1111();
		Map<String, Object> params = getNewParmsForYardScope();

		for (String command : EMULATION_COMMANDS) {
			params.put("command", command);
			GeneralN4CodeExtensionResponse response = ArgoExtensionUtils.invokeGeneralN4CodeExtension(SETUP_EMULATION_GROOVY, params);
			assertTrue(response.hasStatus(ExtensionResponseStatus.OK));
		}
		endHibernate();
	}

	/**
	 * ASH data uses a fixed unit id and forward positions, both set before data.reset() runs in
	 * the same session.
	 */
	private TlsInterblockJobTestData setupAshTestData() throws BizViolation {
		startHibernateAtYard1111();
		TlsInterblockJobTestData data = TlsInterblockJobTestData.getTestData();
		data.setUnitId("TEST8000001");
		setupAshPositions(data, true);
		data.reset();
		endHibernate();
		return data;
	}

	/**
	 * Forward means W09 to W10 and reverse means W10 to W09; the remaining parts "A", "01", "A"
	 * are the same in both directions.
	 */
	private void setupAshPositions(TlsInterblockJobTestData inData, boolean inForward) {
		if (inForward) {
			inData.setOriginParts(new PositionParts(new String[]{"W09", "A", "01", "A"}));
			inData.setDestinationParts(new PositionParts(new String[]{"W10", "A", "01", "A"}));
		} else {
			inData.setOriginParts(new PositionParts(new String[]{"W10", "A", "01", "A"}));
			inData.setDestinationParts(new PositionParts(new String[]{"W09", "A", "01", "A"}));
		}
	}

	/**
	 * ASC data is only fetched and reset, keeping the origin and destination it already holds.
	 */
	private TlsIntrablockJobTestData setupAscTestData() throws BizViolation {
		startHibernateAtYard1111();
		TlsIntrablockJobTestData data = TlsIntrablockJobTestData.getTestData();
		data.reset();
		endHibernate();
		return data;
	}

	/**
	 * Builds yard-scoped parameters and calls the perform-move extension synchronously, returning
	 * its response to the caller for status checks.
	 */
	private static GeneralN4CodeExtensionResponse executeMove(String inCheId, String inOrigin, String inDestination, String inUnitId, boolean inSetUpForCancel, int inTimeout) {
		Map<String, Object> params = getNewParmsForYardScope();
		params.put("cheId", inCheId);
		params.put("originLoc", inOrigin);
		params.put("destLoc", inDestination);
		params.put("containerId", inUnitId);
		// timeoutSecs is added only for cancel setups, as a string, so a cancel ASC move sends
		// "3"; in other calls inTimeout is ignored.
		if (inSetUpForCancel) {
			params.put("timeoutSecs", String.valueOf(inTimeout));
		}
		return ArgoExtensionUtils.invokeGeneralN4CodeExtension(PERFORM_MOVE_GROOVY, params);
	}

	/**
	 * Callback for ASH moves: every payload must be a BaseBusEvent, and the key of the first
	 * WorkAssignment event is stored in the test data.
	 */
	private static EventCallback getAshMoveCallback(TlsInterblockJobTestData inData) {
		return new EventCallback() {
			public void eventReceived(MuleEventContext inContext, Object inComponent) throws Exception {
				MuleMessage message = inContext.getMessage();
				TestCase.assertTrue(message.getPayload() instanceof BaseBusEvent);
				BaseBusEvent inEvent = (BaseBusEvent) message.getPayload();
				// The null check keeps the first recorded key, so later WorkAssignment events do
				// not overwrite it.
				if (inData.getCarryWaGkey() == null && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
					Serializable waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					inData.setCarryWaGkey(waGkey);
				}
			}
		};
	}

	/**
	 * Callback for ASC moves: records the first WorkAssignment key like the ASH callback and also
	 * logs when the carry instruction reaches CARRY_UNDERWAY.
	 */
	private static EventCallback getAscMoveCallback(TlsIntrablockJobTestData inData) {
		return new EventCallback() {
			public void eventReceived(MuleEventContext inContext, Object inComponent) throws Exception {
				MuleMessage message = inContext.getMessage();
				TestCase.assertTrue(message.getPayload() instanceof BaseBusEvent);
				BaseBusEvent inEvent = (BaseBusEvent) message.getPayload();
				if (inData.getCarryWaGkey() == null && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
					Serializable waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					inData.setCarryWaGkey(waGkey);
				}
				// This check runs only when the data already holds a carry WI key; the callback
				// never sets that key, so otherwise nothing is logged.
				if (inData.getCarryWiGkey() != null
						&& WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
						&& inData.getCarryWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					LOGGER.debug("Container was lifted @@@@ ");
				}
			}
		};
	}

	/**
	 * A new map is built on every call, so commands or move parameters put into one map never
	 * carry over to the next call.
	 */
	private static Map<String, Object> getNewParmsForYardScope() {
		Map<String, Object> params = new HashMap<>();
		params.put("operatorId", "OPR1");
		params.put("complexId", "CPX11");
		params.put("facilityId", "FCY111");
		params.put("yardId", "YRD1111");
		return params;
	}

	private void createInitializeDataExtension() {
		startHibernateAtYard1111();
		// Deleting first and then creating makes sure the extension is registered again under
		// SETUP_TEST_DATA_GROOVY; the constant is passed both as its name and as the following
		// argument.
		ExtensionTestUtils.deleteExtension(SETUP_TEST_DATA_GROOVY);
		ExtensionTestUtils.createOrUpdateExtension(ArgoExtensionTypes.GROOVY_WS_CODE_EXTENSION, SETUP_TEST_DATA_GROOVY, SETUP_TEST_DATA_GROOVY);
		endHibernate();
	}

	private void createInitializeEmulationExtension() {
		startHibernateAtYard1111();
		// Same delete-then-create sequence for the emulation extension.
		ExtensionTestUtils.deleteExtension(SETUP_EMULATION_GROOVY);
		ExtensionTestUtils.createOrUpdateExtension(ArgoExtensionTypes.GROOVY_WS_CODE_EXTENSION, SETUP_EMULATION_GROOVY, SETUP_EMULATION_GROOVY);
		endHibernate();
	}

	private void createPerformMoveExtension() {
		startHibernateAtYard1111();
		// Same sequence for the move extension; setUp relies on it before every test.
		ExtensionTestUtils.deleteExtension(PERFORM_MOVE_GROOVY);
		ExtensionTestUtils.createOrUpdateExtension(ArgoExtensionTypes.GROOVY_WS_CODE_EXTENSION, PERFORM_MOVE_GROOVY, PERFORM_MOVE_GROOVY);
		endHibernate();
	}

	/**
	 * Wraps the control finder so callers can ask for assignments of one CHE in a single status.
	 */
	public List<WorkAssignment> findWAsForChe(@NotNull Che inChe, @NotNull WaStatusEnum inWaStatusEnum) throws BizViolation {
		return getControlFinder().findWorkAssignmentForChe(inChe, new WaStatusEnum[] {inWaStatusEnum});
	}

	/**
	 * Commands run in this order in testDataInitialization, CHE reset first and move-data reset
	 * second.
	 */
	private static final List<String> RESET_DATA_VALID_COMMANDS =
			Arrays.asList(
					"reset-ches",
					"reset-ches-move-data"
			);

	private static final List<String> EMULATION_COMMANDS =
			Arrays.asList(
					"reset-emulation"
			);

	/**
	 * Both timeouts are 3 seconds and are sent to the extension only on cancel setups.
	 */
	private static final int ASH_TIMEOUT_SECONDS = 3;
	private static final int ASC_TIMEOUT_SECONDS = 3;
	/**
	 * Model id passed to changeModelForYard1111 in setUp.
	 */
	private static final String YARD_MODEL = "57951";
	private static final String SETUP_EMULATION_GROOVY = "TlsEmulationManager";
	private static final String SETUP_TEST_DATA_GROOVY = "TlsSetupTestData";
	/**
	 * Extension name that executeMove invokes and that createPerformMoveExtension registers.
	 */
	private static final String PERFORM_MOVE_GROOVY = "TlsPerfTestMoves";
	private static final Logger LOGGER = Logger.getLogger(TlsPerfWebServiceSaTestSuite.class);
}
