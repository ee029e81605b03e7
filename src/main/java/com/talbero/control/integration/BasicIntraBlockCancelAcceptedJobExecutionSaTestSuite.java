/*
 * Drives one emulated intra-block container move through the Asc auto-dispatch job, cancels it
 * with a reset-CHE event, and checks that the work assignment ends REJECTED and the carry work
 * instruction does not complete. Each test sets the mode flag and calls
 * assertIntraBlockJobExecutionCancelAccepted, which loads fresh test data, registers this object
 * as a bus event callback, starts the dispatch job, and runs executeIntraBlockMove. Bus events
 * reach evaluateEventChecklist, which captures the work assignment key and marks checklist items.
 * performScenario blocks on those items, publishes the cancel, and waits for the cancel
 * acknowledgement. Teardown deletes the job and detaches the callback.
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
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.control.util.IPauseProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.DeleteJobException;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class BasicIntraBlockCancelAcceptedJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

	/**
	 * Logger for this class.
	 */
	private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockCancelAcceptedJobExecutionSaTestSuite.class);

	static {
		LOGGER.setLevel(Level.INFO);
	}

	/**
	 * Key of the test unit's work assignment, taken from the first matching event with status
	 * UNKNOWN; while it is null, status events are not matched to the assignment.
	 */
	private Serializable _waGkey;
	/**
	 * Assigned once per instance by setTestData, which asserts it is still null;
	 * evaluateEventChecklist dereferences it, so it must be set before the callback is registered.
	 */
	private BasicIntraBlockJobTestData _data;

	/**
	 * Selects the event that marks JOB_ACCEPTED: when false, a PENDING_REJECTION status marks it;
	 * when true, an ACCEPTED status marks it, and performScenario also waits for it before
	 * cancelling.
	 */
	private boolean _isInProgressMode;

	/**
	 * Limit applied to each checklist wait, including the one inside the pause provider.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;

	public BasicIntraBlockCancelAcceptedJobExecutionSaTestSuite(String inS) {
		super(inS);
	}

	/**
	 * Cancels before the crane has accepted the job; returns without failing when ECI is not
	 * initialized.
	 */
	public void testIntraBlockJobExecutionCancelInitialAccepted() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		_isInProgressMode = false;
		assertIntraBlockJobExecutionCancelAccepted();
	}

	public void testIntraBlockJobExecutionCancelInProgressAccepted() throws BizViolation {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		EciEmulationScenario eciEmulationScenario = getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario();
		assertNotNull(eciEmulationScenario);

		// The new provider chains to the old one and the finally block puts it back, so later
		// tests see the emulator unchanged even if this test fails.
		final IPauseProvider oldPauseProvider = eciEmulationScenario.getPauseProvider();
		IPauseProvider pauseProvider = new IPauseProvider() {

			public void pause(@NotNull Map<String, Object> inEciResponseMessageMap) {
				EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inEciResponseMessageMap);

				Integer commandVersion = eciMessageAccessor.getEciMessageFieldValue(Integer.class, "ASCCOM_COMMANDVERSION");
				LOGGER.debug(String.format("In pause for version(%s), map(%s)", commandVersion, inEciResponseMessageMap));

				// hold the emulated response to command version 3 until the job has been accepted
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

		// Must be set before the run starts, because evaluateEventChecklist and performScenario
		// both branch on it.
		_isInProgressMode = true;
		try {
			LOGGER.debug("calling assertAgvRepositionCancelAccepted");
			assertIntraBlockJobExecutionCancelAccepted();
			LOGGER.debug("returned from assertAgvRepositionCancelAccepted");
		} finally {
			eciEmulationScenario.setPauseProvider(oldPauseProvider);
		}
	}

	/**
	 * Runs an intra block move for one container, cancels it and checks that the Work Assignment was rejected.
	 *
	 * @throws BizViolation
	 */

	public void executeIntraBlockMove() throws BizViolation {
		performScenario();
		checkWorkAssignment();
		checkWorkInstruction();
		// setTestData sets _standAlone to false, so on the path through
		// assertIntraBlockJobExecutionCancelAccepted the CHE check is skipped.
		if (_standAlone) {
			checkChe();
		}
		checkTeamsAscOrder();
		checkTeamsAscCommand();
	}

	private void assertIntraBlockJobExecutionCancelAccepted() throws BizViolation {
		// Data must be loaded before the callback is added, since incoming events read _data.
		resetTestData();

		setCancelScenario(true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.addEventCallback(this);
		muleComponent.setActive(true);

		// Started only after the callback is active, so dispatch events raised by the job are
		// received.
		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();

		try {
			executeIntraBlockMove();
		} finally {

			// The job is deleted only if it is still scheduled; a DeleteJobException is logged and
			// leaves deleted false, which fails the assertion.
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

	private void performScenario() {
		// Order matters: wait for SENDING (JOB_INITIALIZED); in in-progress mode also wait for
		// ACCEPTED; only then cancel; and finish on the cancel acknowledgement.
		waitForCheckListItem(CheckListItem.JOB_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);
		if (_isInProgressMode) {
			LOGGER.debug("waitting for JOB_ACCEPTED...");
			waitForCheckListItem(CheckListItem.JOB_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
			LOGGER.debug("recieved JOB_ACCEPTED...");
		}
		publishCancelEvent();
		waitForCheckListItem(CheckListItem.JOB_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
		_timer.reportTotalInterval("End Execution Timer");

		reportAndAssertCheckList(_data.getUnitId());
	}

	private void checkTeamsAscCommand() throws BizViolation {
		assertTeamsAscCommandCanceled(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsPosDestination());
	}

	private void checkTeamsAscOrder() throws BizViolation {
		assertTeamsAscOrderCanceled(_waGkey, _data.getCarryCheName(), _data.getUnitId(), _data.getTeamsPosOrigin(), _data.getTeamsPosDestination());
	}

	private void checkTeamsWorkInstructionStatus() throws BizViolation {
		assertTeamsWorkInstructionStatus(_data.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
	}

	private void checkChe() {
		// After the cancel the carry CHE is expected to be back at IDLE.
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
		assertEquals(_data.getDestination(), _data.getUfv().getLastYardPosition().getPosSlot());
		endHibernate();
	}

	private void checkWorkInstruction() {
		startHibernateWithEciUser();
		// The cancelled move must leave the carry work instruction short of COMPLETE.
		assertFalse(WiMoveStageEnum.COMPLETE.equals(_data.getCarryWi().getWiMoveStage()));
		endHibernate();
	}

	private void checkWorkAssignment() {
		try {
			startHibernateWithEciUser();
			// Reloads the assignment by the key captured from the bus; the finally block ends the
			// session even if the assertion fails.
			final WorkAssignment wa = WorkAssignment.hydrate(_waGkey);
			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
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
	 * Resets the checklist and starts the timer, so the interval reported in performScenario runs
	 * from here to the cancel acknowledgement.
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

		// Events for other units are ignored entirely.
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {
			// An UNKNOWN event is also seen by the next block, but UNKNOWN matches none of its
			// branches.
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
			}

			if ((_waGkey != null) && _waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				// In initial mode, SENDING marks JOB_INITIALIZED, PENDING_REJECTION marks
				// JOB_PENDING_CANCELLATION and JOB_ACCEPTED, and REJECTED marks JOB_CANCELED. In
				// in-progress mode, ACCEPTED marks JOB_ACCEPTED, which also releases the paused
				// command-version-3 response.
				WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
				if (WaStatusEnum.SENDING.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_INITIALIZED);

				} else if (WaStatusEnum.PENDING_REJECTION.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_PENDING_CANCELLATION);
					if (!_isInProgressMode) {
						markCheckListItem(CheckListItem.JOB_ACCEPTED);
					}
				} else if (WaStatusEnum.REJECTED.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_CANCELED);
				} else if (_isInProgressMode) {
					if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
						markCheckListItem(CheckListItem.JOB_ACCEPTED);
					}
				}
			}

			{
				// Only an acknowledgement whose inner event type is the Asc order cancel-accepted
				// marks JOB_COMPLETED_ACK, the item performScenario waits on last.
				if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
						&& BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getName().equals(
						inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
					markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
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
		// Lets the move run on another thread; _data must already be set through setTestData. Only
		// the callback is removed here, and the component stays active.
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
		JOB_INITIALIZED,
		JOB_ACCEPTED,
		CONTAINER_DISPATCHED,
		JOB_PENDING_CANCELLATION,
		JOB_CANCELED,
		JOB_COMPLETED_ACK
	}

	/**
	 * Returns null until setTestData has run.
	 */
	public BasicIntraBlockJobTestData getTestData() {
		return _data;
	}

}
