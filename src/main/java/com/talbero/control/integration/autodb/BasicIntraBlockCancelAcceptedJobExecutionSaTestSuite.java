/*
 * Integration tests that start an intra-block ASC move, cancel it by publishing a CHE reset event,
 * and check that the cancel was accepted. After the cancel, the work assignment must be REJECTED
 * with error details, the work instruction must not be complete, its move history must carry the
 * expected CHE ids, and the ASC order and command must be canceled. evaluateEventChecklist turns
 * bus events for the test unit into checklist items, and performScenario waits on those items so
 * the cancel is sent at the intended point. _isInProgressMode picks one of two cases: cancel right
 * after the job is sent, or cancel after the ASC has accepted it. In the second case, a pause
 * provider holds the emulated ECS response until JOB_ACCEPTED is seen. As a Callable, the class
 * can also run the checks on its own.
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
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.util.EciMessageAccessor;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.rest.resources.ControlRestServices;
import com.talbero.control.util.IPauseProvider;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

public class BasicIntraBlockCancelAcceptedJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {

	public BasicIntraBlockCancelAcceptedJobExecutionSaTestSuite(final String inS) {
		super(inS);
	}
	
	
	public void fixmetestIntraBlockJobExecutionCancelInitialAccepted() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		// False selects the cancel-before-acceptance path. In that path, PENDING_REJECTION also
		// marks JOB_ACCEPTED, and the move history CHE ids are expected to be blank.
		_isInProgressMode = false;
		assertIntraBlockJobExecutionCancelAccepted();
	}


	public void testIntraBlockJobExecutionCancelInProgressAccepted() throws BizViolation {
		failIfNoAutoDbOrTeamsEci();

		// The pause provider is installed on the current emulation scenario, so that scenario must
		// exist. The provider it replaces is kept so it can be chained and restored.
		final EciEmulationScenario eciEmulationScenario = getEciEmulationTestHelper().getEciEmulationContext().getEciEmulationScenario();
		assertNotNull(eciEmulationScenario);
		final IPauseProvider oldPauseProvider = eciEmulationScenario.getPauseProvider();
		
		// For a response with command version 3, the provider blocks until JOB_ACCEPTED is marked
		// and then sleeps briefly. It then passes the call on to the previous provider, so any
		// pausing that provider already did still happens.
		IPauseProvider pauseProvider = new IPauseProvider() {
			
			@Override
			public void pause(@NotNull final Map<String, Object> inEciResponseMessageMap) {
				final EciMessageAccessor eciMessageAccessor = new EciMessageAccessor(inEciResponseMessageMap);
				final Integer commandVersion = eciMessageAccessor.getEciMessageFieldValue(Integer.class, "ASCCOM_COMMANDVERSION");
				LOGGER.debug(String.format("In pause for version(%s), map(%s)", commandVersion, inEciResponseMessageMap));
				// Comparing through Integer.valueOf(3).equals means a missing command version does
				// not match and does not throw.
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
		// The mode must be set before the run, because both the pause provider and the event
		// callback read it.
		_isInProgressMode = true;
		
		
		try {
			LOGGER.debug("calling assertAgvRepositionCancelAccepted");
			assertIntraBlockJobExecutionCancelAccepted();
			LOGGER.debug("returned from assertAgvRepositionCancelAccepted");
		} finally {
			// Restores the previous pause provider even if the run fails, so later tests see the
			// scenario unchanged.
			eciEmulationScenario.setPauseProvider(oldPauseProvider);
		}
	}
	
	

	public void executeIntraBlockMove() throws BizViolation {
		performScenario();
		checkWorkAssignment();
		checkWorkInstruction();
		// setTestData sets _standAlone to false before every run here.
		if (_standAlone) {
			checkChe();
		}
		checkAutoDbAscOrder();
		checkAutoDbAscCommand();
	}

	
	/**
	 * The steps run in order: reset data, switch on the cancel scenario, register the callback,
	 * start ASC auto dispatch, then execute. The finally block deletes the Quartz dispatch job and
	 * detaches the callback whatever the outcome.
	 */
	private void assertIntraBlockJobExecutionCancelAccepted() throws BizViolation {

		resetTestData();
		setCancelScenario(true);
		
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.addEventCallback(this);
		muleComponent.setActive(true);

		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
		
		try {
			executeIntraBlockMove();

		} finally {
			deleteQuartzJobIfScheduled(ascScheduleJob);
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}		
	}
	
	
	/**
	 * The cancel is published only after JOB_INITIALIZED, meaning the work assignment is SENDING.
	 * In in-progress mode it also waits for JOB_ACCEPTED, so the cancel reaches the job in the
	 * intended state. Each wait is bounded by MAX_TESTCOMPLETION_TIME_SECS.
	 */
	private void performScenario() {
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

	
	/**
	 * Uses the _waGkey captured by the callback, together with the carry CHE, the unit and the
	 * origin and destination in ECS format.
	 */
	private void checkAutoDbAscCommand() throws BizViolation {
		getEciAssertionHelper().assertAscCommandCanceled(
				_waGkey,
				_data.getCarryCheName(),
				_data.getUnitId(),
				_data.getOriginPositionEcsFormat(),
				_data.getDestinationPositionEcsFormat()
		);
	}



	private void checkAutoDbAscOrder() throws BizViolation {
		getEciAssertionHelper().assertAscOrderCanceled(
				_waGkey,
				_data.getCarryCheName(),
				_data.getUnitId(),
				_data.getOriginPositionEcsFormat(),
				_data.getDestinationPositionEcsFormat()
		);
	}


	private void checkAutoDbWorkInstructionStatus() throws BizViolation {
		getEciAssertionHelper().assertWorkInstructionStatus(_data.getCarryWiGkey(), "COMPLETE");
	}

	
	private void checkChe() {
		
		startHibernateWithEciUser();
		//TODO: the CHE stepSTate ID is not the best indicator of success in autoDB - evaluate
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
		// The move was canceled, so the carry work instruction must not have reached COMPLETE.
		assertFalse(WiMoveStageEnum.COMPLETE.equals(_data.getCarryWi().getWiMoveStage()));
		endHibernate();
		assertWiMvhsCheIdFields();
	}
	
	
	private void assertWiMvhsCheIdFields() {
		startHibernateWithEciUser();
		final WorkInstruction carryWi = _data.getCarryWi();
		// For example, in in-progress mode all three move history CHE id fields must read "ASC01".
		// In the other mode, all three must be "".
		final String cheID = _isInProgressMode ? "ASC01" : ""; //if job is cancelled before it is picked by the CHE, the CHE id should be blank
		assertMoveHistoryCheId(carryWi, cheID, cheID, cheID);
		endHibernate();
	}


	/**
	 * A canceled intra-block job ends with its work assignment REJECTED, and the error details
	 * must not be null.
	 */
	private void checkWorkAssignment() {
		
		try {
			startHibernateWithEciUser();
			final WorkAssignment wa = _data.getCarryWaFromWi();
			assertEquals(WaStatusEnum.REJECTED, wa.getWorkassignmentStatusEnum());
			assertNotNull(wa.getWorkassignmentErrorDetails());
			assertNotSame("", wa.getWorkassignmentErrorDetails());
		} finally {
			endHibernate();
		}
	}


	private void resetTestData() throws BizViolation {
		
		startHibernateWithEciUser();
		final BasicIntraBlockJobTestData data = BasicIntraBlockJobTestData.getTestData();
		data.reset();
		setTestData(data);
		endHibernate();
	}
	
	/**
	 * assertNull allows test data to be set only once per test instance. The method also clears
	 * _standAlone, resets the checklist and starts the timer.
	 */
	public void setTestData(final BasicIntraBlockJobTestData inData) {
		assertNull(_data);
		_data = inData;
		
		_standAlone = false;
		resetCheckList();
		_timer.reportInterval("Start Execution Timer", true);
	}

	
	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return CheckListItem.values();
	}

	
	@Override
	protected void evaluateEventChecklist(final MuleMessage inMessage) throws BizViolation {

		//TODO see if we need filtering
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "]"
				+ " CorrelationId[" + inMessage.getCorrelationId() + "]"
				+ " Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
		
		// Only events tied to the test unit's yard visit gkey are considered.
		if (isEventForTestUnit(inEvent, _data.getUyvGkey())) {

			// Each work assignment event with status UNKNOWN sets _waGkey from its primary key and
			// marks CONTAINER_DISPATCHED.
			if (WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				_waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.CONTAINER_DISPATCHED, _data.getUnitId());
			}

			if (_waGkey != null &&
					_waGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				
				// Status changes of the captured work assignment map to checklist items. SENDING
				// gives JOB_INITIALIZED, PENDING_REJECTION gives JOB_PENDING_CANCELLATION and
				// REJECTED gives JOB_CANCELED. ACCEPTED gives JOB_ACCEPTED only in in-progress
				// mode.
				final WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
				if (WaStatusEnum.SENDING.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_INITIALIZED);

				} else if (WaStatusEnum.PENDING_REJECTION.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_PENDING_CANCELLATION);
					if (!_isInProgressMode) { //if cancel while job is not in progress - job will go straight to PENDING_REJECTION state without ever reaching ACCEPTED status.
						markCheckListItem(CheckListItem.JOB_ACCEPTED);
					}

				} else if (WaStatusEnum.REJECTED.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_CANCELED);

				} else if (_isInProgressMode && WaStatusEnum.ACCEPTED.equals(statusChange)) {
					markCheckListItem(CheckListItem.JOB_ACCEPTED);
				}
			}
			
			// An acknowledgement whose wrapped ECI event type is ECI_ASC_ORDER_CANCEL_ACCEPTED
			// marks JOB_COMPLETED_ACK, which ends the final wait in performScenario.
			if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())) {	

				if (BusEventTypeEnum.ECI_ASC_ORDER_CANCEL_ACCEPTED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
					markCheckListItem(CheckListItem.JOB_COMPLETED_ACK);
				}
			}
		}
	}
	
	
	@Override
	public Object call() throws Exception {
		
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		LOGGER.info("Moving " + _data.getUnitId());
		
		try {
			executeIntraBlockMove();
		} finally {
			testComponent.removeEventCallback(this);
		}
		
		return new Object();
	}

	
	/**
	 * The cancellation is triggered by publishing a CHE reset event for the carry CHE gkey under
	 * the ECI user context.
	 */
	private void publishCancelEvent() {
		//TODO change this implementation to use a publish message to a URE unlimited service if
		//possible and use it both for cancel and reset event
		ControlRestServices restService = new ControlRestServices();
		restService.publishResetCheEvent(getEciUserContext(), String.valueOf(_data.getCarryCheGkey()), false);
	}
	
	
	private enum CheckListItem implements ICheckListItem {
		JOB_INITIALIZED,
		JOB_ACCEPTED,
		CONTAINER_DISPATCHED,
		JOB_PENDING_CANCELLATION,
		JOB_CANCELED,
		JOB_COMPLETED_ACK
	}

	
	private BasicIntraBlockJobTestData _data;
	private Serializable _waGkey;
	private boolean _isInProgressMode;
	/**
	 * The time limit in seconds for each checklist wait, and for the pause provider's wait on
	 * JOB_ACCEPTED.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;	
	
	public BasicIntraBlockJobTestData getTestData() {
		return _data;
	}
	
	
	private static final Logger LOGGER = Logger.getLogger(BasicIntraBlockCancelAcceptedJobExecutionSaTestSuite.class);
	static {
		// Sets the level to INFO, so the many debug lines in this class are not printed.
		LOGGER.setLevel(Level.INFO);
	}

}
