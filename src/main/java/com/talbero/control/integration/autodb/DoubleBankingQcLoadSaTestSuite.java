/*
 * Runs one AutoDB QC load scenario for double banking (two CHEs sharing one move) with ECI
 * emulation. setUp takes the first record from the vessel-load XML and registers an emulation
 * scenario keyed by the primary QC's reference id. testQcLoad then resets the data: it creates
 * QC01, a pending QC_MOVE work assignment on the virtual put CHE and a QcMove. performTestScenario
 * inserts an emulated QC command, triggers image and identify captures through the CAS web
 * service, and waits on checklist items. Bus events marked by evaluateEventChecklist satisfy those
 * waits. The work-assignment gkey fields start at -1L and are filled in as events arrive, and they
 * gate every later match.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.model.QcMove;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.portal.BizResponse;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;

/**
 * This is the housing for a suite of steady state tests to perform various validations and emulations with respect to integration with the AutoDB.
 *
 *
 */

public class DoubleBankingQcLoadSaTestSuite extends BaseAutoJobExecutionTestCase implements Callable<Object> {
	
	/**
	 * Only passes the test name on to the base test case.
	 */
	public DoubleBankingQcLoadSaTestSuite(@NotNull String inTestName) { super(inTestName); }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setUp() throws Exception {
		// If the helper reports that no ECI adapter types are configured, setUp returns here. In
		// that case _data stays null and neither super.setUp() nor the AutoDB helper setup runs.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())){
			return;
		}
		// Raises this class's logger from the INFO level set in the static block to DEBUG, so the
		// per-event trace in evaluateEventChecklist is written.
		LOGGER.setLevel(Level.DEBUG);
		String testDbDataXml = "testdata/steadystate/DoubleBankingVirtualPowLoadData.xml";
		List<BasicVesselLoadJobTestData> dataList = new ArrayList<BasicVesselLoadJobTestData>();
		dataList.addAll(VesselLoadTestDataProvider.getTestData(testDbDataXml));
		// Guards the dataList.get(0) calls below. Only the first record is ever used, even when
		// the XML yields several.
		assertFalse(dataList.isEmpty());
		
		// Work with the first piece of test data
		BasicVesselLoadJobTestData testData = dataList.get(0);
		
		// The test scenario logic can only consume a single set of test data
		setTestData(dataList.get(0));
		
		// The runnable dereferences _data whenever it runs, which is why setTestData is called
		// before it is registered and before super.setUp().
		setSetupEciEmulationScenarioFn(new Runnable() {
			@Override
			public void run() {
				
				EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();
				EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
				
				// Maps the QC reference id to three steps in order: platform plus transfer point,
				// then main trolley, then destination. It also maps the transfer-point handoff key
				// back to that same reference id.
				eciEmulationContext.setEciEmulationScenario(getEciEmulationTestHelper().createStandardEmulationScenario()
					.setReferenceIdToQcSteps(getQcRefIdForPrimaryQc(), 
						new EciEmulationQcStepData(_data.getAutoDbPosQcPlatform(), _data.getAutoDbPosQcTp()), 
						new EciEmulationQcStepData(_data.getAutoDbPosQcMainTrolley()), 
						new EciEmulationQcStepData(_data.getDestinationPositionEcsFormat())
					)
					.setHandoffVisitKeyToReferenceIds(_data.getAutoDbPosQcTp(), getQcRefIdForPrimaryQc())
				);
			}
		});
		
		// Runs after setTestData and the emulation hook. The AutoDB helper built next asserts that
		// the emulation context already has an ESB configuration type.
		super.setUp();
		setUpAutoDbCommandEmulationHelper();
	}
	
	/**
	 * Assert that a typical QC Load cycle performs properly.
	 * 
	 * @throws Exception
	 */
	public void testQcLoad() throws Exception {
		failIfNoAutoDbOrTeamsEci();
		// Builds the per-run QC, work assignment and QcMove, then hands over to the base class to
		// run the scenario.
		assertProperQcLoadJobExecution();
	}
	
	/**
	 * Verifies a simple QC Load Cycle.
	 */
	private void assertProperQcLoadJobExecution() throws Exception {
		
		// resetTestData has to come first: it seeds _qcLoadWaGkey and _primaryQc, and the event
		// filters compare against both.
		resetTestData();
		
		runAndVerifyScenarioWithMuleAndSchedulingAndDispatching();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void performTestScenario() throws Exception {
		
		// Step 1 - wait for the LADEN_AGV_LOAD_JOB to arrive

		waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
		
		// Step 2 - tell autodb to kick off the QC-related stuff
		
		insertQcLoadCommand();

		// Step 3 - wait for things to show up that we expect down the pipe
		
		waitForCheckListItem(CheckListItem.QC_LOAD_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

		// Image capture is triggered only once the QC is seen on the platform, and identify only
		// once the image capture is confirmed. Each checklist wait enforces that order.
		sleep(1);
		triggerLoadUnitCapture(UNITCAPTUREOPERATION_IMAGE);
		
		waitForCheckListItem(CheckListItem.QC_LOAD_IMG_CAPTURED, MAX_TESTCOMPLETION_TIME_SECS);

		sleep(1);
		triggerLoadUnitCapture(UNITCAPTUREOPERATION_IDENTIFY);
		
		waitForCheckListItem(CheckListItem.QC_LOAD_IDENTIFIED, MAX_TESTCOMPLETION_TIME_SECS);

		sleep(1);
		// Completion of the laden AGV job is awaited before the QC job, matching the enum's final
		// item order.
		waitForCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		// Step 4 - make sure it all happened correctly
		waitForCheckListItem(CheckListItem.QC_LOAD_JOB_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		// At this point, all the chips have fallen where we expect.
		
		reportAndAssertCheckList(_data.getUnitId());
	}
	
	@Override
	protected void verifyTestOutcome() throws BizViolation {
		// Checks run EC events first, then AGV orders, QC orders and QC commands, and finally the
		// work-assignment states read from the database.
		checkEcEvents();
		checkAutoDbAgvOrders();
		checkAutoDbQcOrders();
		checkAutoDbQcCommands();
		checkWorkAssignments();
	}

	
	/**
	 * Tell AutoDB to perform all the QC-related QC actions.
	 */
	private void insertQcLoadCommand() {
		
		// Uses the fixed QC name QC01 and reference id QC01_TESTDB00002_REF, not values from the
		// test data.
		LOGGER.info("triggering workflow for " + getQcRefIdForPrimaryQc() + " at " + getPrimaryQcName());
		
		// Rebuilds the helper whenever the field is still null, for example when this runs on an
		// instance where setUp returned early.
		if (_autodbCommandEmulationHelper == null) {
			setUpAutoDbCommandEmulationHelper();
		}
		
		assertNotNull(_autodbCommandEmulationHelper);

		String presumedCntrId = _data.getUnitId();
		String posOnAgv = _data.getPosOnItvEcsFormat();
		// Arguments in order are QC name, reference id, transaction id, container id, position on
		// the AGV, portal trolley position, container length and measured weight. The unit id is
		// passed only as the presumed container id.
		_autodbCommandEmulationHelper.emulateQcCommandInsert(
			getPrimaryQcName(),
			getQcRefIdForPrimaryQc(),
			_data.getQcTransId(),
			presumedCntrId,
			posOnAgv,
			_data.getQcPortalTrolleyPositionEcsFormat(),
			_data.getContainerLength(),
			_data.getContainerMeasuredWeightKg()
		);
	}
	
	/**
	 * Creates AutoDB Command Emulation Helper object.
	 */
	private void setUpAutoDbCommandEmulationHelper() {
		EciEmulationContext inEciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext(); 
		EsbConfigurationTypeEnum esbConfigurationTypeEnum = inEciEmulationContext.getEsbConfigurationTypeEnum();
		assertNotNull(esbConfigurationTypeEnum);
		
		// Binds the helper to the emulation context's ESB configuration type and to this test's
		// ECI adapter id.
		_autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
	}
	
	/**
	 * Triggers the given unit capture operation through the CAS web service.
	 */
	private void triggerLoadUnitCapture(@NotNull String inUnitCaptureOperation) {
		LOGGER.info("triggering capture (" + _data.getUnitId() + ") for " + getQcRefIdForPrimaryQc() + " at " + _data.getPutCheName());
		// Authenticates as admin with empty scope coordinates. The web-service scope is passed
		// separately through _scopeCoordinatesWSType.
		UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
		// The capture operation string is passed twice, once as the operation and once as the last
		// argument. The transaction id is sent as a string.
		CasTestUtils.invokeWSForUnitCaptureAndVerify(
			_data.getCvId(),
			getQcRefIdForPrimaryQc(), 
			String.valueOf(_data.getQcTransId()), 
			_data.getPutCheName(), 
			inUnitCaptureOperation, 
			_data.getUnitId(), 
			String.valueOf(7000), 
			adminUserContext, 
			_scopeCoordinatesWSType, 
			inUnitCaptureOperation);
	}
	
	/**
	 * Resets the test data and creates the QC work assignment and QC move.
	 */
	private void resetTestData() throws BizViolation {

		// Opens an ECI-user Hibernate session that endHibernate closes after the QcMove is saved.
		startHibernateWithEciUser();
		
		// Purge the QC Name that we will be adding.
		
		ControlTestUtils.purgeChes(getPrimaryQcName());
		
		_data.reset();
		
		// The second argument is the QC name with "TZ" appended. The primary key is kept for
		// matching WORKASSIGNMENT_CHE in event handling.
		_primaryQc = ControlTestUtils.initQcChe(getPrimaryQcName(), getPrimaryQcName() + "TZ");
		assertNotNull(_primaryQc);
		_primaryQcGkey = _primaryQc.getPrimaryKey();
		
		Che virtualQc = _data.getPutChe();
		assertNotNull(virtualQc);
		// The work assignment belongs to the virtual put CHE, not to _primaryQc.
		// checkWorkAssignments later expects exactly one QC_MOVE work assignment, whose CHE name
		// contains "~" and equals the put CHE name.
		WorkAssignment qcSchedWa = WorkAssignment.create(virtualQc, WaStatusEnum.PENDING_DISPATCH, WaMovePurposeEnum.QC_MOVE);
		// QC_LOAD_JOB_STARTED is marked directly here. evaluateEventChecklist marks it again when
		// put-CHE or primary-QC work-assignment events arrive.
		markCheckListItem(CheckListItem.QC_LOAD_JOB_STARTED, _data.getUnitId());
		
		// Seeding the gkey lets isEventOfInterest and the status checks match events for this work
		// assignment before any event has been seen.
		_qcLoadWaGkey = qcSchedWa.getPrimaryKey();
		
		// We also have to create the QC Move.
		
		WorkInstruction theWi = _data.getCarryWi();
		assertNotNull(theWi);
		// The QcMove links the virtual QC, the carry WI's sequence, move kind, WI gkey and work
		// queue, and the QC work assignment just created.
		QcMove qcMove = new QcMove();
		qcMove.setQcmoveYard(ContextHelper.getThreadYard());
		qcMove.setQcmoveQcGkey((Long) virtualQc.getPrimaryKey());
		qcMove.setQcmovePlannedSequence(theWi.getWiSequence());
		qcMove.setQcmoveMoveKindEnum(theWi.getWiMoveKind());
		qcMove.setQcmoveWorkInstructionGkey((Long) theWi.getPrimaryKey());
		qcMove.setQcmoveWorkQueueGkey(theWi.getWiWorkQueue().getWqGkey());
		qcMove.setQcmoveQcWorkAssignmentGkey((Long) qcSchedWa.getPrimaryKey());
		_hibernateApi.save(qcMove);
		endHibernate();
	}

	/**
	 * Sets the test data to be used by the scenario.
	 *
	 * @param inData
	 *            test data
	 */
	public void setTestData(@NotNull BasicVesselLoadJobTestData inData) {
		// Allows one assignment per instance; a second call fails this assertion.
		assertNull(_data);
		_data = inData;
		_standAlone = false;
		// Clears the checklist so items marked in earlier runs do not satisfy the new waits.
		resetCheckList();
		
		_timer.reportInterval("Start Execution Timer", true);
	}


	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		// The base class drives the checklist from this enum's values in declaration order.
		return CheckListItem.values();
	}
	
    /**
     * Evaluates event against the check list items.
     *
     * @param inMessage
     *            The MuleMessage containing the event.
     * @throws BizViolation
     *             exception
     */
	@Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // Assumes every payload is a BaseBusEvent; any other payload type throws
        // ClassCastException.
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();

        LOGGER.debug("EventType[" + inEvent.getEventType() + "]" + " CorrelationId[" + inMessage.getCorrelationId() +
                     "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

		// Events that fail isEventOfInterest are only logged.
		if (isEventOfInterest(inEvent)) {

			// Gather WA gkeys
			
			if (_data.getFetchCheGkey() != null && _data.getFetchCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
				_fetchAscLoadWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.ASC_LOAD_JOB_DISPATCHED, _data.getUnitId());
			}
			
			// Because && binds tighter than ||, this reads as (put CHE matches) OR (primary QC
			// exists AND its gkey matches).
			if (_data.getPutCheGkey() != null && _data.getPutCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE)) ||
				_primaryQc != null && _primaryQcGkey.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
				_qcLoadWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
				markCheckListItem(CheckListItem.QC_LOAD_JOB_STARTED, _data.getUnitId());
			}

			// The first carry-CHE event stores the unladen gkey, and the next carry-CHE event,
			// whatever its work assignment, stores the laden gkey. Later events leave both
			// unchanged. For example, events for work assignments 101 then 102 give unladen=101
			// and laden=102.
			if (_data.getCarryCheGkey() != null && _data.getCarryCheGkey().equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_CHE))) {
				if (_unladenAgvLoadWaGkey.equals(-1L)) {
					_unladenAgvLoadWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_DISPATCHED, _data.getUnitId());
				} else if (!_unladenAgvLoadWaGkey.equals(-1L) && _ladenAgvLoadWaGkey.equals(-1L)) {
					_ladenAgvLoadWaGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
					markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_DISPATCHED, _data.getUnitId());
				}
			}

			// Check for work actions
			ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
			// A WI in CARRY_UNDERWAY that points at the ASC work assignment marks the ASC lift and
			// records that WI's gkey.
			if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)) &&
				_fetchAscLoadWaGkey.equals(wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT))) {
				_fetchLoadWiGkey = (Serializable) wiVao.getEntityPrimaryKey();
				markCheckListItem(CheckListItem.ASC_LOAD_JOB_LIFTED, _data.getUnitId());
			}
			
			// The else-if means that once the unladen gkey is known, an event in
			// ATROWTOCOLLECTCNTR is never also tested for ATSHIPTODROPCNTR.
			if (!_unladenAgvLoadWaGkey.equals(-1L) &&
				CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markCheckListItem(CheckListItem.UNLADEN_AGV_LOAD_JOB_ARRIVED, _data.getUnitId());
			} else if (!_ladenAgvLoadWaGkey.equals(-1L) &&
				CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markCheckListItem(CheckListItem.LADEN_AGV_LOAD_JOB_ARRIVED, _data.getUnitId());
			}
			
			/*
			 * Electronic messages.
			 */
			
			// Check for capture imaging
			if ("UCIM".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
				(_data.getPutCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) || _primaryQc.getCheShortName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))) &&
				_qcLoadWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
				!((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
				markCheckListItem(CheckListItem.QC_LOAD_IMG_CAPTURED, _data.getUnitId());
			}
			
			// Check for capture identify
			if ("UCID".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
				(_data.getPutCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) || _primaryQc.getCheShortName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME))) &&
				_qcLoadWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
				!((Long)inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE)).equals(44L)) {
				markCheckListItem(CheckListItem.QC_LOAD_IDENTIFIED, _data.getUnitId());
			}
			
			// Check for specific WA status
			
			if (_fetchAscLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListWaStatusChange(inEvent, _data.getUnitId(),
					CheckListItem.ASC_LOAD_JOB_INITIALIZED,
					CheckListItem.ASC_LOAD_JOB_SENT,
					CheckListItem.ASC_LOAD_JOB_ACCEPTED,
					CheckListItem.ASC_LOAD_JOB_COMPLETED);
			}
			
			if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListWaStatusChange(inEvent, _data.getUnitId(),
					CheckListItem.UNLADEN_AGV_LOAD_JOB_INITIALIZED,
					CheckListItem.UNLADEN_AGV_LOAD_JOB_SENT,
					CheckListItem.UNLADEN_AGV_LOAD_JOB_ACCEPTED,
					CheckListItem.UNLADEN_AGV_LOAD_JOB_COMPLETED);
			}
			
			if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
				markCheckListWaStatusChange(inEvent, _data.getUnitId(),
					CheckListItem.LADEN_AGV_LOAD_JOB_INITIALIZED,
					CheckListItem.LADEN_AGV_LOAD_JOB_SENT,
					CheckListItem.LADEN_AGV_LOAD_JOB_ACCEPTED,
					CheckListItem.LADEN_AGV_LOAD_JOB_COMPLETED);
			}
			
			// The unladen buffer items are marked without a unit id, while the laden ones carry
			// it.
			if (BusEventTypeEnum.ECI_AGV_PBUFFER_ENTERED.getName().equals(inEvent.getEventType())) {
				if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.UNLADEN_AGV_ENTERED_PARALLEL_BUFFER);
				} else if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.LADEN_AGV_ENTERED_PARALLEL_BUFFER, _data.getUnitId());
				}
			}
			
			if (BusEventTypeEnum.ECI_AGV_PBUFFER_EXITED.getName().equals(inEvent.getEventType())) {
				if (_unladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.UNLADEN_AGV_EXITED_PARALLEL_BUFFER);
				} else if (_ladenAgvLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField()))) {
					markCheckListItem(CheckListItem.LADEN_AGV_EXITED_PARALLEL_BUFFER, _data.getUnitId());
				}
			}
			
			// Check for QC being on the platform
			if ("QCPL".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) &&
				_data.getPutCheName().equals(inEvent.getFieldValue(ArgoField.ECEVENT_CHE_NAME)) &&
				_qcLoadWaGkey.equals(inEvent.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY)) &&
				_data.getLocSlotQcPlatform().equals(inEvent.getFieldValue(ArgoField.ECEVENT_LOC_SLOT)) &&
				!new Long(44L).equals(inEvent.getFieldValue(ArgoField.ECEVENT_SUB_TYPE))) {
				markCheckListItem(CheckListItem.QC_LOAD_ON_PLATFORM, _data.getUnitId());
			}
			
			// Check for QC job completion
			if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) &&
				_qcLoadWaGkey.equals(inEvent.getFieldValue(inEvent.getPrimaryKeyField())) &&
				WaStatusEnum.COMPLETED.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
				markCheckListItem(CheckListItem.QC_LOAD_JOB_COMPLETED, _data.getUnitId());
			}
		}
	}
	
	/**
	 * Check if event of interest to the test scenario.
	 *
	 * @param inEvent
	 * 	The event posted.
	 * @return
	 * 	Whether the test is for the event or not.
	 * @throws BizViolation
	 */
	private boolean isEventOfInterest(@NotNull BaseBusEvent inEvent) throws BizViolation {
		
		boolean isOfInterest = false;
		
		// Work-assignment events match only one of the four tracked gkeys. A field still at -1L
		// matches nothing, so early carry-CHE events get through only via isEventForTestUnit.
		if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			
			// If event from our WorkAssignment
			Serializable waGkey = (Serializable) inEvent.getEntityPrimaryKey();
			assert (waGkey != null) : "primary key value is null";
			isOfInterest = (waGkey.equals(_unladenAgvLoadWaGkey)
							|| waGkey.equals(_fetchAscLoadWaGkey)
							|| waGkey.equals(_ladenAgvLoadWaGkey) || waGkey.equals(_qcLoadWaGkey));
		} else if ("Che".equals(inEvent.getPrimaryEntityName())) {
			// If consuming the expected Che GKeys, i.e. Che GKey at position
			isOfInterest = _data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
		}
		
		// Either path suffices; the unit check is evaluated only when the entity check fails.
		return isOfInterest || isEventForTestUnit(inEvent, _data.getUyvGkey());
	}
	
	/**
	 * Check if event corresponds to the test asset.
	 *
	 * @param inEvent
	 *            target event
	 * @param inUyvGkey
	 *            unit gkey
	 * @return true/false
	 * @throws BizViolation exception
	 */
	@Override
	public boolean isEventForTestUnit(@NotNull BaseBusEvent inEvent, @NotNull Serializable... inUyvGkey) throws BizViolation {
		// For a work-assignment event the base check rejected, an EcEvent query with the put CHE
		// name, QC reference id and this work-assignment gkey decides: any row means true.
		Boolean isForTestUnit = super.isEventForTestUnit(inEvent, inUyvGkey);
		if (!isForTestUnit && "WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
			Serializable waGkey = (Serializable) inEvent.getFieldValue(inEvent.getPrimaryKeyField());
			if (waGkey != null) {
				DomainQuery domainQuery = QueryUtils.createDomainQuery("EcEvent")
					.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_CHE_NAME, _data.getPutCheName()))
					.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_UNIT_REFERENCE, getQcRefIdForPrimaryQc()))
					.addDqPredicate(PredicateFactory.eq(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY, waGkey));
				BizResponse response = CrudDelegate.doDomainQuery(inEvent.getUserContext(), domainQuery);
				isForTestUnit = ((response.getQueryResult() != null) && (response.getQueryResult().getCurrentResultCount() > 0));
			}
		} else if (BusEventTypeEnum.ECI_QC_CONTAINER_IDENTIFIED.getName().equals(inEvent.getEventType())) {
			isForTestUnit = getQcRefIdForPrimaryQc().equals(inEvent.getFieldValue(EciBizMetafield.ECI_UNIT_REFERENCE));
		} else if ("EcEvent".equals(inEvent.getPrimaryEntityName())) {
			isForTestUnit = getQcRefIdForPrimaryQc().equals(inEvent.getFieldValue(ArgoField.ECEVENT_UNIT_REFERENCE));
		}
		return isForTestUnit;
	}
	
	/**
	 * Validation of the EC events that are associated with the test case using the helper method.
	 * 
	 */
	private void checkEcEvents() {

		startHibernateWithEciUser();
		
		// Passes the positions in the order used by the emulation scenario: portal trolley,
		// platform, main trolley, destination.
		checkQcKnownCntrMoveViaPlatformEvents(
			_data.getPutCheName(),
			_qcLoadWaGkey,
			_data.getUnitId(),
			getQcRefIdForPrimaryQc(),
			_data.getQcPortalTrolleyPositionEcsFormat(),
			_data.getAutoDbPosQcPlatform(),
			_data.getAutoDbPosQcMainTrolley(),
			_data.getDestinationPositionEcsFormat()
		);
		
		endHibernate();
	}
	
	/**
	 * Validation of the AutoDB AgvOrder messages for this test scenario using the helper class.
	 * 
	 * @throws BizViolation
	 */
	private void checkAutoDbAgvOrders() throws BizViolation {
		
		// The first AGV order is a RECEIVE at the workstation transfer-zone slot for the unladen
		// work assignment, with the carry WI and its work queue name.
		getEciAssertionHelper().assertAgvOrderCompleted(
			_unladenAgvLoadWaGkey,
			_data.getCarryCheName(),
			"RECEIVE",
			_data.getUnitId(),
			(Long)_data.getCarryWiGkey(),
			"UNKNOWN", 
			null,
			null,
			null,
			_data.getAutoDbPosWsTzSlot(),
			getWqNameFromWiGkey(_data.getCarryWiGkey())
		);
		
		// The QC transfer point must not be a virtual-QC name, meaning it contains no "~".
		assertFalse(isStringForVirtualQc(_data.getAutoDbPosQcTp()));
		
		// second order delivers to the QC transfer point
		getEciAssertionHelper().assertAgvOrderCompleted(
			_ladenAgvLoadWaGkey,
			_data.getCarryCheName(),
			"DELIVER",
			_data.getUnitId(),
			(Long)_data.getCarryWiGkey(),
			"LOWBOLLARD", 
			null,
			null,
			null,
			_data.getAutoDbPosQcTp(),
			getWqNameFromWiGkey(_data.getCarryWiGkey())
		);
	}
	
	/**
	 * Validation of the AutoDB QcOrder messages for this test scenario using the helper class.
	 * 
	 * @throws BizViolation
	 */
	private void checkAutoDbQcOrders() throws BizViolation {

		// The QC order is checked against the real QC01 and the QC work-assignment gkey, not
		// against the virtual put CHE.
		getEciAssertionHelper().assertQcOrderCompleted(
			_qcLoadWaGkey,
			getPrimaryQcName(),
			_data.getUnitId(),
			getQcRefIdForPrimaryQc(),
			_data.getQcTransId(),
			"LOWBOLLARD", 
			(Long)_data.getCarryWiGkey()
		);
	}
	
	/**
	 * Validation of the AutoDB QcCommand messages for this test scenario using the helper class.
	 * 
	 * @throws BizViolation
	 */
	private void checkAutoDbQcCommands() throws BizViolation {

		// Checks the completed QC command for the QC work assignment, QC name, unit, reference id
		// and transaction id.
		getEciAssertionHelper().assertQcCommandCompleted(
			_qcLoadWaGkey,
			getPrimaryQcName(),
			_data.getUnitId(), 
			getQcRefIdForPrimaryQc(),
			_data.getQcTransId()
		);
	}
	
	/**
	 * Final validations of the WAs at the end of the test execution.
	 */
	private void checkWorkAssignments() {
		
		startHibernateWithEciUser();
		
		// All actual WAs are completed
		
		assertWaComplete(_unladenAgvLoadWaGkey);
		// These gkeys come from dispatch events captured in evaluateEventChecklist.
		assertWaComplete(_ladenAgvLoadWaGkey);
		assertWaComplete(_qcLoadWaGkey);
		
		// But there should also be a QC Schedule WA
		
		DomainQuery dq = QueryUtils.createDomainQuery("WorkAssignment")
			.addDqPredicate(PredicateFactory.eq(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM, WaMovePurposeEnum.QC_MOVE));
		
		@SuppressWarnings("unchecked")
		List<WorkAssignment> waList = (List<WorkAssignment>) Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
		assertEquals(1, waList.size());
		
		WorkAssignment qcWa = waList.get(0);
		
		Che qc = qcWa.getWorkassignmentChe();
		// The single QC_MOVE work assignment must sit on a virtual QC, marked by "~", and that QC
		// must be the put CHE.
		assertTrue(isStringForVirtualQc(qc.getCheShortName()));
		assertEquals(qc.getCheShortName(), _data.getPutCheName());
		
		endHibernate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object call() throws Exception {
		// The event callback is removed in finally, so it is detached even when the scenario or
		// verification throws.
		MuleTestComponent testComponent = EventBusTestUtils.getTestComponent();
		try {
			LOGGER.info("Loading Unit " + _data.getUnitId());
			performTestScenario();
			verifyTestOutcome();
		} finally {
			testComponent.removeEventCallback(this);
		}
		// The returned object carries no result; failures surface as exceptions.
		return new Object();
	}
	
	/**
	 * Identify virtual QC name, keyed by a tilde.
	 */
    private static boolean isStringForVirtualQc(@NotNull String inString) {
    	// A CHE name counts as a virtual QC whenever it contains "~" anywhere.
    	return inString.contains("~");
    }
    
    /**
	 * The primary QC to be used.
	 */
    private static String getPrimaryQcName() {
		return "QC01";
	}
    
    /**
	 * The reference ID that will go to the QC for the given job process.
	 */
    private static String getQcRefIdForPrimaryQc() {
		// Gives "QC01_TESTDB00002_REF".
		return getPrimaryQcName() + "_TESTDB00002_REF";
	}

	/**
	 * Sequential execution of a job hence tracking all the sub WAs involved in sequential manner.
	 *
	 */

	private enum CheckListItem implements BaseAutoJobExecutionTestCase.ICheckListItem{
		
		// Unladen / LOW ITV
		
		UNLADEN_AGV_LOAD_JOB_DISPATCHED,
		UNLADEN_AGV_LOAD_JOB_INITIALIZED,
		UNLADEN_AGV_LOAD_JOB_SENT,
		UNLADEN_AGV_LOAD_JOB_ACCEPTED,
		UNLADEN_AGV_ENTERED_PARALLEL_BUFFER,
		UNLADEN_AGV_EXITED_PARALLEL_BUFFER,
		UNLADEN_AGV_LOAD_JOB_ARRIVED,
		/**
		 * Marked only through markCheckListWaStatusChange for the unladen work assignment.
		 */
		UNLADEN_AGV_LOAD_JOB_COMPLETED,
		
		// ASC Work
		
		ASC_LOAD_JOB_DISPATCHED,
		ASC_LOAD_JOB_INITIALIZED,
		ASC_LOAD_JOB_SENT,
		ASC_LOAD_JOB_ACCEPTED,
		/**
		 * Marked from a WI stage change rather than a work-assignment status change.
		 */
		ASC_LOAD_JOB_LIFTED,
		ASC_LOAD_JOB_COMPLETED,
		
		// Laden / HIGH ITV
		
		LADEN_AGV_LOAD_JOB_DISPATCHED,
		LADEN_AGV_LOAD_JOB_INITIALIZED,
		LADEN_AGV_LOAD_JOB_SENT,
		LADEN_AGV_LOAD_JOB_ACCEPTED,
		LADEN_AGV_ENTERED_PARALLEL_BUFFER,
		LADEN_AGV_EXITED_PARALLEL_BUFFER,
		/**
		 * performTestScenario waits for this item first, before inserting the QC command.
		 */
		LADEN_AGV_LOAD_JOB_ARRIVED,
		
		// QC Work
		
		QC_LOAD_JOB_STARTED,
		QC_LOAD_ON_PLATFORM,
		QC_LOAD_IMG_CAPTURED,
		QC_LOAD_IDENTIFIED,
		/**
		 * Marked only from an entity-update event carrying COMPLETED status for _qcLoadWaGkey.
		 */
		QC_LOAD_JOB_COMPLETED,
		
		// AGV Complete
		
		LADEN_AGV_LOAD_JOB_COMPLETED
	}

	/**
	 * The static block sets INFO when the class loads, and setUp raises it to DEBUG for each run.
	 */
	private static final Logger LOGGER				= Logger.getLogger(DoubleBankingQcLoadSaTestSuite.class);
	/**
	 * Each checklist wait is allowed up to this many seconds.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;
	/**
	 * Operation names sent to the CAS capture web service.
	 */
	private static final String UNITCAPTUREOPERATION_IMAGE = "Image";
	private static final String UNITCAPTUREOPERATION_IDENTIFY = "Identify";
	
	static {
		LOGGER.setLevel(Level.INFO);
	}

	// Gkeys

	private Serializable _fetchLoadWiGkey;
	/**
	 * -1L is a Long sentinel meaning "not yet captured". Because the value is boxed as a Long,
	 * equals(-1L) and comparisons with Long gkeys from events behave as intended.
	 */
	private Serializable _fetchAscLoadWaGkey = -1L;
	private Serializable _unladenAgvLoadWaGkey = -1L;
	private Serializable _ladenAgvLoadWaGkey = -1L;
	private Serializable _qcLoadWaGkey = -1L;
	private Che _primaryQc;
	/**
	 * Set from _primaryQc in resetTestData.
	 */
	private Serializable _primaryQcGkey = -1L;
	private BasicVesselLoadJobTestData _data;

	// We need a scope coordinates for the CAS WS call.
	private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
	
	/**
	 * Created in setUp and recreated on demand by insertQcLoadCommand.
	 */
	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
}
