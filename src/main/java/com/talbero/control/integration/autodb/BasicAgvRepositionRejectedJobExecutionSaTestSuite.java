/*
 * Integration test that dispatches an AGV reposition drive instruction with the reject scenario
 * switched on, then checks that every record reflects the rejection: the work assignment, the
 * drive instruction, the CHE, and the ECS order and command. The Mule test component feeds each
 * bus event to evaluateEventChecklist. That method captures the work assignment gkey for the test
 * CHE and marks checklist items from its status changes and from the rejection acknowledgement.
 * executeReposition waits for the acknowledgement and then runs the checks with the captured gkey.
 * The data must be reset and the callback registered before dispatch, or the early work assignment
 * events would be missed.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.business.model.DriveInstruction;
import com.talbero.control.data.BasicAgvRepositionTestData;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;

public class BasicAgvRepositionRejectedJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

	public BasicAgvRepositionRejectedJobExecutionSaTestSuite(final String inS) {
		super(inS);
	}

	public void testAgvRepositionRejected() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();
		resetTestData();
		// The reject scenario is switched on before dispatch, so the emulated ECS rejects this
		// order instead of completing it.
		setRejectScenario(true);
		
		// The callback is registered and the component activated before the drive instruction goes
		// out, so the first work assignment events already reach evaluateEventChecklist.
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);

		dispatchDriveInstructionToAgv();
		 
		// The finally block runs even when a check fails. It waits about two seconds before
		// detaching the callback and deactivating the component.
		try {
			executeReposition();
		} finally {
			try {
				// An interrupt only cuts the wait short and does not fail the test.
				TimeUnit.MILLISECONDS.sleep(2000);	
			} catch (InterruptedException e) {
				// Don't care
			}

			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}
	
	
	/**
	 * A BizViolation here becomes a test failure through failOnException. The Hibernate session is
	 * closed in every case.
	 */
	private void dispatchDriveInstructionToAgv() {

		try {
			startHibernateWithEciUser();
			_data.dispatchDi();

		} catch (BizViolation bv) {
			failOnException("createTestEntities", bv);
		} finally {
			endHibernate();
		}
	}	

	/**
	 * performScenario must come first. The checks that follow read _workAssignmentGkey, which the
	 * callback records while the scenario waits.
	 */
	private void executeReposition() throws BizViolation {
		performScenario();
		checkWorkAssignment();
		checkDriveInstruction();
		checkChe();

		checkAgvOrder();
		checkAgvCommand();
	}
	
	/**
	 * Blocks for up to MAX_TESTCOMPLETION_TIME_SECS until the rejection acknowledgement is seen.
	 * It then detaches the callback so later events cannot change the checklist, and reports and
	 * asserts the checklist.
	 */
	private void performScenario() {
		
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		EventBusTestUtils.getTestComponent().removeEventCallback(this);
		_timer.reportTotalInterval("End Execution Timer");
		reportAndAssertCheckList();
	}

	

	@Override
	protected void evaluateEventChecklist(final MuleMessage inMessage) throws BizViolation {

		//TODO see if we need filtering
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "]"
				+ " CorrelationId[" + inMessage.getCorrelationId() + "]"
				+ " Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
		LOGGER.error("Saw event " + inEvent);
		
		// The first WorkAssignment event whose CHE field equals the test CHE gkey fixes
		// _workAssignmentGkey. The null test keeps that first value for the rest of the run.
		if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName()) &&
				_data.getCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) &&
				_workAssignmentGkey == null) {

			_workAssignmentGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
		}

		// Only status changes of the captured work assignment count. SENDING marks JOB_INITIALIZED
		// and REJECTED marks JOB_REJECTED. Other statuses are ignored.
		if (_workAssignmentGkey != null &&
				_workAssignmentGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			
			final WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
			if (WaStatusEnum.SENDING.equals(statusChange)) {
				markCheckListItem(CheckListItem.JOB_INITIALIZED);
				LOGGER.error("markCheckListItem(CheckListItem.JOB_INITIALIZED");

			} else if (WaStatusEnum.REJECTED.equals(statusChange)) {
				markCheckListItem(CheckListItem.JOB_REJECTED);
				LOGGER.error("markCheckListItem(CheckListItem.JOB_CANCELED");
			}
		}
		
		// An ECS update acknowledgement whose wrapped ECI event type is ECI_AGV_ORDER_REJECTED
		// marks JOB_COMPLETED_ACK, which ends the wait in performScenario. This branch does not
		// filter on the work assignment gkey.
		if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) {	

			if (BusEventTypeEnum.ECI_AGV_ORDER_REJECTED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
				LOGGER.error("markCheckListItem(CheckListItem.JOB_COMPLETED_ACK");
				markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
			}
		}
	}
	
	
	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}
	

	private void checkWorkAssignment() {
		
		try {
			startHibernateWithEciUser();
			final WorkAssignment wa = WorkAssignment.hydrate(_workAssignmentGkey);
			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}
	
	private void checkDriveInstruction() {
		
		try {
			startHibernateAtYard1111();			
			// Reads the drive instruction in a Yard session instead of the ECI user session. A
			// rejected reposition must leave it CANCELED.
			final DriveInstruction di = (DriveInstruction) _hibernateApi.get(DriveInstruction.class, _data.getDiGkey());
			assertEquals("DriveInstruction status should be ", DriveInstructionStatusEnum.CANCELED, di.getDiStatus());
		} finally {
			endHibernate();
		}
	}		
	
	/**
	 * After the rejection, the CHE is expected to stay WORKING with job step state IDLE.
	 */
	private void checkChe() {
		
		try {
			startHibernateWithEciUser();
			final Che che = _data.getChe();
			assertEquals(CheStatusEnum.WORKING, che.getCheStatusEnum());
			assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
		} finally {
			endHibernate();
		}
	}
	
	
	/**
	 * The expected order type is fixed to "REPOSITION", and the order is looked up by the gkey
	 * captured from the events.
	 */
	private void checkAgvOrder() throws BizViolation {
		getEciAssertionHelper().assertAgvOrderRejected(
				_workAssignmentGkey,
				_data.getCheName(),
				"REPOSITION",
				null,
				null,
				null,
				null,
				_data.getAutoDbPosDestinationAscTz()
		);
	}

	
	private void checkAgvCommand() throws BizViolation {
		getEciAssertionHelper().assertAgvCommandRejected(
				_workAssignmentGkey,
				_data.getCheName(),
				"REPOSITION",
				null,
				null,
				_data.getAutoDbPosDestinationAscTz()
		);	
	}
	
	
	private void resetTestData() throws BizViolation {
		
		try {
			startHibernateWithEciUser();
			final BasicAgvRepositionTestData data = BasicAgvRepositionTestData.getTestData();
			data.reset();
			setTestData(data);
		} finally {
			endHibernate();
		}
	}
	
	/**
	 * assertNull allows test data to be set only once per test instance. The method also clears
	 * the stand-alone flag, resets the checklist and starts the execution timer.
	 */
	public void setTestData(final BasicAgvRepositionTestData inData) {
		assertNull(_data);
		_data = inData;
		
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	/**
	 * Stays null until evaluateEventChecklist sees a work assignment event for the test CHE.
	 */
	private Serializable _workAssignmentGkey = null;
	
	private enum CheckListItem implements ICheckListItem {
		JOB_INITIALIZED,
		JOB_REJECTED,
		JOB_COMPLETED_ACK
	}

	private BasicAgvRepositionTestData _data;
	
	/**
	 * The time limit in seconds for waiting on JOB_COMPLETED_ACK.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 160;	
	
	private static final Logger LOGGER = Logger.getLogger(BasicAgvRepositionRejectedJobExecutionSaTestSuite.class);
	static {
		// Sets the level to INFO, so the debug lines in the event callback are dropped while the
		// error-level lines still print.
		LOGGER.setLevel(Level.INFO);
	}

}
