/*
 * Runs an intra-block container move under ECI, hard-cancels it once the job has been sent, and
 * checks that the job ends canceled rather than completed. Mule bus events reach
 * evaluateEventChecklist, which records the work assignment gkey and marks checklist items as the
 * assignment is dispatched, reaches SENDING or REJECTED, and the cancel acknowledgement arrives.
 * performScenario blocks on those items, and the check methods then query the database using the
 * captured gkey. _data must be set, once, by resetTestData before events arrive, and the Mule
 * callback must be removed afterwards so later tests do not receive this unit's events.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

public class BasicIntraBlockHardCancelJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

	public BasicIntraBlockHardCancelJobExecutionSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * The callback is registered before the ASC schedule job starts, so dispatch events produced
	 * by that job reach evaluateEventChecklist. The finally block stops the job and detaches the
	 * callback even when the move fails; a job that cannot be deleted is logged and then fails the
	 * test.
	 */
	public void testIntraBlockJobExecutionHardCancel() throws BizViolation {
		// Return immediately if ECI is not initialized or not installed at all
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}

		// Must run before any event is handled, because evaluateEventChecklist reads _data
		// unconditionally.
		resetTestData();

		setCancelScenario(true);

		// Configure Mule for testing, sending output to test component
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.addEventCallback(this);
		muleComponent.setActive(true);

		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
		try {
			// Execute test
			executeIntraBlockMove();

		} finally {
			// Stop the ASC schedule job and remove Mule event catcher
			if (ascScheduleJob.isJobScheduled()) {
				boolean deleted = false;
				try {
					// TODO: May need check to see if update is currently running
					deleted = ascScheduleJob.deleteJob();
				} catch (DeleteJobException e) {
					LOGGER.error("Job not deleted:" + e);
				}
				assertTrue("AscManagerScheduleJob has not been deleted.", deleted);
			}

			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * The CHE idle check runs only when _standAlone is true, and setTestData sets it to false. The
	 * ASC order and command checks rely on _waGkey, which the dispatch event sets.
	 */
	public void executeIntraBlockMove() throws BizViolation {
		performScenario();

		checkWorkAssignment();
		if (_standAlone) {
			checkChe();
		}
		checkAutoDbAscOrder();
		checkAutoDbAscCommand();
	}

	private void performScenario() {
		// The cancel is published only after the assignment has reached SENDING, so it hits a job
		// already sent to the equipment. Each wait allows up to MAX_TESTCOMPLETION_TIME_SECS,
		// which is 300 seconds.
		waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
		publishCancelEvent();
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		_timer.reportTotalInterval("End Execution Timer");
		reportAndAssertCheckList(_data.getUnitId());
	}

	private void checkAutoDbAscCommand() throws BizViolation {
		getEciAssertionHelper().assertAscCommandCanceled(_waGkey, _data.getCarryCheName(),
				_data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat());
	}

	private void checkAutoDbAscOrder() throws BizViolation {
		getEciAssertionHelper().assertAscOrderCanceled(_waGkey, _data.getCarryCheName(),
				_data.getUnitId(), _data.getOriginPositionEcsFormat(), _data.getDestinationPositionEcsFormat());
	}

	private void checkAutoDbWorkInstructionStatus() throws BizViolation {
		getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
	}

	private void checkChe() {
		startHibernateWithEciUser();
		assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());
		endHibernate();
	}

	private void checkEcEvents() {
		startHibernateWithEciUser();
		checkAscContainerMoveEvents(_data.getCarryCheName(), _waGkey, _data.getUnitId());
		reportUncheckedEcEvents(_data.getUnitId());
		endHibernate();
	}

	private void checkUnitFacilityVisit() {
		startHibernateWithEciUser();
		// Check final container position
		assertEquals(_data.getDestination(), _data.getUfv().getLastYardPosition().getPosSlot());
		endHibernate();
	}

	private void checkWorkInstruction() {

		startHibernateWithEciUser();
		assertEquals(WiMoveStageEnum.COMPLETE, _data.getCarryWi().getWiMoveStage());
		endHibernate();
	}

	/**
	 * A hard cancel is expected to leave the assignment REJECTED with error details filled in.
	 * endHibernate sits in finally, so a failed assertion still closes the session.
	 */
	private void checkWorkAssignment() {
		try {
			startHibernateWithEciUser();
			com.talbero.argo.business.xps.model.WorkAssignment wa = _data.getCarryWaFromWi();
			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
			assertNotNull(wa.getWorkassignmentErrorDetails());
			assertNotSame("", wa.getWorkassignmentErrorDetails());
		} finally {
			endHibernate();
		}
	}

	private void resetTestData() throws BizViolation {
		// Configure test data for intra-block move
		startHibernateWithEciUser();
		BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
		data.reset();
		setTestData(data);
		endHibernate();
	}

	/**
	 * Sets the intra-block move test data and resets the check list and timer.
	 *
	 * @param inData input data to set
	 */
	public void setTestData(BasicIntraBlockJobTestData inData) {
		// Only one data set is allowed per instance; a second call fails this assertion.
		assertNull(_data);
		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" +
				inEvent.getEventType() +
				"] CorrelationId["
				+ inMessage.getCorrelationId() + "] Recipients["
				+ inMessage.getOutboundProperty("recipients") + "]");

		// Ignores events for other units. An event whose status field is UNKNOWN marks the newly
		// created assignment, so its primary key becomes _waGkey. The next check then matches that
		// same event, but UNKNOWN marks nothing more.
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
			}
			// Later status changes count only for the captured assignment: SENDING marks
			// JOB_INITIALIZED and REJECTED marks JOB_CANCELED.
			if (_waGkey != null && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
				if (WaStatusEnum.SENDING.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_INITIALIZED);
				} else if (WaStatusEnum.REJECTED.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_CANCELED);
				}
			}
			// Completion is an ECS-update acknowledgement whose inner ECI bus event type is ASC
			// order cancel accepted, not a normal job completion.
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
					&& BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
				markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
			}

		}
	}

	/**
	 * Entry point used when this suite runs as a Callable. It performs the same move and checks as
	 * the test, and the Object it returns carries no data.
	 */
	public Object call() throws Exception {
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();

		LOGGER.info("Moving " + _data.getUnitId());

		try {
			executeIntraBlockMove();
		} finally {
			// make sure to remove the catcher or the next event to arrive
			// will be captured for this container causing failure in subsequent tests
			testComponent.removeEventCallback(this);
		}

		return new Object();
	}

	private void publishCancelEvent() {

		ControlRestServices restService = new ControlRestServices();
		// The carry CHE's gkey is sent as a string in a reset-CHE event, which serves as the hard
		// cancel.
		restService.publishResetCheEvent(getEciUserContext(), String.valueOf(_data.getCarryCheGkey()), true);
	}

	private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockHardCancelJobExecutionSaTestSuite.class);

	static {
		// Pinned to INFO, so the debug messages in this class (the skip notice and the per-event
		// trace) are not logged.
		LOGGER.setLevel(Level.INFO);
	}

	private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;

	/**
	 * Stays null until an UNKNOWN-status event for the test unit arrives.
	 */
	private Serializable _waGkey;

	// Local test data
	private BasicIntraBlockJobTestData _data;
	/**
	 * performScenario waits only on JOB_INITIALIZED and JOB_COMPLETED_ACK; the other items are
	 * marked and reported through the checklist.
	 */
	private enum CheckListItem implements ICheckListItem {
		JOB_INITIALIZED,
		CONTAINER_DISPATCHED,
		JOB_CANCELED,
		JOB_COMPLETED_ACK
	}

	public BasicIntraBlockJobTestData getTestData() {
		return _data;
	}
}
