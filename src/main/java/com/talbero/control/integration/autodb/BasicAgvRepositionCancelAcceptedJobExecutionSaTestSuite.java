/*
 * Standalone tests for cancelling a basic AGV reposition job that AutoDB has accepted. Each test
 * resets the test data and checklist, registers itself as the Mule event callback and dispatches
 * the drive instruction. evaluateEventChecklist then marks checklist items from bus events while
 * performScenario waits on them, publishes a reset-CHE event as the cancel, and waits for the ECS
 * acknowledgement. Afterwards the work assignment, drive instruction, CHE, AGV order and AGV
 * command are checked. _isInProgressMode decides whether the cancel is sent right after SENDING or
 * only after the job reaches ACCEPTED.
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
import com.talbero.control.eci.autodb.util.AutoDbEcsTestMethods;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.control.util.IPauseProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.IBusEvent;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Checks successful cancel of a basic agv reposition move accepted by AutoDB in standalone mode.
 *
 */
public class BasicAgvRepositionCancelAcceptedJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase {

	/**
	 * Timeout for every checklist wait, including the one inside the pause provider.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;

	public BasicAgvRepositionCancelAcceptedJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Initial mode: the cancel follows SENDING directly, and JOB_ACCEPTED is marked when the
	 * assignment reaches PENDING_REJECTION.
	 */
	public void testAgvRepositionInitialCancelAccepted() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		_isInProgressMode = false;

		assertAgvRepositionCancelAccepted();
	}

	/**
	 * In-progress mode: the emulation's pause provider is wrapped so that the cancel happens only
	 * after the job has been accepted.
	 */
	public void testAgvRepositionInProgressCancelAccepted() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		EciEmulationScenario eciEmulationScenario = getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario();
		assertNotNull(eciEmulationScenario);

		final IPauseProvider oldPauseProvider = eciEmulationScenario.getPauseProvider();
		IPauseProvider pauseProvider = new IPauseProvider() {
			@Override
			public void pause(@NotNull Map<String, Object> inEciResponseMessageMap) {
				EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inEciResponseMessageMap);
				Integer commandVersion = eciMessageAccessor.getEciMessageFieldValue(Integer.class, "AGVCOM_COMMANDVERSION");
				LOGGER.debug(String.format("In pause for version(%s), map(%s)", commandVersion, inEciResponseMessageMap));
				// Only responses with AGVCOM_COMMANDVERSION 3 are held until JOB_ACCEPTED is
				// marked. Every response still passes on to the previous provider.
				if (Integer.valueOf(3).equals(commandVersion)) {
					LOGGER.debug("waiting for CheckListItem.JOB_ACCEPTED");
					waitForCheckListItem(CheckListItem.JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
					LOGGER.debug("wait(CheckListItem.JOB_ACCEPTED) done, sleeping...");
					sleep(1);
					LOGGER.debug("sleep done...");
				}
				if (oldPauseProvider != null) {
					LOGGER.debug("calling oldPauseProvider");
					oldPauseProvider.pause(inEciResponseMessageMap);
					LOGGER.debug("returned from oldPauseProvider");
				}
			}
		};
		LOGGER.debug("setting new pause provider");
		eciEmulationScenario.setPauseProvider(pauseProvider);

		_isInProgressMode = true;

		try {
			LOGGER.debug("calling assertAgvRepositionCancelAccepted");
			assertAgvRepositionCancelAccepted();
			LOGGER.debug("returned from assertAgvRepositionCancelAccepted");
		} finally {
			// The previous pause provider is restored even when the assertion fails, so later
			// tests see unchanged emulation behavior.
			eciEmulationScenario.setPauseProvider(oldPauseProvider);
		}
	}

	/**
	 * assertNull allows only one data set per test instance. Because resetTestData calls this,
	 * each instance can run the scenario once. The checklist is reset and the timer started here.
	 */
	public void setTestData(@NotNull BasicAgvRepositionTestData inData) {
		assertNull(_data);
		_data = inData;
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		assertNotNull(inMessage);
		assertTrue(inMessage.getPayload() instanceof IBusEvent);
		IBusEvent busEvent = (IBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + busEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
		String primaryEntityName = busEvent.getPrimaryEntityName();
		Object primaryKeyFieldValue = busEvent.getFieldValue(busEvent.getPrimaryKeyField());

		// Only the first work-assignment event for the test CHE sets the tracked gkey. After that,
		// status items come only from events for that gkey.
		if (WorkAssignment.class.getSimpleName().equals(primaryEntityName) &&
				_data.getCheGkey().equals(busEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) &&
				_workAssignmentGkey == null) {
			_workAssignmentGkey = (Serializable) primaryKeyFieldValue;
		}

		if (_workAssignmentGkey != null && _workAssignmentGkey.equals(primaryKeyFieldValue)) {
			WaStatusEnum statusChange = (WaStatusEnum) busEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

			if (WaStatusEnum.SENDING.equals(statusChange)) {
				markCheckListItem(CheckListItem.JOB_INITIALIZED);
			} else if (WaStatusEnum.PENDING_REJECTION.equals(statusChange)) {
				markCheckListItem(CheckListItem.JOB_PENDING_CANCELLATION);
				// Initial mode expects no ACCEPTED status, so JOB_ACCEPTED is marked here and the
				// checklist can still complete.
				if (!_isInProgressMode) {
					markCheckListItem(CheckListItem.JOB_ACCEPTED);
				}
			} else if (WaStatusEnum.REJECTED.equals(statusChange)) {
				markCheckListItem(CheckListItem.JOB_CANCELED);
			} else if (_isInProgressMode && WaStatusEnum.ACCEPTED.equals(statusChange)) {
				markCheckListItem(CheckListItem.JOB_ACCEPTED);
			}
		}
		// when ECS acknowledgement message from AutoDB is received
		if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(busEvent.getEventType()) &&
				BusEventTypeEnum.ECI_AGV_ORDER_CANCEL_ACCEPTED.getName().equals(busEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
			// Marked only for an ECS acknowledgement whose event type is
			// ECI_AGV_ORDER_CANCEL_ACCEPTED. Other acknowledgements are ignored.
			markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
		}
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	/**
	 * Data and checklist are reset before the callback is registered, and the callback is
	 * registered before dispatch, so the SENDING event lands in a fresh checklist. The finally
	 * block waits 2 s, then detaches the callback and deactivates the component even on failure.
	 */
	private void assertAgvRepositionCancelAccepted() throws BizViolation {
		resetTestData();
		setCancelScenario(true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);
		dispatchDriveInstructionToAgv();
		try {
			executeReposition();
		} finally {
			try {
				TimeUnit.MILLISECONDS.sleep(2000);
			} catch (InterruptedException e) {
				// don't care
			}
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * Dispatches inside an ECI-user session. A BizViolation becomes a test failure, and the
	 * session is closed either way.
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
	 * performScenario must run first: it captures _workAssignmentGkey, which every later check
	 * reads.
	 */
	private void executeReposition() throws BizViolation {
		performScenario();

		checkWorkAssignment();

		// check the drive instruction status, should be canceled
		checkDriveInstruction();

		checkChe();

		checkAgvOrder();

		checkAgvCommand();
	}

	/**
	 * Wait for the job to be sent (and accepted, in in-progress mode), cancel it and wait for the
	 * cancel acknowledgement. Then check that all checklist items are complete.
	 */
	private void performScenario() throws BizViolation {

		// wait for wa status to move to SENDING
		waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);

		// check AgvOrder is in placed state
		new AutoDbEcsTestMethods().assertAgvOrderIsPlaced(_workAssignmentGkey);

		if (_isInProgressMode) {
			LOGGER.debug("waiting for JOB_ACCEPTED...");
			// wait for the status to move to ACCEPTED
			waitForCheckListItem(CheckListItem.JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
			LOGGER.debug("received JOB_ACCEPTED...");
		}

		//now publish the cancel event
		publishCancelEvent();

		// Check AgvOrder is in cancelled state
		getEciAssertionHelper().assertAgvOrderCanceled(_workAssignmentGkey,
				_data.getCheName(),
				"REPOSITION",
				null, null, _data.getAutoDbPosDestinationAscTz(), 20000L);


		// wait for the cancel acknowledgement from the ECS
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		// Detaches the callback once the acknowledgement arrives so later events cannot mark
		// items. The finally block in assertAgvRepositionCancelAccepted detaches it again.
		EventBusTestUtils.getTestComponent().removeEventCallback(this);

		_timer.reportTotalInterval("End Execution Timer");

		// Programmatically check that all the checklist items are complete and display the results.
		reportAndAssertCheckList();
	}
	/**
	 * Confirm the work assignment was rejected and carries error details.
	 */
	private void checkWorkAssignment() {
		try {
			startHibernateWithEciUser();
			WorkAssignment wa = WorkAssignment.hydrate(_workAssignmentGkey);
			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
			assertNotNull(wa.getWorkassignmentErrorDetails());
			assertNotSame("", wa.getWorkassignmentErrorDetails());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Reloads the drive instruction in a yard session and expects CANCELED.
	 */
	private void checkDriveInstruction() {
		try {
			startHibernateAtYard1111();
			DriveInstruction di = (DriveInstruction) _hibernateApi.get(DriveInstruction.class, _data.getDiGkey());
			assertEquals("DriveInstruction status should be ", DriveInstructionStatusEnum.CANCELED,	di.getDiStatus());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Confirm AGV status and job step have been reset
	 */
	private void checkChe() {
		try {
			startHibernateWithEciUser();
			Che che = _data.getChe();
			assertEquals(CheStatusEnum.WORKING, che.getCheStatusEnum());
			assertEquals(CheJobStepStateEnum.IDLE, che.getCheJobStepStateEnum());
		} finally {
			endHibernate();
		}
	}

	/**
	 * Repeats the AGV order cancel assertion after all checklist events have arrived, passing null
	 * instead of 20000L.
	 */
	private void checkAgvOrder() throws BizViolation {
		getEciAssertionHelper().assertAgvOrderCanceled(_workAssignmentGkey,
				_data.getCheName(),
				"REPOSITION",
				null, null, _data.getAutoDbPosDestinationAscTz(), null);
	}

	/**
	 * Checks that the AGV command for the same work assignment, CHE and destination was canceled.
	 */
	private void checkAgvCommand() throws BizViolation {
		getEciAssertionHelper().assertAgvCommandCanceled(_workAssignmentGkey,
				_data.getCheName(),
				"REPOSITION",
				null, null, _data.getAutoDbPosDestinationAscTz());
	}

	/**
	 * Loads the shared reposition data, resets it and installs it through setTestData within an
	 * ECI-user session.
	 */
	private void resetTestData() throws BizViolation {
		try {
			startHibernateWithEciUser();
			BasicAgvRepositionTestData data = BasicAgvRepositionTestData.getTestData();
			data.reset();
			setTestData(data);
		} finally {
			endHibernate();
		}
	}

	/**
	 * The cancel is triggered by publishing a reset-CHE event for the test CHE through the REST
	 * service class.
	 */
	private void publishCancelEvent() {
		LOGGER.debug("publishing cancel event");
		ControlRestServices restService = new ControlRestServices();
		restService.publishResetCheEvent(getEciUserContext(), String.valueOf(_data.getCheGkey()), false);
	}


	/**
	 * Every value is part of the checklist via getCheckListItemValues, and each is set only by
	 * evaluateEventChecklist.
	 */
	private enum CheckListItem implements ICheckListItem {
		JOB_INITIALIZED,
		JOB_ACCEPTED,
		JOB_PENDING_CANCELLATION,
		JOB_CANCELED,
		JOB_COMPLETED_ACK,
	}

	/**
	 * Captured once from the first matching work-assignment event and read by all later checks.
	 */
	private Serializable _workAssignmentGkey;
	private BasicAgvRepositionTestData _data;

	private static final Logger LOGGER = Logger.getLogger(BasicAgvRepositionCancelAcceptedJobExecutionSaTestSuite.class);
	/**
	 * Set by each test before the scenario runs. It decides which status marks JOB_ACCEPTED and
	 * whether performScenario waits for it.
	 */
	private boolean _isInProgressMode;

	static {
		// INFO level keeps the LOGGER.debug trace in this class from being written.
		LOGGER.setLevel(Level.INFO);
	}

}
