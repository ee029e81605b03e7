/*
 * Drives one vessel load scenario end to end on an emulated terminal: ASC fetch, AGV unladen and
 * laden carry, and QC put. setUp reads the load moves from XML and registers their QC step
 * positions with the ECI emulation. resetLoadMoveData then purges and rebuilds yard, CHE, unit and
 * work instruction data. The test runs the AGV scheduler, CHE dispatcher and ASC scheduler in a
 * fixed order, emulates QC commands and unit capture, and waits for checklist items after each
 * step. Bus events reach evaluateEventChecklist through the Mule callback, which records each work
 * assignment's role in a move's DispatchCheckList and turns status and job step changes into
 * checklist items.
 */
package com.talbero.control.integration;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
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
import com.talbero.control.data.BasicVesselDschOnAgvJobTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
import com.talbero.control.data.VesselLoadTestDataProvider;
import com.talbero.control.eci.emulation.EciEmulationQcStepData;
import com.talbero.control.eci.emulation.EciEmulationScenario;
import com.talbero.control.esb.teams.emulation.TeamsCommandEmulationHelper;
import com.talbero.control.portal.IControlBizFacade;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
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
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.StowageSchemeEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
 * Test Load Job Step Progression
 * Tests QC Load Job PUT - AGV Load Job CARRY - ASC Load Job FETCH
 *
 */
public class AgvVesselLoadJobStepProgressionIntegrationSaTestSuite extends SchedulerIntegrationTestCase implements EventCallback {

    /**
     * Gkey of the AGV pool that owns the first move's carry CHE. It stays null until
     * setAgvPoolGKey runs inside resetLoadMoveData, and both getAhtPoolToSchedule and
     * ensureYardPow read it afterwards.
     */
    private Serializable _agvPoolGkey;

    /**
     * Milestones of the load cycle, marked through markEventReceived as events arrive and awaited
     * by waitForCheckListItem. Most follow work assignment status changes. The two ARRIVED items
     * come from CHE job step states instead, and PREDISPATCHED comes only from dispatch detection
     * in processDispatchEvent.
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
        ASC_FETCH_JOBS_DISPATCHED,
        ASC_FETCH_JOBS_INITIALIZED,
        ASC_FETCH_JOBS_SENT,
        ASC_FETCH_JOBS_ACCEPTED,
        ASC_FETCH_JOBS_COMPLETED,
        QC_PUT_JOBS_DISPATCHED,
        QC_PUT_JOBS_ACCEPTED,
        QC_PUT_JOBS_COMPLETED
    }

    /**
     * Scratch field key. checkForDispatchEvent stores the work assignment's work instruction gkeys
     * in the value object under it, so processDispatchEvent can read them back without another
     * lookup.
     */
    private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

    /**
     * Limit in seconds for each checklist wait, and the ceiling above which
     * runAscSchedulerForBlocks will not sleep.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

    private static final String TEST_DATA_DISCHARGE = "testdata/steadystate/VesselDischargeTestDataForJsProgression.xml";
    /**
     * Load moves that setUp reads into _loadDataList; every later step iterates over that list.
     */
    private static final String TEST_DATA_LOAD = "testdata/steadystate/VesselLoadTestDataForJsProgression.xml";
    private static final String UNIT_CAPTURE_OPERATION_IMAGE = "Image";
    /**
     * Capture operation sent for each move once the QC put job is accepted.
     */
    private static final String UNIT_CAPTURE_OPERATION_IDENTIFY = "Identify";

    /**
     * Expected counts of job step projections per move purpose, not counting parallel buffer
     * steps, checked before the unladen carry completes. ITV_RECEIVE expects 5 here and 3 in the
     * split map. QC_LOAD expects 0, in line with the note that put jobs have no projections.
     */
    private static final Map<WaMovePurposeEnum, Integer> ORIGINAL_PROJECTIONS_MAP = new HashMap<>();
    /**
     * Expected counts after the unladen carry completes. Only the ITV_RECEIVE entry differs from
     * the original map.
     */
    private static final Map<WaMovePurposeEnum, Integer> SPLIT_PROJECTIONS_MAP = new HashMap<>();

    /**
     * Scope passed to the unit capture web service in triggerUnitCapture.
     */
    private ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
    /**
     * Minutes added to the current time to set the estimated move time of planned work
     * instructions.
     */
    private static final int LOAD_JOB_EST_MOVE_TIME = 5;
    private static final int DISCH_JOB_EST_MOVE_TIME = 1;

    private List<BasicVesselDschOnAgvJobTestData> _dischargeDataList;
    private List<BasicVesselLoadJobTestData> _loadDataList;

    /**
     * Maps the two-part key of work assignment status and job type to the checklist item for AGV
     * work. A lookup for a pair not put below returns null, so that event marks nothing.
     */
    private static final MultiKeyMap AGV_JOB_STATUS_MAP = new MultiKeyMap();
    /**
     * Same kind of lookup for ASC work. It holds only ASC_OUTBOUND entries; QC put items are
     * chosen directly in evaluateLoadJobEvent.
     */
    private static final MultiKeyMap FETCH_AND_PUT_JOB_STATUS_MAP = new MultiKeyMap();
    /**
     * Flags for checkVesselLoadJobStepProjections: true selects ORIGINAL_PROJECTIONS_MAP and false
     * selects SPLIT_PROJECTIONS_MAP.
     */
    private static final boolean CHECK_ORIGINAL_PROJECTIONS = true;
    private static final boolean CHECK_SPLIT_PROJECTIONS = false;

    private boolean _isLoadJob;
    private static final Logger LOGGER = Logger.getLogger(AgvVesselLoadJobStepProgressionIntegrationSaTestSuite.class);

    static {
        // INFO applies from class load; setUp raises the level to ALL for each run.
        LOGGER.setLevel(Level.INFO);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 5);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_LOAD, 0);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_DISCHARGE, 0);

        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 3);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_LOAD, 0);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_DISCHARGE, 0);

        // Unladen leg, job type AGV_ROW_RECEIVE. Status UNKNOWN counts as dispatched and SENDING
        // as initialized. No status maps to ARRIVED, which evaluateLoadJobEvent derives from job
        // step states.
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN,CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING,CheInstructionTypeEnum.AGV_ROW_RECEIVE,LoadJobCheckListItem.LOAD_UNLADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT,CheInstructionTypeEnum.AGV_ROW_RECEIVE,LoadJobCheckListItem.LOAD_UNLADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED,CheInstructionTypeEnum.AGV_ROW_RECEIVE,LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED,CheInstructionTypeEnum.AGV_ROW_RECEIVE,LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED);

        // Laden leg, job type AGV_VSL_DELIVER, with the same status ladder as the unladen leg.
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN,CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING,CheInstructionTypeEnum.AGV_VSL_DELIVER,LoadJobCheckListItem.LOAD_LADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT,CheInstructionTypeEnum.AGV_VSL_DELIVER,LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED,CheInstructionTypeEnum.AGV_VSL_DELIVER,LoadJobCheckListItem.LOAD_LADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED,CheInstructionTypeEnum.AGV_VSL_DELIVER,LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED);

        // ASC fetch jobs, job type ASC_OUTBOUND. The ladder ends at COMPLETED and has no arrival
        // item.
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN,CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENDING,CheInstructionTypeEnum.ASC_OUTBOUND,LoadJobCheckListItem.ASC_FETCH_JOBS_INITIALIZED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENT,CheInstructionTypeEnum.ASC_OUTBOUND,LoadJobCheckListItem.ASC_FETCH_JOBS_SENT);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED,CheInstructionTypeEnum.ASC_OUTBOUND,LoadJobCheckListItem.ASC_FETCH_JOBS_ACCEPTED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED,CheInstructionTypeEnum.ASC_OUTBOUND,LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED);
    }

    public AgvVesselLoadJobStepProgressionIntegrationSaTestSuite(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        LOGGER.setLevel(Level.ALL);
        // Starts from the helper's standard scenario and adds each move's QC step data to it.
        EciEmulationScenario eciEmulationScenario = getEciEmulationTestHelper().createStandardEmulationScenario();
        //load parameters from the XML file
        _loadDataList = VesselLoadTestDataProvider.getTestData(TEST_DATA_LOAD);
        //populate the eciEmulation context
        for (BasicVesselLoadJobTestData data : _loadDataList) {
            //register the QC step positions for the reference id of each move
            eciEmulationScenario.setReferenceIdToQcSteps(data.getQcRefId(), new EciEmulationQcStepData(data.getTeamsPosQcPlatform(), data.getTeamsPosQcTp() ),
                    new EciEmulationQcStepData(data.getTeamsPosQcMainTrolley()), new EciEmulationQcStepData(data.getTeamsPosDestination()));
            //map the handoff visit key to the reference id
            eciEmulationScenario.setHandoffVisitKeyToReferenceIds(data.getTeamsPosQcTp(), data.getQcRefId());
        }
        // The scenario is filled and installed in the emulation context before super.setUp runs.
        // _loadDataList is also loaded in setUp, so every test method relies on setUp having read
        // the XML first.
        getEciEmulationTestHelper().getEciEmulationContext().setEciEmulationScenario(eciEmulationScenario);
        super.setUp();
    }

    /**
     * Run the AGV and ASC schedulers for an ASC to AGV to QC vessel load scenario
     *
     * @throws Exception if unexpected error occurs when executing the test
     */
    public void testVesselLoadJobStepProgression() throws Exception {
        // Without an initialized ECI the test returns early and passes without running any step.
        if (!isEciInitialized()) {
            LOGGER.debug("skipping");
            return;
        }

        // Purges and rebuilds yard, CHE, unit and move data, and clears the checklist, before any
        // scheduler runs.
        resetLoadMoveData();

        _timer.reportInterval("Start Execution Timer", true);

        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        // Activates event capture and registers this test as the callback, so events published
        // during executeVesselLoad are delivered here. The finally block undoes both, even when a
        // step fails or a wait times out.
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            executeVesselLoad();

            reportResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    private void executeVesselLoad() throws Exception {
        // Scheduling creates pending AGV work. That work is logged, and its projections are
        // checked against the original counts before dispatch.
        runBasicAgvScheduler();
        checkAgvPendingWorkAssignmentsForLoadMove();
        checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);
        // Dispatch makes the AGV work active; its projections must still match the original
        // counts.
        runCheDispatcher();
        checkAgvActiveWorkAssignmentsForLoadMove();
        checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);

        // The ASC scheduler runs only after the unladen AGV jobs are accepted.
        waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // Also sleeps until the first scheduled interchange time, when that time is less than the
        // limit away, before dispatching again.
        runAscSchedulerForBlocks(getOriginAscBlocksToSchedule());

        //run dispatcher again and then expect LOAD_UNLADEN_JOBS_COMPLETED
        runCheDispatcher();

        waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // With the unladen carry done, the receive work is checked against the split counts.
        checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);

        waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);

        // The QC command is emulated only after the laden AGVs report arrival at the ship.
        waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        //trigger a QC handoff for Ladens
        insertQcLoadCommand();

        waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // Unit capture is triggered once the QC put job is accepted; the laden carry is then
        // expected to complete.
        triggerLoadUnitCapture();

        waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Split counts are checked again after the laden carry completes.
        checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);

        waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    }

    /**
     * Runs the ASC scheduler once per origin block, in list order. The interchange time comes from
     * the results model of the first block that has one, using the move at index 1; later blocks
     * do not change it.
     */
    private void runAscSchedulerForBlocks(List<Serializable> inBlockGkeys) {
        Date interchangeTime = null;

        for(Serializable blockGkey : inBlockGkeys) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            if(interchangeTime == null) {
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent)statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if(resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // Milliseconds until that interchange. With no interchange time both terms are the current
        // time, so delta is at or near zero. Example: an interchange 45,600 ms ahead gives 45,600.
        long delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) - ArgoUtils.timeNowMillis();

        //make sure that the sleep time is not negative
        int sleepSecs = new Long(delta/1000L).intValue();
        LOGGER.info("First ASC move scheduled to interchange at " + interchangeTime + " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        // Only a positive wait below MAX_TESTCOMPLETION_TIME_SECS sleeps. A value of 45 sleeps 45
        // seconds, 200 only logs an error, and 0 or less does nothing.
        if (sleepSecs > 0) {
            if (sleepSecs < MAX_TESTCOMPLETION_TIME_SECS) {
                sleep(sleepSecs);
            }
            else {
                LOGGER.error("sleepSecs value is too high, no sleep");
            }
        }
    }

    /**
     * Closes the timer, logs the dispatch map, reconciles the checklist and then asserts on it.
     * Any failure is therefore raised after the dispatch details are logged.
     */
    private void reportResults() {
        _timer.reportTotalInterval("End Execution Timer");
        reportDispatchMap();
        reconcileCheckList();
        reportAndAssertCheckList();
    }

    /**
     * Emulates a QC command insert for each move on the active ESB configuration. The call names
     * the put CHE, the QC reference and transaction ids, the unit, the AGV and portal trolley
     * positions, and the container length; the final argument is null.
     */
    private void insertQcLoadCommand() {
        EsbConfigurationTypeEnum testEsbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext().getActiveEsbConfigurationTypeEnum();

        for(BasicVesselLoadJobTestData data : _loadDataList) {
            LOGGER.info("triggering workflow for " + data.getQcRefId() + " at " + data.getPutCheName());
            TeamsCommandEmulationHelper.emulateQcCommandInsert(
                    testEsbConfigurationTypeEnum,
                    data.getPutCheName(), //CHE name
                    data.getQcRefId(),
                    data.getQcTransId(),
                    data.getUnitId(),
                    data.getTeamsPosAgv(),
                    data.getTeamsPosQcPortalTrolley(),
                    data.getContainerLength(),
                    null);
        }
    }

    /**
     * Sends an Identify capture for each move, in list order, through triggerUnitCapture.
     */
    private void triggerLoadUnitCapture() throws Exception {
        for(BasicVesselLoadJobTestData data : _loadDataList) {
            triggerUnitCapture(data.getCvId(), data.getQcRefId(), data.getQcTransId(), data.getPutCheName(), data.getUnitId(), UNIT_CAPTURE_OPERATION_IDENTIFY);
        }
    }

    /**
     * Calls webservice to capture info for the unit
     */
    private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId, String inCheName, String inUnitId, String inUnitCaptureOperation) throws IOException {
        LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);
        // Authenticates as admin with empty scope coordinates for the call. The capture operation
        // is passed twice: as the operation and as the last argument of the verify helper.
        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin",
                new ScopeCoordinates(new Serializable[]{}));

        QrcasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId), inCheName, inUnitCaptureOperation,
                inUnitId, null, adminUserContext, _scopeCoordinatesWSType, inUnitCaptureOperation);
    }

    /**
     * get checklist items to be used as main driver for automated job execution
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return LoadJobCheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        LOGGER.debug(new StringBuilder()
                .append("EventType[").append(inEvent.getEventType()).append("] ")
                .append("CorrelationId[").append(inMessage.getCorrelationId()).append("] ")
                .append("Recipients[").append((Object) inMessage.getOutboundProperty("recipients")).append("]")
                .toString());

        //return if this event is not tracked for this test
        if (!isEventOfInterest(inEvent)) {
            return;
        }
        // Stays null for work assignment events. For CHE events it holds the active work
        // assignment that receives the ARRIVED marks.
        Serializable cheActiveWaKey = null;
        //events carrying a job step state are CHE events
        boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
        if(isEventForChe) {
            IControlBizFacade control = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
            MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            // The event's primary key is passed here as the CHE gkey.
            cheActiveWaKey = control.findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector, inEvent.getEntityPrimaryKey());
            //skip if the active WA of the CHE could not be found
            if(messageCollector.hasError() || cheActiveWaKey == null) {
                return;
            }
        }

        //check if this is a dispatch event
        checkForDispatchEvent(inEvent);

        //retrieve necessary data
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), WorkAssignment.class.getSimpleName(), inEvent.getEntityPrimaryKey(),
                new String[] {
                        ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                        ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                        ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
                        ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});

        // The work assignment is read by the event's primary key, whatever the entity type.
        // evaluateLoadJobEvent accepts a null value object and then uses only the active work
        // assignment key.
        evaluateLoadJobEvent(inEvent, waVao, cheActiveWaKey);

    }

    /**
     * For a found work assignment, picks at most one item per slot. AGV items come from
     * AGV_JOB_STATUS_MAP by status and job type and are split by move purpose into unladen or
     * laden. ASC items come from FETCH_AND_PUT_JOB_STATUS_MAP, and QC items from the status
     * directly. The four slots go to markEventReceived in the order unladen, fetch, laden, put. A
     * CHE event's job step state then marks arrival on the CHE's active work assignment.
     */
    private void evaluateLoadJobEvent(BaseBusEvent inEvent, ValueObject inEventWaVao, Serializable inCheActiveWaGKey) {
        // Null when the event carries no status. The map lookups then find nothing and no QC
        // branch matches.
        WaStatusEnum statusChange = (WaStatusEnum)inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        if(inEventWaVao != null) {
            CheInstructionTypeEnum jobType = (CheInstructionTypeEnum) inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
            WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
            CheKindEnum cheKindEnum = (CheKindEnum) inEventWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());
            ICheckListItem[] unladenAndLadenJobEvents = CheKindEnum.AGV.equals(cheKindEnum) ? checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType) : new ICheckListItem[]{null, null};
            ICheckListItem fetchJobEvent = null;
            ICheckListItem putJobEvent = null;
            if (CheKindEnum.ASC.equals(cheKindEnum)) {
                fetchJobEvent = (ICheckListItem)FETCH_AND_PUT_JOB_STATUS_MAP.get(statusChange, jobType);
            } else if (CheKindEnum.QC.equals(cheKindEnum)) {
                // QC statuses other than UNKNOWN, ACCEPTED and COMPLETED mark nothing.
                if (WaStatusEnum.UNKNOWN.equals(statusChange)) {
                    putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED;
                } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
                    putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED;
                } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
                    putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED;
                }
            }
            markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchJobEvent, unladenAndLadenJobEvents[1], putJobEvent);

        }

        if(inCheActiveWaGKey != null) {
            // ATSHIPTODROPCNTR marks laden arrival and ATROWTOCOLLECTCNTR marks unladen arrival.
            // Both are keyed by the active work assignment, not by the event's entity.
            if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(inCheActiveWaGKey, null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, null);
            } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(inCheActiveWaGKey, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, null, null, null);
            }
        }
    }

    /**
     * Looks up the item for the status and job type, then places it by move purpose: ITV_RECEIVE
     * fills the unladen slot and any other purpose fills the laden slot. Examples: SENT,
     * ITV_RECEIVE, AGV_ROW_RECEIVE gives [LOAD_UNLADEN_JOBS_SENT, null]; SENT, ITV_DELIVER,
     * AGV_VSL_DELIVER gives [null, LOAD_LADEN_JOBS_SENT]; a pair not in the map leaves both null.
     */
    private ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum, CheInstructionTypeEnum inJobType) {
        //{UNLADEN, LADEN}
        ICheckListItem[] unladenAndLadenJobEvents = {null, null};
        ICheckListItem jobEvent = (ICheckListItem)AGV_JOB_STATUS_MAP.get(inWaStatusEnum, inJobType);

        if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum)) {
            unladenAndLadenJobEvents[0] = jobEvent;
        } else {
            unladenAndLadenJobEvents[1] = jobEvent;
        }
        return unladenAndLadenJobEvents;
    }

    /**
     * Treats an event whose status is PENDING_DISPATCH or UNKNOWN as a possible dispatch. It
     * reloads the work assignment with its status, purpose, job type and CHE, and attaches its
     * work instruction gkeys. It then offers the assignment to every tracked move so that each
     * role it plays is recorded.
     */
    private void checkForDispatchEvent(BaseBusEvent inEvent) {
        //ignore events unless the WA status marks a dispatch
        if(!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) &&
                !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            return;
        }
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), WorkAssignment.class.getSimpleName(), inEvent.getEntityPrimaryKey(),
                new String[] {
                        ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
                        ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                        ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                        ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
                        ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
                });
        // Nothing is recorded when no work assignment exists for the key.
        if (waVao == null) {
            return;
        }
        //Find the work instructions to use for dispatch detection
        IControlBizFacade control = (IControlBizFacade)PortalApplicationContext.getBean("controlBizFacade");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        List<Serializable> wiGkeys = control.findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
        waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);

        // One work assignment can match several moves, so every tracked move is checked rather
        // than stopping at the first match.
        for(Map.Entry<BaseCntrMoveTestData,DispatchCheckList> entry : getDispatchMap().entrySet()) {
            processDispatchEvent(waVao, entry.getValue(), (BaseSingleCntrMoveTestData)entry.getKey());
        }
    }

    /**
     * Records the work assignment against the move's roles. Fetch and put roles match on the CHE
     * gkey. Carry roles match when the move's carry work instruction is among the assignment's
     * instructions, and the move purpose chooses unladen or laden. Fetch marks only for
     * TRANSFER_OUT and put only for a QC; other cases just log a warning. Status is read from the
     * reloaded value object, not from the event.
     */
    private void processDispatchEvent(ValueObject inWaVao, DispatchCheckList inDispatchCheckList, BaseSingleCntrMoveTestData inData) {

        List<Serializable> wiGkeys = (List<Serializable>)inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
        // Boxed as a Long, so equals only matches test data gkeys of the same boxed type.
        Serializable waCheGkey = (Serializable) inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
        CheKindEnum waCheKindEnum = (CheKindEnum)inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        WaMovePurposeEnum movePurpose = (WaMovePurposeEnum)inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

        if (inData.getFetchCheGkey() != null) {
            if (inData.getFetchCheGkey().equals(waCheGkey)) {
                inDispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
                if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), null, LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED, null, null);
                }
                else {
                    LOGGER.warn("Fetch CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
                }
            }
        }
        if (inData.getPutCheGkey() != null) {
            if (inData.getPutCheGkey().equals(waCheGkey)) {
                inDispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
                if (CheKindEnum.QC.equals(waCheKindEnum)) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, null, LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED);
                }
                else {
                    LOGGER.warn("Put CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
                }
            }
        }
        // A null instruction list matches no carry role.
        if (wiGkeys != null && wiGkeys.contains(inData.getCarryWiGkey())) {
            if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
                inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY,inWaVao.getEntityPrimaryKey());
                // PENDING_DISPATCH marks predispatch and UNKNOWN marks dispatch; any other
                // reloaded status records the role without a mark. The laden carry marks dispatch
                // whatever its status.
                if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), LoadJobCheckListItem.LOAD_UNLADEN_JOBS_PREDISPATCHED, null, null, null);
                }
                else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED, null, null, null);
                }
            } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
                inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED, null);
            }
        }

    }


    /**
     *
     * @return true if this event should be send to {@link #evaluateEventChecklist(MuleMessage)}
     */
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {

        // An event is relevant when, for any tracked move, it concerns one of these: a work
        // assignment already recorded in one of the move's roles; a work assignment whose CHE is
        // the move's carry, fetch or put CHE; one of those CHEs directly; or the move's unit
        // visit, as judged by isEventForTestUnit. The first matching move returns true. With no
        // tracked moves the result is false.
        boolean isWaOfInterest = false;
        boolean isCheOfInterest = false;
        boolean isWaCheOfInterest = false;

        // Looked up once, before the loop. It is null when the event is not a work assignment
        // event or no value object is found.
        Serializable waCheGKey = null;
        if(WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            if(waGkey != null) {
                ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), WorkAssignment.class.getSimpleName(), inEvent.getEntityPrimaryKey(),
                        new String[] {ControlCompoundField.WA_CHE_GKEY.getQualifiedId()});
                waCheGKey = (waVao != null ? (Serializable)waVao.getFieldValue(ControlCompoundField.WA_CHE_GKEY) : null);
            }
        }

        for(Map.Entry<BaseCntrMoveTestData,DispatchCheckList> entry : getDispatchMap().entrySet()) {

            DispatchCheckList dispatchCheckList = entry.getValue();
            BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData)entry.getKey();

            if(WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
                Serializable waGkey = inEvent.getEntityPrimaryKey();
                if (waGkey != null) {
                    // Flags are recomputed on each pass for the current move, and any true flag
                    // returns at once, so no value carries from one move to the next.
                    isWaOfInterest = waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH))
                            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY))
                            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY))
                            || waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));

                    isWaCheOfInterest = data.getCarryCheGkey().equals(waCheGKey)
                            || data.getFetchCheGkey().equals(waCheGKey)
                            || data.getPutCheGkey().equals(waCheGKey);
                }
            } else if (Che.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
                isCheOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
                        data.getFetchCheGkey().equals(inEvent.getEntityPrimaryKey()) ||
                        data.getPutCheGkey().equals(inEvent.getEntityPrimaryKey());
            }

            if(isWaOfInterest || isWaCheOfInterest || isCheOfInterest || isEventForTestUnit(inEvent, data.getUyvGkey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The origin ASC blocks are scheduled through getOriginAscBlocksToSchedule instead.
     */
    @Nullable
    @Override
    protected List<Serializable> getAscBlocksToSchedule() {
        return null;
    }

    /**
     * Collects the bin gkey of each distinct origin ASC block, resolved by name in the
     * STOWAGE_CONTAINERS bin context of the thread's yard model, keeping first-seen order.
     * Example: moves with origin blocks A, A and B yield two gkeys, A then B.
     */
    private List<Serializable> getOriginAscBlocksToSchedule() {
        List<Serializable> blockGkeys = new ArrayList<>();
        startHibernateAtYard1111();
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        List<String> blocksAlreadyHandled = new ArrayList<>();
        for(BasicVesselLoadJobTestData data : _loadDataList) {
            String originAscBlockName = data.getOriginAscBlockName();
            //make sure we don't double schedule same original block
            //in our test it is possible to have same original block for different moves
            if(!blocksAlreadyHandled.contains(originAscBlockName)) {
                AbstractBin originBlock = (AbstractBin) model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
                blockGkeys.add(originBlock.getAbnGkey());
                blocksAlreadyHandled.add(originAscBlockName);
            }
        }
        endHibernate();
        return blockGkeys;
    }


    /**
     * Get the AGV pool to schedule
     */
    @Override
    protected Serializable getAhtPoolToSchedule() {
        return _agvPoolGkey;
    }


    /**
     * Opens a session and logs the pending work of each move's carry CHE; nothing is asserted.
     */
    private void checkAgvPendingWorkAssignmentsForLoadMove() throws BizViolation {
        startHibernateAtYard1111();

        for(BasicVesselLoadJobTestData data : _loadDataList) {
            assertPendingWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Log the first pending WA of the CHE.
     */
    private void assertPendingWorkAssignmentsForChe(Che inChe) throws BizViolation {
        // Only the first pending assignment is logged. A null or empty list logs placeholder
        // values.
        List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(inChe);
        if(waList != null && !waList.isEmpty()) {
            WorkAssignment wa = waList.get(0);
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                    inChe, inChe.getCheShortName()));
        } else {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        }
    }

    private void checkAgvActiveWorkAssignmentsForLoadMove() throws BizViolation {
        startHibernateAtYard1111();
        for(BasicVesselLoadJobTestData data : _loadDataList) {
            assertActiveWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Log the active WA of the CHE and its first WI.
     */
    private void assertActiveWorkAssignmentsForChe(Che inChe) throws BizViolation {

        // Logs the CHE's active assignment and its first work instruction, with the primary
        // equipment id reached through getWiUfv. Placeholders are logged when either is missing.
        WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inChe);

        if(wa != null) {
            // The work instructions come from the controlFinder bean fetched through Roastery,
            // while the assignment comes from getControlFinder.
            IControlFinder finder = (IControlFinder)Roastery.getBean("controlFinder");
            List<WorkInstruction> wis = finder.findWorkInstructionsForWorkAssignment(wa);
            if(wis != null && !wis.isEmpty()) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                    inChe, inChe.getCheShortName(), wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                    inChe, inChe.getCheShortName(), "NONE", "NONE"));
            }
        } else {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        }
    }



    /**
     * Takes the pool of the move's carry CHE. assertNotNull fails the test when the CHE has no
     * pool.
     */
    private void setAgvPoolGKey(BaseCntrMoveTestData inData) {
        ChePool pool = inData.getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
    }


    /**
     * Rebuilds all data for the load run in a fixed order: purge the old data and register each
     * move in the dispatch map. Then create yard data, CHEs, vessel classes and units, set
     * estimated move times and lay out the yard. Finally set the AGV pool, activate the moves,
     * ensure a yard point of work and clear the checklist. Each stage runs in its own session,
     * opened by startHibernateAtYard1111 and closed by endHibernate.
     */
    private void resetLoadMoveData() throws BizViolation {
        changeModelForYard1111("391532");

        purgeData();

        //Create dataset for load job
        resetDispachMap();
        // Hands the moves to the base class as its data list.
        setDataList(_loadDataList);

        _isLoadJob = true;
        startHibernateAtYard1111();
        for(BasicVesselLoadJobTestData data : _loadDataList) {
            data.initYardAndChes();

            //track dispatches of this move
            getDispatchMap().put(data, new DispatchCheckList());
        }

        for(BasicVesselLoadJobTestData data : _loadDataList) {
            //set up the vessel class before creating the test units
            ControlTestUtils.setUpVesselClassWithBinModel(data.getCvId());
            // Flushing writes the vessel class to the database before the units are created in the
            // same session.
            _hibernateApi.flush();
            data.initUnits();
        }
        endHibernate();
        startHibernateAtYard1111();

        // Example: run at 10:00, every planned work instruction gets an estimated move time of
        // 10:05.
        updateWiEstimatedMoveTime(LOAD_JOB_EST_MOVE_TIME);
        endHibernate();
        startHibernateAtYard1111();
        ControlTestUtils.layoutYardWithBollards();
        endHibernate();
        startHibernateAtYard1111();
        // The pool must be set before ensureYardPow, which hydrates it by _agvPoolGkey.
        setAgvPoolGKey(_loadDataList.get(0));
        activateVesselLoadMoves();
        ensureYardPow();
        endHibernate();
        // Clears the checklist so the run starts with no items marked.
        resetCheckList();
    }

    /**
     * Within one session, clears moves and history, all AGVs, the yard path model and every ASC
     * move.
     */
    private void purgeData() {
        startHibernateAtYard1111();
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        YardTestUtils.purgeYardPathModel(model);
        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();
        endHibernate();
    }

    /**
     * Checks the projections of each move's recorded work assignments inside one session.
     */
    private void checkVesselLoadJobStepProjections(boolean inIsOriginalProjections) {
        startHibernateAtYard1111();
        for(BasicVesselLoadJobTestData data : _loadDataList) {
            DispatchCheckList dispatchCheckList = getDispatchMap().get(data);
            assertJobStepProjections(dispatchCheckList, inIsOriginalProjections);
        }
        endHibernate();
    }
    /**
     * PUT job doesn't have projection
     */
    private void assertJobStepProjections(DispatchCheckList inDispatchCheckList, boolean inCheckOriginalProjections) {
        // Each role with a real key, neither TBD_GKEY nor null, is hydrated. Its projections,
        // minus parallel buffer steps, are counted against the map entry for its move purpose.
        // Example: an ITV_RECEIVE assignment with six projections, one of them ATPARALLELBUFFER,
        // counts five. That passes the original check and fails the split check, which expects
        // three. A role whose assignment does not hydrate is skipped.
        for(CheRole cheRole : CheRole.values()) {
            Serializable waGKey = inDispatchCheckList.getWaKey(cheRole);
            if(!TBD_GKEY.equals(waGKey) && waGKey != null) {
                WorkAssignment wa = WorkAssignment.hydrate(waGKey);
                if (wa != null) {
                    int expectedProjections = inCheckOriginalProjections ? ORIGINAL_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum()) : SPLIT_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum());
                    assertEquals("WorkAssignment [" + wa.getWorkassignmentMovePurposeEnum() + "-" + waGKey + "]" + " does not have all job step projections",
                            expectedProjections, filterPbSteps(wa.getWorkassignmentJobStepProjections()).size());
                }
            }
        }
    }

    /**
     * Copies the projections, except parallel buffer steps, into a new list and leaves the
     * assignment's set unchanged.
     */
    private List<JobStepProjection> filterPbSteps(Set<JobStepProjection> inWaProjections) {
        List<JobStepProjection> result = new ArrayList<>();
        for(JobStepProjection jsp: inWaProjections) {
            if(!isPbJobStep(jsp)) {
                result.add(jsp);
            }
        }
        return result;
    }

    /**
     * Returns true if this is an AtParallelBuffer step.
     */
    private boolean isPbJobStep(JobStepProjection inJsp) {
        return CheJobStepStateEnum.ATPARALLELBUFFER.equals(inJsp.getJspJobStepState());
    }

    /**
     * Sets every planned work instruction to the same time: the current time plus inMinuteOffset
     * minutes, computed once before the loop. Writing the changes is left to the open session.
     */
    private void updateWiEstimatedMoveTime(int inMinuteOffset) {
        // set the ESTIMATED_MOVE_TIME of all planned WIs
        DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE,WiMoveStageEnum.PLANNED));
        List<WorkInstruction> workInstructions = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, inMinuteOffset);
        for(WorkInstruction wi : workInstructions) {
            wi.setEstimatedMoveTime(calendar.getTime());
        }
    }

    private void ensureYardPow() {
        // Passes the name YARD and the hydrated AGV pool to findOrCreatePow.
        ChePool agvPool = ChePool.hydrate(_agvPoolGkey);
        ControlTestUtils.findOrCreatePow("YARD", agvPool);
    }


    /**
     * For each move, the point of work of its carry work instruction, reached through the work
     * queue and work shift, is given to the first move's AGV pool in A4 dispatch mode. The move's
     * vessel gets stowage scheme UNKNOWN. All moves share that one pool.
     */
    private void activateVesselLoadMoves() {
        ChePool agvPool = _loadDataList.get(0).getCarryChe().getChePool();
        for(BasicVesselLoadJobTestData data : _loadDataList) {
            PointOfWork pow = data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);//pretend load jobs are being dispatched from a4

            //clear the stowage scheme of the vessel
            Vessel vessel = Vessel.findVesselById(data.getCvId());
            vessel.setFieldValue(VesselField.VES_STOWAGE_SCHEME, StowageSchemeEnum.UNKNOWN);
            // The vessel change is written back with an explicit update.
            _hibernateApi.update(vessel);
        }
    }
}
