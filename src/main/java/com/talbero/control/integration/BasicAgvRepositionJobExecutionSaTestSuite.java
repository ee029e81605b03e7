/*
 * Drives an AGV reposition job through the event bus and then checks what was stored. Each public
 * test loads and resets reposition test data for a destination group and position, registers this
 * object as the Mule test component's event callback, and dispatches a drive instruction.
 * evaluateEventChecklist sees each bus message, marks checklist items and captures the work
 * assignment gkey. After the completion acknowledgment is marked, the checks read the work
 * assignment, drive instruction, CHE and AGV order and command records, so the gkey must be
 * captured first.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.ControlField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.atoms.DriveInstructionStatusEnum;
import com.talbero.control.data.BasicRepositionTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

/**
 * Executes reposition job via unit tests for AGV integration with the ECS(GPS).
 * <p/>
 */
public class BasicAgvRepositionJobExecutionSaTestSuite
		extends BaseAutoJobExecutionTestCase {

	/**
	 * Seconds passed to waitForCheckListItem while waiting for JOB_COMPLETED_ACK, the last item of
	 * the successful scenario.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 30;

	public BasicAgvRepositionJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	public void testAgvRepositionToRecharge() throws BizViolation {
		assertAgvRepositionToTzaGroupName("RECHARGE", "RECH.02WS.1");
	}

	public void testAgvRepositionToMaintenance() throws BizViolation {
		assertAgvRepositionToTzaGroupName("MAINTENANCE", "MAINT.02WS.1");
	}

	/**
	 * No destination group is passed, so getTeamsAgvOrderTypeFromDestinationTzaGroupName falls
	 * through to the REPOSITION order type.
	 */
	public void testAgvReposition() throws BizViolation {
		assertAgvRepositionToTzaGroupName(null, "WSTP.02WS.1");
	}

	/**
	 * The assertNull makes this a one-time setter per instance: a second call fails. It also
	 * resets the checklist and starts the timer that performScenario later reports as the total
	 * interval.
	 */
	public void setTestData(@NotNull BasicRepositionTestData inData) {
		assertNull(_data);
		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	/**
	 * Events are matched by primary key against the CHE gkey, the drive instruction gkey and the
	 * captured work assignment gkey, in that order. The capture step comes first, so the event
	 * that reveals the work assignment gkey is also checked for its status.
	 */
	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage)
			throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] "
				+ "CorrelationId[" + inMessage.getCorrelationId() + "] "
				+ "Recipients["
				+ inMessage.getOutboundProperty("recipients") + "]");

		// save the gkeys of the work assignment created for the CHE
		if("WorkAssignment".equals(inEvent.getPrimaryEntityName())
				&& _data.getCheGkey().equals(
				inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))
				&& _workAssignmentGkey == null) {
			// Only the first work assignment event for this CHE is kept; the null check ignores
			// later ones.
			_workAssignmentGkey = (Serializable) inEvent.getFieldValue(
					inEvent.getPrimaryKeyField());
		}

		if(_data.getCheGkey() != null
				&& _data.getCheGkey().equals(
				inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {

			if(CheJobStepStateEnum.REPOSITIONING.equals(
					inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markCheckListItem(CheckListItem.CHE_REPOSITIONING);
			}
			// IDLE counts as repositioned only after REPOSITIONING was seen, so an idle state
			// reported before the move does not mark the item.
			if(CheJobStepStateEnum.IDLE.equals(
					inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))
					&& isCheckListItemMarked(CheckListItem.CHE_REPOSITIONING)) {
				markCheckListItem(CheckListItem.CHE_REPOSITIONED);
			}
		}
		if(_data.getDiGkey() != null && _data.getDiGkey().equals(
				inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			// If no work assignment event arrived first, the gkey is taken from the drive
			// instruction's own field.
			if(_workAssignmentGkey == null) {
				_workAssignmentGkey = (Serializable) inEvent.getFieldValue(
						ControlField.DI_WORK_ASSIGNMENT);
			}
			if(DriveInstructionStatusEnum.UNDERWAY.equals(
					inEvent.getFieldValue(ControlField.DI_STATUS))) {
				markCheckListItem(CheckListItem.DI_UNDERWAY);
			} else if(DriveInstructionStatusEnum.COMPLETE.equals(
					inEvent.getFieldValue(ControlField.DI_STATUS))) {
				markCheckListItem(CheckListItem.DI_COMPLETE);
			}
		}
		if(_workAssignmentGkey != null && _workAssignmentGkey.equals(
				inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
			// The base class maps the work assignment status in this event onto the four job
			// checklist items.
			markCheckListWaStatusChange(inEvent,
			                            CheckListItem.JOB_INITIALIZED,
			                            CheckListItem.JOB_SENT,
			                            CheckListItem.JOB_ACCEPTED,
			                            CheckListItem.JOB_COMPLETED);
		}

		// agv command ack
		if(BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName()
				.equals(inEvent.getEventType())
				&& BusEventTypeEnum.ECI_AGV_ORDER_COMPLETED.getName().equals(
				inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
			// Only an acknowledgment of an ECI_AGV_ORDER_COMPLETED update counts; this is the item
			// performScenario waits for.
			markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
		}
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	private void assertAgvRepositionToTzaGroupName(
			@Nullable String inDestinationTzaGroupName,
			@NotNull String inTeamsPosDestinationTz
	)
			throws BizViolation {
		// Without ECI the test returns early and reports no failure.
		if(!isEciInitialized()) {
			LOGGER.debug(String.format("skipping test(%s) - ECI not initialized", getName()));
			return;
		}

		resetTestData(inDestinationTzaGroupName, inTeamsPosDestinationTz);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		// The callback is registered and the component activated before dispatch, so events raised
		// by the dispatch itself are seen.
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);

		dispatchDriveInstructionToAgv();

		try {
			executeReposition();
		} finally {
			// Runs even when an assertion fails, so a later test does not receive callbacks into
			// this instance.
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * Dispatches inside its own Hibernate session; a BizViolation becomes a test failure labelled
	 * "createTestEntities" instead of propagating.
	 */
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
		// Must run first: the later checks read _workAssignmentGkey, which is only set by events
		// handled while waiting.
		performScenario();
		checkWorkAssignment();
		checkDriveInstruction();
		checkChe();
		checkTeamsAgvOrder();
		checkTeamsAgvCommand();
	}

	private void performScenario() {
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		// The callback is detached before the checklist is reported, so later events cannot change
		// it during the assertions.
		EventBusTestUtils.getTestComponent().removeEventCallback(this);
		_timer.reportTotalInterval("End Execution Timer");
		reportAndAssertCheckList();
	}

	private void checkWorkAssignment() {
		try {
			startHibernateWithEciUser();
			WorkAssignment wa = WorkAssignment.hydrate(_workAssignmentGkey);
			assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());
		} finally {
			endHibernate();
		}
	}

	private void checkDriveInstruction() {
		try {
			startHibernateWithEciUser();
			assertEquals(DriveInstructionStatusEnum.COMPLETE, _data.getDi().getDiStatus());
		} finally {
			endHibernate();
		}
	}

	/**
	 * The CHE must be idle, and its last known position must equal the drive instruction's
	 * position, which means it ended at the destination.
	 */
	private void checkChe() {
		try {
			startHibernateWithEciUser();

			assertEquals(CheJobStepStateEnum.IDLE, _data.getChe().getCheJobStepStateEnum());
			assertEquals(_data.getDi().getDiPosition(), _data.getChe().getCheLastKnownLocPos());
		} finally {
			endHibernate();
		}
	}

	/**
	 * The expected order type comes from the destination group, and the expected destination comes
	 * from the test data.
	 */
	private void checkTeamsAgvOrder() throws BizViolation {
		String expectedTeamsAgvOrderType = getTeamsAgvOrderTypeFromDestinationTzaGroupName();
		assertTeamsAgvOrderCompleted(_workAssignmentGkey, _data.getCheName(),
		                             expectedTeamsAgvOrderType,
		                             null, null, null,
		                             null, _data.getTeamsPosDestinationAscTz(), null);
	}

	private void checkTeamsAgvCommand() throws BizViolation {
		String expectedTeamsAgvOrderType = getTeamsAgvOrderTypeFromDestinationTzaGroupName();
		assertTeamsAgvCommandCompleted(_workAssignmentGkey, _data.getCheName(),
		                               expectedTeamsAgvOrderType, null, null, _data.getTeamsPosDestinationAscTz());
	}

	/**
	 * Loads and resets the data inside a Hibernate session, then installs it through setTestData.
	 * This is why setTestData's assertion needs _data to be unset beforehand.
	 */
	private void resetTestData(
			@Nullable String inDestinationTzaGroupName,
			@NotNull String inTeamsPosDestinationTz) throws BizViolation {
		try {
			startHibernateWithEciUser();
			BasicRepositionTestData data = BasicRepositionTestData.getTestDataForTzaGroupName(inDestinationTzaGroupName,
			                                                                                  inTeamsPosDestinationTz);
			data.reset();
			setTestData(data);
		} finally {
			endHibernate();
		}
	}

	/**
	 * Example: "RECHARGE" gives RECHARGE, "MAINTENANCE" gives MAINTENANCE, and null or any other
	 * name gives REPOSITION.
	 */
	@NotNull
	private String getTeamsAgvOrderTypeFromDestinationTzaGroupName() {
		String destinationTzaGroupName = _data.getDestinationTzaGroupName();
		if("MAINTENANCE".equals(destinationTzaGroupName)) {
			return "MAINTENANCE";
		} else if("RECHARGE".equals(destinationTzaGroupName)) {
			return "RECHARGE";
		} else {
			return "REPOSITION";
		}
	}

	/**
	 * getCheckListItemValues returns every item here, so reportAndAssertCheckList covers all nine.
	 */
	private enum CheckListItem implements ICheckListItem {
		JOB_INITIALIZED,
		JOB_SENT,
		JOB_ACCEPTED,
		DI_UNDERWAY,
		CHE_REPOSITIONING,
		JOB_COMPLETED,
		DI_COMPLETE,
		CHE_REPOSITIONED,
		JOB_COMPLETED_ACK
	}

	private static final Logger LOGGER = Logger.getLogger(BasicAgvRepositionJobExecutionSaTestSuite.class);

	/**
	 * Null until an event supplies it; once set, it is not overwritten.
	 */
	private Serializable _workAssignmentGkey;
	private BasicRepositionTestData _data;

	static {
		// The INFO level suppresses this class's debug output.
		LOGGER.setLevel(Level.INFO);
	}
}
