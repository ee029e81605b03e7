/*
 * Checks one container's move between yard blocks, out to an X-ray position and back to its origin
 * slot, by watching bus events and then asserting the stored results. evaluateEventChecklist
 * records work-assignment gkeys in the order they are dispatched: the first and later jobs on the
 * fetch CHE, then the first, second and later jobs on the carry CHE. Those gkeys start at -1L, and
 * every later event match and verification lookup uses them. performTestScenario waits on
 * checklist items and replans the carry work instruction back to its origin between AGV jobs.
 * verifyTestOutcome then checks the work assignments, work instructions, unit visit, CHEs, EC
 * events and autoDb records. setTestData must run before events arrive, because it resets the
 * checklist and may be called only once.
 */
package com.talbero.control.integration.autodb;

import com.google.common.base.Preconditions;
import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicXrayJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.spatial.business.model.AbstractBin;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * SA only test suite for performing basic inter-block operations to XRay.
 */
public class BasicXrayJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

	/**
	 * The suite will wait for up to this many seconds for any fetch/dispatch ecs events to be received.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

	/**
	 * @param inTestName
	 */
	public BasicXrayJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * The one/only test in this class.
	 */
	public void testInterBlockJobExecutionToXray() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		// resetTestData ends by calling setTestData, which asserts that _data is still null, so
		// this set-up works only once per instance.
		resetTestData();
		assertScenarioWithMuleAndSchedulingAndDispatching();
	}

	/**
	 * After the usual Job1 operation, the container is xray-ed and then the moved back to the originating position.
	 * @throws BizViolation
	 */
	@Override
	protected void performTestScenario() throws BizViolation {
		// wait for ASC order 2 to go to AGV and JOB 2 to that AGV to complete
		waitForCheckListItem(CheckListItem.LADEN_JOB2_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		// The waits that follow, for the return AGV job and the acknowledged return ASC order,
		// rely on this replan sending the carry work instruction back to the origin slot.
		replanXrayedCntrBackToOrigin();
		// wait for the return move of the Xrayed container by the AGV
		waitForCheckListItem(CheckListItem.LADEN_JOB3_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		// wait for the ASC order returning the container to complete and be acknowledged
		waitForCheckListItem(CheckListItem.JOB4_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

		// Deregister this listener.
		EventBusTestUtils.getTestComponent().removeEventCallback(this);

		// Ends the timer that setTestData started; the listener has already been removed, so no
		// late event can mark items while the checklist is reported.
		_timer.reportTotalInterval("End Execution Timer");
		reportAndAssertCheckList();
	}

	@Override
	protected void verifyTestOutcome() throws BizViolation {
		checkWorkAssignments();
		checkWorkInstructions();
		checkUnitFacilityVisit();

		// setTestData sets _standAlone to false, so CHE idle states are checked only if something
		// sets it back to true after that call.
		if (_standAlone) {
			checkChes();
		}
		checkEcEvents();

		checkAutoDbAscOrders();
		checkAutoDbAscCommands();
		checkAutoDbAgvOrders();
		checkAutoDbAgvCommands();

		checkAutoDbWorkInstructionStatus();
	}

	/**
	 * Loads the shared test data, resets it and installs it within one ECI-user Hibernate session.
	 */
	private void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		BasicXrayJobTestData data = BasicXrayJobTestData.getTestData();
		data.reset();
		setTestData(data);
		endHibernate();
	}

	@Override
	@NotNull
	protected ICheckListItem[] getCheckListItemValues() {
		// Returns every CheckListItem constant as the checklist this suite tracks.
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		// Assumes every payload is a BaseBusEvent; any other payload type throws
		// ClassCastException here.
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

		// No processing for events that are not related to this test
		if (!isEventOfInterest(inEvent)) {
			return;
		}

		// Record the generated WA gkeys
		if (_data.getFetchCheGkey() != null && _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			// The first dispatch to the fetch CHE, while the gkey is still -1L, is job 1 (origin
			// to transfer zone); any later one is job 4, the return. The cast requires the field
			// to hold a Long.
			if (((Long) _fetchAscWorkAssignmentGkey).longValue() == -1L) { // if being assigned the first time set job 1
				_fetchAscWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.JOB1_DISPATCHED_TO_ASC, _data.getUnitId());
			} else {
				// otherwise set job 4, return to origin
				_putAscWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.JOB4_DISPATCHED_TO_ASC, _data.getUnitId());
			}
		}
		// AGV dispatches are classified by arrival order: the first is the unladen job 2, the
		// second the laden job 2, and every further one is job 3, the return move.
		if (_data.getCarryCheGkey() != null && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
			if (_unladenAgvWorkAssignmentGkey.equals(-1L)) {
				_unladenAgvWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.UNLADEN_JOB2_DISPATCHED_TO_AGV, _data.getUnitId());
			} else if (_ladenAgvWorkAssignmentGkey.equals(-1L)) {
				_ladenAgvWorkAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.LADEN_JOB2_DISPATCHED_TO_AGV, _data.getUnitId());
			} else { // third job to AGV, this is for the return move
				_ladenAgvWorkAssignmentGkey2  = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.LADEN_JOB3_DISPATCHED_TO_AGV, _data.getUnitId());
			}
		}

		// Ignore WI events that are not Initiate Carry events.
		// If there is an ASC WA and a matching CARRY_UNDERWAY WI event, mark either the lift event.
		ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
		// Only CARRY_UNDERWAY work-instruction events count as lifts. The WI's work-assignment
		// field ties the lift to job 1 or job 4, and the WI gkey is kept for the hydrate calls
		// made during verification.
		if (wiVao != null && (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)))) {
			if (_fetchAscWorkAssignmentGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
				_fetchWorkInstructionGkey = wiVao.getEntityPrimaryKey();
				markCheckListItem(CheckListItem.JOB1_LIFTED, _data.getUnitId());
			}
			// Until job 4 is dispatched, _putAscWorkAssignmentGkey is still -1L, so this branch
			// matches only a WI whose assignment field equals -1L.
			if (_putAscWorkAssignmentGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
				_putWorkInstructionGkey = wiVao.getEntityPrimaryKey();
				markCheckListItem(CheckListItem.JOB4_LIFTED, _data.getUnitId());
			}
		}
		if (BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.getName().equals(inEvent.getEventType())) {
			// For transfer-zone events the event's own primary key is the ASC work-assignment gkey
			// compared below.
			Object eventPrimaryKeyField = inEvent.getFieldValue(inEvent.getPrimaryKeyField());
			assert eventPrimaryKeyField != null : "primary field name missing from event";
			if (eventPrimaryKeyField.equals(_fetchAscWorkAssignmentGkey)) {
				markCheckListItem(CheckListItem.JOB1_ASC_AT_TZ, _data.getUnitId());
			}
			if (eventPrimaryKeyField.equals(_putAscWorkAssignmentGkey)) {
				markCheckListItem(CheckListItem.JOB4_ASC_AT_TZ, _data.getUnitId());
			}
		}
		// Arrival depends on the phase. While only the unladen AGV WA is known, ATROWTOCOLLECTCNTR
		// marks the unladen arrival; once the laden WA is known, ATROWTODROPCNTR marks the laden
		// arrival. Because of the else-if, one event marks at most one of these.
		if (!(_unladenAgvWorkAssignmentGkey.equals(-1L)) && _ladenAgvWorkAssignmentGkey.equals(-1L) &&
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
			markCheckListItem(CheckListItem.UNLADEN_JOB2_ARRIVED, _data.getUnitId());
		} else if (!(_ladenAgvWorkAssignmentGkey.equals(-1L)) &&
				CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
			markCheckListItem(CheckListItem.LADEN_JOB2_ARRIVED, _data.getUnitId());
		}
		// Each captured gkey routes status events for its own work assignment to that job's
		// initialized, sent, accepted and completed items. Before a gkey is captured it is -1L and
		// matches no real key.
		if (_fetchAscWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.JOB1_INITIALIZED, CheckListItem.JOB1_SENT, CheckListItem.JOB1_ACCEPTED, CheckListItem.JOB1_COMPLETED);
		}
		if (_unladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.UNLADEN_JOB2_INITIALIZED, CheckListItem.UNLADEN_JOB2_SENT, CheckListItem.UNLADEN_JOB2_ACCEPTED, CheckListItem.UNLADEN_JOB2_COMPLETED);
		}
		if (_ladenAgvWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.LADEN_JOB2_INITIALIZED, CheckListItem.LADEN_JOB2_SENT, CheckListItem.LADEN_JOB2_ACCEPTED, CheckListItem.LADEN_JOB2_COMPLETED);
		}
		if (_ladenAgvWorkAssignmentGkey2.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.LADEN_JOB3_INITIALIZED, CheckListItem.LADEN_JOB3_SENT, CheckListItem.LADEN_JOB3_ACCEPTED, CheckListItem.LADEN_JOB3_COMPLETED);
		}
		if (_putAscWorkAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			markCheckListWaStatusChange(inEvent, _data.getUnitId(), CheckListItem.JOB4_INITIALIZED, CheckListItem.JOB4_SENT, CheckListItem.JOB4_ACCEPTED, CheckListItem.JOB4_COMPLETED);

			// mark the acknowledgement of the completed ASC order update
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
				// The acknowledgement counts only on the put ASC assignment, for an
				// ECSUPDATE_ACKNOWLEDGED event whose ECI bus event type is ASC_ORDER_COMPLETED.
				markCheckListItem(CheckListItem.JOB4_COMPLETED_ACK, _data.getUnitId());
			}
		}
	}

	/**
	 * A WorkAssignment event counts when its key matches the fetch, unladen, laden or put gkey,
	 * and a Che event counts when its key is the carry CHE's. Any other event can still pass
	 * through the unit check below.
	 */
	private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
		boolean isOfInterest = false;

		// No processing for events that are not related to one of the mockup WAs or CHEs

		if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			Serializable waGkey = inEvent.getEntityPrimaryKey();
			assert waGkey != null;
			isOfInterest = waGkey.equals(_fetchAscWorkAssignmentGkey) || waGkey.equals(_unladenAgvWorkAssignmentGkey) || waGkey.equals(_ladenAgvWorkAssignmentGkey) || waGkey.equals(_putAscWorkAssignmentGkey);
		} else if ("Che".equals(inEvent.getPrimaryEntityName())) {
			isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
		}

		// look for unit id in event so we can find the ECS generated event(s)
		isOfInterest = isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());

		return isOfInterest;
	}

	private void checkWorkAssignments() {
		startHibernateWithEciUser();
		// checkNotNull turns an unresolved gkey into a NullPointerException. Only the first three
		// work assignments are checked for COMPLETED here.
		WorkAssignment wa = Preconditions.checkNotNull(WorkAssignment.hydrate(_fetchAscWorkAssignmentGkey));
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
		WorkAssignment wa2 = Preconditions.checkNotNull(WorkAssignment.hydrate(_unladenAgvWorkAssignmentGkey));
		assertEquals(WaStatusEnum.COMPLETED, wa2.getWorkassignmentStatusEnum());
		WorkAssignment wa3 = Preconditions.checkNotNull(WorkAssignment.hydrate(_ladenAgvWorkAssignmentGkey));
		assertEquals(WaStatusEnum.COMPLETED, wa3.getWorkassignmentStatusEnum());
		endHibernate();
	}

	private void checkWorkInstructions() {
		startHibernateWithEciUser();
		// _fetchWorkInstructionGkey is set only when JOB1_LIFTED is marked, so it is still null
		// here if no lift event arrived.
		WorkInstruction wi1 = Preconditions.checkNotNull(WorkInstruction.hydrate(_fetchWorkInstructionGkey));
		assertEquals(WiMoveStageEnum.COMPLETE, wi1.getWiMoveStage());

		WorkInstruction wi2 = _data.getCarryWi();
		assertEquals(WiMoveStageEnum.COMPLETE, wi2.getWiMoveStage());
		// The AGV carry must start where the ASC fetch ended, which links the two legs.
		assertEquals(wi1.getWiToPosition(), wi2.getWiFromPosition());

		WorkInstruction wi3 = Preconditions.checkNotNull(WorkInstruction.hydrate(_putWorkInstructionGkey));
		assertEquals(WiMoveStageEnum.COMPLETE, wi3.getWiMoveStage());
		endHibernate();

		assertWiMvhsCheIdFields();
	}

	private void assertWiMvhsCheIdFields() {
		startHibernateWithEciUser();
		WorkInstruction fetchWi = Preconditions.checkNotNull(WorkInstruction.hydrate(_fetchWorkInstructionGkey));
		WorkInstruction putWi = Preconditions.checkNotNull(WorkInstruction.hydrate(_putWorkInstructionGkey));
		WorkInstruction carryWi = _data.getCarryWi();

		// The carry WI expects the fetch CHE, then the carry CHE, then an empty string. The fetch
		// and put WIs expect the fetch CHE in all three places, so the same ASC must do both job 1
		// and job 4.
		assertMoveHistoryCheId(carryWi, _data.getFetchCheName(), _data.getCarryCheName(), "");
		assertMoveHistoryCheId(fetchWi, _data.getFetchCheName(), _data.getFetchCheName(), _data.getFetchCheName());
		assertMoveHistoryCheId(putWi, _data.getFetchCheName(), _data.getFetchCheName(), _data.getFetchCheName());
		endHibernate();
	}

	private void checkChes() {
		startHibernateWithEciUser();
		// The put CHE is checked for IDLE along with the fetch and carry CHEs.
		Che che = Preconditions.checkNotNull(_data.getFetchChe());
		assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
		Che che2 = Preconditions.checkNotNull(_data.getCarryChe());
		assertEquals(CheJobStepStateEnum.IDLE, che2.getCheJobStepStateEnum());
		Che che3 = Preconditions.checkNotNull(_data.getPutChe());
		assertEquals(CheJobStepStateEnum.IDLE, che3.getCheJobStepStateEnum());
		endHibernate();
	}

	private void checkEcEvents() {
		startHibernateWithEciUser();
		// The unladen AGV job is checked as a receive-from-ASC event. Both laden AGV jobs are
		// checked as deliver-to-ASC events, and both ASC jobs as container moves.
		// reportUncheckedEcEvents runs last so it reports only events not matched above.
		checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenAgvWorkAssignmentGkey, _data.getUnitId());
		checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenAgvWorkAssignmentGkey, _data.getUnitId());
		checkAgvDeliverToAscEvents(_data.getCarryCheName(), _ladenAgvWorkAssignmentGkey2, _data.getUnitId());
		checkAscContainerMoveEvents(_data.getFetchCheName(), _fetchAscWorkAssignmentGkey, _data.getUnitId());
		checkAscContainerMoveEvents(_data.getFetchCheName(), _putAscWorkAssignmentGkey, _data.getUnitId());

		reportUncheckedEcEvents(_data.getUnitId());
		endHibernate();
	}

	private void checkUnitFacilityVisit() {
		startHibernateWithEciUser();
		UnitFacilityVisit ufv = _data.getUfv();
		LocPosition lastYardPosition = ufv.getLastYardPosition();
		assert lastYardPosition != null : "last yard position missing";
		// After the return move, the unit's last yard slot must equal the origin slot that the
		// carry WI was replanned to.
		assertEquals(_data.getOrigin(), lastYardPosition.getPosSlot());
		endHibernate();
	}

	private void checkAutoDbWorkInstructionStatus() throws BizViolation {
		// autoDb stores work-instruction status as a string, so this compares against "COMPLETE"
		// rather than the enum.
		getEciAssertionHelper().assertWorkInstructionStatus(_fetchWorkInstructionGkey, "COMPLETE");
		getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
		getEciAssertionHelper().assertWorkInstructionStatus(_putWorkInstructionGkey, "COMPLETE");
	}

	private void checkAutoDbAscOrders() throws BizViolation {
		// Only the job 1 ASC order is checked here, from the origin position to the ASC
		// transfer-zone position in ECS format.
		getEciAssertionHelper().assertAscOrderCompleted(_fetchAscWorkAssignmentGkey, _data.getFetchCheName(), _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getAscPositionAtOriginTzEcsFormat(), null);
	}

	private void checkAutoDbAscCommands() throws BizViolation {
		getEciAssertionHelper().assertAscCommandCompleted(_fetchAscWorkAssignmentGkey, _data.getFetchCheName(), _data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getAscPositionAtOriginTzEcsFormat());
	}

	private void checkAutoDbAgvOrders() throws BizViolation {
		// The autoDb metadata of the AGV orders is checked at the end of the test.
		getEciAssertionHelper().assertAgvOrderCompleted(_unladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "RECEIVE", _data.getUnitId(), (Long) _data.getCarryWiGkey(), "LOWROW", null, null, null, _data.getItvPositionAtOriginTzEcsFormat(), getWqNameFromWiGkey(_data.getCarryWiGkey()));
		getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "X-RAY", _data.getUnitId(), (Long) _data.getCarryWiGkey(), "NA", null, null, null, _data.getItvPositionAtDestTzEcsFormat(), getWqNameFromWiGkey(_data.getCarryWiGkey()));

		// find return move wi
		startHibernateWithEciUser();
		// The return move is read as the carry WI's next work instruction; its gkey, not the carry
		// WI's, identifies the DELIVER order.
		WorkInstruction returnFromXrayWi = _data.getCarryWi().getNextWorkInstruction();
		assertNotNull("no return WI", returnFromXrayWi);
		Serializable returnFromXrayWiGkey = returnFromXrayWi.getWiGkey();
		endHibernate();

		// The work queue name is still taken from the carry WI, not from the return WI.
		getEciAssertionHelper().assertAgvOrderCompleted(_ladenAgvWorkAssignmentGkey2, _data.getCarryCheName(), "DELIVER", _data.getUnitId(), (Long) returnFromXrayWiGkey, null, null, null, null, _data.getItvPositionAtOriginTzEcsFormat(), getWqNameFromWiGkey(_data.getCarryWiGkey()));
	}

	private void checkAutoDbAgvCommands() throws BizViolation {
		// The autoDb metadata of the AGV commands is checked at the end of the test.
		getEciAssertionHelper().assertAgvCommandCompleted(_unladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "RECEIVE", _data.getUnitId(), null, _data.getItvPositionAtOriginTzEcsFormat());
		// The same three AGV jobs as the orders, each checked against the transfer-zone position
		// where its command should end.
		getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvWorkAssignmentGkey, _data.getCarryCheName(), "X-RAY", _data.getUnitId(), null, _data.getItvPositionAtDestTzEcsFormat());
		getEciAssertionHelper().assertAgvCommandCompleted(_ladenAgvWorkAssignmentGkey2, _data.getCarryCheName(), "DELIVER", _data.getUnitId(), null, _data.getItvPositionAtOriginTzEcsFormat());
	}

	/**
	 * Replans the Xrayed container back to its original position.
	 */
	private void replanXrayedCntrBackToOrigin() throws BizViolation {
		startHibernateWithEciUser();
		// The new destination is checked twice: first in the session that replanned it, then after
		// reloading the WI by gkey in a new session. Both times the bin must not be named EQPC.
		WorkInstruction wiUpdated = _data.replanCarryWiTo(_data.getOrigin());
		assertNotNull(wiUpdated);
		Serializable updatedWiGkey = wiUpdated.getWiGkey();

        LocPosition wiToPosition = wiUpdated.getWiToPosition();
		assertNotNull(wiToPosition);
		AbstractBin posBin = wiToPosition.getPosBin();
		assertNotNull(posBin);
		assertFalse("EQPC".equals(posBin.getAbnName()));
		endHibernate();

		startHibernateWithEciUser();
		LocPosition wiToPosition1 = Preconditions.checkNotNull(WorkInstruction.hydrate(updatedWiGkey)).getWiToPosition();
		assertNotNull(wiToPosition1);
		AbstractBin posBin1 = wiToPosition1.getPosBin();
		assertNotNull(posBin1);
		assertFalse("EQPC".equals(posBin1.getAbnName()));
		endHibernate();
	}

	/**
	 * Main test execution method to be called by the ExecutorService
	 **/
	@Override
	public Object call() throws BizViolation {
		// The scenario and verification run inside try/finally, so the event callback is removed
		// even when an assertion or BizViolation ends the run early. The returned Object carries
		// no result.
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		try {
			LOGGER.info("Performing Inter block to xray move for " + _data.getUnitId());
			performTestScenario();
			verifyTestOutcome();
		} finally {
			testComponent.removeEventCallback(this);
		}
		return new Object();
	}

	@NotNull
	public BasicXrayJobTestData getTestData() {
		return _data;
	}

	/**
	 * May be called only once per instance, because it asserts that _data is null. It marks the
	 * run as not stand-alone, clears the checklist and starts the timer that performTestScenario
	 * reports.
	 */
	public void setTestData(@NotNull BasicXrayJobTestData inData) {
		assertNull(_data);
		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	/**
	 * The static block below sets this logger to DEBUG, so the line logged for each event in
	 * evaluateEventChecklist is always written.
	 */
	private static final Logger LOGGER = Logger.getLogger(BasicXrayJobExecutionSaTestSuite.class);

	static { LOGGER.setLevel(Level.DEBUG); }

	/**
	 * Jobs 1 and 4 are the first and later assignments on the fetch CHE (an ASC). Job 2 (unladen,
	 * then laden) and job 3 are assignments on the carry CHE (an AGV), as evaluateEventChecklist
	 * assigns them.
	 */
	private enum CheckListItem implements ICheckListItem {
		UNLADEN_JOB2_DISPATCHED_TO_AGV,
		UNLADEN_JOB2_INITIALIZED,
		UNLADEN_JOB2_SENT,
		UNLADEN_JOB2_ACCEPTED,
		UNLADEN_JOB2_ARRIVED,
		UNLADEN_JOB2_COMPLETED,
		JOB1_DISPATCHED_TO_ASC,
		JOB1_INITIALIZED,
		JOB1_SENT,
		JOB1_ACCEPTED,
		JOB1_LIFTED,
		JOB1_ASC_AT_TZ,
		JOB1_COMPLETED,
		LADEN_JOB2_DISPATCHED_TO_AGV,
		LADEN_JOB2_INITIALIZED,
		LADEN_JOB2_SENT,
		LADEN_JOB2_ACCEPTED,
		LADEN_JOB2_ARRIVED,
		LADEN_JOB2_COMPLETED,
		LADEN_JOB3_DISPATCHED_TO_AGV,
		LADEN_JOB3_INITIALIZED,
		LADEN_JOB3_SENT,
		LADEN_JOB3_ACCEPTED,
		LADEN_JOB3_COMPLETED,
		JOB4_DISPATCHED_TO_ASC,
		JOB4_INITIALIZED,
		JOB4_SENT,
		JOB4_ACCEPTED,
		JOB4_ASC_AT_TZ,
		JOB4_LIFTED,
		JOB4_COMPLETED,
		JOB4_COMPLETED_ACK;
	}

	// test data
	private Serializable _fetchAscWorkAssignmentGkey = -1L;
	/**
	 * -1L means not yet dispatched. equals(-1L) autoboxes to Long, so this check works only while
	 * the field holds a Long.
	 */
	private Serializable _unladenAgvWorkAssignmentGkey = -1L;
	private Serializable _ladenAgvWorkAssignmentGkey = -1L;
	private Serializable _ladenAgvWorkAssignmentGkey2 = -1L;
	private Serializable _putAscWorkAssignmentGkey = -1L;
	private BasicXrayJobTestData _data;
	/**
	 * Null until the matching CARRY_UNDERWAY event marks JOB4_LIFTED; the fetch WI gkey below is
	 * set the same way by JOB1_LIFTED.
	 */
	private Serializable _putWorkInstructionGkey;
	private Serializable _fetchWorkInstructionGkey;
}
