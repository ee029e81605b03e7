/*
 * Drives one emulated intra-block container move through the Asc auto-dispatch job, publishes a
 * reset-CHE cancel once the job is initialized, and checks that the move still completes. The test
 * loads fresh data, registers this object as a bus event callback, starts the dispatch job, and
 * runs executeIntraBlockMove. Bus events reach evaluateEventChecklist, which captures the work
 * assignment key and marks checklist items. performScenario waits on those items; the check
 * methods then confirm, in their own sessions, that the work assignment is COMPLETED, the work
 * instruction is COMPLETE, the container sits at its destination slot, and the Teams order and
 * command have completed.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicIntraBlockJobTestData;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.MovesField;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

public class BasicIntraBlockCancelIgnoredJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockCancelIgnoredJobExecutionSaTestSuite.class);

	static {
		LOGGER.setLevel(Level.INFO);
	}

	/**
	 * Key of the test unit's work assignment, captured from the first matching UNKNOWN-status
	 * event; status events are matched only after it is set.
	 */
	private Serializable _waGkey;
	private BasicIntraBlockJobTestData _data;

	/**
	 * Limit for each checklist wait; it is shorter than in the cancel-accepted suite because
	 * nothing is paused here.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;

	public BasicIntraBlockCancelIgnoredJobExecutionSaTestSuite(String inS) {
		super(inS);
	}

	public void testIntraBlockJobExecutionCancelIgnored() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		// Must run before the callback is added, because incoming events read _data.
		resetTestData();

		// Passes false, where the cancel-accepted suite passes true.
		setCancelScenario(false);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.addEventCallback(this);
		muleComponent.setActive(true);

		// Started after the callback is active, so dispatch events raised by the job are received.
		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();

		try {
			executeIntraBlockMove();
		} finally {

			// The job is deleted only if it is still scheduled; a DeleteJobException leaves
			// deleted false and fails the assertion.
			if (ascScheduleJob.isJobScheduled()) {
				boolean deleted = false;
				try {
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
	 * Runs an intra block move from pickup point to a stowable position for one container, waits for completion of the
	 * root Work Assignment.
	 *
	 * @throws BizViolation
	 */

	public void executeIntraBlockMove() throws BizViolation {
		performScenario();
		checkWorkAssignment();
		checkWorkInstruction();
		checkUnitFacilityVisit();
		// Skipped on this path, because setTestData sets _standAlone to false.
		if (_standAlone) {
			checkChe();
		}
		checkEcEvents();
		checkTeamsAscOrder();
		checkTeamsAscCommand();
		checkTeamsWorkInstructionStatus();
	}

	private void performScenario() {
		waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
		// The cancel is sent right after SENDING, without waiting for acceptance; the run then
		// ends only when the completion acknowledgement arrives.
		publishCancelEvent();
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		_timer.reportTotalInterval("End Execution Timer");

		reportAndAssertCheckList(_data.getUnitId());
	}

	private void checkTeamsAscCommand() throws BizViolation {
		assertTeamsAscCommandCompleted(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsPosDestination());
	}

	private void checkTeamsAscOrder() throws BizViolation {
		assertTeamsAscOrderCompleted(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsPosDestination());
	}

	private void checkTeamsWorkInstructionStatus() throws BizViolation {
		assertTeamsWorkInstructionStatus(_data.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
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
		// The container's last yard slot must equal the planned destination, showing that the move
		// really finished.
		assertEquals(_data.getDestination(), _data.getUfv().getLastYardPosition().getPosSlot());
		endHibernate();
	}

	private void checkWorkInstruction() {
		startHibernateWithEciUser();
		assertEquals(WiMoveStageEnum.COMPLETE, _data.getCarryWi().getWiMoveStage());
		endHibernate();
	}

	private void checkWorkAssignment() {
		try {
			startHibernateWithEciUser();
			// The hydrated assignment is discarded; the status is read from the assignment reached
			// through the carry work instruction.
			WorkAssignment.hydrate(_waGkey);
			assertEquals(WaStatusEnum.COMPLETED, _data.getCarryWaFromWi().getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	private void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
		data.reset();
		setTestData(data);
		endHibernate();
	}

	/**
	 * Can run once per instance because of assertNull; resets the checklist and starts the timer
	 * that performScenario reports against.
	 */
	public void setTestData(BasicIntraBlockJobTestData inData) {
		assertNull(_data);
		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @return
	 */
	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	/**
	 * {@inheritDoc}
	 *
	 * @param inMessage
	 * @throws BizViolation
	 */
	@Override
	protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug(new StringBuilder()
				.append("EventType[").append(inEvent.getEventType()).append("] ")
				.append("CorrelationId[").append(inMessage.getCorrelationId()).append("] ")
				.append("Recipients[").append((Object) inMessage.getOutboundProperty("recipients")).append("]")
				.toString());

		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
			}

			if ((_waGkey != null) && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				// Each WA status maps to one checklist item: SENDING, PENDING_REJECTION, SENT,
				// ACCEPTED and COMPLETED. Any other status marks nothing.
				WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
				if (WaStatusEnum.SENDING.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_INITIALIZED);

				} else if (WaStatusEnum.PENDING_REJECTION.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_PENDING_CANCELLATION);

				} else if (WaStatusEnum.SENT.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_SENT);

				} else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_ACCEPTED);

				} else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_COMPLETED);
				}
			}

			// The null check covers the case where the carry work instruction key is not yet
			// known; an event for that instruction at CARRY_UNDERWAY marks the lift.
			if ((_data.getCarryWiGkey() != null)
							&& WiMoveStageEnum.CARRY_UNDERWAY.equals(inEvent.getFieldValue(MovesField.WI_MOVE_STAGE))
							&& _data.getCarryWiGkey().equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {

				markCheckListItem(CheckListItem.CONTAINER_LIFTED, _data.getUnitId());
			}

			{
				// Only an acknowledgement whose inner event type is Asc order completed marks
				// JOB_COMPLETED_ACK, the item performScenario waits on last.
				if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName()
								.equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
					markCheckListItem(CheckListItem.JOB_COMPLETED_ACK, _data.getUnitId());
				}
			}
		}
	}

	/**
	 * Runs the move and detaches this test from the event bus afterwards.
	 *
	 * @return
	 * @throws Exception
	 */
	public Object call() throws Exception {
		// Lets the move run on another thread once setTestData has run; it removes the callback
		// but leaves the component active.
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		LOGGER.info("Moving " + _data.getUnitId());
		try {
			executeIntraBlockMove();
		} finally {
			testComponent.removeEventCallback(this);
		}
		return new Object();
	}

	private void publishCancelEvent() {
		ControlRestServices restService = new ControlRestServices();
		// The cancel is sent as a reset-CHE event for the carry CHE, addressed by its gkey in
		// string form.
		restService.publishResetCheEvent(getEciUserContext(), String.valueOf(_data.getCarryCheGkey()), false);
	}

	/**
	 * Exposed to the base class through getCheckListItemValues and marked only from
	 * evaluateEventChecklist.
	 */
	private enum CheckListItem implements ICheckListItem {
		CONTAINER_DISPATCHED,
		@SuppressWarnings({"UnusedDeclaration"})
		JOB_INITIALIZED,
		@SuppressWarnings({"UnusedDeclaration"})
		JOB_PENDING_CANCELLATION,
		@SuppressWarnings({"UnusedDeclaration"})
		JOB_SENT,
		@SuppressWarnings({"UnusedDeclaration"})
		JOB_ACCEPTED,
		@SuppressWarnings({"UnusedDeclaration"})
		CONTAINER_LIFTED,
		@SuppressWarnings({"UnusedDeclaration"})
		JOB_COMPLETED,
		@SuppressWarnings({"UnusedDeclaration"})
		JOB_COMPLETED_ACK
	}

	/**
	 * Returns null until setTestData has run.
	 */
	public BasicIntraBlockJobTestData getTestData() {
		return _data;
	}

}
