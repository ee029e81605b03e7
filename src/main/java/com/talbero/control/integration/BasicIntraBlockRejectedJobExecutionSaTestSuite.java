/*
 * Drives an intra-block container move in which the ASC order is expected to be rejected, and
 * checks the result both on the event bus and in the database. The test method loads fresh test
 * data and registers this object as the event callback. It then starts the ASC auto-dispatch job
 * and runs executeIntraBlockMove. Incoming bus events flow through evaluateEventChecklist, which
 * captures the work-assignment key in _waGkey and ticks checklist items. performScenario blocks
 * until the final acknowledgement item is ticked. Only then do the database and TEAMS checks read
 * the rejected state.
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

public class BasicIntraBlockRejectedJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

	/**
	 * Upper bound in seconds that performScenario waits for JOB_COMPLETED_ACK.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 100;

	public BasicIntraBlockRejectedJobExecutionSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Runs an intra-block move with the reject scenario enabled and expects the ASC job to be rejected.
	 */

	public void testIntraBlockJobExecutionRejection() throws BizViolation {
		// Without ECI the test returns early and counts as passed rather than failing.
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		resetTestData();
		setRejectScenario(true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		// The callback is registered before auto-dispatch starts, so dispatch events are already
		// routed to evaluateEventChecklist.
		muleComponent.addEventCallback(this);
		muleComponent.setActive(true);

		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
		try {
			executeIntraBlockMove();
		} finally {
			if (ascScheduleJob.isJobScheduled()) {
				boolean deleted = false;
				try {
					deleted = ascScheduleJob.deleteJob();
				} catch (DeleteJobException e) {
					LOGGER.error("Job not deleted:" + e);
				}
				// An assertion failing here inside finally replaces any exception already thrown
				// from the try block.
				assertTrue("AscManagerScheduleJob has not been deleted.", deleted);
			}
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}

	}

	/**
	 * Expects the test data and event callback to be set up already.
	 *
	 */

	public void executeIntraBlockMove() throws BizViolation {
		// Waiting comes first, so the checks below read state only after the rejection
		// acknowledgement arrived or the wait ran out.
		performScenario();
		checkWorkAssignment();
		// The CHE state is checked only when _standAlone is true.
		if (_standAlone) {
			checkChe();
		}
		checkTeamsAscOrder();
		checkTeamsAscCommand();
	}


	private void performScenario() {

		// Blocks for up to 100 seconds, then reports the unit's checklist and asserts on it.
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		_timer.reportTotalInterval("End Execution Timer");
		reportAndAssertCheckList(_data.getUnitId());
	}

	private void checkTeamsAscCommand() throws BizViolation {
		assertTeamsAscCommandRejected(_waGkey, _data.getCarryCheName(), _data.getUnitId(),
			_data.getTeamsPosOrigin(),
			_data.getTeamsPosDestination());

	}

	private void checkTeamsAscOrder() throws BizViolation {
		assertTeamsAscOrderRejected(_waGkey, _data.getCarryCheName(), _data.getUnitId(),
			_data.getTeamsPosOrigin(),
			_data.getTeamsPosDestination());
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
		assertEquals(_data.getDestination(), (_data.getUfv().getLastYardPosition().getPosSlot()));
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
			// _waGkey is filled only by a dispatch event seen in evaluateEventChecklist; if none
			// arrived it is still null here.
			WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}


	public BasicIntraBlockJobTestData getTestData() {
		return _data;
	}

	public void setTestData(BasicIntraBlockJobTestData inData) {
		// Guards against reuse: a second call on the same instance fails, because _data is no
		// longer null.
		assertNull(_data);
		_data = inData;
		// Clears the checklist and starts the timer whose total performScenario reports.
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	private void resetTestData() throws BizViolation {
		startHibernateWithEciUser();
		BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
		data.reset();
		setTestData(data);
		endHibernate();
	}

	/**
	 * Milestones ticked from bus events; JOB_COMPLETED_ACK is the one performScenario waits on.
	 */
	private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		JOB_INITIALIZED,
		CONTAINER_DISPATCHED,
		JOB_REJECTED,
		JOB_COMPLETED_ACK
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	@Override
	protected void evaluateEventChecklist(MuleMessage inMessage) throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] "
				+ "CorrelationId[" + inMessage.getCorrelationId() + "] "
				+ "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
		//TODO: add a couple of checks: specifically for 1) events published in an incorrect order.
		//TODO: 2) events published after JOB_COMPLETED_ACK
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			// An event whose status is UNKNOWN marks the dispatch and supplies the work-assignment
			// primary key that later events are matched against.
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
			}
			// Also matches the UNKNOWN event just handled, but its status is neither SENDING nor
			// REJECTED, so nothing more is ticked for it.
			if (_waGkey != null && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
				if (WaStatusEnum.SENDING.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_INITIALIZED);
				} else if (WaStatusEnum.REJECTED.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_REJECTED);
				}
			}
			// Only an acknowledgement whose ECI event type is the rejected ASC order ends the
			// wait; acknowledgements of other event types are ignored.
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
					BusEventTypeEnum.ECI_ASC_ORDER_REJECTED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
				markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
			}
		}
	}

	@Override
	public Object call() throws Exception {
		String unitId = _data.getUnitId();
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		LOGGER.info("Moving " + unitId);
		try {
			executeIntraBlockMove();
		} finally {
			testComponent.removeEventCallback(this);
		}
		return new Object();
	}


	private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockRejectedJobExecutionSaTestSuite.class);
	private Serializable _waGkey;
	private BasicIntraBlockJobTestData _data;

	static {
		// At INFO level the per-event debug lines in evaluateEventChecklist are not logged.
		LOGGER.setLevel(Level.INFO);
	}

}
