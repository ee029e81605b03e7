package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.teams.emulation.TeamsCommandEmulationHelper;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.webservice.qrcas.QrcasTestUtils;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.quartz.QuartzJobDetail;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.message.MessageLevel;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * Test to verify the execution of a basic QC Load job. A basic QC Load job consists of an ASC load work assignment, followed by an unladen AGV work assignment and a laden AGV work assignment, and then a QC load work assignment. The laden AGV work assignment can optionally be expedited.
 */
@SuppressWarnings({"JavaDoc"})
public class BasicQcLoadJobExecutionSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {
	/**
	 * Maximum test wall-clock completion time in seconds. This value is used while waiting on test checklist items. The intent is to ensure tests complete in a timely manner, on failure or success - with a failure reason.
	 * <p/>
	 * <b>Note:</b><br/>
	 * This value may be necessary to tune depending on that amount of data this test is operating on.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

	/**
	 * Construct a test case with the given name.
	 *
	 * @param inTestName the test case name.
	 */
	public BasicQcLoadJobExecutionSaTestSuite(@NotNull String inTestName) {
		super(inTestName);
	}

	/**
	 * Construct a test case with the given name and test helper class
	 *
	 * @param inTestName             the test case name.
	 * @param inEciEmulationTestHelper Instance of emulation helper class to help with emulation operations.
	 */
	public BasicQcLoadJobExecutionSaTestSuite(@NotNull String inTestName, @NotNull EciEmulationTestHelper inEciEmulationTestHelper) {
		super(inTestName, inEciEmulationTestHelper);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws Exception for any failure.
	 */
	@Override
	public void setUp() throws Exception {
		// Establish the test data.
		setTestData(BasicVesselLoadJobTestData.getVesselLoadJobTestData());

		// Setup equipment emulation scenario we desire to run.
		getEciEmulationTestHelper().getEciEmulationContext().setEciEmulationScenario(
				getEciEmulationTestHelper().createStandardEmulationScenario()
						.setReferenceIdToQcSteps(_data.getQcRefId(),
												 new EciEmulationQcStepData(_data.getTeamsPosQcPlatform(), _data.getTeamsPosQcTp()),
												 new EciEmulationQcStepData(_data.getTeamsPosQcMainTrolley()),
												 new EciEmulationQcStepData(_data.getTeamsPosDestination()))
						.setHandoffVisitKeyToReferenceIds(_data.getTeamsPosQcTp(), _data.getQcRefId()));

		// Off we go.
		super.setUp();
	}

	/**
	 * Test scenario of a QC load job where the laden AGV is not expedited.
	 *
	 * @throws Exception for any failure.
	 */
	public void testQcLoadJobExecutionForNonExpeditedLadenAgv() throws Exception {
		// Test only works when ECI initialized.
		if (! isEciInitialized()) {
			// The test passes without running any checks when ECI is not initialized.
			LOGGER.debug("skipping");
			return;
		}

		// Go!
		assertProperQcLoadJobExecution(false);
	}

	/**
	 * Test scenario of a QC load job where the laden AGV is expedited.
	 *
	 * @throws Exception for any failure.
	 */
	public void testQcLoadJobExecutionForExpeditedLadenAgv() throws Exception {
		// Test only works when ECI initialized.
		if (! isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}

		// Go!
		assertProperQcLoadJobExecution(true);
	}

	/**
	 * Execute QC load job
	 *
	 * @throws Exception if any failure is detected.
	 */
	public void executeQcLoad() throws Exception {
		//Asc ==> Load Container
		//AGV ==> Take the container to QC Trolley
		//QC  ==> Drop Container onQC and identify it

		//Run the scenario and wait for the checklist
		performScenario();

		// Now system verification.
		checkWorkAssignments();
		// These checks read the keys captured from events, so they run only after performScenario
		// has completed.
		checkWorkInstructions();
		checkUnitFacilityVisit();

		// CHE idle checks run only in stand-alone mode. setTestData clears this flag.
		if (_standAlone) {
			checkChes();
		}

		checkEcEvents();
		checkTeamsAscOrders();
		checkTeamsAscCommands();
		checkTeamsAgvOrders();
		checkTeamsAgvCommands();
		checkTeamsQcOrders();
		checkTeamsQcCommands();
		checkTeamsWorkInstructionStatus();
	}

	/**
	 * @throws Exception for any exception
	 */
	private void assertProperQcLoadJobExecution(boolean inExpediteAgvOrderFlag) throws Exception {
		// Read later by performScenario and checkTeamsAgvOrders, so it must be set before
		// executeQcLoad.
		_expediteAgvOrderFlag = inExpediteAgvOrderFlag;

		// Reset runs inside its own hibernate session, opened and closed around the data reset.
		resetTestData();

		// Setup Mule callback events.
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		// The callback is registered before the dispatch jobs start, so events raised by those
		// jobs reach this test.
		muleComponent.setEventCallback(this);
		muleComponent.setActive(true);

		//Schedule a timer to dispatch for ASC and AGV
		QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
		QuartzJobDetail agvScheduleJob = startAgvAutoDispatch();
		// The finally block runs on failure too, so scheduled dispatch jobs and the callback are
		// removed. A failing assertion inside it replaces any exception thrown by executeQcLoad.
		try {
			executeQcLoad();
		} finally {
			// Cleanup
			if (ascScheduleJob.isJobScheduled()) {
				assertTrue("AscManagerScheduleJob has not been deleted.", ascScheduleJob.deleteJob());
			}

			if (agvScheduleJob.isJobScheduled()) {
				assertTrue("AgvManagerScheduleJob has not been deleted.", agvScheduleJob.deleteJob());
			}

			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	// The steps must happen in order. The QC command is inserted only after the laden AGV reaches
	// the ship. The capture is triggered only once the unit is on the QC platform. Each wait fails
	// after MAX_TESTCOMPLETION_TIME_SECS.
	private void performScenario() throws Exception {
		// Off we go. We will wait for stuff to get checked off the test checklist.
		_timer.reportInterval("Start Execution Timer", true);

		//Wait for the laden AGV to arrive at the ship.
		waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

		//Insert qcLoad command in teams.
		insertQcLoadCommand();

		// Expediting needs _ladenAgvLoadWaGkey. LADEN_AGV_ENTERED_PARALLEL_BUFFER is only marked
		// when an event's key equals that field, so waiting for it first ensures the key has been
		// captured.
		if (_expediteAgvOrderFlag) {
			//Send the new expedite command only when LADEN AGV enters into the parallel buffer.

			//Wait for LADEN AGV to be in parallel bufffer
			waitForCheckListItem(CheckListItem.LADEN_AGV_ENTERED_PARALLEL_BUFFER, MAX_TESTCOMPLETION_TIME_SECS);

			//Expedite the laden AGV work assignment
			signalExpediteWorkAssignment(getAdminUserContextAtYrd1111(), _ladenAgvLoadWaGkey);
		}

		//Wait for QC to start load
		waitForCheckListItem(CheckListItem.QC_LOAD_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

		//Trigger Load container QRCAS message
		triggerLoadUnitCapture(UNITCAPTUREOPERATION_IDENTIFY);

		// Wait for QC to complete transaction.
		waitForCheckListItem(CheckListItem.QC_LOAD_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		_timer.reportTotalInterval("End Execution Timer");

		// Verify the test checklist.
		reportAndAssertCheckList(_data.getUnitId());
	}

	private void insertQcLoadCommand() {
		LOGGER.info("triggering workflow for " + _data.getQcRefId() + " at " + _data.getPutCheName());

		// The command carries the QC reference and transaction ids that the later capture and
		// TEAMS checks expect.
		TeamsCommandEmulationHelper.emulateQcCommandInsert(getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum(),
				_data.getPutCheName(), 
				_data.getQcRefId(),
				_data.getQcTransId(),
				_data.getUnitId(), 
				_data.getTeamsPosAgv(), 
				_data.getTeamsPosQcPortalTrolley(),
				_data.getContainerLength(),
				_data.getContainerMeasuredWeightKg());
	}

	/**
	 * Trigger QRCAS message for unit capture.
	 *
	 * @throws Exception if any failure is detected.
	 */
	private void triggerLoadUnitCapture(@NotNull String inUnitCaptureOperation) throws Exception {
		LOGGER.info("triggering capture (" + _data.getUnitId() + ") for " + _data.getQcRefId() + " at " + _data.getPutCheName());

		// An empty ScopeCoordinates is passed; the web service call itself uses
		// _scopeCoordinatesWSType.
		UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates(new Serializable[0]));

		// Invoke the capture web-service
		QrcasTestUtils.invokeWSForUnitCaptureAndVerify(_data.getCvId(),
													   _data.getQcRefId(),
													   String.valueOf(_data.getQcTransId()),
													   _data.getPutCheName(),
													   inUnitCaptureOperation,
													   _data.getUnitId(),
													   String.valueOf(7000),
													   adminUserContext,
													   _scopeCoordinatesWSType,
													   inUnitCaptureOperation);
	}

	private void resetTestData() throws BizViolation {
		// Hibernate, emulation event publishing, ad nauseum...
		startHibernateWithEciUser();
		_data.reset();
		endHibernate();
	}

	/**
	 * Set the test data for this test and reset the checklist.
	 * 
	 * @param inData the vessel load job test data.
	 */
	public void setTestData(@NotNull BasicVesselLoadJobTestData inData) {
		// Test data can be set only once per instance. setUp calls this, so a second call fails.
		assertNull(_data);
		_data = inData;
		_standAlone = false;

		// Clearing the checklist here keeps marks from earlier data from counting.
		resetCheckList();

		// Report test data setup completed.
		_timer.reportInterval("Start Execution Timer", true);
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return BasicQcLoadJobExecutionSaTestSuite.CheckListItem.values();
	}

	/**
	 * In response to an observed Mule/Jms message we will evaluate if checklist items need to be marked off.
	 *
	 * @param inMessage the event that was received asynchronously.
	 * @throws BizViolation
	 */
	@Override
	@SuppressWarnings({"SimplifiableIfStatement"})
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		// The payload must be a BaseBusEvent, otherwise this cast throws ClassCastException.
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] " +
					 "CorrelationId[" + inMessage.getCorrelationId() + "] " +
					 "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");


		// Only events tied to the captured work assignments, the carry CHE or the test unit are
		// evaluated. Other jobs run at the same time.
		if (isEventOfInterest(inEvent)) {
			//Important: Since multiple jobs are active at the same time, this is the only way we can associate a WaGKey to Fetch & Carry

			if (_data.getFetchCheGkey() != null && _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
				// Every event naming the fetch CHE overwrites the captured key.
				_fetchAscLoadWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.ASC_LOAD_JOB_DISPATCHED, _data.getUnitId());
			}

			// The put CHE is the QC. Its work assignment key is also used for the platform and
			// completion checks below.
			if (_data.getPutCheGkey() != null && _data.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
				_qcLoadWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_LOAD_JOB_STARTED, _data.getUnitId());
			}

			if (_data.getCarryCheGkey() != null && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
				//Capture _unladenAgvLoadWaGkey
				if (_unladenAgvLoadWaGkey.equals(-1L)) {
					_unladenAgvLoadWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED, _data.getUnitId());
				} else if (!_unladenAgvLoadWaGkey.equals(-1L) && _ladenAgvLoadWaGkey.equals(-1L)) {
					_ladenAgvLoadWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_DISPATCHED, _data.getUnitId());
				}
			}

			//Verify the job is lifted by the ASC; capture the ASC work instruction gkey.
			ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
			// _fetchAscLoadWaGkey stays -1L until the fetch CHE dispatch is seen, so a lift cannot
			// be recorded before ASC_LOAD_JOB_DISPATCHED. _fetchLoadWiGkey is set only here and
			// stays null otherwise, which checkWorkInstructions depends on.
			if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) && _fetchAscLoadWaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
				_fetchLoadWiGkey = wiVao.getEntityPrimaryKey();
				markCheckListItem(CheckListItem.ASC_LOAD_JOB_LIFTED, _data.getUnitId());
			}

			//Wait for AGV to be docked at the Right Zone
			if (!_unladenAgvLoadWaGkey.equals(-1L) && CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED, _data.getUnitId());
			} else if (!_ladenAgvLoadWaGkey.equals(-1L) && CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, _data.getUnitId());
			}

			// Verify expected equipment identification event.
			if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {

				String eventEquipmentId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_ID);
				String eventRefId = (String) inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE);
				// Both the unit id and the QC reference must match.
				if (_data.getUnitId().equals(eventEquipmentId) && _data.getQcRefId().equals(eventRefId)) {
					markCheckListItem(CheckListItem.QC_LOAD_IDENTIFIED, _data.getUnitId());
				}
			}

			//Check the status update for fetch ASC work assignment
			if (_fetchAscLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				// Status changes of this work assignment mark the initialized, sent, accepted and
				// completed items.
				markCheckListWaStatusChange(inEvent,
											_data.getUnitId(),
											CheckListItem.ASC_LOAD_JOB_INITIALIZED,
											CheckListItem.ASC_LOAD_JOB_SENT,
											CheckListItem.ASC_LOAD_JOB_ACCEPTED,
											CheckListItem.ASC_LOAD_JOB_COMPLETED);
			}

			//Check the status update for Unladen AGV work assignment
			if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListWaStatusChange(inEvent,
											_data.getUnitId(),
											CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED,
											CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT,
											CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED,
											CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
			}

			//Check the status update for Loaded AGV work assignment
			if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListWaStatusChange(inEvent,
											_data.getUnitId(),
											CheckListItem.LADEN_AGV_LOAD_JOB_INITIALIZED,
											CheckListItem.LADEN_AGV_LOAD_JOB_SENT,
											CheckListItem.LADEN_AGV_LOAD_JOB_ACCEPTED,
											CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED);
			}

			//Entered into parallel buffer. This can be of both unladen and laden AGVs.
			if (BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.getName().equals(inEvent.getEventType())) {
				// Entry into the parallel buffer is routed by key, because both AGV work
				// assignments produce this event type. The unladen entry is marked without a unit
				// id.
				if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.UNLADEN_AGV_ENTERED_PARALLEL_BUFFER);
				} else if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.LADEN_AGV_ENTERED_PARALLEL_BUFFER, _data.getUnitId());
				}
			}

			//Exited from parallel buffer. This can be of both unladen and laden AGVs.
			if (BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.getName().equals(inEvent.getEventType())) {
				if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.UNLADEN_AGV_EXITED_PARALLEL_BUFFER);
				} else if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.LADEN_AGV_EXITED_PARALLEL_BUFFER, _data.getUnitId());
				}
			}

			//Check the QC Unit at Platform for identification.
			if (_data.getPutCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
				_data.getLocSlotQcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
				"QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
				_qcLoadWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
				! Long.valueOf(44).equals(inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE))) {

				// performScenario waits on this item before triggering the unit capture.
				markCheckListItem(CheckListItem.QC_LOAD_ON_PLATFORM, _data.getUnitId());
			}

			// Verify expected equipment move completion event.
			if (_qcLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
				WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {

				// And that's it. We are done with that aspect of the checklist.
				markCheckListItem(CheckListItem.QC_LOAD_JOB_COMPLETED, _data.getUnitId());
			}

		}
	}

	private void signalExpediteWorkAssignment(@NotNull UserContext inUserContext, @NotNull Serializable inWaGkey) throws BizViolation {
		LogUtils.forceLogAtInfo(LOGGER, String.format("signaling expedite work assignment(%s)", inWaGkey));
		// The facade is looked up by bean name on each call.
		IControlBizFacade controlBizFacade = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
		controlBizFacade.expediteWorkAssignment(inUserContext, messageCollector, inWaGkey);
		// Only error-level messages abort; they are raised as a single BizViolation at SEVERE.
		if (messageCollector.hasError()) {
			throw ArgoUtils.unWrapAsSingleBizViolation(messageCollector, MessageLevel.SEVERE);
		}
	}

	private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {

		// Only WorkAssignment and Che events can be of interest by entity. Anything else depends
		// on isEventForTestUnit.
		boolean isOfInterest = false;

		// dispatch by primary event field.
		if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			// work assignment.
			Serializable waGkey = inEvent.getEntityPrimaryKey();
			// This check is active only when assertions are enabled.
			assert (waGkey != null) : "primary key value is null";

			// we are interested in work assignment related to AGV Load, ASC Load and QC Load.
			// Ensure only the work assignments that are fo interest are checked off.
			isOfInterest = waGkey.equals(_unladenAgvLoadWaGkey) || waGkey.equals(_fetchAscLoadWaGkey) || waGkey.equals(_ladenAgvLoadWaGkey) || waGkey.equals(_qcLoadWaGkey);

		} else if ("Che".equals(inEvent.getPrimaryEntityName())) {
			// che related.
			isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
		}

		// Also include if related to test unit.
		return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
	}

	/**
	 * Basically we check for the unitId we are interested in. Along with that, we have scenario where eq events are related to only Ref Id and CheckName; so accomodate that too.
	 *
	 * @param inEvent     event.
	 * @param inUyvGkey unit visit gkey to check against.
	 * @return true if event can be associated to test unit, false otherwise.
	 * @throws BizViolation for any failure.
	 */
	@Override
	public boolean isEventForTestUnit(@NotNull BaseBusEvent inEvent, @NotNull Serializable... inUyvGkey) throws BizViolation {
		Boolean isForTestUnit = super.isEventForTestUnit(inEvent, inUyvGkey);
		Serializable waGkey = null;

		//Not matched by unit; check whether the work assignment belongs to the QC job
		if (!isForTestUnit && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());

			// With no key to query, the result stays false.
			if (waGkey == null) {
				return isForTestUnit;
			}

			//We will trip hibernate if the event is targeted to the QC, that is the only WA we are interested in.
			DomainQuery domainQuery = QueryUtils.createDomainQuery("EcEvent")
					.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, _data.getPutCheName()))
					.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, _data.getQcRefId()))
					.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, waGkey));

			// A match means some EcEvent for the put CHE with the QC reference was recorded
			// against this work assignment. Any count above zero qualifies.
			BizResponse response = CrudDelegate.doDomainQuery(inEvent.getUserContext(), domainQuery);
			isForTestUnit = response.getQueryResult() != null && response.getQueryResult().getCurrentResultCount() > 0;
		} else if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
			// Identification events are matched by QC reference alone, not by unit.
			isForTestUnit = _data.getQcRefId().equals(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
		} else if ("EcEvent".equals(inEvent.getPrimaryEntityName())) {
			//Done only for QC related stuff
			isForTestUnit = _data.getQcRefId().equals(inEvent.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE));
		}

		return isForTestUnit;
	}

	/**
	 * We will check post conditions on: Work Assignments
	 */
	private void checkWorkAssignments() {
		// open the hibernate session
		startHibernateWithEciUser();

		// Ensure work assignments for ASC pickup have completed.
		WorkAssignment wa = WorkAssignment.hydrate(_fetchAscLoadWaGkey);
		// All four work assignments must reach COMPLETED, so each key must have been captured
		// during the scenario.
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		// Ensure work assignments for AGV on which the container was loaded has completed.
		wa = WorkAssignment.hydrate(_unladenAgvLoadWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		// Ensure work assignments for AGV to QC that the container was loaded has completed.
		wa = WorkAssignment.hydrate(_ladenAgvLoadWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		// Ensure work assignments for QC on that the container was loaded has completed.
		wa = WorkAssignment.hydrate(_qcLoadWaGkey);
		assertEquals(WaStatusEnum.COMPLETED, wa.getWorkassignmentStatusEnum());

		// close the hibernate session
		endHibernate();
	}

	/**
	 * We will check post conditions on: Work Instruction
	 */
	private void checkWorkInstructions() {
		// open the hibernate session
		startHibernateWithEciUser();

		// Ensure the ASC Pickup work instruction completed.
		WorkInstruction wi = WorkInstruction.hydrate(_fetchLoadWiGkey);
		// The fetch instruction comes from the captured key, while the carry instruction comes
		// from the test data.
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		// Ensure the AGV Load work instruction completed.
		wi = _data.getCarryWi();
		assertEquals(WiMoveStageEnum.COMPLETE, wi.getWiMoveStage());

		// close the hibernate session
		endHibernate();
	}

	/**
	 * We will check post conditions on: Ches.
	 */
	private void checkChes() {
		// open the hibernate session
		startHibernateWithEciUser();

		// Ensure the ASC Pickup Che is now idle.
		assertEquals(CheJobStepStateEnum.IDLE, _data.getFetchChe().getCheJobStepStateEnum());

		// Ensure the AGV Carry Che is now idle.
		assertEquals(CheJobStepStateEnum.IDLE, _data.getCarryChe().getCheJobStepStateEnum());

		// close the hibernate session
		endHibernate();
	}

	/**
	 * We will check post conditions on: unit facility visit.
	 */
	private void checkUnitFacilityVisit() {
		// open the hibernate session
		startHibernateWithEciUser();

		// The unit's last known slot must equal the test data destination.
		assertEquals(_data.getDestination(), _data.getUfv().getUfvLastKnownPosition().getPosSlot());

		// close the hibernate session
		endHibernate();
	}

	/**
	 * We will check post conditions on: EC Events.
	 */
	private void checkEcEvents() {
		// open the hibernate session
		startHibernateWithEciUser();

		//ASC move events
		checkAscContainerMoveEvents(_data.getFetchCheName(), _fetchAscLoadWaGkey, _data.getUnitId());

		//AGV move events
		checkAgvReceiveFromAscEvents(_data.getCarryCheName(), _unladenAgvLoadWaGkey, _data.getUnitId());
		// Both AGV work assignments use the same carry CHE, so they are told apart only by key.
		checkAgvDeliverToQcEvents(_data.getCarryCheName(), _ladenAgvLoadWaGkey, _data.getUnitId());

		//QC events for QC known position for load
		checkQcKnownCntrMoveViaPlatformEvents(_data.getPutCheName(),
											  _qcLoadWaGkey,
											  _data.getUnitId(),
											  _data.getQcRefId(),
											  _data.getTeamsPosQcPortalTrolley(),
											  _data.getTeamsPosQcPlatform(),
											  _data.getTeamsPosQcMainTrolley(),
											  _data.getTeamsPosDestination());

		//Positively identify refid.
		assertEcEvent(_data.getPutCheName(), "UCID", _qcLoadWaGkey, null, _data.getQcRefId(), null, null, true);

		//Report unchecked ecEvents
		reportUncheckedEcEvents(_data.getUnitId());

		// close the hibernate session
		endHibernate();
	}

	private void checkTeamsAscOrders() throws BizViolation {
		assertTeamsAscOrderCompleted(_fetchAscLoadWaGkey, 
				_data.getFetchCheName(), 
				_data.getUnitId(), 
				_data.getTeamsPosOrigin(),
				_data.getTeamsAscPosWsTzSlot());
	}

	private void checkTeamsAscCommands() throws BizViolation {
		assertTeamsAscCommandCompleted(_fetchAscLoadWaGkey,
									   _data.getFetchCheName(),
									   _data.getUnitId(), 
									   _data.getTeamsPosOrigin(),
									   _data.getTeamsAscPosWsTzSlot());
	}
	
	// The unladen order is checked against the default receive door direction. Both orders use the
	// work queue of the carry instruction.
	private void checkTeamsAgvOrders() throws BizViolation {
		//For unladen AGV order we will verify if required fields are set properly (need to verify if the default door-direction is used)
		assertTeamsAgvOrderCompleted(_unladenAgvLoadWaGkey,
				_data.getCarryCheName(), 
				"RECEIVE", 
				_data.getUnitId(), 
				DOOR_DIRECTION_RECEIVE,
				null,
				null,
				_data.getTeamsPosWsTzSlot(),
				getWqNameFromWiGkey(_data.getCarryWiGkey()));
		
		//For laden AGV order we deliver to the QC transfer point
		assertTeamsAgvOrderCompleted(_ladenAgvLoadWaGkey, 
				_data.getCarryCheName(), 
				"DELIVER", 
				_data.getUnitId(), 
				DOOR_DIRECTION_DELIVERY,
				null,
				null,
				_data.getTeamsPosQcTp(),
				getWqNameFromWiGkey(_data.getCarryWiGkey()));
		
		//For laden AGV order the bypass sequence is set only when expedited
		assertTeamsWaRefTableValue(_expediteAgvOrderFlag ? "YES" : "NO",
				"agv_orders", "bypass_sequence", _ladenAgvLoadWaGkey);
	}

	// The unladen command ends at the WS TZ slot and the laden command at the QC transfer point.
	private void checkTeamsAgvCommands() throws BizViolation {
		//For unladen AGV order we would have received an empty AGV from WS TZ
		assertTeamsAgvCommandCompleted(_unladenAgvLoadWaGkey,
				_data.getCarryCheName(), 
				"RECEIVE", 
				_data.getUnitId(), 
				null, 
				_data.getTeamsPosWsTzSlot());
		
		//For the laden AGV we would have delivered the unit 
		assertTeamsAgvCommandCompleted(_ladenAgvLoadWaGkey, 
				_data.getCarryCheName(),
				"DELIVER",
				_data.getUnitId(), 
				null,
				_data.getTeamsPosQcTp());
	}

	private void checkTeamsQcOrders() throws BizViolation {
		//For QC we are only concerned whether the unit was used.
		//Directions etc. are not available for report for Qcs 
		assertTeamsQcOrderCompleted(_qcLoadWaGkey, _data.getPutCheName(), _data.getUnitId(), _data.getQcRefId(), _data.getQcTransId());
	}
	
	private void checkTeamsQcCommands() throws BizViolation {
		//For QC we are only concerned whether the unit, transact ID and refID is properly sent
		//Other stuff like source, dest, dir code etc. are also not available for report. 
		assertTeamsQcCommandCompleted(_qcLoadWaGkey, _data.getPutCheName(), _data.getUnitId(), _data.getQcRefId(), _data.getQcTransId());
	}
	
	// Both fetch and carry instructions must be COMPLETE in the inventory tables.
	private void checkTeamsWorkInstructionStatus() throws BizViolation {
		//Check the status of the fetch move on the inventory tables.
		assertTeamsWorkInstructionStatus(_fetchLoadWiGkey, WiMoveStageEnum.COMPLETE);
		//Check the status of the carry move on the inventory tables.
		assertTeamsWorkInstructionStatus(_data.getCarryWiGkey(), WiMoveStageEnum.COMPLETE);
	}

	/**
	 * Executes the QC load when this test is invoked as a task.
	 *
	 * @return a placeholder result.
	 * @throws Exception for any failure.
	 */
	@Override
	public Object call() throws Exception {

		// Look it up again.
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		// Unlike assertProperQcLoadJobExecution, this path neither registers the callback nor
		// starts dispatch jobs. The caller must do both first; here the callback is only removed
		// afterwards.
		try {
			// Off we go. We will wait for stuff to get checked off the test checklist.
			LOGGER.info("Loading Unit " + _data.getUnitId());

			executeQcLoad();
		} finally {
			// No more event callbacks.
			testComponent.removeEventCallback(this);
		}

		// The value is a placeholder; the outcome is conveyed by executeQcLoad returning or
		// throwing.
		return new Object();
	}

	// Every item is expected to be marked by the end of the run. Items are marked from events in
	// evaluateEventChecklist.
	private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem {
		UNLADEN_AGV_LOAD_JOB_DISPATCHED,
		UNLADEN_AGV_LOAD_JOB_INITIALIZED,
		UNLADEN_AGV_LOAD_JOB_SENT,
		UNLADEN_AGV_LOAD_JOB_ACCEPTED,
		UNLADEN_AGV_ENTERED_PARALLEL_BUFFER,
		UNLADEN_AGV_EXITED_PARALLEL_BUFFER,
		UNLADEN_AGV_LOAD_JOB_ARRIVED,
		UNLADEN_AGV_LOAD_JOB_COMPLETED,
		ASC_LOAD_JOB_DISPATCHED,
		ASC_LOAD_JOB_INITIALIZED,
		ASC_LOAD_JOB_SENT,
		ASC_LOAD_JOB_ACCEPTED,
		ASC_LOAD_JOB_LIFTED,
		ASC_LOAD_JOB_COMPLETED,
		LADEN_AGV_LOAD_JOB_DISPATCHED,
		LADEN_AGV_LOAD_JOB_INITIALIZED,
		LADEN_AGV_LOAD_JOB_SENT,
		LADEN_AGV_LOAD_JOB_ACCEPTED,
		LADEN_AGV_ENTERED_PARALLEL_BUFFER,
		LADEN_AGV_EXITED_PARALLEL_BUFFER,
		LADEN_AGV_LOAD_JOB_ARRIVED,
		LADEN_AGV_LOAD_JOB_COMPLETED,
		QC_LOAD_JOB_STARTED,
		QC_LOAD_ON_PLATFORM,
		QC_LOAD_IDENTIFIED,
		QC_LOAD_JOB_COMPLETED,
	}

	public BasicVesselLoadJobTestData getTestData() {
		return _data;
	}

	private static final Logger LOGGER = Logger.getLogger(BasicQcLoadJobExecutionSaTestSuite.class);
	static {
		// Fixing the level at INFO means the debug messages in this class, including "skipping",
		// are not written unless this line changes.
		LOGGER.setLevel(Level.INFO);
	}

	private boolean _expediteAgvOrderFlag;
	private Serializable _fetchLoadWiGkey;
	// -1L means "not captured yet" for each work assignment key. Checks such as equals(-1L) and
	// the event filters rely on this value until a dispatch event replaces it.
	private Serializable _fetchAscLoadWaGkey = -1L;
	private Serializable _unladenAgvLoadWaGkey = -1L;
	private Serializable _ladenAgvLoadWaGkey = -1L;
	private Serializable _qcLoadWaGkey = -1L;

	private BasicVesselLoadJobTestData _data;
	
	// Used both as the capture operation and as the expected operation in the verification.
	private static final String UNITCAPTUREOPERATION_IDENTIFY = "Identify"; 
	//Following is the scope information used in TestCases to get the user Context. 
	private ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");

	// The delivery door direction is expected on the laden AGV order and the receive direction on
	// the unladen one.
	private static final String DOOR_DIRECTION_DELIVERY = "LOWBOLLARD";
	private static final String DOOR_DIRECTION_RECEIVE = "WATERSIDE";
}
