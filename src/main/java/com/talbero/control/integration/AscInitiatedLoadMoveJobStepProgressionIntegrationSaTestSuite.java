/*
 * Drives vessel-load moves through ASC, AGV and QC control in three dispatch orders (serial,
 * parallel and converted) and checks that each move reaches the expected work-assignment states
 * and job-step projection counts. Each test first resets the yard, equipment, units and work
 * instructions from an XML data file and registers itself for bus events. It then runs the
 * schedulers and the CHE dispatcher in a fixed order, making ASCs or AGVs unavailable at chosen
 * points and waiting for checklist items. Bus events go through evaluateEventChecklist, which
 * keeps only events for the test's work assignments and equipment, records each role's
 * work-assignment key in a per-item DispatchCheckList and turns status changes into
 * LoadJobCheckListItem values. Emulated QC load commands and unit-capture web calls finish the
 * laden and put legs, and reportResults reconciles and asserts the checklist.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.JobExecutionOrderEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.StackStatus;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.api.IControlFinder;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.eci.api.IEciMapProcessor;
import com.talbero.control.eci.emulation.EciEmulationContext;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.eci.emulation.IEciEmulationResponse;
import com.talbero.control.eci.emulation.IStallable;
import com.talbero.control.eci.teams.TeamsEmulationEciMessageRouter;
import com.talbero.control.eci.teams.emulation.TeamsAscOrderEmulationResponse;
import com.talbero.control.eci.teams.emulation.TeamsEmulationOrderResponseFactory;
import com.talbero.control.esb.teams.emulation.TeamsCommandEmulationHelper;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.webservice.qrcas.QrcasTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.business.atoms.EsbConfigurationTypeEnum;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.spatial.business.model.BinType;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.StowageSchemeEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Implements EventCallback so that each test can register this instance with the Mule test
 * component for the length of its run. Checklist state, the dispatch map and the session helpers
 * come from the inherited base class.
 */
public class AscInitiatedLoadMoveJobStepProgressionIntegrationSaTestSuite extends SchedulerIntegrationTestCase
		implements EventCallback {

	/**
	 * Key under which checkForDispatchEvent stores a work assignment's work-instruction keys on
	 * its value object, so that processDispatchEvent can read them back. It is set on the object
	 * after retrieval and is not one of the fields requested.
	 */
	private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory .valueOf("workAssignmentWorkInstructions");

	/**
	 * Limit in seconds passed to every waitForCheckListItem call in the three scenarios.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;
	private static final String TEST_DATA_LOAD 		= "testdata/steadystate/VesselLoadTestDataForJsProgression.xml";
	/**
	 * Expected job-step projection counts per move purpose, not counting parallel-buffer steps,
	 * checked while the moves are still whole. The two maps differ only for ITV_RECEIVE: 5 here
	 * against 3 in SPLIT_PROJECTIONS_MAP, which is checked once the unladen AGV jobs complete.
	 */
	private static final Map<WaMovePurposeEnum,Integer> ORIGINAL_PROJECTIONS_MAP 		= new HashMap<WaMovePurposeEnum, Integer>();
	/**
	 * Every move purpose that can reach assertJobStepProjections needs an entry in both maps,
	 * because the looked-up value is unboxed to int.
	 */
	private static final Map<WaMovePurposeEnum,Integer> SPLIT_PROJECTIONS_MAP 			= new HashMap<WaMovePurposeEnum, Integer>();
	/**
	 * Two-key map from (WaStatusEnum, CheInstructionTypeEnum) to the AGV checklist item for that
	 * status. For example (SENT, AGV_VSL_DELIVER) gives LOAD_LADEN_JOBS_SENT, and a pair with no
	 * entry gives null.
	 */
	private static final MultiKeyMap AGV_JOB_STATUS_MAP 				= new MultiKeyMap();
	/**
	 * Same kind of lookup for ASC fetch jobs, keyed by (WaStatusEnum, WaMovePurposeEnum). Only
	 * TRANSFER_OUT entries exist, so an ASC work assignment with any other purpose maps to null.
	 */
	private static final MultiKeyMap ASC_FETCH_JOB_STATUS_MAP 				= new MultiKeyMap();

	/**
	 * Operator, complex, facility and yard scope ids sent with each unit-capture web-service call.
	 */
	private ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11",
			"FCY111", "YRD1111");

	private static final int EST_MOVE_TIME = 5;							// 5 Minutes
	/**
	 * Passed to checkVesselLoadJobStepProjections: true selects ORIGINAL_PROJECTIONS_MAP, and
	 * false (CHECK_SPLIT_PROJECTIONS) selects SPLIT_PROJECTIONS_MAP.
	 */
	private static final boolean CHECK_ORIGINAL_PROJECTIONS 	= true;
	private static final boolean CHECK_SPLIT_PROJECTIONS 		= false;
	
	/**
	 * Status characters written by createRackStatusForBin onto the first two stacks of each
	 * transfer-zone block.
	 */
	private static String RACK_STATUS = "      R";

	private static final Logger LOGGER = Logger
			.getLogger(AscInitiatedLoadMoveJobStepProgressionIntegrationSaTestSuite.class);

	static {
		ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 5);
		ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
		ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
		ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);	
		ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
		ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
		ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_LOAD, 0);

		SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 3);
		SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
		SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
		SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);	
		SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
		SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
		SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_LOAD, 0);
		
		// Both AGV job types use the same status pattern: UNKNOWN marks the job dispatched,
		// SENDING marks it initialized, and SENT, ACCEPTED and COMPLETED map one to one.
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_INITIALIZED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, 	 CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_SENT);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED);
	
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_INITIALIZED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, 	 CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_ACCEPTED);
		AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED);
		
		ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, WaMovePurposeEnum.TRANSFER_OUT, LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED);
		ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, WaMovePurposeEnum.TRANSFER_OUT, LoadJobCheckListItem.ASC_FETCH_JOBS_INITIALIZED);
		ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.SENT,    WaMovePurposeEnum.TRANSFER_OUT, LoadJobCheckListItem.ASC_FETCH_JOBS_SENT);
	 	ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, WaMovePurposeEnum.TRANSFER_OUT, LoadJobCheckListItem.ASC_FETCH_JOBS_ACCEPTED);
	 	ASC_FETCH_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, WaMovePurposeEnum.TRANSFER_OUT, LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED);
	 	
		}
	/**
	 * Loaded in setUp and shared by every helper. Its first element also supplies the AGV pool and
	 * the work-assignment keys used for interchange logging.
	 */
	private List<BasicVesselLoadJobTestData> _loadDataList;

	/**
	 * Set in resetTestData from the first data item's carry CHE pool and handed to the scheduler
	 * through getAhtPoolToSchedule; it stays null until a reset has run.
	 */
	private Serializable _agvPoolGkey;
	/**
	 * Last ASC order response built by MyEciEmulationFactory; each new asc_orders message replaces
	 * it.
	 */
	private IEciEmulationResponse _stallableAscEmulationResponse;

	public AscInitiatedLoadMoveJobStepProgressionIntegrationSaTestSuite(@NotNull String inTestname) {
		super(inTestname);
	}

	@Override
	protected void setUp() throws Exception {
		LOGGER.setLevel(Level.ALL);
		// The data must be loaded before the emulation scenario is built, because the scenario is
		// keyed by each item's QC reference id.
		_loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);
		EciEmulationScenario eciEmulationScenario = getEciEmulationTestHelper().createStandardEmulationScenario();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			// Each QC reference id gets three QC steps in this order: platform with transfer
			// point, main trolley, destination. The QC transfer-point position is also mapped back
			// to the same reference id as its handoff visit key.
			eciEmulationScenario.setReferenceIdToQcSteps(	data.getQcRefId(),
					new EciEmulationQcStepData(	data.getTeamsPosQcPlatform(), data.getTeamsPosQcTp()),
					new EciEmulationQcStepData(	data.getTeamsPosQcMainTrolley()),
					new EciEmulationQcStepData(data.getTeamsPosDestination()));
			eciEmulationScenario.setHandoffVisitKeyToReferenceIds(data.getTeamsPosQcTp(), data.getQcRefId());
		}
		// The scenario is installed on the emulation context before super.setUp runs.
		getEciEmulationTestHelper().getEciEmulationContext().setEciEmulationScenario(eciEmulationScenario);

		super.setUp();
	}

	/**
	 * Returns without failing when ECI is not initialized. Otherwise it resets all data, starts
	 * the timer and turns on the Mule test component with this instance as its event callback. The
	 * finally block removes the callback and deactivates the component even when a wait or
	 * assertion throws, so no later test receives events through this instance.
	 */
	public void testJobStepProgressionForSerialDispatch() throws Exception {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		resetTestData();
		_timer.reportInterval( "Start Execution Timer", true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setActive(true);
		muleComponent.setEventCallback(this);
		try {
			runSerialDispatchScenario();
		} finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}
	
	/**
	 * Same structure as the serial test, but runs the parallel scenario.
	 */
	public void testJobStepProgressionForParallelDispatch() throws Exception {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		resetTestData();
		_timer.reportInterval( "Start Execution Timer", true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setActive(true);
		muleComponent.setEventCallback(this);
		try {
			runParellelDispatchScenario();
		} finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}
	
	/**
	 * Same structure as the serial test, but runs the converted scenario.
	 */
	public void testJobStepProgressionForConvertedDispatch() throws Exception {
		if (!isEciInitialized()) {
			LOGGER.debug("skipping");
			return;
		}
		resetTestData();
		_timer.reportInterval( "Start Execution Timer", true);
		MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
		muleComponent.setActive(true);
		muleComponent.setEventCallback(this);
		try {
			runConvertedDispatchScenario();
		} finally {
			muleComponent.removeEventCallback(this);
			muleComponent.setActive(false);
		}
	}

	/**
	 * reportResults runs only if every wait and assertion in the scenario has passed first.
	 */
	private void runConvertedDispatchScenario() throws Exception {
		executeConvertedDispatch();
		reportResults();
	}

	private void runParellelDispatchScenario() throws Exception {
		executeParellelDispatch();
		reportResults();
	}

	/**
	 * Schedules ASCs first and AGVs second, then sets the fetch CHEs to UNAVAIL before dispatching
	 * so that only AGV work can start. Once the unladen AGV has reached the row, ASCs go back to
	 * WORKING and dispatch runs again. The remaining steps match the other scenarios.
	 */
	private void executeConvertedDispatch() throws Exception {
		runAscSchedulerForBlocks(getAscBlocksToSchedule());
		logContainerInterchangeJobSteps();
		runBasicAgvScheduler();
		checkAgvPendingWorkAssignmentsForLoadMove();
		checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
		logContainerInterchangeJobSteps();
		makeAscUnavailable();
		runCheDispatcher();
		logContainerInterchangeJobSteps();
		// Blocks until LOAD_UNLADEN_JOBS_ARRIVED is marked. evaluateEventChecklist marks it on an
		// ATROWTOCOLLECTCNTR job-step event for a CHE that has an active work assignment.
		waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
		makeAscWorking();
		runCheDispatcher();
		logContainerInterchangeJobSteps();
		waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		// After the unladen jobs complete, the ITV_RECEIVE assignment is expected to carry 3
		// projections instead of 5.
		checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);
		waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
		// The QC command is inserted only after the laden AGV has arrived at the ship, and the
		// unit capture is triggered only after QC_PUT_JOBS_ACCEPTED.
		insertQcLoadCommand();
		waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		triggerLoadUnitCapture();
		waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
	}

	/**
	 * Reverses the converted order. AGVs are scheduled before ASCs, and the AGV carry CHEs are
	 * UNAVAIL for the first dispatch, so only the ASCs move. Original projection counts are
	 * checked after each scheduler and dispatcher run.
	 */
	private void executeParellelDispatch() throws Exception {
		runBasicAgvScheduler();
		checkAgvPendingWorkAssignmentsForLoadMove();
		checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
		logContainerInterchangeJobSteps();
		runAscSchedulerForBlocks(getAscBlocksToSchedule());
		logContainerInterchangeJobSteps();
		checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
		makeAgvUnavailable();
		runCheDispatcher();
		logContainerInterchangeJobSteps();
		checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
		// AGVs stay UNAVAIL until an ECI_ASC_AT_TRANSFER_ZONE event has been recorded.
		waitForCheckListItem(LoadJobCheckListItem.ASC_AT_TRANSFER_ZONE, MAX_TESTCOMPLETION_TIME_SECS);
		makeAgvWorking();
		runCheDispatcher();
		logContainerInterchangeJobSteps();
		checkAgvActiveWorkAssignmentsForLoadMove();
		checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
		waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);
		waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
		insertQcLoadCommand();
		waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		triggerLoadUnitCapture();
		waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
	}

	private void runSerialDispatchScenario() throws Exception {
		executeSerialDispatch();
		reportResults();
	}

	/**
	 * Fully sequential. ASCs are scheduled and dispatched, and the AGV scheduler does not run
	 * until ASC_FETCH_JOBS_COMPLETED is marked. AGV dispatch follows, with original projections
	 * checked after each step and split projections checked only after
	 * LOAD_UNLADEN_JOBS_COMPLETED.
	 */
	private void executeSerialDispatch() throws Exception {
		runAscSchedulerForBlocks(getAscBlocksToSchedule());
		logContainerInterchangeJobSteps();
		runCheDispatcher();
		checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
		logContainerInterchangeJobSteps();
		waitForCheckListItem(LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		runBasicAgvScheduler();
		checkAgvPendingWorkAssignmentsForLoadMove();
		checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
		logContainerInterchangeJobSteps();
		runCheDispatcher();
		checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
		logContainerInterchangeJobSteps();
		checkAgvActiveWorkAssignmentsForLoadMove();
		waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);		
		checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);
		waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);		
		insertQcLoadCommand();
		waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
		triggerLoadUnitCapture();
		waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
		waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
	}
	
	/**
	 * Sets every carry CHE to UNAVAIL within one yard session; makeAgvWorking reverses this by
	 * setting WORKING.
	 */
	private void makeAgvUnavailable() {
		startHibernateAtYard1111();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			Che agv = data.getCarryChe();
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		}
		endHibernate();
	}
	
	/**
	 * Applies the same change to each fetch CHE; makeAscWorking reverses it.
	 */
	private void makeAscUnavailable() {
		startHibernateAtYard1111();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			Che agv = data.getFetchChe();
			agv.setCheStatusEnum(CheStatusEnum.UNAVAIL);
		}
		endHibernate();
	}
	
	private void makeAgvWorking() {
		startHibernateAtYard1111();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			Che agv = data.getCarryChe();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
		}
		endHibernate();
	}
	
	private void makeAscWorking() {
		startHibernateAtYard1111();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			Che agv = data.getFetchChe();
			agv.setCheStatusEnum(CheStatusEnum.WORKING);
		}
		endHibernate();
	}
	/**
	 * For the first data item, checks that the AGV ATROWTOCOLLECTCNTR step ends at or after the
	 * end of the ASC LADENATROW step. The comparison is skipped when either projection is not
	 * found.
	 */
	private void assertContainerInterchangeJobSteps() {
		startHibernateAtYard1111();
		DispatchCheckList checkList = getDispatchMap().get(_loadDataList.get(0));
		Serializable ascWaGkey = checkList.getWaKey(CheRole.FETCH );
		JobStepProjection ascStep = JobStepProjection.findJobStepProjection(ascWaGkey, CheJobStepStateEnum.LADENATROW,JobExecutionOrderEnum.SINGLE);
		Serializable agvWaGkey = checkList.getWaKey(CheRole.UNLADEN_CARRY);
		JobStepProjection agvStep = JobStepProjection.findJobStepProjection(agvWaGkey, CheJobStepStateEnum.ATROWTOCOLLECTCNTR,JobExecutionOrderEnum.SINGLE);
		if (ascStep != null && agvStep != null) {
			assertTrue("Agv end time", agvStep.getEndTime().compareTo(ascStep.getEndTime()) == 0 || agvStep.endsAfter(ascStep.getEndTime()));
			endHibernate();
		} else
			return;
	}
	/**
	 * Logs, for the first data item only, the ASC LADENATROW projection and the AGV
	 * ATROWTOCOLLECTCNTR projection, each in its own yard session.
	 */
	private void logContainerInterchangeJobSteps(){
		logAscInterchangeJobStep();
		logAgvInterchangeJobStep();
	}
	
	private void logAscInterchangeJobStep(){
		startHibernateAtYard1111();
		DispatchCheckList checkList = getDispatchMap().get(_loadDataList.get(0));
		Serializable waGkey = checkList.getWaKey(CheRole.FETCH );
		logJobStep(waGkey,CheJobStepStateEnum.LADENATROW);
		endHibernate();
	}
	
	private void logAgvInterchangeJobStep(){
		startHibernateAtYard1111();
		DispatchCheckList checkList = getDispatchMap().get(_loadDataList.get(0));
		Serializable waGkey = checkList.getWaKey(CheRole.UNLADEN_CARRY );
		logJobStep(waGkey,CheJobStepStateEnum.ATROWTOCOLLECTCNTR);
		endHibernate();
	}
	
	/**
	 * Logs nothing when no work-assignment key has yet been recorded for the role, or when no
	 * SINGLE-order projection exists for that step.
	 */
	private void logJobStep(@Nullable Serializable inWaGKey,CheJobStepStateEnum inJobStep){
		if(inWaGKey != null) {
			JobStepProjection interchangeJobStep = JobStepProjection.findJobStepProjection(inWaGKey, inJobStep,JobExecutionOrderEnum.SINGLE);
			if(interchangeJobStep !=null) {
				LOGGER.info(interchangeJobStep);
			}
		}
	}
	

	/**
	 * Runs the ASC scheduler once per block key, in list order.
	 */
	private void runAscSchedulerForBlocks(List<Serializable> inBlockGkeys) {
		for (Serializable blockGkey : inBlockGkeys) {
			runAscScheduler(blockGkey);
		}

	}
	
	// Override the TeamsEmulationOrderResponseFactory so that a stallable ASC order response can be used.
	private class MyEciEmulationFactory extends TeamsEmulationOrderResponseFactory {

		/**
		 * Routes messages through a TeamsEmulationEciMessageRouter built for the emulation
		 * context's active ESB configuration.
		 */
		private MyEciEmulationFactory() {
			super(getEciEmulationTestHelper().getEciEmulationContext(), new TeamsEmulationEciMessageRouter(
					getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum()));
		}

		@Override
		@NotNull
		public IEciEmulationResponse createAndRegisterEmulationResponse (@NotNull Map<String, Object> inEciMessageMap) {
			// Only asc_orders messages get a stalling response. It is registered under the
			// message's emulation id, kept in _stallableAscEmulationResponse and returned; every
			// other message type goes to the standard factory.
			String eciMessageType = (String) inEciMessageMap.get("ECIMESSAGETYPE");
			if ("asc_orders".equals(eciMessageType)) {
				LOGGER.debug("Using StallingAscOrderEmulationResponse");
				Object emulationId = getEciEmulationId(inEciMessageMap);
				EciEmulationContext eciEmulationContext = getEciEmulationTestHelper().getEciEmulationContext();
				_stallableAscEmulationResponse = new StallingAscOrderEmulationResponse(
						eciEmulationContext,
						new TeamsEmulationEciMessageRouter(eciEmulationContext.getActiveEsbConfigurationTypeEnum()),
						inEciMessageMap);
				registerEciEmulationResponse(emulationId, _stallableAscEmulationResponse);
				return _stallableAscEmulationResponse;
			} else {
				return super.createAndRegisterEmulationResponse(inEciMessageMap);
			}
		}
	}

	// Extend the regular TeamsAscOrderEmulationResponse to give a way to "stall" and "unstall".
	private static class StallingAscOrderEmulationResponse extends TeamsAscOrderEmulationResponse implements IStallable {

		/**
		 * While true, advance returns false without calling the parent, so the ASC order emulation
		 * makes no progress until unstall or setStalled(false) clears it.
		 */
		private boolean _isStalled;

		private StallingAscOrderEmulationResponse(
				@NotNull EciEmulationContext inEciEmulationContext,
				@NotNull IEciMapProcessor<Object> inEciMessageRouter,
				@NotNull Map<String, Object> inTeamsEciAscOrderMap) {
			super(inEciEmulationContext, inEciMessageRouter, inTeamsEciAscOrderMap);
		}

		@Override
		public boolean advance( ) {
			if (isStalled()) {
				return false;
			}
			return super.advance();
		}

		@Override
		public void stall() {
			_isStalled = true;
			LOGGER.info("ASC Emulation is stalled");
		}

		@Override
		public void unstall() {
			_isStalled = false;
			LOGGER.info("ASC Emulation is unstalled");
		}

		/**
		 * Changes the flag without the log line that stall and unstall write.
		 */
		public void setStalled(boolean inStalled) {
			_isStalled = inStalled;
		}

		public boolean isStalled() {
			return _isStalled;
		}

	}

	/**
	 * Reports the total time first, then the dispatch map, and runs reconcileCheckList before
	 * reportAndAssertCheckList.
	 */
	private void reportResults() {
		_timer.reportTotalInterval( "End Execution Timer");
		reportDispatchMap();
		reconcileCheckList();
		reportAndAssertCheckList();
	}

	/**
	 * For each data item, reads the unit's nominal length inside a short yard session. It then
	 * emulates a QC command insert outside that session, passing the QC name, reference and
	 * transaction ids, unit id, the AGV and QC portal trolley positions and the length.
	 */
	private void insertQcLoadCommand() {
		EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			LOGGER.info("triggering workflow for " + data.getQcRefId() + " at "	+ data.getPutCheName());
			startHibernateAtYard1111();
			int containerLength = data.getUnitNominalLength(data.getUfv());
			endHibernate();
			TeamsCommandEmulationHelper.emulateQcCommandInsert(	testEsbConfigurationTypeEnum, 
						data.getPutCheName(), data.getQcRefId(), data.getQcTransId(), data.getUnitId(),
						data.getTeamsPosAgv(), data.getTeamsPosQcPortalTrolley(),containerLength,
						null);
		}
	}

	/**
	 * Triggers one unit capture per data item in list order, passing the vessel id, QC reference
	 * and transaction ids, QC name and unit id.
	 */
	private void triggerLoadUnitCapture() throws Exception {
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			triggerUnitCapture(data.getCvId(), data.getQcRefId(),
					data.getQcTransId(), data.getPutCheName(),
					data.getUnitId());
		}
	}

	/**
	 * Builds an authenticated admin user context with empty scope coordinates and calls the
	 * unit-capture web service with operation "Identify". The transaction id is sent as a string,
	 * the operation string is passed again as the last argument, and the yard scope ids come from
	 * _scopeCoordinatesWSType.
	 */
	private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId,
			String inCheName,
			String inUnitId) throws IOException {
		LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);
		UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
		String unitCaptureOperation = "Identify";
		QrcasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId), inCheName, unitCaptureOperation, inUnitId, null,
				adminUserContext, _scopeCoordinatesWSType, unitCaptureOperation);
	}

	@Override
	protected ICheckListItem[] getCheckListItemValues() {
		return LoadJobCheckListItem.values();
	}

	/**
	 * Checklist items grouped by leg: unladen AGV to the row, laden AGV to the ship, ASC fetch and
	 * QC put. The event handlers mark them and the scenarios wait on them; the PREDISPATCHED items
	 * come only from processDispatchEvent.
	 */
	private enum LoadJobCheckListItem implements ICheckListItem {
		LOAD_UNLADEN_JOBS_PREDISPATCHED,
		LOAD_UNLADEN_JOBS_DISPATCHED,
		LOAD_UNLADEN_JOBS_INITIALIZED,
		LOAD_UNLADEN_JOBS_SENT,
		LOAD_UNLADEN_JOBS_ACCEPTED,
		LOAD_UNLADEN_JOBS_ARRIVED,
		LOAD_UNLADEN_JOBS_COMPLETED,
		LOAD_LADEN_JOBS_DISPATCHED,
		LOAD_LADEN_JOBS_INITIALIZED,
		LOAD_LADEN_JOBS_SENT,
		LOAD_LADEN_JOBS_ACCEPTED,
		LOAD_LADEN_JOBS_ARRIVED,
		LOAD_LADEN_JOBS_COMPLETED,
		ASC_FETCH_JOBS_PRE_DISPATCHED,
		ASC_FETCH_JOBS_DISPATCHED,
		ASC_FETCH_JOBS_INITIALIZED,
		ASC_FETCH_JOBS_SENT,
		ASC_FETCH_JOBS_ACCEPTED,
		ASC_AT_TRANSFER_ZONE,
		ASC_FETCH_JOBS_COMPLETED,
		QC_PUT_JOBS_DISPATCHED,
		QC_PUT_JOBS_ACCEPTED,
		QC_PUT_JOBS_COMPLETED;
	}

	@Override
	protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
		BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
		LOGGER.debug("EventType[" + inEvent.getEventType() + "] " + "CorrelationId["
				+ inMessage.getCorrelationId() + "] " + "Recipients["
				+ inMessage.getOutboundProperty("recipients") + "]");

		if (!isEventOfInterest(inEvent)) {
			return;
		}
		Serializable cheActiveWaKey = null;
		boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
		if (isEventForChe) {
			IControlBizFacade control = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
			MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
			cheActiveWaKey = control.findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector, inEvent.getEntityPrimaryKey());
			if (messageCollector.hasError() || cheActiveWaKey == null) {
				return;
			}
		}
		// Returns at once unless the event's status is PENDING_DISPATCH or UNKNOWN.
		checkForDispatchEvent(inEvent);
		WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
		// The event's primary key is looked up as a WorkAssignment; when nothing comes back,
		// status mapping is skipped.
		ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity( getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(),	new String[] { 
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
				ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
				ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
				ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId() });
		if (waVao != null) {
			CheInstructionTypeEnum jobType = (CheInstructionTypeEnum) waVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
			WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) waVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
			CheKindEnum cheKindEnum =   (CheKindEnum)	waVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());
			ICheckListItem[] unladenAndLadenJobEvents = checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType);
			ICheckListItem fetchAndPutJobEvents[] = checkFetchAndPutJobEvents(statusChange, waMovePurposeEnum, cheKindEnum);
			// Every call site here passes arguments in the same order: key, unladen-carry item,
			// fetch item, laden-carry item, put item. For example, an ACCEPTED event with
			// AGV_ROW_RECEIVE and ITV_RECEIVE fills only the unladen slot, with
			// LOAD_UNLADEN_JOBS_ACCEPTED.
			markEventReceived( inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0], unladenAndLadenJobEvents[1],fetchAndPutJobEvents[1]);
		}
	
		// Arrival items are marked against the CHE's active work-assignment key rather than the
		// event key. ATSHIPTODROPCNTR marks the laden arrival and ATROWTOCOLLECTCNTR marks the
		// unladen arrival.
		if (cheActiveWaKey != null) {
			if(CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markEventReceived(cheActiveWaKey, null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, null);
			} else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
				markEventReceived(cheActiveWaKey, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, null, null, null);
			}
		}

		// ECI_ASC_AT_TRANSFER_ZONE is recognised by event type name alone and fills the fetch slot
		// under the event's own key.
		if (BusEventTypeEnum.ECI_ASC_AT_TRANSFER_ZONE.getName().equals(inEvent.getEventType())) {
			markEventReceived(inEvent.getEntityPrimaryKey(), null, LoadJobCheckListItem.ASC_AT_TRANSFER_ZONE, null, null);
		}
	}

	/**
	 * Slot 0 holds the ASC fetch item looked up by (status, purpose). Slot 1 holds a QC put item
	 * for UNKNOWN (dispatched), ACCEPTED or COMPLETED. Any other CHE kind or status leaves both
	 * slots null; for example, an ASC TRANSFER_OUT assignment going SENT yields
	 * [ASC_FETCH_JOBS_SENT, null].
	 */
	private ICheckListItem[] checkFetchAndPutJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum, CheKindEnum inCheKindEnum) {
		ICheckListItem fetchAndPutJobEvents[] = {null,null};
		if (CheKindEnum.ASC.equals(inCheKindEnum)) {
			fetchAndPutJobEvents[0] = (ICheckListItem) ASC_FETCH_JOB_STATUS_MAP.get(inWaStatusEnum,inWaMovePurposeEnum);
		} else if (CheKindEnum.QC.equals(inCheKindEnum)) {
			if(WaStatusEnum.UNKNOWN.equals(inWaStatusEnum)){ 
				fetchAndPutJobEvents[1] = LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED;
			} else if(WaStatusEnum.ACCEPTED.equals(inWaStatusEnum)){
				fetchAndPutJobEvents[1] = LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED;
			} else if (WaStatusEnum.COMPLETED.equals(inWaStatusEnum)) {
				fetchAndPutJobEvents[1] = LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED;
			}
		}
		return fetchAndPutJobEvents;
	}

	/**
	 * The item is found by (status, job type), but the slot is chosen by move purpose: ITV_RECEIVE
	 * fills slot 0 (unladen) and any other purpose fills slot 1 (laden). For example, SENT with
	 * AGV_ROW_RECEIVE and ITV_RECEIVE gives [LOAD_UNLADEN_JOBS_SENT, null]; an unmapped pair puts
	 * null in the chosen slot.
	 */
	private ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum, CheInstructionTypeEnum inJobType) {
		ICheckListItem unladenAndLadenJobEvents[] = {null,null};
		ICheckListItem jobEvent = (ICheckListItem) AGV_JOB_STATUS_MAP.get(inWaStatusEnum,inJobType);  
		if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum)) {
			unladenAndLadenJobEvents[0] = jobEvent;
		} else {
			unladenAndLadenJobEvents[1] = jobEvent;
		}
		return unladenAndLadenJobEvents;
	}

	/**
	 * Reloads the assignment's status, purpose, job type, CHE key and CHE kind, and attaches its
	 * work-instruction keys. The result is offered to every entry of the dispatch map, so one
	 * assignment can update several data items.
	 */
	private void checkForDispatchEvent(BaseBusEvent inEvent) {
		if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
		 && !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
			return;
		}
		ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(	getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(), new String[] { 
				ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
				ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(), 
				ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
				ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
				ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId() });

		if (waVao == null) {
			return;
		}

		IControlBizFacade control = (IControlBizFacade) PortalApplicationContext.getBean("controlBizFacade");
		MessageCollector mc = MessageCollectorFactory.createMessageCollector();
		// processDispatchEvent reads this list back to decide whether the assignment holds a data
		// item's carry instruction.
		List<Serializable> wiGkeys = control.findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
		waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);
		for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
			processDispatchEvent(waVao,	entry.getValue(), (BaseSingleCntrMoveTestData) entry.getKey());
		}
	}

	/**
	 * Matches one work assignment against one data item in three independent ways, and more than
	 * one can apply. If its CHE is the fetch CHE, it records FETCH and marks pre-dispatched for
	 * PENDING_DISPATCH or dispatched otherwise. If its CHE is the put CHE, it records PUT and
	 * marks QC dispatched. The third test checks whether its work instructions include the item's
	 * carry instruction.
	 */
	private void processDispatchEvent(ValueObject inWaVao, DispatchCheckList inDispatchCheckList, BaseSingleCntrMoveTestData inData) {
		List<Serializable> wiGkeys = (List<Serializable>) inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
		Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
		WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
		WaStatusEnum waStatusEnum = (WaStatusEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

		if (inData.getFetchCheGkey() != null	&& inData.getFetchCheGkey().equals(waCheGkey)) {
			inDispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
			ICheckListItem fetchJobEvent =( WaStatusEnum.PENDING_DISPATCH.equals(waStatusEnum)) ? LoadJobCheckListItem.ASC_FETCH_JOBS_PRE_DISPATCHED : LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED;
			markEventReceived(inWaVao.getEntityPrimaryKey(),
					null, fetchJobEvent, null, null);
		}
		if (inData.getPutCheGkey() != null	&& inData.getPutCheGkey().equals(waCheGkey)) {
			inDispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
			markEventReceived(inWaVao.getEntityPrimaryKey(),
							  null, null, null, LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED);
		}
		// On a carry match, ITV_RECEIVE records the unladen-carry key and ITV_DELIVER records the
		// laden-carry key; other purposes record nothing.
		if (wiGkeys != null	&& wiGkeys.contains(inData.getCarryWiGkey())) {
			if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
				inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY,	inWaVao.getEntityPrimaryKey());
				if (WaStatusEnum.PENDING_DISPATCH.equals(waStatusEnum)) {
					markEventReceived(inWaVao.getEntityPrimaryKey(),	LoadJobCheckListItem.LOAD_UNLADEN_JOBS_PREDISPATCHED, null,null, null);
				} else if (WaStatusEnum.UNKNOWN.equals(waStatusEnum)) {
					markEventReceived(inWaVao.getEntityPrimaryKey(),	LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED,	null, null, null);
				}
				// Roles not yet seen when the unladen carry is dispatched are filled with
				// TBD_GKEY, which assertJobStepProjections skips. The FETCH, PUT and LADEN_CARRY
				// branches set their keys unconditionally, so a later dispatch replaces the
				// placeholder.
				if (inDispatchCheckList.getWaKey(CheRole.FETCH) == null) {
					inDispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
				}
				if (inDispatchCheckList.getWaKey(CheRole.LADEN_CARRY) == null) {
					inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
				}
				if (inDispatchCheckList.getWaKey(CheRole.PUT) == null) {
					inDispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
				}
			} else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
				inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
				markEventReceived(inWaVao.getEntityPrimaryKey(),	null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED,	null);
			}
		}
	}

	/**
	 * Returns true for the first dispatch-map entry the event touches. That is a work-assignment
	 * event whose key equals a recorded role key or whose CHE is the item's carry, fetch or put
	 * CHE; a CHE event whose key is one of those CHEs; or any event that isEventForTestUnit ties
	 * to the item's unit.
	 */
	private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
		boolean isWaOfInterest = false;
		boolean isCheOfInterest = false;
		boolean isWaCheOfInterest = false;
		Serializable waCheGKey = null;
		if ("WorkAssignment".equals( inEvent.getPrimaryEntityName())) {
			// Query for the che related to the WA
			Serializable waGkey = inEvent.getEntityPrimaryKey();
			// The assignment's CHE is loaded once, before the loop, and compared against every
			// data item.
			if (waGkey != null) {
				ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(
						getEciUserContext(), "WorkAssignment",
						inEvent.getEntityPrimaryKey(),
						new String[] { ControlCompoundField.WA_CHE_GKEY.getQualifiedId() });
				waCheGKey = waVao != null ? (Serializable) waVao
						.getFieldValue(ControlCompoundField.WA_CHE_GKEY) : null;
			}
		}
		for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
			DispatchCheckList dispatchCheckList = entry.getValue();
			BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) entry.getKey();
			if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
				Serializable waGkey = inEvent.getEntityPrimaryKey();
				if (waGkey != null) {
					isWaOfInterest = waGkey
							.equals(dispatchCheckList.getWaKey(CheRole.FETCH))
							|| waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY))
							|| waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY))
							|| waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));
					isWaCheOfInterest = data.getCarryCheGkey().equals(waCheGKey)
							|| data.getFetchCheGkey().equals(waCheGKey)
							|| data.getPutCheGkey().equals(waCheGKey);
				}
			} else if ("Che".equals(inEvent.getPrimaryEntityName())) {
				isCheOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey())
						|| data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey())
						|| data.getPutCheGkey().equals(inEvent.getEntityPrimaryKey());
			}

			if (isWaOfInterest || isWaCheOfInterest || isCheOfInterest || isEventForTestUnit(inEvent, data.getUyvGkey())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected List<Serializable> getAscBlocksToSchedule() {
		List<Serializable> blockGkeys = new ArrayList<Serializable>();
		startHibernateAtYard1111();
		BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
		YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
		List<String> blocksAlreadyHandled = new ArrayList<String>();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			String originAscBlockName = data.getOriginAscBlockName();
			if (blocksAlreadyHandled.contains(originAscBlockName)) {
				continue;
			}
			AbstractBin originBlock = model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
			blockGkeys.add(originBlock.getAbnGkey());
			blocksAlreadyHandled.add(originAscBlockName);
		}
		endHibernate();
		return blockGkeys;
	}

	@Override
	protected Serializable getAhtPoolToSchedule() {
		return _agvPoolGkey;
	}

	/**
	 * Checks each carry CHE for PENDING_DISPATCH work assignments within one yard session.
	 */
	private void checkAgvPendingWorkAssignmentsForLoadMove() throws BizViolation {
		startHibernateAtYard1111();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			assertPendingWorkAssignmentsForChe(data.getCarryChe());
		}
		endHibernate();
	}
	
	/**
	 * Logs the first pending assignment found. When there is none it only logs placeholder values,
	 * so the test does not fail at this point.
	 */
	private void assertPendingWorkAssignmentsForChe(Che inChe) throws BizViolation {
		List<WorkAssignment> waList = getControlFinder().findWorkAssignmentForChe(inChe, WaStatusEnum.PENDING_DISPATCH);
		if(waList != null && !waList.isEmpty()) {
			WorkAssignment wa = waList.get(0);
			LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa.describeWa(),
					wa.getWorkassignmentStatusEnum().getKey(),
					wa.getWorkassignmentMovePurposeEnum().getKey(), inChe,
					inChe.getCheShortName()));
			assertNotNull("Pending WA created with Che=" + inChe.getCheShortName(),wa);
		} else {
			LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA",
					"UNASSIGNED", "UNKNOWN", inChe,
					inChe.getCheShortName()));
		}
	}
	
	private void checkAgvActiveWorkAssignmentsForLoadMove() throws BizViolation {
		startHibernateAtYard1111();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			assertActiveWorkAssignmentsForChe(data.getCarryChe());
		}
		endHibernate();
	}

	/**
	 * Logs the CHE's active assignment together with its first work instruction and that
	 * instruction's unit id. It logs NONE when the assignment has no instructions and placeholders
	 * when there is no active assignment; it only logs.
	 */
	private void assertActiveWorkAssignmentsForChe(Che inChe) throws BizViolation {
		WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inChe);
		if (wa != null) {
			IControlFinder finder = (IControlFinder) Roastery.getBean("controlFinder");
			List<WorkInstruction> wis = finder.findWorkInstructionsForWorkAssignment(wa);
			if (wis != null && !wis.isEmpty()) {
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
				wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(),
				wa.getWorkassignmentMovePurposeEnum().getKey(),
				inChe, inChe.getCheShortName(),
				wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
			} else {
				LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
				wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(),
				wa.getWorkassignmentMovePurposeEnum().getKey(),
				inChe, inChe.getCheShortName(),
				"NONE", "NONE"));
			}
		} else {
			LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA",
					"UNASSIGNED", "UNKNOWN", inChe,
					inChe.getCheShortName()));
		}
	}
	// Reset the test to the state before any execution begins
	private void resetTestData() throws BizViolation {
		// The reset runs in separate sessions in a fixed order. It purges moves, history, AGVs and
		// the yard path model; creates the yard and CHEs for every item before any units; sets
		// estimated move times and racks; lays out bollards; sets up the pool and point of work
		// and deletes ASC moves; and finally activates moves and resets the checklist.
		changeModelForYard1111("468231");
		// Cleared before activateVesselLoadMoves adds a fresh DispatchCheckList for each item.
		resetDispachMap();

		startHibernateAtYard1111();
		YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard()
				.getYrdBinModel());
		purgeMovesAndHistory();
		ControlTestUtils.purgeAllAgvs();
		YardTestUtils.purgeYardPathModel(model);
		endHibernate();
		startHibernateAtYard1111();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			data.initYardAndChes();
		}
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			ControlTestUtils.setUpVesselClassWithBinModel(data.getCvId());
			// The flush writes the vessel class setup to the database before initUnits runs in the
			// same session.
			_hibernateApi.flush();
			data.initUnits();
		}
		endHibernate();
		startHibernateAtYard1111();
		updateWiEstimatedMoveTime();
		setupRacks();
		endHibernate();
		startHibernateAtYard1111();
		ControlTestUtils.layoutYardWithBollards();
		endHibernate();
		startHibernateAtYard1111();
		// Initialize data from test dta
		ChePool pool = _loadDataList.get(0).getCarryChe().getChePool();
		assertNotNull(pool);
		// activateVesselLoadMoves likewise assigns this first item's pool to every item's point of
		// work.
		_agvPoolGkey = pool.getPoolGkey();

		// Create POW (if needed)
		ControlTestUtils.findOrCreatePow("YARD", pool);
		IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
		ascMoveManager.deleteMoves();
		endHibernate();
		activateVesselLoadMoves();
		resetCheckList();
	}

	/**
	 * Asserts projection counts for every data item within one session, using either the original
	 * or the split expectations.
	 */
	private void checkVesselLoadJobStepProjections(boolean inIsOriginalProjections) {
		startHibernateAtYard1111();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			DispatchCheckList dispatchCheckList = getDispatchMap().get(data);
			assertJobStepProjections(dispatchCheckList,inIsOriginalProjections);
		}
		endHibernate();
	}

	private void setupRacks() {
		// Each distinct transfer-zone block is handled once, and its first two ABM_STACK stacks
		// get a rack status. Each block therefore needs at least two stacks, or get(1) throws.
		List<String> tzBlocks = new ArrayList<String>();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			String tzName = data.getOriginAscBlockTzName();
			if(tzBlocks.contains(tzName)) {
				continue;
			} else {
				tzBlocks.add(tzName);
			}
			AbstractBin yardModel = ContextHelper.getThreadYard().getYrdBinModel();
			AbstractBin tzBlock = yardModel.findDescendantBinFromInternalSlotString(tzName,null);
			List<AbstractBin> tzStacks = tzBlock.findDescendantsOfBinType(BinType.findBinType("ABM_STACK")) ;
			createRackStatusForBin(tzStacks.get(0));
			createRackStatusForBin(tzStacks.get(1));
			
		}
	}
	
	/**
	 * Finds or creates the bin's stack status, overwrites its status characters with RACK_STATUS,
	 * sets the bin and saves it through the Hibernate API.
	 */
	private void createRackStatusForBin(AbstractBin inBin) {
		StackStatus binRackStatus = YardTestUtils.findOrCreateStackStatus(inBin);
		binRackStatus.setStackstatusStatusChars(RACK_STATUS);
		binRackStatus.setStackstatusBin(inBin);
		Roastery.getHibernateApi().saveOrUpdate(binRackStatus);
	}
	
	/**
	 * For each role, skips TBD_GKEY placeholders and assignments that do not hydrate. It compares
	 * the count of non-parallel-buffer projections with the map entry for the assignment's move
	 * purpose; for example, a hydrated ITV_RECEIVE assignment needs 5 such projections on an
	 * original check and 3 on a split check.
	 */
	private void assertJobStepProjections(DispatchCheckList inDispatchCheckList, boolean inCheckOriginalProjections) {
		for (CheRole cheRole : CheRole.values()) {
			
			Serializable waGKey = inDispatchCheckList.getWaKey(cheRole);
			if (TBD_GKEY.equals(waGKey)) {
				continue;
			}
			WorkAssignment wa = WorkAssignment.hydrate(waGKey);
			if (wa != null) {
				int expectedProjections = inCheckOriginalProjections ? ORIGINAL_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum()) : SPLIT_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum());
				assertEquals("WorkAssignment [" + wa.getWorkassignmentMovePurposeEnum()	+ "-" + waGKey + "]" + " does not have all job step projections",
						expectedProjections, 
						filterPbSteps(wa.getWorkassignmentJobStepProjections()).size());
			}
		}			
	}

	/**
	 * Keeps only projections whose state is not ATPARALLELBUFFER, so parallel-buffer steps never
	 * count toward the expected numbers.
	 */
	private List<JobStepProjection> filterPbSteps(Set<JobStepProjection> inWaProjections) {
		List<JobStepProjection> result = new ArrayList<JobStepProjection>();
		for (JobStepProjection jsp : inWaProjections) {
			if(!isPbJobStep(jsp)) {
				result.add(jsp);
			}
		}
		return result;
	}

	private boolean isPbJobStep(JobStepProjection inJsp) {
		return CheJobStepStateEnum.ATPARALLELBUFFER.equals(inJsp.getJspJobStepState());
	}

	/**
	 * Gives every PLANNED work instruction the same estimated move time, computed once as now plus
	 * EST_MOVE_TIME minutes; run at 10:00, every instruction gets 10:05.
	 */
	private void updateWiEstimatedMoveTime() {
		DomainQuery dq = QueryUtils.createDomainQuery("WorkInstruction").addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
		List<WorkInstruction> workInstructions = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);	
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, EST_MOVE_TIME);
		for (WorkInstruction wi : workInstructions) {
			wi.setEstimatedMoveTime(calendar.getTime());
		}
	}
	
	/**
	 * Registers the data list with the base class, then handles each item. Its carry instruction's
	 * point of work gets the first item's AGV pool and dispatch mode A4, an empty
	 * DispatchCheckList is added to the dispatch map for the event handlers to fill, and its
	 * vessel's stowage scheme is set to UNKNOWN.
	 */
	private void activateVesselLoadMoves() {
		setDataList(_loadDataList);
		startHibernateAtYard1111();
		ChePool agvPool = _loadDataList.get(0).getCarryChe().getChePool();
		for (BasicVesselLoadJobTestData data : _loadDataList) {
			PointOfWork pow = data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
			pow.setPointofworkOwnerPool(agvPool);
			pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
			getDispatchMap().put(data, new DispatchCheckList());
			Vessel vessel = Vessel.findVesselById(data.getCvId());
			vessel.setFieldValue(VesselField.VES_STOWAGE_SCHEME,StowageSchemeEnum.UNKNOWN);
 			_hibernateApi.update(vessel);
		}
		endHibernate();
	}
}
