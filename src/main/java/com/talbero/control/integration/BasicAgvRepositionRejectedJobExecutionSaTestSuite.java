/*
 * Runs the rejected variant of the AGV reposition scenario. It turns on the reject scenario,
 * dispatches a drive instruction and waits until the acknowledgment of an ECI_AGV_ORDER_REJECTED
 * update is marked. Then it checks that the work assignment is REJECTED, the drive instruction no
 * longer exists, the CHE is WORKING and IDLE, and the AGV order and command were recorded as
 * rejected. The work assignment gkey captured by evaluateEventChecklist is what the later checks
 * use.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicRepositionTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

public class BasicAgvRepositionRejectedJobExecutionSaTestSuite
		extends BaseAutoJobExecutionTestCase {

	public BasicAgvRepositionRejectedJobExecutionSaTestSuite(String inS) {
		super(inS);
	}

	public void testAgvRepositionRejected() throws BizViolation {
		if(!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}

		resetTestData();
		// The reject scenario is set before the callback is registered and the drive instruction
		// is dispatched, so the job is rejected from the start.
		setRejectScenario(true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);

		dispatchDriveInstructionToAgv();

		try {
			executeReposition();
		} finally {
			try {
				// Pauses two seconds before detaching the callback. An interrupt ends the pause
				// early and is ignored, and cleanup still runs.
				TimeUnit.MILLISECONDS.sleep(2000);
			} catch(InterruptedException e) {

			}
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	private void dispatchDriveInstructionToAgv() {
		try {
			startHibernateWithEciUser();
			_data.dispatchDi();
		} catch(BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}

	private void executeReposition() throws BizViolation {
		// Must come first, because the checks that follow need _workAssignmentGkey set by events.
		performScenario();
		checkWorkAssignment();
		checkDriveInstruction();
		checkChe();
		checkAgvOrder();
		checkAgvCommand();
	}

	private void performScenario() {
		// Waits up to MAX_TESTCOMPLETION_TIME_SECS (160 seconds) for the rejection acknowledgment.
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK,
		                     MAX_TESTCOMPLETION_TIME_SECS);
		EventBusTestUtils.getTestComponent().removeEventCallback(this);
		_timer.reportTotalInterval("End Execution Timer");
		reportAndAssertCheckList();
	}

	/**
	 * Only work assignment status and the acknowledgment are tracked; drive instruction and CHE
	 * events mark nothing here.
	 */
	@Override
	protected void evaluateEventChecklist(MuleMessage inMessage)
			throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] "
				+ "CorrelationId[" + inMessage.getCorrelationId() + "] "
				+ "Recipients["
				+ inMessage.getOutboundProperty("recipients") + "]");
		// Logged at error level, so every event is written despite the INFO threshold set below.
		LOGGER.error("Saw event " + inEvent);
		// save the gkeys of the work assignment created for the CHE
		if("WorkAssignment".equals(inEvent.getPrimaryEntityName())
				&& _data.getCheGkey().equals(
				inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))
				&& _workAssignmentGkey == null) {
			_workAssignmentGkey = (Serializable) inEvent.getFieldValue(
					inEvent.getPrimaryKeyField());
		}
		if(_workAssignmentGkey != null && _workAssignmentGkey.equals(
				inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			// SENDING marks JOB_INITIALIZED and REJECTED marks JOB_REJECTED; any other status
			// marks nothing.
			WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
			if(WaStatusEnum.SENDING.equals(statusChange)) {
				markCheckListItem(CheckListItem.JOB_INITIALIZED);
				LOGGER.error("markCheckListItem(CheckListItem.JOB_INITIALIZED");
			} else if(WaStatusEnum.REJECTED.equals(statusChange)) {
				markCheckListItem(CheckListItem.JOB_REJECTED);
				LOGGER.error("markCheckListItem(CheckListItem.JOB_CANCELED");
			}
		}
		// agv command ack
		if(BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName()
				.equals(inEvent.getEventType())
				&& BusEventTypeEnum.ECI_AGV_ORDER_REJECTED.getName().equals(
				inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
			LOGGER.error("markCheckListItem(CheckListItem.JOB_COMPLETED_ACK");
			markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
		}
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	private void checkWorkAssignment() {
		try {
			startHibernateWithEciUser();
			WorkAssignment wa = WorkAssignment.hydrate(_workAssignmentGkey);
			assertEquals(WaStatusEnum.REJECTED,
			             wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	private void checkDriveInstruction() {
		try {
			// Reads the drive instruction directly by gkey through startHibernateAtYard1111. A
			// null result means it was removed after the rejection.
			startHibernateAtYard1111();
			DriveInstruction di = (DriveInstruction) _hibernateApi.get(
					DriveInstruction.class, _data.getDiGkey());
			assertNull("DriveInstruction should not exist for " + _data.getDiGkey(), di);
		} finally {
			endHibernate();
		}
	}

	/**
	 * After the rejection the CHE should still be WORKING but back in the IDLE job step.
	 */
	private void checkChe() {
		try {
			startHibernateWithEciUser();
			Che che = _data.getChe();
			assertEquals(CheStatusEnum.WORKING, che.getCheStatusEnum());
			assertEquals(CheJobStepStateEnum.IDLE,
			             che.getCheJobStepStateEnum());
		} finally {
			endHibernate();
		}
	}

	private void checkAgvOrder() throws BizViolation {
		// The order type is fixed at "REPOSITION" because this test data is loaded without a
		// destination group.
		assertTeamsAgvOrderRejected(_workAssignmentGkey,
		                            _data.getCheName(), "REPOSITION",
		                            null, null, _data.getTeamsPosDestinationAscTz());
	}

	private void checkAgvCommand() throws BizViolation {
		assertTeamsAgvCommandRejected(_workAssignmentGkey, _data.getCheName(),
		                              "REPOSITION", null, null,
		                              _data.getTeamsPosDestinationAscTz());
	}

	/**
	 * Loads the default reposition data, resets it inside a Hibernate session and installs it
	 * through setTestData.
	 */
	private void resetTestData() throws BizViolation {
		try {
			startHibernateWithEciUser();
			BasicRepositionTestData data = BasicRepositionTestData.getTestData();
			data.reset();
			setTestData(data);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Fails if data was already set. It also resets the checklist and starts the execution timer.
	 */
	public void setTestData(BasicRepositionTestData inData) {
		assertNull(_data);
		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	private enum CheckListItem implements ICheckListItem {
		/**
		 * These three items are the ones reportAndAssertCheckList verifies for the rejected
		 * scenario.
		 */
		JOB_INITIALIZED, JOB_REJECTED, JOB_COMPLETED_ACK
	}

	/**
	 * Set from the first work assignment event for this CHE and kept after that.
	 */
	private Serializable _workAssignmentGkey = null;
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 160;
	private BasicRepositionTestData _data;
	private static final Logger LOGGER = Logger.getLogger(
			BasicAgvRepositionRejectedJobExecutionSaTestSuite.class);

	static {
		LOGGER.setLevel(Level.INFO);
	}
}
