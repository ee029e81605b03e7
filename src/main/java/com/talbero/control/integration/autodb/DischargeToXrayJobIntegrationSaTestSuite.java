/*
 * Drives one vessel discharge end to end against emulated equipment, with an AGV carrying the
 * container from the quay crane to a slot on an X-ray block, and checks progress through bus
 * events. setUp builds the single move's test data and registers a runnable that loads the QC
 * emulation steps for that move. The test method resets yard, CHE, unit and move data, then
 * alternates between scheduler or dispatcher runs, emulated QC commands and unit-capture web
 * service calls, waiting after each step for a check list item. Bus messages handed to
 * evaluateEventChecklist are filtered against the dispatch map, used to record which work
 * assignment plays each CHE role, and turned into check list marks. The dispatch map,
 * _dischargeDataList, _agvPoolGkey and the static status-to-item map are the state these paths
 * share.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.Yard;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschJobTestData;
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * This test case exercises a vessel discharge workflow, where the AGV performs the transport between the quay-side
 * and an X-Ray block.
 *
 */
@SuppressWarnings( {"ClassTooDeepInInheritenceTree"} )

public class DischargeToXrayJobIntegrationSaTestSuite extends SchedulerIntegrationTestCase implements EventCallback
{
	/**
	 * Constructor.
	 *
	 * @param inS - the name of the test method to run
	 */
	@SuppressWarnings( { "JUnitTestMethodWithNoAssertions" } )
	public DischargeToXrayJobIntegrationSaTestSuite(@NotNull final String inS)
	{
		super(inS);

		// Verbose AGV and ASC logging is switched on per instance in the constructor, so it is
		// already active when setUp and the test method run.
		AgvTestUtils.setMoreVerboseLogging(true);
		AscTestUtils.setLogsMoreVerbose();
	}

	@Override
	protected void setUp() throws Exception
	{
		// Level ALL keeps the per-event debug lines written by evaluateEventChecklist.
		LOGGER.setLevel(Level.ALL);

		// When no candidate ECI adapter type is configured, setUp returns before super.setUp, so
		// _dischargeDataList and _autodbCommandEmulationHelper remain unset for this instance.
		if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes()))
		{
			return;
		}

		// The runnable below iterates _dischargeDataList whenever it is run, so the list has to be
		// assigned before the runnable is registered.
		_dischargeDataList = getTestData();
		setSetupEciEmulationScenarioFn(new Runnable()
		{
			@Override
			public void run()
			{
				EciEmulationTestHelper eciEmulationTestHelper = getEciEmulationTestHelper();

				EciEmulationScenario eciEmulationScenario = eciEmulationTestHelper.createStandardEmulationScenario();

				for (BasicVesselDschJobTestData data : _dischargeDataList)
				{
					// Each move's QC reference id gets four QC step positions in order: platform,
					// portal trolley position, position on the ITV, and position on the ITV paired
					// with the QC transfer point position.
					eciEmulationScenario.setReferenceIdToQcSteps(data.getQcRefId(),
						new EciEmulationQcStepData(data.getAutoDbPosQcPlatform()),
						new EciEmulationQcStepData(data.getQcPortalTrolleyPositionEcsFormat()),
						new EciEmulationQcStepData(data.getPosOnItvEcsFormat()),
						new EciEmulationQcStepData(data.getPosOnItvEcsFormat(), data.getAutoDbPosQcTp()));
					// The QC transfer point position is the handoff visit key, mapped back to the
					// same QC reference id used just above.
					eciEmulationScenario.setHandoffVisitKeyToReferenceIds(data.getAutoDbPosQcTp(), data.getQcRefId());
				}

				EciEmulationContext eciEmulationContext = eciEmulationTestHelper.getEciEmulationContext();
				eciEmulationContext.setEciEmulationScenario(eciEmulationScenario);
			}
		});

		// Called only after the scenario runnable is registered, so the base setup sees it.
		super.setUp();

		EsbConfigurationTypeEnum esbConfigurationTypeEnum =
			getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
		// The AutoDB command helper needs the ESB configuration type; a null here fails setUp
		// instead of surfacing later in insertQcDschCommand.
		assertNotNull(esbConfigurationTypeEnum);
		_autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
	}

	private List<BasicVesselDschOnAgvJobTestData> getTestData()
	{
		// Holds exactly one move; 16 is only the initial capacity. Later code takes the first
		// entry for the AGV pool.
		List<BasicVesselDschOnAgvJobTestData> dataList = new ArrayList<BasicVesselDschOnAgvJobTestData>(16);
		BasicVesselDschOnAgvJobTestData testData = BasicVesselDschOnAgvJobTestData.getDefaultData();
		// Both the destination and its ECS-format position are XRAY_SLOT, which is what routes the
		// laden carry to the X-ray block.
		testData.setDestination(XRAY_SLOT);
		testData.setDestinationPositionEcsFormat(XRAY_SLOT);
		dataList.add(testData);

		return dataList;
	}

	/**
	 * Vessel discharge, where the destination is on an X-ray block. Run the AGV scheduler and dispatcher for the
	 * discharge move, then image and identify the container via the unit capture web service.
	 */
	@SuppressWarnings( {"ProhibitedExceptionDeclared"} )
	public void testVesselDischargeToXrayBlock() throws Exception
	{
		// Check - is the system fully configured?
		if (!isEciInitialized())
		{
			// Nothing is reset or registered when ECI is not initialized, so the test passes
			// without running.
			LOGGER.debug("skipping");
			return;
		}

		// Setup - reset the test data.
		resetDischargeMoveData();
		// The timer starts after the reset, so the reported intervals cover only the job
		// execution.
		_timer.reportInterval("Start Execution Timer", true);

		// Register with the event bus to inspect messages
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		// The component is activated and this instance set as its callback before any job runs, so
		// no dispatch event from the first scheduler run is missed.
		muleComponent.setActive(true);
		muleComponent.setEventCallback(this);

		try
		{
			// Run the discharge job.
			executeVesselDischargeToXray();
			// Reached only when execution returns normally; if a wait or call throws, no timing,
			// dispatch map or check list report is produced.
			reportResults();
		}
		finally
		{
			// The finally block detaches this callback and deactivates the component even on
			// failure, so later tests do not receive events into this check list.
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * Run the discharge job from a to z.
	 */
	private void executeVesselDischargeToXray() throws Exception
	{
		// Wait. Induct AGV.
		runAdvancedAgvScheduler();
		// Only logs what the scheduler produced; the outcome is judged later by the check list
		// waits.
		checkAgvPendingWorkAssignmentsForDischMove();

		// Dispatch Fetch and Discharge moves
		runCheDispatcher();
		checkAgvActiveWorkAssignmentsForDischMove();

		// UNLADEN_JOBS_ARRIVED is marked when the AGV's job step reaches ATSHIPTOCOLLECTCNTR, so
		// the QC command is inserted only once the empty AGV is under the crane.
		waitForCheckListItem(DischargeJobCheckListItem.UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

		// Each wait below allows up to MAX_TESTCOMPLETION_TIME_SECS (180 seconds) for its item.
		insertQcDschCommand();

		// Trigger unit identification and capture via WS
		waitForCheckListItem(DischargeJobCheckListItem.QC_FETCH_JOBS_CTR_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);

		// Image is triggered before Identify, and both only after QC_FETCH_JOBS_CTR_ON_PLATFORM,
		// which is marked on an ECI_QC_CONTAINER_HANDLED event.
		triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IMAGE);
		triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IDENTIFY);

		waitForCheckListItem(DischargeJobCheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

		// Dispatch remaining moves
		runCheDispatcher();
		waitForCheckListItem(DischargeJobCheckListItem.LADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(DischargeJobCheckListItem.LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
	}

	private void reportResults()
	{
		_timer.reportTotalInterval("End Execution Timer");
		reportDispatchMap();
		// Check list assertions run last, after the timing and dispatch map are logged.
		reportAndAssertCheckList();
	}




	private void insertQcDschCommand()
	{
		// The returned value is not kept; the command insert below uses the helper built in setUp.
		getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum();
		for (BasicVesselDschJobTestData data : _dischargeDataList)
		{
			LOGGER.info("Insert QC command for  " + data.getQcRefId() + " at " + data.getFetchCheName());
			// Sends one emulated QC command per move, built from the fetch CHE name, QC reference
			// and transaction ids, origin position in ECS format, the QC main trolley position and
			// container length.
			_autodbCommandEmulationHelper.emulateQcCommandInsert(data.getFetchCheName(),
				data.getQcRefId(),
			 	data.getQcTransId(),
				null,
				data.getOriginPositionEcsFormat(),
				data.getAutoDbPosQcMainTrolley(),
				data.getContainerLength(),
				null);
		}
	}

	private void triggerDschUnitCapture(String inUnitCaptureOperation) throws Exception
	{
		for (BasicVesselDschJobTestData data : _dischargeDataList)
		{
			// One web service call per move, each carrying the move's vessel id, QC ids, fetch CHE
			// name and unit id with the same operation.
			triggerUnitCapture(data.getCvId(), data.getQcRefId(), data.getQcTransId(), data.getFetchCheName(),
				data.getUnitId(), inUnitCaptureOperation);
		}
	}

	private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId,
		String inCheName, String inUnitId, String inUnitCaptureOperation) throws IOException
	{
		LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);

		// The caller's context is not used; an authenticated admin context with empty scope
		// coordinates is built on every call.
		UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
			new ScopeCoordinates());

		// String.valueOf on the Long yields the text "null" when no transaction id is set. The
		// operation string is passed in two argument positions, and the scope comes from
		// _scopeCoordinatesWSType.
		CasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId), inCheName,
			inUnitCaptureOperation, inUnitId, null, adminUserContext,
			_scopeCoordinatesWSType, inUnitCaptureOperation);
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues()
	{
		// Supplies all fifteen items as the check list the base class resets, waits on and
		// reports.
		return DischargeJobCheckListItem.values();
	}

	/**
	 * Event sink. Evaluate event and record in check list if relevant
	 *
	 * @param inMessage - the message received by Mule
	 */
	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation
	{
		// The payload is cast without a type check, so any message payload that is not a
		// BaseBusEvent throws here.
		BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();

		LOGGER.debug("EventType[" + inEvent.getEventType() + "] "
			+ "CorrelationId[" + inMessage.getCorrelationId() + "] "
			+ "Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

		// Check event is relevant to this test
		if (!isEventOfInterest(inEvent))
		{
			return;
		}

		// Check if event is for a CHE role
		Serializable cheActiveWaKey = null;
		// An event carrying a CHE job step state is treated as a CHE event, and its entity key is
		// passed as the CHE key to find that CHE's active work assignment.
		boolean isEventForChe = (inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null);

		if (isEventForChe)
		{
			// Get the assigned job (null if no job assigned)
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			cheActiveWaKey = getControlBizFacade()
					.findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector,
						(Serializable)inEvent.getEntityPrimaryKey());

			// A CHE event with no active assignment, or one whose lookup reported an error, marks
			// nothing at all, not even dispatch.
			if (messageCollector.hasError() || cheActiveWaKey == null)
			{
				// Job not assigned to this che, or an error occurred evaluating assignments.
				return;
			}
		}

		// Record any dispatch events.
		checkForDispatchEvent(inEvent);

		// Get a VAO for the work assignment.
		ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment",
			(Serializable)inEvent.getEntityPrimaryKey(),
			new String[] {
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
				ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
				ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
				ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
			});

		// Update check list
		evaluateDischargeJobEvent(inEvent, waVao, cheActiveWaKey);
	}

	@SuppressWarnings( { "OverlyComplexMethod",  "OverlyLongMethod" } )
	private void evaluateDischargeJobEvent(BaseBusEvent inEvent, ValueObject inEventWaVao,
		Serializable inCheActiveWaGKey)
	{
		// Status comes from the event, not the retrieved VAO, so it reflects the change that fired
		// the event.
		WaStatusEnum statusChange = (WaStatusEnum)inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

		if (inEventWaVao != null)
		{
			CheInstructionTypeEnum jobType =
				(CheInstructionTypeEnum)inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
			WaMovePurposeEnum waMovePurposeEnum =
				(WaMovePurposeEnum)inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
			CheKindEnum cheKindEnum =
				(CheKindEnum)inEventWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());

			//AGV jobs.
			ICheckListItem[] unladenAndLadenJobEvents = CheKindEnum.AGV.equals(cheKindEnum) ?
				checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType) :
				new ICheckListItem[] {null, null};

			//QC Fetch jobs
			ICheckListItem fetchJobEvent = null;
			if (CheKindEnum.QC.equals(cheKindEnum))
			{
				// UNKNOWN is the status this code pairs with a new dispatch, so for a QC it marks
				// QC_FETCH_JOBS_DISPATCHED; other statuses leave the fetch slot null.
				if (WaStatusEnum.UNKNOWN.equals(statusChange))
				{
					fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_DISPATCHED;
				}
				else if (WaStatusEnum.ACCEPTED.equals(statusChange))
				{
					fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_ACCEPTED;
				}
				else if (WaStatusEnum.COMPLETED.equals(statusChange))
				{
					fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_COMPLETED;
				}
			}

			// Argument order is key, unladen item, fetch item, laden item, then null; the AGV pair
			// is split across the second and fourth positions.
			markEventReceived((Serializable)inEvent.getEntityPrimaryKey(),
				unladenAndLadenJobEvents[0], fetchJobEvent, unladenAndLadenJobEvents[1], null);
		}

		// Arrival items are keyed by the CHE's active work assignment rather than the event key,
		// since the event belongs to the CHE.
		if (inCheActiveWaGKey != null)
		{
			if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(
				inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)))
			{
				markEventReceived(inCheActiveWaGKey,
					DischargeJobCheckListItem.UNLADEN_JOBS_ARRIVED, null, null, null);
			}

			else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(
				inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM)))
			{
				markEventReceived(inCheActiveWaGKey,
					null, null, DischargeJobCheckListItem.LADEN_JOBS_ARRIVED, null);
			}
		}
		// Checked for every event of interest, whether or not a work assignment VAO was found; the
		// type is compared by enum name.
		if (BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName().equals(inEvent.getEventType()))
		{
			markEventReceived((Serializable)inEvent.getEntityPrimaryKey(),
				null, DischargeJobCheckListItem.QC_FETCH_JOBS_CTR_ON_PLATFORM, null, null);
		}
	}

	private ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum,
		WaMovePurposeEnum inWaMovePurposeEnum, CheInstructionTypeEnum inJobType)
	{
		// Slot 0 is the unladen item and slot 1 the laden item; the unused slot stays null.
		ICheckListItem[] unladenAndLadenJobEvents = {null, null};
		// A pair missing from the map gives null. Example: SENDING with AGV_VSL_RECEIVE yields
		// UNLADEN_JOBS_INITIALIZED, but SENDING with AGV_ROW_DELIVER has no entry and yields null.
		ICheckListItem jobEvent = (ICheckListItem)AGV_JOB_STATUS_MAP.get(inWaStatusEnum, inJobType);
		// Any purpose other than ITV_RECEIVE, null included, goes to the laden slot.
		if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum))
		{
			//Unladen driver jobs
			unladenAndLadenJobEvents[0] = jobEvent;
		}
		else
		{
			//Laden carry jobs
			unladenAndLadenJobEvents[1] = jobEvent;
		}
		return unladenAndLadenJobEvents;
	}

	private void checkForDispatchEvent(BaseBusEvent inEvent)
	{
		// Is this a dispatch event (eg creation or dispatch)
		if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
			&& !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)))
		{
			// Only PENDING_DISPATCH and UNKNOWN status changes are handled; later statuses go
			// through evaluateDischargeJobEvent alone.
			return;
		}

		// Get a VAO for the work assignment.
		ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment",
			(Serializable)inEvent.getEntityPrimaryKey(),
			new String[] {
				ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
				ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
				ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
				ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
			});

		// A work assignment that can no longer be retrieved marks nothing.
		if (waVao == null)
		{
			return;
		}
		// Get the work instructions
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();

		// The message collector is not checked here; the returned list is attached to the VAO
		// under an extra field so processDispatchEvent can read it without another lookup.
		List<Serializable> wiGkeys = getControlBizFacade()
			.findWorkInstructionsForWorkAssignment(getEciUserContext(), mc,
				(Serializable)waVao.getEntityPrimaryKey());
		waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);

		// Sync dispatch information.

		for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet())
		{
			// Every dispatch map entry is offered the same VAO, and each key is cast to the
			// single-container test data type.
			processDispatchEvent(waVao, entry.getValue(), (BaseSingleCntrMoveTestData)entry.getKey());
		}
	}

	@SuppressWarnings( {"OverlyComplexMethod", "OverlyLongMethod"} )
	private void processDispatchEvent(final ValueObject inWaVao,
		DispatchCheckList inDispatchCheckList, BaseSingleCntrMoveTestData inData)
	{
		// Reads back the work instruction list stored by checkForDispatchEvent; it may be null.
		@SuppressWarnings( {"unchecked"} )
		List<Serializable> wiGkeys = (List<Serializable>)inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
		Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
		CheKindEnum waCheKindEnum = (CheKindEnum)inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
		WaMovePurposeEnum movePurpose = (WaMovePurposeEnum)inWaVao.getFieldValue(
			ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

		//Check for QC Fetch Jobs
		if (inData.getFetchCheGkey() != null && inData.getFetchCheGkey().equals(waCheGkey))
		{
			// A fetch CHE match records the FETCH role key for any CHE kind, but only a QC marks
			// the fetch dispatch item.
			inDispatchCheckList.setWaKey(CheRole.FETCH, (Serializable)inWaVao.getEntityPrimaryKey());

			if (CheKindEnum.QC.equals(waCheKindEnum))
			{
				markEventReceived((Serializable)inWaVao.getEntityPrimaryKey(),
					null, DischargeJobCheckListItem.QC_FETCH_JOBS_DISPATCHED, null, null);
			}
			else
			{
				LOGGER.warn("Fetch CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey()
					+ " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
			}
		}

		//Check for AGV Jobs
		if (wiGkeys != null && wiGkeys.contains(inData.getCarryWiGkey()))
		{
			//Unladen Jobs
			if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose))
			{
				inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, (Serializable)inWaVao.getEntityPrimaryKey());

				// Status is read from the VAO, which checkForDispatchEvent retrieved with the
				// status field for this purpose.
				if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)))
				{
					markEventReceived((Serializable)inWaVao.getEntityPrimaryKey(),
						DischargeJobCheckListItem.UNLADEN_JOBS_PREDISPATCHED, null, null, null);
				}
				else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)))
				{
					markEventReceived((Serializable)inWaVao.getEntityPrimaryKey(),
						DischargeJobCheckListItem.UNLADEN_JOBS_DISPATCHED, null, null, null);
				}
				//Mark the FETCH, LADEN and PUT roles as to be determined.
				inDispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
				inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
				inDispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
			}
			//Laden Jobs
			else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose))
			{
				inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, (Serializable)inWaVao.getEntityPrimaryKey());
				// Unlike the unladen case, the laden dispatch item is marked whatever the status.
				markEventReceived((Serializable)inWaVao.getEntityPrimaryKey(),
					null, null, DischargeJobCheckListItem.LADEN_JOBS_DISPATCHED, null);
			}
		}
	}

	@SuppressWarnings( { "ChainOfInstanceofChecks" } )
	private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation
	{
		boolean isWaOfInterest = false;
		boolean isCheOfInterest = false;
		boolean isWaCheOfInterest = false;

		Serializable waCheGKey = null;
		// The CHE of a WorkAssignment event is looked up once, before the loop, and reused for
		// every entry.
		if ("WorkAssignment".equals(inEvent.getPrimaryEntityName()))
		{
			Serializable waGkey = (Serializable)inEvent.getEntityPrimaryKey();
			if (waGkey != null)
			{
				ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(),
					"WorkAssignment", (Serializable)inEvent.getEntityPrimaryKey(),
					new String[] { ControlCompoundField.WA_CHE_GKEY.getQualifiedId() });

				waCheGKey = waVao != null ? (Serializable)waVao.getFieldValue(ControlCompoundField.WA_CHE_GKEY) : null;
			}
		}

		for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet())
		{
			DispatchCheckList dispatchCheckList = entry.getValue();
			BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData)entry.getKey();

			if ("WorkAssignment".equals(inEvent.getPrimaryEntityName()))
			{
				Serializable waGkey = (Serializable)inEvent.getEntityPrimaryKey();
				if (waGkey != null)
				{
					// True when the event's key equals any of the four role keys recorded by
					// processDispatchEvent.
					isWaOfInterest = waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH))
						|| waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY))
						|| waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY))
						|| waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));

					// equals is called on the test data's carry, fetch and put CHE gkeys, so all
					// three must be set for WorkAssignment and Che events.
					isWaCheOfInterest = data.getCarryCheGkey().equals(waCheGKey)
						|| data.getFetchCheGkey().equals(waCheGKey)
						|| data.getPutCheGkey().equals(waCheGKey);
				}
			}
			else if ("Che".equals(inEvent.getPrimaryEntityName()))
			{
				isCheOfInterest = data.getCarryCheGkey().equals((Serializable)inEvent.getEntityPrimaryKey())
					|| data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey())
					|| data.getPutCheGkey().equals(inEvent.getEntityPrimaryKey());
			}

			// Returns on the first entry that matches by role key, CHE or unit visit; the flags
			// from one entry are never combined with another's.
			if (isWaOfInterest || isWaCheOfInterest || isCheOfInterest
				|| isEventForTestUnit(inEvent, data.getUyvGkey()))
			{
				return true;
			}
		}

		return false;
	}

	@Override
	@SuppressWarnings( { "ReturnOfNull" } )
	@Nullable
	protected List<Serializable> getAscBlocksToSchedule()
	{
		// This class supplies no ASC block list; only the AGV pool from getAhtPoolToSchedule is
		// given to the scheduler.
		return null;
	}

	@Override
	protected Serializable getAhtPoolToSchedule()
	{
		// Set by setAgvPoolGKey during resetDischargeMoveData; null before the first reset.
		return _agvPoolGkey;
	}

	/**
	 * Log the pending assignment for the carry CHE of each discharge move.
	 *
	 * @throws BizViolation -
	 */
	private void checkAgvPendingWorkAssignmentsForDischMove() throws BizViolation
	{
		// The finder needs an open session at the test yard, closed again after the loop.
		startHibernateAtYard1111();

		for (BasicVesselDschOnAgvJobTestData data : _dischargeDataList)
		{
			assertPendingWorkAssignmentsForChe(data.getCarryChe());
		}

		endHibernate();
	}

	private void assertPendingWorkAssignmentsForChe(Che inChe) throws BizViolation
	{
		// Only the first pending work assignment is logged; none found is logged with NA
		// placeholders and fails nothing.
		List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(inChe);
		if (waList != null && !waList.isEmpty())
		{
			WorkAssignment wa = waList.get(0);

			LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa.describeWa(),
				wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
				inChe, inChe.getCheShortName()));
		}
		else
		{
			// no pending assignment for this CHE
			LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
				inChe, inChe.getCheShortName()));
		}
	}

	/**
	 * Log the active assignment, and its first work instruction, for the carry CHE of each discharge move.
	 *
	 * @throws com.talbero.framework.util.BizViolation -
	 */
	private void checkAgvActiveWorkAssignmentsForDischMove() throws BizViolation
	{
		startHibernateAtYard1111();

		for (BaseCntrMoveTestData data : _dischargeDataList)
		{
			assertActiveWorkAssignmentsForChe(data.getCarryChe());
		}

		endHibernate();
	}

	private void assertActiveWorkAssignmentsForChe(Che inChe) throws BizViolation
	{
		// The first work instruction's description and its unit visit's primary equipment id are
		// logged, or NONE when the assignment has no instructions.
		WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inChe);
		if (wa != null)
		{
			List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);

			if (wis == null || wis.isEmpty())
			{
				// the WA has no work instructions
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
					wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
					inChe, inChe.getCheShortName(), "NONE", "NONE"));
			}
			else
			{
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
					wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
					inChe, inChe.getCheShortName(), wis.get(0).describeWi(),
					wis.get(0).getWiUfv().getPrimaryEqId()));
			}
		}
		else
		{
			// no active assignment for this CHE
			LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
				inChe, inChe.getCheShortName()));
		}
	}


	/**
	 * Reset the discharge move test data
	 * - Purge moves and history
	 * - Set up the yard, the X-ray block, CHEs and units
	 * - Lay out the yard with bollards and the X-ray block
	 * - activate start moves
	 */
	private void resetDischargeMoveData() throws BizViolation
	{
		// The yard model change and purge run before the dispatch map is reset, and setDataList
		// hands the same list to the base class.
		changeModelForYard1111("570711");
		purgeData();
		resetDispachMap();
		setDataList(_dischargeDataList);

		// 1. Set up Yard.
		startHibernateAtYard1111();
		ControlTestUtils.initXrayBlock();
		ControlTestUtils.initAscBlockAndChe("570711", "5707WS", null, "57071ASC");
		// Flushed so the X-ray and ASC blocks exist before each move builds its yard data and
		// CHEs.
		_hibernateApi.flush();

		for (BasicVesselDschJobTestData data : _dischargeDataList)
		{
			data.initYardAndChes();
			// Each move gets a fresh DispatchCheckList, which processDispatchEvent later fills
			// with role keys.
			getDispatchMap().put(data, new DispatchCheckList());
		}
		for (BasicVesselDschJobTestData data : _dischargeDataList)
		{
			ControlTestUtils.setUpVesselClassWithBinModel(data.getCvId());
			// The vessel class and bin model are flushed before units are created for that vessel.
			_hibernateApi.flush();
			data.initUnits();
		}

		// Make sure we have a yard point of work.
		setAgvPoolGKey(_dischargeDataList.get(0));
		// ensureYardPow hydrates the pool from _agvPoolGkey, so setAgvPoolGKey has to run first.
		ensureYardPow();

		// Ending and restarting the session separates the data setup, the layout work and the move
		// activation into separate sessions.
		endHibernate();
		startHibernateAtYard1111();

		assignTzAssociationGroup();

		// Specific bin lookups
		ControlTestUtils.layoutYardWithBollards();
		ControlTestUtils.layoutXrayBlock();

		endHibernate();
		startHibernateAtYard1111();

		// Uses the same first-entry rule. _agvPoolGkey is set again here from the new session, and
		// getAhtPoolToSchedule returns it as is.
		setAgvPoolGKey(_dischargeDataList.get(0));

		// Activate move requests
		activateVesselDischargeMoves(DISCH_JOB_EST_MOVE_TIME);
		endHibernate();

		// The check list is cleared last, so marks from any earlier run are dropped before the
		// test starts listening.
		resetCheckList();
	}

	/**
	 * Set the agv pool gkey ready for scheduler.
	 */
	private void setAgvPoolGKey(BaseCntrMoveTestData inData)
	{
		// Uses the pool of the move's carry CHE; a CHE without a pool fails the assertion.
		ChePool pool = inData.getCarryChe().getChePool();
		assertNotNull(pool);
		_agvPoolGkey = pool.getPoolGkey();
	}

	/**
	 * Stop all moves and remove from queues
	 */
	private void purgeData()
	{
		startHibernateAtYard1111();

		Yard threadYard = ContextHelper.getThreadYard();
		assertNotNull(threadYard);
		// The yard's bin model is needed to purge its path model below.
		YardBinModel model = (YardBinModel)YardBinModel.downcast(threadYard.getYrdBinModel());

		// Clean up previous move
		purgeMovesAndHistory();

		// Remove che from bin
		ControlTestUtils.purgeAllAgvs();

		YardTestUtils.purgeYardPathModel(model);
		
		IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
		// ASC moves are deleted in the same session as the other purges.
		ascMoveManager.deleteMoves();
		endHibernate();
	}

	/**
	 * Activate move requests
	 * @param inMinuteOffset - the job start offset (when the job should become active)
	 */
	private void activateVesselDischargeMoves(int inMinuteOffset)
	{
		Calendar calendar = Calendar.getInstance();
		// With DISCH_JOB_EST_MOVE_TIME of -1 the estimated move time is one minute before now.
		calendar.add(Calendar.MINUTE, inMinuteOffset);

		// The AGV pool comes from the first entry's carry CHE and is applied to every move's point
		// of work.
		ChePool agvPool = _dischargeDataList.get(0).getCarryChe().getChePool();

		// Identify appropriate pow and make sure it is real.
		for (BaseSingleCntrMoveTestData data : _dischargeDataList)
		{
			// The carry work instruction's queue must resolve to a point of work through its work
			// shift, or the assertion fails.
			PointOfWork pow = data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			assertNotNull(pow);
			pow.setPointofworkOwnerPool(agvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			data.getCarryWi().setEstimatedMoveTime(calendar.getTime());
		}
	}

	/**
	 * Get the yard point of work. Create if necessary.
	 */
	private void ensureYardPow()
	{

		// Requires _agvPoolGkey to be set; the POW named YARD is found or created for that pool.
		ChePool agvPool = ChePool.hydrate(_agvPoolGkey);
		ControlTestUtils.findOrCreatePow("YARD", agvPool);
	}

	// Fifteen check list items: unladen and laden AGV stages, plus QC fetch stages. INITIALIZED
	// and SENT are only reached through AGV_JOB_STATUS_MAP.
	private enum DischargeJobCheckListItem implements ICheckListItem
	{
		UNLADEN_JOBS_PREDISPATCHED,
		UNLADEN_JOBS_DISPATCHED,
		UNLADEN_JOBS_INITIALIZED,
		UNLADEN_JOBS_SENT,
		UNLADEN_JOBS_ACCEPTED,
		UNLADEN_JOBS_ARRIVED,
		UNLADEN_JOBS_COMPLETED,
		LADEN_JOBS_DISPATCHED,
		LADEN_JOBS_ACCEPTED,
		LADEN_JOBS_ARRIVED,
		LADEN_JOBS_COMPLETED,
		QC_FETCH_JOBS_DISPATCHED,
		QC_FETCH_JOBS_ACCEPTED,
		QC_FETCH_JOBS_CTR_ON_PLATFORM,
		QC_FETCH_JOBS_COMPLETED
	}

	private static final Category LOGGER = Logger.getLogger(DischargeToXrayJobIntegrationSaTestSuite.class);

	private static final String XRAY_SLOT = "XR0022.1";
	private static final String UNIT_CAPTURE_OPERATION_IMAGE = "Image";
	private static final String UNIT_CAPTURE_OPERATION_IDENTIFY = "Identify";

	// Extra VAO field that carries a work assignment's work instruction gkeys from
	// checkForDispatchEvent to processDispatchEvent.
	private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS =
		MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

	private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;


	// Keyed by (status, job type) to the AGV check list item; filled once in the static block and
	// read by checkUnladenAndLadenJobEvents.
	private static final MultiKeyMap AGV_JOB_STATUS_MAP = new MultiKeyMap();

	// Minute offset for the carry work instructions' estimated move time.
	private static final int DISCH_JOB_EST_MOVE_TIME = -1;

	private Serializable _agvPoolGkey;
	private List<BasicVesselDschOnAgvJobTestData> _dischargeDataList;

	// Scope coordinates passed to the unit-capture web service on every call.
	private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType(
		"OPR1",
		"CPX11",
		"FCY111",
		"YRD1111");

	// Built in setUp from the ESB configuration type and adapter id; used only by
	// insertQcDschCommand.
	private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;

	static
	{
		// AGV_VSL_RECEIVE has five statuses mapped, while AGV_ROW_DELIVER below has three, so
		// SENDING and SENT laden events produce no item.
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_DISPATCHED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_INITIALIZED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_SENT);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_ACCEPTED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.UNLADEN_JOBS_COMPLETED);

		AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.LADEN_JOBS_DISPATCHED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.LADEN_JOBS_ACCEPTED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.LADEN_JOBS_COMPLETED);
	}
}
