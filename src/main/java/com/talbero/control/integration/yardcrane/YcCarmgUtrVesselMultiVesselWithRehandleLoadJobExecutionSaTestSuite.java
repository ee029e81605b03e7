package com.talbero.control.integration.yardcrane;

import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.data.yc.YcTranstainerMultiVesselLoadTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Ignore;
import org.mule.api.MuleMessage;

/**
 * Execution test of multi-vessel load jobs with a rehandle move.
 */
@Ignore
public class YcCarmgUtrVesselMultiVesselWithRehandleLoadJobExecutionSaTestSuite extends YcSchedulerIntegrationTestCase {

	public YcCarmgUtrVesselMultiVesselWithRehandleLoadJobExecutionSaTestSuite(String inS) {
		super(inS);
	}

	protected void setUp() throws Exception {
		super.setUp();
		ControlTestUtils.restartJmsPollingThreads();
	}

	protected String getYardModelCode() {
		return YARD_MODEL_CODE;
	}

	/**
	 * Order matters here. Test data and checklist are reset before the callback is attached, so no
	 * event is matched against stale state. The finally block detaches the callback even when
	 * execution throws. The checks run only after that, so events raised while checking are not
	 * evaluated.
	 */
	public void fixmetestVesselLoadJob() throws Exception {
		failIfNoYcEci();

		resetTestData();

		_timer.reportInterval("Start Execution Timer", true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setActive(true);
		muleComponent.setEventCallback(this);
		try {
			executeVesselLoad();
		} finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}

		// Assertions
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();

		checkChes();
		checkEcEvents();
		checkAscTransportOrders();
		checkAscCommandQueue();
	}

	/**
	 * Each of the three carry work instructions must have reached CARRY_UNDERWAY, the stage
	 * moveUtrOutOfTransferPoint advances them to from PLANNED. The move history CHE fields are
	 * then checked in a separate session.
	 */
	private void checkWorkInstructions() {
		startHibernateWithEciUser();
		WorkInstruction wi = WorkInstruction.hydrate(_data.getCarryWiGkey());
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
		wi = WorkInstruction.hydrate(_data.getCarryWi2Gkey());
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
		wi = WorkInstruction.hydrate(_data.getCarryWi3Gkey());
		assertEquals(WiMoveStageEnum.CARRY_UNDERWAY, wi.getWiMoveStage());
		endHibernate();
		assertWiMvhsCheIdFields();
	}

	/**
	 * Every work instruction's move history must name the same fetch and put CHE. Its carry CHE
	 * must be the UTR that was dispatched to that instruction.
	 */
	private void assertWiMvhsCheIdFields() {
		startHibernateWithEciUser();
		WorkInstruction wi = WorkInstruction.hydrate(_data.getCarryWiGkey());
		assertMoveHistoryCheId(wi, _data.getFetchCheName(), _data.getCarryCheName(), _data.getPutCheName());
		wi = WorkInstruction.hydrate(_data.getCarryWi2Gkey());
		assertMoveHistoryCheId(wi, _data.getFetchCheName(), _data.getCarryCheName2(), _data.getPutCheName());
		wi = WorkInstruction.hydrate(_data.getCarryWi3Gkey());
		assertMoveHistoryCheId(wi, _data.getFetchCheName(), _data.getCarryCheName3(), _data.getPutCheName());
		endHibernate();
	}

	/**
	 * For each of the three unit visits, requires a known last position whose slot differs from
	 * that unit's origin slot.
	 */
	private void checkUnitFacilityVisit() {
		startHibernateWithEciUser();
		UnitFacilityVisit ufv = _data.getUfv();
		LocPosition ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
		if (ufvLastKnownPosition == null) {
			fail(String.format("null last known position for UFV(%s)", ufv));
			return;
		}
		Assert.assertNotEquals(_data.getOrigin(), ufvLastKnownPosition.getPosSlot());
		ufv = _data.getUfv2();
		ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
		if (ufvLastKnownPosition == null) {
			fail(String.format("null last known position for UFV(%s)", ufv));
			return;
		}
		Assert.assertNotEquals(_data.getOrigin2(), ufvLastKnownPosition.getPosSlot());
		ufv = _data.getUfv3();
		ufvLastKnownPosition = ufv.getUfvLastKnownPosition();
		if (ufvLastKnownPosition == null) {
			fail(String.format("null last known position for UFV(%s)", ufv));
			return;
		}
		Assert.assertNotEquals(_data.getOrigin3(), ufvLastKnownPosition.getPosSlot());
		endHibernate();
	}

	/**
	 * The ASC must end idle after its last fetch. Every UTR must be in TOSHIPTODROPCNTR, the job
	 * step moveUtrOutOfTransferPoint sets.
	 */
	private void checkChes() {
		startHibernateWithEciUser();
		assertEquals(CheJobStepStateEnum.IDLE, _data.getFetchChe().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.TOSHIPTODROPCNTR, _data.getCarryChe().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.TOSHIPTODROPCNTR, _data.getCarryChe2().getCheJobStepStateEnum());
		assertEquals(CheJobStepStateEnum.TOSHIPTODROPCNTR, _data.getCarryChe3().getCheJobStepStateEnum());
		endHibernate();
	}

	/**
	 * Runs inside one session because the helper methods load work assignments. The rehandle is
	 * checked against unit 2, the same unit handleFetchEvent ties to the rehandle work assignment.
	 * Each UTR work assignment must carry the TVDR event registered by moveUtrOutOfTransferPoint.
	 */
	private void checkEcEvents() {
		startHibernateWithEciUser();
		checkAscContainerMoveEventsForRehandle(_data.getFetchCheName(), _ascRehandleWaGkey, _data.getUnitId2());
		checkAscContainerMoveEvents(_data.getFetchCheName(), _ascMove1WaGkey, _data.getUnitId());
		checkAscContainerMoveEvents(_data.getFetchCheName(), _ascMove2WaGkey, _data.getUnitId2());
		checkAscContainerMoveEvents(_data.getFetchCheName(), _ascMove3WaGkey, _data.getUnitId3());
		assertEcEvent(_data.getCarryCheName(), "TVDR", _utr1WaGkey, _data.getUnitId(), true);
		assertEcEvent(_data.getCarryCheName2(), "TVDR", _utr2WaGkey, _data.getUnitId2(), true);
		assertEcEvent(_data.getCarryCheName3(), "TVDR", _utr3WaGkey, _data.getUnitId3(), true);
		reportUncheckedEcEvents(_data.getUnitId());
		reportUncheckedEcEvents(_data.getUnitId2());
		reportUncheckedEcEvents(_data.getUnitId3());
		endHibernate();
	}

	/**
	 * Expects an open session, since the work assignment is loaded through _hibernateApi; the
	 * caller opens it. First rejects any non-rehandle work assignment. Then it requires the DSPT,
	 * ERTP, LRTP and CMPL events for that CHE, work assignment and unit, followed by an IDLE event
	 * with no work assignment or unit.
	 */
	protected void checkAscContainerMoveEventsForRehandle(String inCheName, Serializable inWaGkey, String inUnitId) {
		List<String> events = new ArrayList<>();
		WorkAssignment wa = (WorkAssignment) _hibernateApi.load(WorkAssignment.class, inWaGkey);
		assertTrue("Should only be called for rehandle WA", WaMovePurposeEnum.REHANDLE.equals(wa.getWorkassignmentMovePurposeEnum()));

		events.addAll(Arrays.asList("DSPT", "ERTP", "LRTP", "CMPL"));

		for (String eventId : events) {
			assertEcEvent(inCheName, eventId, inWaGkey, inUnitId, true);
		}
		// Assert Idle
		assertEcEvent(inCheName, "IDLE", null, null, true);

		LOGGER.info("checkAscContainerMoveEventsForRehandle(" + inWaGkey + ", " + inCheName + ", " + inUnitId + "): " + events);

	}

	/**
	 * Only the first ASC fetch move is checked here, with the origin position in ECS format passed
	 * for both position arguments.
	 */
	private void checkAscTransportOrders() throws BizViolation {
		getEciAssertionHelper().assertAscOrderCompleted(
				_ascMove1WaGkey,
				_data.getFetchCheName(),
				_data.getUnitId(),
				_data.getOriginPositionEcsFormat(),
				_data.getOriginPositionEcsFormat(),
				null);
	}

	/**
	 * Same scope as checkAscTransportOrders, but asserted against the ASC command queue.
	 */
	private void checkAscCommandQueue() throws BizViolation {
		getEciAssertionHelper().assertAscCommandCompleted(
				_ascMove1WaGkey,
				_data.getFetchCheName(),
				_data.getUnitId(),
				_data.getOriginPositionEcsFormat(),
				_data.getOriginPositionEcsFormat());
	}

	/**
	 * The rehandle and all three fetch work assignments must be COMPLETED.
	 */
	private void checkWorkAssignments() {
		startHibernateWithEciUser();
		WorkAssignment ascWa = WorkAssignment.hydrate(_ascRehandleWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, ascWa.getWorkassignmentStatusEnum());
		ascWa = WorkAssignment.hydrate(_ascMove1WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, ascWa.getWorkassignmentStatusEnum());
		ascWa = WorkAssignment.hydrate(_ascMove2WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, ascWa.getWorkassignmentStatusEnum());
		ascWa = WorkAssignment.hydrate(_ascMove3WaGkey);
		assertEquals(WaStatusEnum.COMPLETED, ascWa.getWorkassignmentStatusEnum());
		endHibernate();
	}

	/**
	 * The step order is the scenario. The UTRs are bound to their carry instructions first, and
	 * the first scheduler and dispatcher pass must send the ASC to a rehandle. Only after that
	 * completes does each UTR in turn arrive at the transfer point. Before each arrival the
	 * dispatcher must leave the ASC without an active work assignment; after it, the ASC must be
	 * dispatched. The test then waits for that fetch's COMPLETED checklist item before moving the
	 * UTR out.
	 */
	protected void executeVesselLoad() throws Exception {
		_utr1WaGkey = dispatchUtrDirectlyToJob((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey());
		_utr2WaGkey = dispatchUtrDirectlyToJob(_data.getCarryWi2Gkey(), _data.getCarryChe2Gkey());
		_utr3WaGkey = dispatchUtrDirectlyToJob(_data.getCarryWi3Gkey(), _data.getCarryChe3Gkey());
		checkUtrActiveWorkAssignmentForLoadMove((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey());
		checkUtrActiveWorkAssignmentForLoadMove(_data.getCarryWi2Gkey(), _data.getCarryChe2Gkey());
		checkUtrActiveWorkAssignmentForLoadMove(_data.getCarryWi3Gkey(), _data.getCarryChe3Gkey());

		startHibernateWithEciUser();
		_data.getFetchChe().getCheLastKnownLocPos();
		_data.getCarryChe().getCheLastKnownLocPos();
		_data.getCarryChe2().getCheLastKnownLocPos();
		_data.getCarryChe3().getCheLastKnownLocPos();
		endHibernate();

		runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);

		ISolveStatusEvent cheDispatcherRes = runCheDispatcher();
		// The rehandle gkey must be stored before waiting, because handleFetchEvent only marks
		// ASC_REHANDLE items for events whose key equals this field.
		_ascRehandleWaGkey = assertAscIsDispatchedToRehandle();
		waitForCheckListItem(LoadJobCheckListItem.ASC_REHANDLE_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
		cheDispatcherRes = runCheDispatcher();
		// No UTR has reached the transfer point yet, and the ASC is expected to stay without an
		// active work assignment.
		assertAscIsNotDispatched();
		arriveUtrAtTransferPointForWi((Long) _data.getCarryWiGkey(), (Long) _data.getCarryCheGkey());
		cheDispatcherRes = runCheDispatcher();
		// Stored before the wait so events for this fetch can be matched to the JOB1 checklist
		// items.
		_ascMove1WaGkey = assertAscIsDispatched();
		runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOB1_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		moveUtrOutOfTransferPoint((Long) _data.getCarryWiGkey());

		// Same cycle for the second UTR and its instruction.
		runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
		cheDispatcherRes = runCheDispatcher();
		assertAscIsNotDispatched();
		arriveUtrAtTransferPointForWi(_data.getCarryWi2Gkey(), _data.getCarryChe2Gkey());
		cheDispatcherRes = runCheDispatcher();
		_ascMove2WaGkey = assertAscIsDispatched();
		waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOB2_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		moveUtrOutOfTransferPoint(_data.getCarryWi2Gkey());

		// Same cycle for the third UTR and its instruction.
		runCarmgSchedulerForBlocks(getAscBlocksToSchedule(), MAX_TESTCOMPLETION_TIME_SECS);
		cheDispatcherRes = runCheDispatcher();
		assertAscIsNotDispatched();
		arriveUtrAtTransferPointForWi(_data.getCarryWi3Gkey(), _data.getCarryChe3Gkey());
		cheDispatcherRes = runCheDispatcher();
		_ascMove3WaGkey = assertAscIsDispatched();
		waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOB3_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		moveUtrOutOfTransferPoint(_data.getCarryWi3Gkey());
	}

	/**
	 * Binds the UTR to the instruction without the dispatcher. A new work assignment is created
	 * for the CHE with UNKNOWN status and purpose, set as the instruction's ITV work assignment,
	 * and the dispatch fields are updated for that CHE. The gkey is read right after creation and
	 * returned after the session ends, for later event matching and EC event checks.
	 */
	protected Long dispatchUtrDirectlyToJob(Long inWiGkey, Long inUtrCheGkey) {
		Long utrWaGkey = null;
		startHibernateWithEciUser();
		try {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			Che utrChe = Che.hydrate(inUtrCheGkey);

			WorkAssignment utrWa = null;
			utrWa = WorkAssignment.create(utrChe);
			utrWa.setWorkassignmentStatusEnum(WaStatusEnum.UNKNOWN);
			utrWa.setWorkassignmentMovePurposeEnum(WaMovePurposeEnum.UNKNOWN);
			utrWaGkey = utrWa.getWorkassignmentGkey();
			wi.updateWiItvWorkAssignment(utrWa);
			getControlDispatcher().updateWorkInstructionDispatchFields(wi, utrChe, null);
		}  finally{
			endHibernate();
		}
		return utrWaGkey;
	}

	/**
	 * Simulates arrival. The UTR's last known position becomes a yard position at the origin
	 * transfer zone position, sized by the unit's basic length, with job step ATROWTOCOLLECTCNTR
	 * and a transition time of now. Any exception is logged and fails the test, and the session is
	 * ended in every case.
	 */
	protected void arriveUtrAtTransferPointForWi(Long inWiGkey, Long inUtrCheGkey) {
		startHibernateWithEciUser();
		try {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			Che utrChe = Che.hydrate(inUtrCheGkey);
			LocPosition tpLocPosition = LocPosition.createYardPosition(
					_data.getUyv().getUyvYard(),
					_data.getOriginTzPosition(),
					null,
					wi.getWiUfv().getBasicLength(),
					true);
			assertNotNull("Unable to execute arriveUtrAtTransferPointForWi() - unable to create LocPos for the TZ", tpLocPosition);
			utrChe.setCheLastKnownLocPos(tpLocPosition);
			utrChe.setCheJobStepStateEnum(CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
			utrChe.setCheLastJobstepTransition(new Date());

		} catch (Exception e) {
			LOGGER.error("Exception caught advancing UTR to TP", e);
			fail();
			return;
		} finally {
			endHibernate();
		}
	}

	/**
	 * Confirms dispatchUtrDirectlyToJob took effect: the instruction's ITV work assignment must
	 * belong to the given UTR.
	 */
	protected void checkUtrActiveWorkAssignmentForLoadMove(Long inWiGkey, Long inUtrCheGkey) {
		startHibernateWithEciUser();
		try {
			WorkInstruction wi = WorkInstruction.hydrate(inWiGkey);
			Che utrChe = Che.hydrate(inUtrCheGkey);
			WorkAssignment wa = wi.getWiItvWorkAssignment();
			assertEquals("WorkInstruction should be assigned to UTR", utrChe, wa.getWorkassignmentChe());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Passes only when the finder returns no active work assignment for the ASC. A lookup
	 * exception is logged and fails the test.
	 */
	protected void assertAscIsNotDispatched() {
		startHibernateWithEciUser();
		try {
			Che asc = _data.getFetchChe();
			WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(asc);
			assertNull("Should be no WA for the ASC", wa);
		} catch (Exception e) {
			LOGGER.error("Failure to get WA", e);
			fail();
		} finally {
			endHibernate();
		}
	}

	/**
	 * Builds on assertAscIsDispatched, which ends its own session, then opens a new one to check
	 * that the move purpose is REHANDLE.
	 */
	protected Long assertAscIsDispatchedToRehandle() {
		Long waGkey = assertAscIsDispatched();
		startHibernateWithEciUser();
		try {
			WorkAssignment wa = WorkAssignment.hydrate(waGkey);
			assertEquals("Should be a rehandle move", WaMovePurposeEnum.REHANDLE, wa.getWorkassignmentMovePurposeEnum());
		} finally {
			endHibernate();
		}
		return waGkey;
	}

	/**
	 * Returns the gkey of the ASC's active work assignment. A missing assignment or a lookup
	 * exception fails the test, and the final check covers a work assignment without a gkey.
	 */
	protected Long assertAscIsDispatched() {
		Long waGkey = null;
		startHibernateWithEciUser();
		try {
			Che asc = _data.getFetchChe();
			WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(asc);
			assertNotNull("Should be a dispatched WA for ASC", wa);
			LOGGER.debug("ASC dispatched to " + wa.describeWa());
			waGkey = wa.getWorkassignmentGkey();
		} catch (Exception e) {
			LOGGER.error("Failure to get WA", e);
			fail();
		} finally {
			endHibernate();
		}
		assertNotNull("ASC WA gkey should not be null", waGkey);
		return waGkey;
	}

	/**
	 * Simulates the UTR leaving the transfer point with its unit. Each advance names the allowed
	 * starting states: the instruction goes from PLANNED to CARRY_UNDERWAY and the work assignment
	 * from SENT to ACCEPTED. The CHE goes from either ATROWTOCOLLECTCNTR or ATSHIPTOCOLLECTCNTR to
	 * TOSHIPTODROPCNTR.
	 */
	protected void moveUtrOutOfTransferPoint(Long inUtrWiGkey) {
		startHibernateWithEciUser();
		try {
			WorkInstruction utrWi = WorkInstruction.hydrate(inUtrWiGkey);
			WorkAssignment utrWa = utrWi.getWiItvWorkAssignment();
			Che utrChe = utrWa.getWorkassignmentChe();

			getControlManager().advanceWiMoveStage(utrWi,
					WiMoveStageEnum.PLANNED, WiMoveStageEnum.CARRY_UNDERWAY);
			getControlManager().updateHistoryChesForCarryOnly(utrWi, utrWa.getWorkassignmentChe());

			getControlManager().advanceWorkAssignmentStatus(utrWa, WaStatusEnum.SENT, WaStatusEnum.ACCEPTED);
			utrChe.setCheLastTime(ArgoUtils.timeNow());
			getControlManager().advanceCheJobStepState(utrChe,
					Arrays.asList(CheJobStepStateEnum.ATROWTOCOLLECTCNTR,
							CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR),
					CheJobStepStateEnum.TOSHIPTODROPCNTR);
			// The TVDR event is registered with the UTR's work assignment, which checkEcEvents
			// later asserts. The transfer point occupancy end is registered only when the CHE has
			// a known position.
			String ecEventName = "TVDR";
			LocPosition locPos = utrChe.getCheLastKnownLocPos();
			getControlManager().registerEcEvent(ecEventName, new Date(), utrWa, locPos);
			if (locPos != null) {
				getControlManager().registerTpOccupancyEnd(locPos, utrChe, ecEventName);
			}
		} catch (Exception e) {
			LOGGER.error("Error moving UTR out of TP" + e);
			fail();
		}finally {
			endHibernate();
		}
	}

	protected boolean allowUseOfOtimizationExtensions() {
		return false;
	}

	/**
	 * Schedules a single block, the origin ASC block, given by its gkey.
	 */
	protected List<Serializable> getAscBlocksToSchedule() {
		startHibernateWithEciUser();
		try {
			StackBlock ascBlock = YardTestUtils.findStackBlock(_data.getOriginAscBlockName());
			return Arrays.asList((Serializable) ascBlock.getAbnGkey());
		} finally {
			endHibernate();
		}
	}

	protected Long getAhtPoolToSchedule() {
		return null; // no AHT necessary in this test case
	}

	/**
	 * Checklist states per ASC work assignment: three fetch jobs and the rehandle, each with
	 * DISPATCHED through COMPLETED. handleFetchEvent passes the INITIALIZED to COMPLETED items to
	 * markCheckListWaStatusChange, and executeVesselLoad waits on the COMPLETED ones.
	 */
	protected enum LoadJobCheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		ASC_FETCH_JOB1_DISPATCHED,
		ASC_FETCH_JOB1_INITIALIZED,
		ASC_FETCH_JOB1_SENT,
		ASC_FETCH_JOB1_ACCEPTED,
		ASC_FETCH_JOB1_COMPLETED,
		ASC_FETCH_JOB2_DISPATCHED,
		ASC_FETCH_JOB2_INITIALIZED,
		ASC_FETCH_JOB2_SENT,
		ASC_FETCH_JOB2_ACCEPTED,
		ASC_FETCH_JOB2_COMPLETED,
		ASC_FETCH_JOB3_DISPATCHED,
		ASC_FETCH_JOB3_INITIALIZED,
		ASC_FETCH_JOB3_SENT,
		ASC_FETCH_JOB3_ACCEPTED,
		ASC_FETCH_JOB3_COMPLETED,
		ASC_REHANDLE_DISPATCHED,
		ASC_REHANDLE_INITIALIZED,
		ASC_REHANDLE_SENT,
		ASC_REHANDLE_ACCEPTED,
		ASC_REHANDLE_COMPLETED
	}

	/**
	 * Registers all twenty enum items as the checklist.
	 */
	@Override
	protected BaseAutoJobExecutionTestCase.ICheckListItem[] getCheckListItemValues() {
		return LoadJobCheckListItem.values();
	}

	/**
	 * Called for bus events while this test is the Mule component's callback. The payload is cast
	 * to BaseBusEvent, so any other payload type throws ClassCastException. Events not tied to
	 * this test are dropped after logging; the rest go to handleFetchEvent with their primary key
	 * field value.
	 */
	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();

		LOGGER.debug(
				"EventType[" + inEvent.getEventType() + "] " +
						"CorrelationId[" + inMessage.getCorrelationId() + "] " +
		        "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

		if (!isEventOfInterest(inEvent)) {
			return;
		}

		handleFetchEvent(inEvent.getFieldValue(inEvent.getPrimaryKeyField()), inEvent);
	}

	/**
	 * Matches the event's primary key field value against the four ASC work assignment gkeys. A
	 * field not yet set in executeVesselLoad is null and never matches. UTR work assignment events
	 * reach here but match no branch. The rehandle maps to unit 2, as in checkEcEvents.
	 */
	protected void handleFetchEvent(Object inPrimaryKey, BaseBusEvent inEvent) {
		// Fetch and rehandle jobs
		if (_ascMove1WaGkey != null && _ascMove1WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId(),
					LoadJobCheckListItem.ASC_FETCH_JOB1_INITIALIZED, LoadJobCheckListItem.ASC_FETCH_JOB1_SENT,
					LoadJobCheckListItem.ASC_FETCH_JOB1_ACCEPTED, LoadJobCheckListItem.ASC_FETCH_JOB1_COMPLETED);
		} else if (_ascMove2WaGkey != null && _ascMove2WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId2(),
					LoadJobCheckListItem.ASC_FETCH_JOB2_INITIALIZED, LoadJobCheckListItem.ASC_FETCH_JOB2_SENT,
					LoadJobCheckListItem.ASC_FETCH_JOB2_ACCEPTED, LoadJobCheckListItem.ASC_FETCH_JOB2_COMPLETED);
		} else if (_ascMove3WaGkey != null && _ascMove3WaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId3(),
					LoadJobCheckListItem.ASC_FETCH_JOB3_INITIALIZED, LoadJobCheckListItem.ASC_FETCH_JOB3_SENT,
					LoadJobCheckListItem.ASC_FETCH_JOB3_ACCEPTED, LoadJobCheckListItem.ASC_FETCH_JOB3_COMPLETED);
        } else if (_ascRehandleWaGkey != null && _ascRehandleWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId2(),
					LoadJobCheckListItem.ASC_REHANDLE_INITIALIZED, LoadJobCheckListItem.ASC_REHANDLE_SENT,
					LoadJobCheckListItem.ASC_REHANDLE_ACCEPTED, LoadJobCheckListItem.ASC_REHANDLE_COMPLETED);
        }
	}

	/**
	 * checks if the event is of interest
	 * @return true if inEvent concerns one of the test's work assignments, CHEs or units
	 */
	private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
		// Work assignment events must match one of the seven stored gkeys; fields still null never
		// equal the key. CHE events must match one of the four test CHEs. When nothing matched,
		// the event is still kept if isEventForTestUnit ties it to one of the three unit visits.
		boolean isOfInterest = false;
		if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			// work assignment entity event
			Serializable waGkey = inEvent.getEntityPrimaryKey();
			assert waGkey != null;
			isOfInterest = waGkey.equals(_ascMove1WaGkey)
					|| waGkey.equals(_ascMove2WaGkey)
					|| waGkey.equals(_ascMove3WaGkey)
					|| waGkey.equals(_ascRehandleWaGkey)
					|| waGkey.equals(_utr1WaGkey)
					|| waGkey.equals(_utr2WaGkey)
					|| waGkey.equals(_utr3WaGkey);
		} else if ("Che".equals(inEvent.getPrimaryEntityName())) {
			isOfInterest = _data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
			       _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
			       _data.getCarryChe2Gkey().equals(inEvent.getEntityPrimaryKey()) ||
			       _data.getCarryChe3Gkey().equals(inEvent.getEntityPrimaryKey());
		}
		return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey(), _data.getUyvGkey2(), _data.getUyvGkey3());
	}

	/**
	 * Runs before the event callback is attached. It reloads and resets the shared test data,
	 * clears the checklist and sets the decoupled operations EC parameter to false, all in one
	 * session.
	 */
	protected void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		_data = YcTranstainerMultiVesselLoadTestData.getVesselLoadJobTestData();
		_data.reset();
		resetCheckList();
		ControlTestUtils.createOrUpdateDecoupledOperationsEcParameter(false);
		endHibernate();
	}

	/**
	 * Shared test fixture, replaced on each resetTestData.
	 */
	protected YcTranstainerMultiVesselLoadTestData _data;
	/**
	 * Work assignment gkeys captured during executeVesselLoad. They are null until set, and are
	 * read by the event filter, handleFetchEvent and the final checks.
	 */
	private Long                  _ascRehandleWaGkey;
	private Long                  _ascMove1WaGkey;
	private Long                  _ascMove2WaGkey;
	private Long                  _ascMove3WaGkey;
	private Long                  _utr1WaGkey;
	private Long                  _utr2WaGkey;
	private Long                  _utr3WaGkey;

	// ----------------------------------------------------------------------
	// Constants
	// ----------------------------------------------------------------------
	private static final String YARD_MODEL_CODE = "62958G";
	/**
	 * Timeout in seconds for each scheduler run and each checklist wait.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

    private static final Logger LOGGER = Logger.getLogger(YcCarmgUtrVesselMultiVesselWithRehandleLoadJobExecutionSaTestSuite.class);
}
