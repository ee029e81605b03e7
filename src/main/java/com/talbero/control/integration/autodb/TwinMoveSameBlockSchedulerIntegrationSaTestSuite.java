/*
 * Runs twin-container load and discharge jobs end to end through the agv and ASC schedulers and
 * the che dispatcher, using same-block test data files, and tracks each job's progress on a
 * per-entry checklist. A test method first resets its fixture in a chain of separate sessions,
 * then registers this object as the Mule test component's event callback. It then runs the
 * scenario steps (activate queues, schedule, dispatch, solve each ASC block, sleep to interchange
 * time, emulate QC commands and unit captures) and waits on checklist items.
 * evaluateEventChecklist turns each bus message into checklist marks: it records wa keys per role
 * and translates wa status, wi stage and che job-step changes through two static lookup maps. The
 * data list, dispatch map, agv pool key and block list are filled by the reset methods, so a reset
 * must run before its scenario.
 */
package com.talbero.control.integration.autodb;

import com.talbero.argo.ArgoField;
import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.BusEventTypeEnum;
import com.talbero.argo.business.atoms.CheInstructionTypeEnum;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.PowDispatchModeEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseTwinCntrMoveTestData;
import com.talbero.control.data.BasicVesselTwinDschJobTestData;
import com.talbero.control.data.BasicVesselTwinLoadJobTestData;
import com.talbero.control.data.util.AscBlockData;
import com.talbero.control.data.util.QcData;
import com.talbero.control.data.util.TestDataCreator;
import com.talbero.control.eci.emulation.EciEmulationTestHelper;
import com.talbero.control.esb.autodb.emulation.AutoDbCommandEmulationHelper;
import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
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
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.junit.Ignore;
import org.mule.api.MuleMessage;
import org.mule.tck.functional.EventCallback;

/**
 * Runs twin load and twin discharge jobs where the twin units use the same block.
 * View the dispatch checklist and ensure that individual moves move through the following states:
 * <p/>
 * (1) Unladen ITV work assignment is sent to the agv
 * (2) Unladen ITV work assignment completed, which assigns a laden job with fetch and put sub steps
 * (3) The fetch sub step work assignment is sent to the fetching qc/asc
 * (4) Fetch completed
 * (5) Put sub step work assignment is sent to the putting qc/asc
 * (6) Put completed
 */
@Ignore
public class TwinMoveSameBlockSchedulerIntegrationSaTestSuite extends TwinMoveSchedulerIntegrationTestCase implements EventCallback {

    /**
     * Class logger; the static block raises its level to INFO, so the debug lines written by the
     * test methods and the event evaluation are filtered out.
     */
    private static final Category LOGGER = Logger.getLogger(TwinMoveSameBlockSchedulerIntegrationSaTestSuite.class);

    public TwinMoveSameBlockSchedulerIntegrationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs the twin load scenario: resets the load data, registers this object as callback on the
     * activated Mule test component so bus events reach it, executes the steps and waits for the
     * final put acknowledgement. The finally block unregisters and deactivates the component even
     * when a wait or assertion fails, so a failed run does not keep feeding events to this
     * instance. When the ECI is not initialized it returns at once and checks nothing.
     */
    public void fixmetestTwinLoadJobExecution() throws Exception {
        if (!isEciInitialized()) {
            LOGGER.debug("EciNotInitialized....skipping");
            return;
        }
        // Reset must come first: it fills the data list, dispatch map, agv pool key and block list
        // that every later step reads.
        resetLoadTestData();

        // Starts the elapsed-time interval that awaitResults closes with its total report.
        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            runLoadScenario();
            awaitResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Discharge counterpart of the load test, with the same register, run, wait and unregister
     * order; only the reset and scenario methods differ.
     */
    public void fixmetestTwinDschJobExecution() throws Exception {
        if (!isEciInitialized()) {
            LOGGER.debug("EciNotInitialized....skipping");
            return;
        }
        resetDischargeTestData();

        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            runDispatchScenario();
            awaitResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    @Override
    protected void setUp() throws Exception {
        // When no candidate ECI adapter type is configured, setUp returns before the base setUp
        // runs, so no emulation context is prepared and _autodbCommandEmulationHelper stays null.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            //if we returned because there are no applicable adapters logged a warning
            return;
        }

        super.setUp();

        EsbConfigurationTypeEnum esbConfigurationTypeEnum = getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
        // The command helper needs the ESB configuration type of the emulation context; the
        // assertion stops setUp here if it is unset.
        assertNotNull(esbConfigurationTypeEnum);

        // The helper built here is the one insertQcLoadCommand and insertQcDschCommand use to
        // emulate QC command inserts for this adapter id.
        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
    }

    @Override
    @NotNull
    protected String getTestTwinLoadDataXml() {
        return TEST_TWIN_LOAD_DATA_XML;
    }

    @Override
    @NotNull
    protected String getTestTwinDischargeDataXml() {
        return TEST_TWIN_DISCHARGE_DATA_XML;
    }

    /**
     * The first carry work queues are activated before any scheduling because assignAgvPoolToPow
     * left them inactive during reset; the dispatch map is reported after the run.
     */
    private void runLoadScenario() throws Exception {

        activateVesselLoadMoves();
        executeVesselLoad();
        reportDispatchMap();
    }

    private void runDispatchScenario() throws Exception {

        activateVesselDischargeMoves();
        executeVesselDischarge();
        reportDispatchMap();
    }

    /**
     * Load sequence: agvs are scheduled and dispatched for their unladen trips, then every ASC
     * block is solved twice, with a dispatch after each round and a wait for the solved
     * interchange time in between. Once fetch and unladen jobs complete, the laden jobs are
     * dispatched, the QC load command is emulated and unit capture is triggered before the laden
     * completion is awaited. Each checklist wait is bounded by MAX_TESTCOMPLETION_TIME_SECS, while
     * the check methods only log what they find.
     */
    private void executeVesselLoad() throws Exception {
        // Schedule AGV first
        runBasicAgvScheduler();
        // Logs the first pending wa of each carry che; nothing is asserted here.
        checkPendingWorkAssignmentsForAgvs();

        // Get agvs moving!
        runCheDispatcher();
        checkActiveWorkAssignmentsForAgvs();

        // wait for the agvs to arrive for the unladen jobs
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // The interchange time comes from the first block whose solve returns a results model;
        // later blocks are still solved but leave it unchanged.
        Date interchangeTime = null;
        // schedule ASC to prepare for the fetch jobs from the yard block
        for (Serializable blockGkey : _blocksToSchedule) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            if (interchangeTime == null) {
                // The completion event is cast to the ASC type, so runAscScheduler must return a
                // status whose completion event is an AscSolveCompletionEvent.
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    // The move at index 1 of the solved move list supplies the interchange time
                    // used for the wait below.
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // sleep until the scheduled interchange time has passed
        long delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) - ArgoUtils.timeNowMillis();
        // Worked example: an interchange 95500 ms ahead gives delta 95500, sleepSecs 95 and a
        // sleep of 105 seconds with the 10-second margin. A time in the past, less than a second
        // ahead, or no time at all (delta is then now minus now) gives zero or less, so no sleep
        // happens.
        int sleepSecs = new Long(delta / 1000).intValue();
        LOGGER.info("First ASC move scheduled to interchange at " + interchangeTime + " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        if (sleepSecs > 0) {
            sleep(sleepSecs + 10);
        }

        // get the ASCs moving for the fetch jobs
        runCheDispatcher();
        // Logs the TRANSFER_OUT wa now active on fetch che 1 of each entry after the dispatcher
        // run above.
        checkWorkAssignmentsForAscs(CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);

        // wait, then schedule ASC again
        sleep(30);

        // Cleared so the second round, which covers moves already in progress, takes its
        // interchange time afresh from the first block with a results model.
        interchangeTime = null;
        // schedule ASC in-progress moves
        for (Serializable blockGkey : _blocksToSchedule) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            if (interchangeTime == null) {
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // sleep until the scheduled interchange time has passed
        delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) - ArgoUtils.timeNowMillis();
        // Same computation as the first round; the 10-second margin is again added only when the
        // interchange lies at least a second ahead.
        sleepSecs = new Long(delta / 1000).intValue();
        LOGGER.info("Second ASC move scheduled to interchange at " + interchangeTime + " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        if (sleepSecs > 0) {
            sleep(sleepSecs + 10);
        }

        // dispatch the ASCs again
        runCheDispatcher();
        checkWorkAssignmentsForAscs(CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);
        // A fixed 30-second pause lets the dispatched ASC fetch moves run before the checklist
        // waits begin.
        sleep(30);

        // Fetch completion and unladen completion are both awaited before the dispatcher runs
        // again for the laden jobs.
        waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // dispatch the laden jobs
        runCheDispatcher();
        // First the laden wa must reach SENT, then the agv must report a drop step
        // (ATROWTODROPCNTR or ATSHIPTODROPCNTR), which marks LADEN_JOBS_ARRIVED.
        waitForCheckListItem(CheckListItem.LADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // emulate the QC load command insert
        insertQcLoadCommand();
        // Acceptance of the put wa is awaited after the QC load commands are inserted for both
        // units of every twin load entry.
        waitForCheckListItem(CheckListItem.PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // simulate the manual trigger of receive of the operator on the WTU and laden jobs complete!
        sleep(2);
        // The two-second pause comes before the capture calls, which are made for both units of
        // every twin load entry; laden completion is awaited after them.
        triggerLoadUnitCapture();
        waitForCheckListItem(CheckListItem.LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    }

    /**
     * Discharge sequence: agvs are scheduled and dispatched, QC discharge commands are emulated
     * once the unladen jobs are initialized, and unit capture at the QC is followed by the wait
     * for unladen completion. After the laden agvs arrive, every ASC block is solved twice, with a
     * dispatch for the TRANSFER_IN put moves after each round, and the run ends on the put
     * acknowledgement. Unlike the load flow, the interchange waits here add no 10-second margin.
     */
    private void executeVesselDischarge() throws Exception {

        // Schedule AGV first
        runBasicAgvScheduler();
        checkPendingWorkAssignmentsForAgvs();

        // Get agvs moving!
        runCheDispatcher();
        checkActiveWorkAssignmentsForAgvs();

        // UNLADEN_JOBS_INITIALIZED is the item AGV_JOB_STATUS_MAP gives for a SENDING wa, so the
        // QC commands are inserted only after the unladen wa has reached SENDING.
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);

        insertQcDschCommand();

        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // simulate the manual trigger of receive of the operator on the WTU and unladen jobs complete!
        sleep(2);
        // Capture is triggered for both units of every twin discharge entry at its fetch che,
        // using the origin visit, QC reference and transaction of each unit.
        triggerDschUnitCapture();
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // The dispatcher runs again once unladen completion is seen, and the test then waits for
        // the drop-step arrival of the laden agvs.
        runCheDispatcher();
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // As in the load flow, only the first block with a results model fixes the interchange
        // time.
        Date interchangeTime = null;
        // schedule ASC to prepare for fetch job from agv
        for (Serializable blockGkey : _blocksToSchedule) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            if (interchangeTime == null) {
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // sleep until the scheduled interchange time
        long delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) - ArgoUtils.timeNowMillis();
        // Example: an interchange 40000 ms ahead gives sleepSecs 40 and a sleep of exactly 40
        // seconds, since no margin is added in this flow.
        int sleepSecs = new Long(delta / 1000).intValue();
        LOGGER.info("First ASC move scheduled to interchange at " + interchangeTime + " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        if (sleepSecs > 0) {
            sleep(sleepSecs);
        }

        // get the ASCs moving
        runCheDispatcher();
        // Logs the TRANSFER_IN wa active on put che 1 of each entry; the result is not asserted.
        checkWorkAssignmentsForAscs(CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);

        // wait, then schedule ASC again
        sleep(30);

        interchangeTime = null;
        // schedule ASC in-progress moves
        for (Serializable blockGkey : _blocksToSchedule) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            if (interchangeTime == null) {
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // sleep until the scheduled interchange time
        delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) - ArgoUtils.timeNowMillis();
        sleepSecs = new Long(delta / 1000).intValue();
        LOGGER.info("Second ASC move scheduled to interchange at " + interchangeTime + " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        if (sleepSecs > 0) {
            sleep(sleepSecs);
        }

        // get ASCs to pull the agvs
        runCheDispatcher();
        checkWorkAssignmentsForAscs(CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);
        sleep(30);

        // The run counts as complete when the put jobs are accepted and their completion
        // acknowledgement has been seen for every entry; awaitResults then waits for the
        // acknowledgement once more.
        waitForCheckListItem(CheckListItem.PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);

    }

    /**
     * Emulates inserting the QC commands that trigger the qc workflow for each twin discharge job.
     */
    private void insertQcDschCommand() {
        // Only twin discharge entries get commands; each yields two inserts, one per unit at its
        // fetch che, with no unit id and with the origin position and main-trolley position of
        // that unit. populateSeedData has asserted that both fetch ches are the same QC.
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BasicVesselTwinDschJobTestData) {
                BaseTwinCntrMoveTestData twinDischData = (BaseTwinCntrMoveTestData) data;
                String fetchChe1Name = twinDischData.getFetchChe1Name();
                LOGGER.info("triggering workflow for " + twinDischData.getOrigin1QcRefId() + " at " + fetchChe1Name);
                _autodbCommandEmulationHelper.emulateQcCommandInsert(fetchChe1Name, twinDischData.getOrigin1QcRefId(), twinDischData.getOrigin1QcTransId(), null, twinDischData.getAutoDbPos1Origin(), twinDischData.getAutoDbPosOrigin1QcMainTrolley(), twinDischData.getContainer1Length(), null);
                String fetchChe2Name = twinDischData.getFetchChe2Name();
                LOGGER.info("triggering workflow for " + twinDischData.getOrigin2QcRefId() + " at " + fetchChe2Name);
                _autodbCommandEmulationHelper.emulateQcCommandInsert(fetchChe2Name, twinDischData.getOrigin2QcRefId(), twinDischData.getOrigin2QcTransId(), null, twinDischData.getAutoDbPos2Origin(), twinDischData.getAutoDbPosOrigin2QcMainTrolley(), twinDischData.getContainer2Length(), null);
            }
        }
    }

    /**
     * Emulates inserting the QC commands that trigger the qc workflow for each twin load job.
     */
    private void insertQcLoadCommand() {
        // Only twin load entries get commands; both inserts go to the put che of each unit,
        // asserted in populateSeedData to be one QC, and carry the unit id, the agv position and
        // the portal-trolley position of that unit.
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BasicVesselTwinLoadJobTestData) {
                BaseTwinCntrMoveTestData twinLoadData = (BaseTwinCntrMoveTestData) data;
                String putChe1Name = twinLoadData.getPutChe1Name();
                LOGGER.info("triggering workflow for " + twinLoadData.getDest1QcRefId() + " at " + putChe1Name);
                _autodbCommandEmulationHelper.emulateQcCommandInsert(putChe1Name, twinLoadData.getDest1QcRefId(), twinLoadData.getDest1QcTransId(), twinLoadData.getUnit1Id(), twinLoadData.getAutoDbPos1Agv(), twinLoadData.getAutoDbPosDest1QcPortalTrolley(), twinLoadData.getContainer1Length(), null);

                String putChe2Name = twinLoadData.getPutChe2Name();
                LOGGER.info("triggering workflow for " + twinLoadData.getDest2QcRefId() + " at " + putChe2Name);
                _autodbCommandEmulationHelper.emulateQcCommandInsert(putChe2Name, twinLoadData.getDest2QcRefId(), twinLoadData.getDest2QcTransId(), twinLoadData.getUnit2Id(), twinLoadData.getAutoDbPos2Agv(), twinLoadData.getAutoDbPosDest2QcPortalTrolley(), twinLoadData.getContainer2Length(), null);
            }
        }
    }

    /**
     * Triggers the unit capture through the web service for both units of each twin discharge job.
     */
    private void triggerDschUnitCapture() throws Exception {

        // Each twin discharge entry triggers two captures, one per unit, with that unit's origin
        // visit id, QC reference and transaction, fetch che and unit id.
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BasicVesselTwinDschJobTestData) {

                BasicVesselTwinDschJobTestData twinDischData = (BasicVesselTwinDschJobTestData) data;

                triggerUnitCapture(twinDischData.getOrigin1CvId(), twinDischData.getOrigin1QcRefId(), twinDischData.getOrigin1QcTransId(), twinDischData.getFetchChe1Name(), twinDischData.getUnit1Id());
                triggerUnitCapture(twinDischData.getOrigin2CvId(), twinDischData.getOrigin2QcRefId(), twinDischData.getOrigin2QcTransId(), twinDischData.getFetchChe2Name(), twinDischData.getUnit2Id());
            }
        }
    }

    /**
     * Triggers the unit capture through the web service for both units of each twin load job.
     */
    private void triggerLoadUnitCapture() throws Exception {

        // Each twin load entry triggers two captures, one per unit, with that unit's destination
        // visit id, QC reference and transaction, put che and unit id.
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BasicVesselTwinLoadJobTestData) {

                BasicVesselTwinLoadJobTestData twinLoadData = (BasicVesselTwinLoadJobTestData) data;

                triggerUnitCapture(twinLoadData.getDest1CvId(), twinLoadData.getDest1QcRefId(), twinLoadData.getDest1QcTransId(), twinLoadData.getPutChe1Name(), twinLoadData.getUnit1Id());
                triggerUnitCapture(twinLoadData.getDest2CvId(), twinLoadData.getDest2QcRefId(), twinLoadData.getDest2QcTransId(), twinLoadData.getPutChe2Name(), twinLoadData.getUnit2Id());
            }
        }
    }

    /**
     * Calls the unit capture web service as the admin user with the "Identify" operation and lets
     * CasTestUtils verify the response. The transaction id is passed as text through
     * String.valueOf, so a null id becomes the string "null".
     */
    private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId, String inCheName, String inUnitId) throws IOException {
        LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);

        // A fresh authenticated context with empty scope coordinates is built on every call; the
        // facility scope is sent separately through _scopeCoordinatesWSType.
        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        String unitCaptureOperation = "Identify";

        CasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId), inCheName, unitCaptureOperation, inUnitId, null, adminUserContext, _scopeCoordinatesWSType, "Identify");
    }

    /**
     * Final phase shared by both tests: waits for PUT_JOBS_COMPLETED_ACK, detaches the callback so
     * no further event changes the checklist, then reports the timer and dispatch map, reconciles
     * the checklist and asserts it against a fixed state.
     */
    private void awaitResults() {
        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        EventBusTestUtils.getTestComponent().removeEventCallback(this);

        _timer.reportTotalInterval("End Execution Timer");

        reportDispatchMap();
        reconcileCheckList();
        reportAndAssertCheckList();
    }

    /**
     * Rebuilds the discharge fixture in a chain of sessions, each ended before the next starts:
     * purge moves, agvs and yard paths; seed ches, blocks and QCs and set up vessel classes; init
     * units; set estimated move times; set twin-intended flags; lay out the yard; build the
     * dispatch map, agv pool and block list. The checklist is reset only after the last session
     * ends.
     */
    private void resetDischargeTestData() throws BizViolation {
        // The data list is emptied and then replaced by the discharge list, so entries from an
        // earlier load run are not carried over.
        getDataList().clear();
        setDataList(_twinDischargeList);
        startHibernateAtYard1111();

        // The bin model is fetched before the purge because purgeYardPathModel takes it as its
        // argument.
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        YardTestUtils.purgeYardPathModel(model);

        endHibernate();

        startHibernateAtYard1111();

        // Seeds agv ches for every entry plus, for discharge, the QCs and destination ASC blocks;
        // the creator is kept because its che name to gkey map fills the entries further down.
        TestDataCreator testDataCreator = populateSeedData(Boolean.FALSE);

        // Vessel class setup runs once per distinct non-blank unit 1 visit id: two entries on the
        // same visit set it up only once, since the set skips the repeat.
        Collection<Object> cvIds = new HashSet<Object>();
        for (BasicVesselTwinDschJobTestData twinDschData : _twinDischargeList) {
            String cvId = twinDschData.getOrigin1CvId();
            if (!StringUtils.isBlank(cvId) && !cvIds.contains(cvId)) {
                cvIds.add(cvId);
                ControlTestUtils.setUpVesselClassWithBinModel(cvId);
                _hibernateApi.flush();
            }
        }

        // The che name to gkey map is read only after resetTestData has run on the seeded data.
        testDataCreator.resetTestData();

        populateCheGkeysIfNeeded(testDataCreator.getCheNameGkeyMap());
        endHibernate();

        // Units are initialized in a session of their own, after the seed data and gkeys from the
        // previous session are committed.
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData twinMoveData : getDataList()) {
            twinMoveData.initUnits();
        }

        endHibernate();

        startHibernateAtYard1111();

        updateWiEstimatedMoveTime();

        endHibernate();

        startHibernateAtYard1111();

        updateWiTwinIntentedFlag();

        endHibernate();

        startHibernateAtYard1111();

        ControlTestUtils.layoutYardWithBollards();

        endHibernate();

        startHibernateAtYard1111();

        // Each entry gets a fresh DispatchCheckList; the event handlers fetch checklists by entry
        // and call them without a null check.
        for (BaseCntrMoveTestData twinMoveData : getDataList()) {
            getDispatchMap().put(twinMoveData, new DispatchCheckList());
        }

        // The agv pool key comes from the carry che of the first discharge entry and is what
        // getAhtPoolToSchedule returns; an empty discharge list fails here with an index error.
        final ChePool pool = _twinDischargeList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();

        assignAgvPoolToPow();

        // The block list must not be empty, since each ASC solve round in the scenario runs once
        // per block in it.
        _blocksToSchedule = getAscBlocksToSchedule();
        assertTrue(!_blocksToSchedule.isEmpty());

        //Clear out any moves left lying around.
        final IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        // Leftover ASC moves are deleted so the scenario's solves start from this fixture only.
        ascMoveManager.deleteMoves();

        endHibernate();

        // Runs after all sessions have ended and clears the overall items that
        // waitForCheckListItem waits on.
        resetCheckList();
    }

    /**
     * Same session chain as resetDischargeTestData, applied to the load list: vessel classes come
     * from the unit 1 destination visit, seed data is built with the load flag, and the pool comes
     * from the first load entry.
     */
    private void resetLoadTestData() throws BizViolation {
        getDataList().clear();
        setDataList(_twinLoadList);
        startHibernateAtYard1111();

        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        YardTestUtils.purgeYardPathModel(model);

        endHibernate();

        startHibernateAtYard1111();

        TestDataCreator testDataCreator = populateSeedData(Boolean.TRUE);

        Collection<Object> cvIds = new HashSet<Object>();
        for (BasicVesselTwinLoadJobTestData twinDschData : _twinLoadList) {
            String cvId = twinDschData.getDest1CvId();
            if (!StringUtils.isBlank(cvId) && !cvIds.contains(cvId)) {
                cvIds.add(cvId);
                ControlTestUtils.setUpVesselClassWithBinModel(cvId);
                _hibernateApi.flush();
            }
        }

        testDataCreator.resetTestData();

        populateCheGkeysIfNeeded(testDataCreator.getCheNameGkeyMap());
        endHibernate();

        startHibernateAtYard1111();
        for (BaseCntrMoveTestData twinMoveData : getDataList()) {
            twinMoveData.initUnits();
        }

        endHibernate();

        startHibernateAtYard1111();

        updateWiEstimatedMoveTime();

        endHibernate();

        startHibernateAtYard1111();

        updateWiTwinIntentedFlag();

        endHibernate();

        startHibernateAtYard1111();

        ControlTestUtils.layoutYardWithBollards();

        endHibernate();

        startHibernateAtYard1111();

        for (BaseCntrMoveTestData twinMoveData : getDataList()) {
            getDispatchMap().put(twinMoveData, new DispatchCheckList());
        }

        final ChePool pool = _twinLoadList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();

        assignAgvPoolToPow();

        _blocksToSchedule = getAscBlocksToSchedule();
        assertTrue(!_blocksToSchedule.isEmpty());

        //Clear out any moves left lying around.
        final IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();

        endHibernate();

        resetCheckList();
    }

    /**
     * Collects what TestDataCreator must seed: carry che names from all entries, then per mode the
     * ASC blocks with their Tz name and fetch or put che, and the QC with its tp. Each addition
     * checks contains first, so repeats collapse by the equality of AscBlockData and QcData; for a
     * load, two units from the same block with the same fetch che give one block entry.
     */
    private TestDataCreator populateSeedData(boolean inIsLoad) {
        TestDataCreator testDataCreator = new TestDataCreator();

        // Agv ches needed for all tests
        for (BaseCntrMoveTestData twinMoveData : getDataList()) {
            // Carry che names are taken from the whole current data list, whichever mode is chosen
            // below.
            if (!testDataCreator.getAgvCheNames().contains(twinMoveData.getCarryCheName())) {
                testDataCreator.getAgvCheNames().add(twinMoveData.getCarryCheName());
            }
        }

        if (inIsLoad) {
            for (BasicVesselTwinLoadJobTestData loadData : _twinLoadList) {
                AscBlockData ascBlockData = new AscBlockData(loadData.getOrigin1AscBlockName(), loadData.getOrigin1AscBlockTzName(), null, loadData.getFetchChe1Name());
                if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                    testDataCreator.getAscBlocks().add(ascBlockData);
                }

                ascBlockData = new AscBlockData(loadData.getOrigin2AscBlockName(), loadData.getOrigin2AscBlockTzName(), null, loadData.getFetchChe2Name());
                if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                    testDataCreator.getAscBlocks().add(ascBlockData);
                }

                // Both units of a twin load must be put by one QC, or the reset fails here; only
                // the first put che with its dest1 QC tp is seeded.
                assertTrue("The put ches, that is QC, for twin load are different. First put che name [" + loadData.getPutChe1Name() + "] Second put che name [" + loadData.getPutChe2Name() + "]", loadData.getPutChe1Name().equals(loadData.getPutChe2Name()));
                QcData qcData = new QcData(loadData.getPutChe1Name(), loadData.getDest1QcTp());
                if (!testDataCreator.getQcData().contains(qcData)) {
                    testDataCreator.getQcData().add(qcData);
                }
            }
        } else {
            for (BasicVesselTwinDschJobTestData dschData : _twinDischargeList) {
                // Both units of a twin discharge must be fetched by one QC, or the reset fails
                // here; only the first fetch che with its origin1 QC tp is seeded.
                assertTrue("The fetch ches, that is QC, for twin discharge are different. First fetch che name [" + dschData.getFetchChe1Name() + "] Second fetch che name [" + dschData.getFetchChe2Name() + "]", dschData.getFetchChe1Name().equals(dschData.getFetchChe2Name()));
                QcData qcData = new QcData(dschData.getFetchChe1Name(), dschData.getOrigin1QcTp());
                if (!testDataCreator.getQcData().contains(qcData)) {
                    testDataCreator.getQcData().add(qcData);
                }

                // For discharge the ASC blocks are the destination blocks, each paired with the
                // put che of its unit.
                AscBlockData ascBlockData = new AscBlockData(dschData.getDest1AscBlockName(), dschData.getDest1AscBlockTzName(), null, dschData.getPutChe1Name());
                if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                    testDataCreator.getAscBlocks().add(ascBlockData);
                }

                ascBlockData = new AscBlockData(dschData.getDest2AscBlockName(), dschData.getDest2AscBlockTzName(), null, dschData.getPutChe2Name());
                if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                    testDataCreator.getAscBlocks().add(ascBlockData);
                }

            }
        }

        return testDataCreator;
    }

    /**
     * Copies che gkeys from the seeded name map into each entry. Blank fetch and put che names are
     * skipped, leaving those gkeys as they were, while the carry che gkey is always written and
     * becomes null when its name is absent from the map. Example: an entry with a blank fetch che
     * 2 name gets fetch che 1, carry and put gkeys written, and fetch che 2 untouched.
     */
    private void populateCheGkeysIfNeeded(Map<String, Serializable> inCheNameGkeyMap) {

        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            if (!StringUtils.isBlank(twinMoveData.getFetchChe1Name())) {
                twinMoveData.setFetchChe1Gkey(inCheNameGkeyMap.get(twinMoveData.getFetchChe1Name()));
            }
            if (!StringUtils.isBlank(twinMoveData.getFetchChe2Name())) {
                twinMoveData.setFetchChe2Gkey(inCheNameGkeyMap.get(twinMoveData.getFetchChe2Name()));
            }
            twinMoveData.setCarryCheGkey(inCheNameGkeyMap.get(twinMoveData.getCarryCheName()));
            if (!StringUtils.isBlank(twinMoveData.getPutChe1Name())) {
                twinMoveData.setPutChe1Gkey(inCheNameGkeyMap.get(twinMoveData.getPutChe1Name()));
            }
            if (!StringUtils.isBlank(twinMoveData.getPutChe2Name())) {
                twinMoveData.setPutChe2Gkey(inCheNameGkeyMap.get(twinMoveData.getPutChe2Name()));
            }
        }
    }

    /**
     * Assigns the points of work of each entry's two carry wis to one agv pool and deactivates the
     * first carry work queue until the scenario activates it.
     */
    private void assignAgvPoolToPow() {
        // The pool comes from the first entry and is used for every entry, so a different pool on
        // a later entry's carry che is not used.
        ChePool agvPool = getDataList().get(0).getCarryChe().getChePool();
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;

            // deactivate the first carry work queue and give both pows to the agv pool
            WorkQueue workQueue = twinMoveData.getCarryWi1().getWiWorkQueue();
            // Set active again by activateVesselLoadMoves or activateVesselDischargeMoves, so the
            // queue is active only from the start of the scenario.
            workQueue.setActive(false);

            PointOfWork pow = workQueue.getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);

            pow = twinMoveData.getCarryWi2().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            // Only the point of work reached through carry wi 2 is given dispatch mode A4; when
            // both wis share one point of work, the mode applies to that same object.
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // Exposes every constant of the local CheckListItem enum as the item set of the checklist.
        return (CheckListItem.values());
    }

    /**
     * Maps one bus message onto the checklists. Events tied to no entry are dropped, che job-step
     * events are resolved to the che's active wa, dispatch statuses record wa keys per role, later
     * wa statuses are looked up in the two maps, wi stage changes mark lifted items, che steps
     * mark arrivals and ECI acknowledgements mark completion acks. markEventReceived takes the
     * key, then the unladen, fetch, laden and put items, where null means nothing to mark for that
     * role.
     */
    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {

        // The payload is cast straight to BaseBusEvent, so a message with any other payload type
        // ends in a ClassCastException.
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");

        // Filtering first keeps the lookups below from running for events about other equipment,
        // work or units.
        if (!isEventOfInterest(inEvent)) {
            return;
        }

        // Presence of unit side wi indicates its the rss event for the unit
        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);

        // Resolve Che assignment for Subsequent Che Event processing. Quit if valid WA key is not resolved
        Serializable cheActiveWaKey = null;
        // An event counts as a che event when it carries a job step state; its primary key is then
        // used as the che key to find the che's active wa.
        boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
        if (isEventForChe) {
            MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector, inEvent.getEntityPrimaryKey());
            // A lookup error or a che with no active wa ends processing of the whole event, so
            // dispatch, status, stage and acknowledgement checks are skipped for it as well.
            if (messageCollector.hasError() || cheActiveWaKey == null){
                return;
            }
        }

        // First check to see if this event is for a Che that is pre-Dispatching, dispatching which would result in a  FETCH_DISPATCHED, PUT_DISPATCHED,
        checkForDispatchEvent(inEvent);

        // The status comes from the event itself, while purpose, job type, che gkey and che kind
        // come from the stored wa.
        WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment",
                inEvent.getEntityPrimaryKey(),
                new String[]{
                        ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                        ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                        ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
                        ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
                });

        // When no wa is found for the event key, the status mapping is skipped and only the wi,
        // che-step and acknowledgement checks remain.
        if (waVao != null) {

            // Now, process any agv fetch/carry/put piece job state change events
            CheckListItem[] unladenAndLadenJobEvents = checkUnladenAndLadenJobEvents(statusChange, waVao);
            // Now, process any qc/asc fetch/put piece job state change events
            CheckListItem[] fetchAndPutJobEvents = checkFetchAndPutJobEvents(statusChange, waVao);

            // The four statuses SENDING, SENT, ACCEPTED and COMPLETED pass the looked-up items on
            // unchanged; PENDING_DISPATCH and UNKNOWN are handled by checkForDispatchEvent above.
            // Example: ACCEPTED on an ITV_DELIVER wa with job type AGV_ROW_DELIVER yields
            // LADEN_JOBS_ACCEPTED in the laden slot, and fetch or put items only if the key is
            // also recorded as a fetch or put key.
            if (WaStatusEnum.SENDING.equals(statusChange)) {

                markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0], unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);

            } else if (WaStatusEnum.SENT.equals(statusChange)) {

                markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0], unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);

            } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {

                markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0], unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);

            } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {

                markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0], unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);
            }
        }

        // Any Wi state changes indicating changes to the che units
        if (wiVao != null && WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {

            // Carry underway marks both the fetch and the put jobs lifted
            markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null, CheckListItem.FETCH_JOBS_LIFTED, null, CheckListItem.PUT_JOBS_LIFTED);

        }
        // Fetch underway marks only the fetch side and put underway below marks only the put side,
        // both against the wa key stored on the wi.
        if (wiVao != null && WiMoveStageEnum.FETCH_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
            // Fetch underway marks the fetch jobs lifted
            markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null, CheckListItem.FETCH_JOBS_LIFTED, null, null);
        }
        if (wiVao != null && WiMoveStageEnum.PUT_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE))) {
            // Put underway marks the put jobs lifted
            markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null, null, null, CheckListItem.PUT_JOBS_LIFTED);

        }

        // Che job step events for carry ches
        if (cheActiveWaKey != null) {
            // Arrival is judged by step name: a collect step at ship or row marks
            // UNLADEN_JOBS_ARRIVED and a drop step at row or ship marks LADEN_JOBS_ARRIVED, both
            // against the che's active wa key.
            if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                // At ship to collect container
                markEventReceived(cheActiveWaKey, CheckListItem.UNLADEN_JOBS_ARRIVED, null, null, null);

            } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                // At row to drop container
                markEventReceived(cheActiveWaKey, null, null, CheckListItem.LADEN_JOBS_ARRIVED, null);

            } else if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                // At ship to drop container
                markEventReceived(cheActiveWaKey, null, null, CheckListItem.LADEN_JOBS_ARRIVED, null);

            } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {

                markEventReceived(cheActiveWaKey, CheckListItem.UNLADEN_JOBS_ARRIVED, null, null, null);

            }
        }

        // Check if this is an ecsupdate acknowledgement for a completed asc put or qc load job
        checkForPutJobsCompletedAck(inEvent);
    }

    /**
     * Marks PUT_JOBS_COMPLETED_ACK on each checklist whose put wa key equals the key of an ECI
     * ecsupdate acknowledgement for a completed ASC or QC order, and marks the overall item once
     * every entry has it. Example with entries A and B: the ack for A's put wa marks A only; the
     * overall item waits for B's ack. A repeat ack for A finds it already marked, leaves
     * needCheckJobs false and skips the count.
     */
    private void checkForPutJobsCompletedAck(BaseBusEvent inEvent) {
        Serializable primaryKey = inEvent.getEntityPrimaryKey();

        // Quit right away if the event did not carry the primary key
        if (primaryKey == null) {
            return;
        }

        // Check if ECI acknowledged an ASC/QC order completion
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                && (BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))
                || BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE)))
        ) {

            CheRole role = CheRole.PUT;
            ICheckListItem item = CheckListItem.PUT_JOBS_COMPLETED_ACK;
            boolean needCheckJobs = false;

            // Mark the ack on each checklist whose put wa matches the event
            for (BaseCntrMoveTestData data : getDataList()) {

                DispatchCheckList checklist = getDispatchMap().get(data);
                if (primaryKey.equals(checklist.getWaKey(role)) && !checklist.isMarked(role, item)) {
                    checklist.markItem(role, item);
                    needCheckJobs = true;
                }
                // Logged for every entry, matched or not, showing its put key and whether the ack
                // is marked.
                LOGGER.info("JobEvent: Item State[key=" + checklist.getWaKey(role) + " role=" + role + " item=" + item + " value=" + checklist.isMarked(role, item) + "]");
            }
            // Optimization to avoid counting job events on checklist if not warranted
            if (needCheckJobs && itemMarkedForAllJobs(role, item)) {
                markCheckListItem(item);
            }
        }
    }

    /**
     * Handles only PENDING_DISPATCH and UNKNOWN statuses: reloads the wa, attaches its wi gkeys
     * under WORK_ASSIGNMENT_WORK_INSTRUCTIONS, and offers it to the checklist of every entry. A wa
     * that cannot be loaded is dropped.
     */
    private void checkForDispatchEvent(BaseBusEvent inEvent) {

        if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) &&
                !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            // Not predispatching, not dispatched - Not Dispatch Event
            return;
        }

        // The status is reloaded from the stored wa, so processDispatchEvent sees the stored value
        // rather than the one in the event.
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment",
                inEvent.getEntityPrimaryKey(),
                new String[]{
                        ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
                        ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                        ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                        ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
                        ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
                });

        // Quit right away if the wa is not found
        if (waVao == null) {
            return;
        }

        // If interest of the dispach event, associated wi list must be located
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // A null or empty wi list makes processDispatchEvent skip its carry part and keep only the
        // fetch and put checks.
        List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
        // The wi gkeys travel on the value object under a local metafield id, which is how
        // processDispatchEvent receives them.
        waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);

        // We have a pre-dipatch or dispatch event so process it. More than one twin data could met the condition
        // but the processing should meet with no errors
        for (BaseCntrMoveTestData twinData : getDataList()) {
            // The same wa is offered to every entry and each checklist decides by che gkey or wi
            // gkey whether it applies, so a che shared by two entries marks both.
            DispatchCheckList dispatchCheckList = getDispatchMap().get(twinData);
            processDispatchEvent(waVao, (BaseTwinCntrMoveTestData) twinData, dispatchCheckList);
        }
    }


    /**
     * Records a dispatched wa on one entry's checklist. A wa whose che is fetch che 1 or 2 fills
     * the FETCH slot, one whose che is put che 1 or 2 fills PUT, and one whose wis include carry
     * wi 1 or 2 fills UNLADEN_CARRY or LADEN_CARRY by move purpose. The three checks are
     * independent, so one wa can match more than one of them.
     */
    private void processDispatchEvent(ValueObject inWaVao, BaseTwinCntrMoveTestData inData, DispatchCheckList inCheckList) {

        // The che gkey is read as a Long and compared with equals, so the entry's che gkeys match
        // only when they are Long values too.
        Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
        CheKindEnum cheKind = (CheKindEnum) inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);

        WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

        // A discharge entry expects its fetch che to be a QC and a load entry its put che; a
        // mismatch is only logged and processing goes on.
        boolean fetchCheShouldBeQC = inData instanceof BasicVesselTwinDschJobTestData;
        boolean putCheShouldBeQC = inData instanceof BasicVesselTwinLoadJobTestData;

        // Che assigned for the candidate is a fetch move asc
        if ((inData.getFetchChe1Gkey() != null && inData.getFetchChe1Gkey().equals(waCheGkey)) ||
                (inData.getFetchChe2Gkey() != null && inData.getFetchChe2Gkey().equals(waCheGkey))) {

            if (fetchCheShouldBeQC && !CheKindEnum.QC.equals(cheKind)) {

                LOGGER.error("Fetch CHE should be QC [che=" + inData.getFetchChe1Gkey() + " units=" + inData.getUnitId() + "]");
            }

            // Mark it for predispatch if the check list on hand does not currently have a wa key assigned for the marque
            if (inCheckList.getWaKey(CheRole.FETCH) == null || inCheckList.getWaKey(CheRole.FETCH) == TBD_GKEY) {
                // Only an empty or TBD_GKEY slot takes the key, so the first fetch wa after a
                // reset wins and later ones are ignored until an ITV_RECEIVE wa resets the slot.
                inCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());

                // An ASC TRANSFER_OUT wa marks FETCH_JOBS_DISPATCHED only, leaving initialized and
                // sent to its later SENDING and SENT events; a QC wa marks dispatched, initialized
                // and sent in one step.
                if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
                    // Che has been assigned a ASC transfer out move
                    inCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_DISPATCHED);

                } else if (CheKindEnum.QC.equals(cheKind)) {

                    // Che has been assigned a QC move, so mark the fetch as dispatched, initialized and sent
                    inCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_DISPATCHED);
                    inCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_INITIALIZED);
                    inCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_SENT);
                } else {
                    // Any other purpose on a non-QC che records the key but marks nothing.
                    LOGGER.warn("Fetch CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
                }
            }
        }
        // Che assigned for the candidate is a put move asc
        if ((inData.getPutChe1Gkey() != null && inData.getPutChe1Gkey().equals(waCheGkey)) ||
                (inData.getPutChe2Gkey() != null && inData.getPutChe2Gkey().equals(waCheGkey))) {


            if (putCheShouldBeQC && !CheKindEnum.QC.equals(cheKind)) {

                LOGGER.error("Put CHE should be QC [che=" + inData.getPutChe1Gkey() + " units=" + inData.getUnitId() + "]");
            }

            // Mark it for predispatch if the check list on hand does not currently have a wa key assigned for the marque
            if (inCheckList.getWaKey(CheRole.PUT) == null || inCheckList.getWaKey(CheRole.PUT) == TBD_GKEY) {
                // The PUT slot follows the same first-wins rule as the fetch slot.
                inCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());

                // An ASC TRANSFER_IN wa marks PUT_JOBS_DISPATCHED only; a QC wa marks dispatched,
                // initialized and sent together.
                if (WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose)) {
                    // Che has been assigned a ASC transfer in move
                    inCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_DISPATCHED);

                } else if (CheKindEnum.QC.equals(cheKind)) {

                    // Che has been assigned a QC move, so mark the put as dispatched, initialized and sent
                    inCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_DISPATCHED);
                    inCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_INITIALIZED);
                    inCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_SENT);
                } else {
                    LOGGER.warn("Put CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
                }
            }
        }

        // Get the work assignment work instruction keys
        List<Serializable> wiGkeys = (List<Serializable>) inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
        // Without wis the carry roles cannot be matched, so the method ends after the fetch and
        // put checks.
        if (wiGkeys == null || wiGkeys.isEmpty()) {
            return;
        }

        // Agv carry ches assigned for the candidate
        if (wiGkeys.contains(inData.getCarryWi1Gkey()) || wiGkeys.contains(inData.getCarryWi2Gkey())) {

            boolean isAgvDischargeJob = isVesselDischargeJob((CheInstructionTypeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE));

            // ITV movetpye implies an unladen move for an agv
            if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {

                // Che has been assigned a unladen move
                inCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
                // PENDING_DISPATCH marks UNLADEN_JOBS_PREDISPATCHED and UNKNOWN marks
                // UNLADEN_JOBS_DISPATCHED; any other stored status records the key but marks
                // nothing.
                if (isAgvDischargeJob) {
                    if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                        inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED);
                    } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                        inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_DISPATCHED);
                    }
                } else if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {

                    inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED);

                } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {

                    inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_DISPATCHED);
                }
                // Reset these for the second iteration of this job
                inCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
                // FETCH, LADEN_CARRY and PUT are set to TBD_GKEY so the next dispatch of each can
                // claim its slot, replacing any fetch or put key recorded earlier in this same
                // call.
                inCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
                inCheckList.setWaKey(CheRole.PUT, TBD_GKEY);

            } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {

                // ITV_DELIVER overwrites LADEN_CARRY with this wa key, without the first-wins
                // check used for fetch and put, and marks LADEN_JOBS_DISPATCHED.
                inCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
                if (isAgvDischargeJob) {
                    inCheckList.markItem(CheRole.LADEN_CARRY, CheckListItem.LADEN_JOBS_DISPATCHED);
                } else {
                    inCheckList.markItem(CheRole.LADEN_CARRY, CheckListItem.LADEN_JOBS_DISPATCHED);
                }
            }
        }
    }

    private boolean isVesselDischargeJob(CheInstructionTypeEnum inJobType) {
        // Treats a wa as a vessel discharge job when its job type is AGV_VSL_RECEIVE or
        // AGV_ROW_DELIVER.
        return CheInstructionTypeEnum.AGV_VSL_RECEIVE.equals(inJobType)
                || CheInstructionTypeEnum.AGV_ROW_DELIVER.equals(inJobType);
    }

    /**
     * Decides whether an event concerns any entry. A wa event with status PENDING_DISPATCH or
     * UNKNOWN passes at the first entry, since a new wa cannot yet be on a checklist; other wa
     * events pass only when their key is one of the four role keys of some checklist. Che events
     * pass when the che is an entry's carry che, and any event passes when isEventForTestUnit
     * matches one of the entry's two uyv gkeys. An empty data list rejects every event.
     */
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            DispatchCheckList dispatchCheckList = getDispatchMap().get(twinMoveData);

            if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {

                // First check for work assignment events that are pre dispatched or dispatched, which imply a workassignment has been created
                // and could determine events for which we are iterested in, per test data
                if (WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) ||
                        WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {

                    isOfInterest = true;
                }

                // Otherwise the event is of interest if it is for a work assignment already on the check list
                if (!isOfInterest) {
                    Serializable waGkey = inEvent.getEntityPrimaryKey();
                    // A null event key never passes this check.
                    isOfInterest = waGkey != null &&
                            (waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT)));
                }

            } else if ("Che".equals(inEvent.getPrimaryEntityName())) {

                isOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
            }

            // If not otherwise of interest, check whether the event is for one of the test units
            if (!isOfInterest &&
                    isEventForTestUnit(inEvent, twinMoveData.getUyv1Gkey(), twinMoveData.getUyv2Gkey())) {
                return true;
            }

            if (isOfInterest) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resolves the gkeys of the distinct ASC blocks named by the entries, in the order origin 1,
     * destination 1, origin 2, destination 2 per entry, looked up in the STOWAGE_CONTAINERS bin
     * context. Null names are skipped and a name already seen adds nothing. Example: a twin whose
     * origin names are both B1 and whose destination names are null yields the single gkey of B1.
     */
    @Override
    protected List<Serializable> getAscBlocksToSchedule() {
        List<Serializable> blockGkeys = new ArrayList<Serializable>();
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());

        Collection<String> blocksAlreadyHandled = new ArrayList<String>();
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            String origin1AscBlockName = twinMoveData.getOrigin1AscBlockName();
            if (origin1AscBlockName != null && !blocksAlreadyHandled.contains(origin1AscBlockName)) {
                AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(origin1AscBlockName, binContext);
                blockGkeys.add(originAscBlock.getAbnGkey());
                blocksAlreadyHandled.add(origin1AscBlockName);
            }

            String dest1AscBlockName = twinMoveData.getDest1AscBlockName();
            if (dest1AscBlockName != null && !blocksAlreadyHandled.contains(dest1AscBlockName)) {
                AbstractBin destAscBlock = model.findDescendantBinFromInternalSlotString(dest1AscBlockName, binContext);
                blockGkeys.add(destAscBlock.getAbnGkey());
                blocksAlreadyHandled.add(dest1AscBlockName);
            }

            String origin2AscBlockName = twinMoveData.getOrigin2AscBlockName();
            if (origin2AscBlockName != null && !blocksAlreadyHandled.contains(origin2AscBlockName)) {
                AbstractBin originAscBlock = model.findDescendantBinFromInternalSlotString(origin2AscBlockName, binContext);
                blockGkeys.add(originAscBlock.getAbnGkey());
                blocksAlreadyHandled.add(origin2AscBlockName);
            }

            String dest2AscBlockName = twinMoveData.getDest2AscBlockName();
            if (dest2AscBlockName != null && !blocksAlreadyHandled.contains(dest2AscBlockName)) {
                AbstractBin destAscBlock = model.findDescendantBinFromInternalSlotString(dest2AscBlockName, binContext);
                blockGkeys.add(destAscBlock.getAbnGkey());
                blocksAlreadyHandled.add(dest2AscBlockName);
            }
        }

        return blockGkeys;
    }

    @Override
    protected Serializable getAhtPoolToSchedule() {
        // Returns the agv pool key set by the reset methods; it is null until a reset has run.
        return _agvPoolGkey;
    }

    /**
     * Logs the first pending wa of each entry's carry che, or an unassigned line when there is
     * none; it opens and ends its own session and asserts nothing.
     */
    private void checkPendingWorkAssignmentsForAgvs() throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            Che che = data.getCarryChe();
            List<WorkAssignment> was = getControlFinder().findPendingWAsForChe(che);
            if (was == null || was.isEmpty()) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName()));
            } else {
                WorkAssignment wa = was.get(0);
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                        wa.describeWa(),
                        wa.getWorkassignmentStatusEnum().getKey(),
                        wa.getWorkassignmentMovePurposeEnum().getKey(),
                        che,
                        che.getCheShortName()));
            }
        }
        endHibernate();
    }

    /**
     * Logs each carry che's active wa with its first wi; with no active wa it logs the previous wi
     * of carry wi 1 instead, or "null" when there is none.
     */
    private void checkActiveWorkAssignmentsForAgvs() throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            Che che = twinMoveData.getCarryChe();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
            if (wa == null) {
                WorkInstruction previousWorkInstruction = twinMoveData.getCarryWi1().getPreviousWorkInstruction();
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName(), previousWorkInstruction != null ? previousWorkInstruction.describeWi() : "null", twinMoveData.getCarryWi1().getWiUfv().getPrimaryEqId()));
            } else {
                List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
                if (wis == null || wis.isEmpty()) {
                    LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                            wa.describeWa(),
                            wa.getWorkassignmentStatusEnum().getKey(),
                            wa.getWorkassignmentMovePurposeEnum().getKey(),
                            che,
                            che.getCheShortName(),
                            "NONE",
                            "NONE"));
                } else {
                    LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                            wa.describeWa(),
                            wa.getWorkassignmentStatusEnum().getKey(),
                            wa.getWorkassignmentMovePurposeEnum().getKey(),
                            che,
                            che.getCheShortName(),
                            wis.get(0).describeWi(),
                            wis.get(0).getWiUfv().getPrimaryEqId()));
                }
            }
        }
        endHibernate();
    }

    /**
     * Logs, for each entry, the active wa of the given purpose on fetch che 1 or put che 1, chosen
     * by the role; the wi part always describes carry wi 1's previous wi and its unit.
     */
    private void checkWorkAssignmentsForAscs(CheRole inRole, WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            Che che = CheRole.FETCH.equals(inRole) ? twinMoveData.getFetchChe1() : twinMoveData.getPutChe1();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che, inWaMovePurposeEnum);
            String wiDesc = twinMoveData.getCarryWi1().getPreviousWorkInstruction() != null ? twinMoveData.getCarryWi1().getPreviousWorkInstruction().describeWi() : "null";
            if (wa == null) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName(), wiDesc, twinMoveData.getCarryWi1().getWiUfv().getPrimaryEqId()));
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(),
                        wa.getWorkassignmentStatusEnum().getKey(),
                        wa.getWorkassignmentMovePurposeEnum().getKey(),
                        che,
                        che.getCheShortName(),
                        wiDesc,
                        twinMoveData.getCarryWi1().getWiUfv().getPrimaryEqId()));
            }
        }
        endHibernate();
    }

    /**
     * Sets the estimated move time of both carry wis of every twin entry to now plus EST_MOVE_TIME
     * minutes; one instant is computed up front, so a run starting at 10:00 gives 09:55 to every
     * wi, a time already past.
     */
    private void updateWiEstimatedMoveTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, EST_MOVE_TIME);
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BaseTwinCntrMoveTestData) {
                BaseTwinCntrMoveTestData twinData = (BaseTwinCntrMoveTestData) data;
                twinData.getCarryWi1().setEstimatedMoveTime(calendar.getTime());
                twinData.getCarryWi2().setEstimatedMoveTime(calendar.getTime());
            }
        }
    }

    /**
     * Sets twin-intended flags by the move kind of carry wi 1: VeslLoad sets twin intended put on
     * both carry wis and VeslDisch sets twin intended fetch, while other kinds are left unchanged.
     */
    private void updateWiTwinIntentedFlag() {
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BaseTwinCntrMoveTestData) {
                BaseTwinCntrMoveTestData twinData = (BaseTwinCntrMoveTestData) data;
                if (WiMoveKindEnum.VeslLoad == twinData.getCarryWi1().getWiMoveKind() ) {
                    twinData.getCarryWi1().updateWiTwinIntendedPut(true);
                    twinData.getCarryWi2().updateWiTwinIntendedPut(true);
                    break;
                } else if (WiMoveKindEnum.VeslDisch == twinData.getCarryWi1().getWiMoveKind()) {
                    twinData.getCarryWi1().updateWiTwinIntendedFetch(true);
                    twinData.getCarryWi2().updateWiTwinIntendedFetch(true);
                }
            }
        }

    }

    /**
     * Activates again, in a session of its own, the first carry work queue of each twin discharge
     * entry, which assignAgvPoolToPow deactivated.
     */
    private void activateVesselDischargeMoves() {
        startHibernateAtYard1111();

        // activate the first carry work queue of each twin discharge job
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BasicVesselTwinDschJobTestData) {
                BasicVesselTwinDschJobTestData twinData = (BasicVesselTwinDschJobTestData) data;

                WorkQueue workQueue = twinData.getCarryWi1().getWiWorkQueue();
                workQueue.setActive(true);
            }
        }

        endHibernate();
    }

    /**
     * Activates again, in a session of its own, the first carry work queue of each twin load
     * entry, which assignAgvPoolToPow deactivated.
     */
    private void activateVesselLoadMoves() {
        startHibernateAtYard1111();

        // activate the first carry work queue of each twin load job
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BasicVesselTwinLoadJobTestData) {
                BasicVesselTwinLoadJobTestData twinData = (BasicVesselTwinLoadJobTestData) data;

                WorkQueue workQueue = twinData.getCarryWi1().getWiWorkQueue();
                workQueue.setActive(true);
            }
        }

        endHibernate();
    }

    /**
     * Method to decode the role and check list item for fetch and put job events using the map of ChecklistItem, kind of che and WA status
     */
    private CheckListItem[] checkFetchAndPutJobEvents(WaStatusEnum inWaStatusEnum, ValueObject inWaVao) {
        // Slot 0 of the result holds the fetch item and slot 1 the put item. The event's che kind
        // serves its own role and the opposite kind the other role, since a twin move runs between
        // a QC and an ASC. Example: an ASC wa stored as PUT with status SENT gives FETCH_JOBS_SENT
        // from (FETCH, QC, SENT) and PUT_JOBS_SENT from (PUT, ASC, SENT).
        Serializable waGkey = inWaVao.getEntityPrimaryKey();
        CheKindEnum cheKind = (CheKindEnum) inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        // A kind other than ASC or QC stays its own other kind; the map holds only ASC and QC
        // keys, so both lookups then give null.
        CheKindEnum otherCheKind = cheKind;

        if (CheKindEnum.ASC.equals(cheKind)) {
            otherCheKind = CheKindEnum.QC;
        } else if (CheKindEnum.QC.equals(cheKind)) {
            otherCheKind = CheKindEnum.ASC;
        }
        CheRole[] roles = new CheRole[]{CheRole.FETCH, CheRole.PUT};
        // Both slots stay null when the wa key is on no checklist, or when the status has no map
        // entry, as with PENDING_DISPATCH.
        CheckListItem[] fetchAndPutJobEvents = new CheckListItem[]{null, null};

        // For qc/asc to qc/asc moves, update the check list with the correct role and check list item, based on the event
        for (BaseCntrMoveTestData data : getDataList()) {

            // Figure out the role for the event, using the values extracted from the event
            DispatchCheckList checklist = getDispatchMap().get(data);
            for (CheRole role : roles) {
                // All checklists are scanned, so a key held by several entries takes its items
                // from the last match; the break only skips checking the second role.
                if (waGkey.equals(checklist.getWaKey(role))) {
                    if (CheRole.FETCH.equals(role)) {
                        // The other item is looked up with the role and the che kind reversed
                        fetchAndPutJobEvents[0] = (CheckListItem) QC_ASC_ROLE_KIND_STATUS_MAP.get(role, cheKind, inWaStatusEnum);
                        fetchAndPutJobEvents[1] = (CheckListItem) QC_ASC_ROLE_KIND_STATUS_MAP.get(CheRole.PUT, otherCheKind, inWaStatusEnum);
                        break;
                    } else if (CheRole.PUT.equals(role)) {
                        // The other item is looked up with the role and the che kind reversed
                        fetchAndPutJobEvents[0] = (CheckListItem) QC_ASC_ROLE_KIND_STATUS_MAP.get(CheRole.FETCH, otherCheKind, inWaStatusEnum);
                        fetchAndPutJobEvents[1] = (CheckListItem) QC_ASC_ROLE_KIND_STATUS_MAP.get(role, cheKind, inWaStatusEnum);
                        break;
                    }

                }
            }
        }

        return fetchAndPutJobEvents;
    }

    /**
     * Method to decode the Unladen and Laden job events using the map of ChecklistItem, job type and WA status
     */
    private CheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, ValueObject inWaVao) {
        // Update the check list for unladen and laden instructions
        CheInstructionTypeEnum jobType = (CheInstructionTypeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
        // Slot 0 holds the unladen item and slot 1 the laden one, chosen by move purpose:
        // ITV_RECEIVE goes to slot 0, any other purpose, null included, to slot 1. The item comes
        // from (status, job type); for example COMPLETED with AGV_VSL_RECEIVE and purpose
        // ITV_RECEIVE gives UNLADEN_JOBS_COMPLETED in slot 0.
        WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        CheckListItem[] unladenAndLadenJobEvents = new CheckListItem[]{null, null};

        CheckListItem jobEvent = (CheckListItem) AGV_JOB_STATUS_MAP.get(inWaStatusEnum, jobType);

        if (WaMovePurposeEnum.ITV_RECEIVE.equals(waMovePurposeEnum)) {
            unladenAndLadenJobEvents[0] = jobEvent;
        } else {
            unladenAndLadenJobEvents[1] = jobEvent;
        }
        return unladenAndLadenJobEvents;
    }

    /**
     * Checklist items grouped by role: unladen and laden carry, then fetch and put. LIFTED items
     * come from wi stage changes, ARRIVED items from che job steps, PUT_JOBS_COMPLETED_ACK from
     * ECI acknowledgements, and the rest from wa statuses through the two maps or from
     * processDispatchEvent.
     */
    private enum CheckListItem implements ICheckListItem {
        UNLADEN_JOBS_PREDISPATCHED,
        UNLADEN_JOBS_DISPATCHED,
        UNLADEN_JOBS_INITIALIZED,
        UNLADEN_JOBS_SENT,
        UNLADEN_JOBS_ACCEPTED,
        UNLADEN_JOBS_ARRIVED,
        UNLADEN_JOBS_COMPLETED,
        LADEN_JOBS_DISPATCHED,
        LADEN_JOBS_INITIALIZED,
        LADEN_JOBS_SENT,
        LADEN_JOBS_ACCEPTED,
        LADEN_JOBS_ARRIVED,
        LADEN_JOBS_COMPLETED,
        FETCH_JOBS_DISPATCHED,
        FETCH_JOBS_INITIALIZED,
        FETCH_JOBS_SENT,
        FETCH_JOBS_ACCEPTED,
        FETCH_JOBS_LIFTED,
        FETCH_JOBS_COMPLETED,
        PUT_JOBS_DISPATCHED,
        PUT_JOBS_INITIALIZED,
        PUT_JOBS_SENT,
        PUT_JOBS_ACCEPTED,
        PUT_JOBS_LIFTED,
        PUT_JOBS_COMPLETED,
        PUT_JOBS_COMPLETED_ACK
    }

    /**
     * Same-block data files returned by the overridden data getters for the load and discharge
     * runs.
     */
    private static final String TEST_TWIN_LOAD_DATA_XML = "testdata/integration/twin/VesselTwinLoadSchedulerTestDataSameBlock.xml";
    private static final String TEST_TWIN_DISCHARGE_DATA_XML = "testdata/integration/twin/VesselTwinDischSchedulerTestDataSameBlock.xml";

    /**
     * Local metafield id under which checkForDispatchEvent stores a wa's wi gkeys on its value
     * object.
     */
    private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");
    /**
     * Upper bound in seconds passed to every checklist wait, five minutes each.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;
    /**
     * Keyed by (wa status, agv job type), giving the unladen or laden item for that status.
     */
    private static final MultiKeyMap AGV_JOB_STATUS_MAP = new MultiKeyMap();
    /**
     * Keyed by (role, che kind, wa status), giving the fetch or put item.
     */
    private static final MultiKeyMap QC_ASC_ROLE_KIND_STATUS_MAP = new MultiKeyMap();
    /**
     * Minutes added to the current time for wi estimated move times; being negative, it places
     * those times in the past.
     */
    private static final int EST_MOVE_TIME = -5;

    static {
        // INFO filters out this class's debug lines, including the skip message logged when the
        // ECI is not initialized.
        LOGGER.setLevel(Level.INFO);
        // Representing agv status for the unladen and laden carry jobs
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_RECEIVE, CheckListItem.UNLADEN_JOBS_DISPATCHED);
        // UNKNOWN maps to dispatched and SENDING to initialized, while SENT, ACCEPTED and
        // COMPLETED map to the items of the same name; the receive job types give unladen items
        // and the deliver types give laden items.
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_VSL_RECEIVE, CheckListItem.UNLADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_VSL_RECEIVE, CheckListItem.UNLADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, CheckListItem.UNLADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, CheckListItem.UNLADEN_JOBS_COMPLETED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_ROW_DELIVER, CheckListItem.LADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_ROW_DELIVER, CheckListItem.LADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_ROW_DELIVER, CheckListItem.LADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_ROW_DELIVER, CheckListItem.LADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_ROW_DELIVER, CheckListItem.LADEN_JOBS_COMPLETED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_ROW_RECEIVE, CheckListItem.UNLADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_ROW_RECEIVE, CheckListItem.UNLADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_ROW_RECEIVE, CheckListItem.UNLADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_ROW_RECEIVE, CheckListItem.UNLADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_ROW_RECEIVE, CheckListItem.UNLADEN_JOBS_COMPLETED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_DELIVER, CheckListItem.LADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_VSL_DELIVER, CheckListItem.LADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_VSL_DELIVER, CheckListItem.LADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_DELIVER, CheckListItem.LADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_VSL_DELIVER, CheckListItem.LADEN_JOBS_COMPLETED);

        // For ASC fetch and put jobs
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.UNKNOWN, CheckListItem.FETCH_JOBS_DISPATCHED);
        // The same status progression is repeated for ASC and QC in both roles, and there is no
        // entry for PENDING_DISPATCH, which only processDispatchEvent handles.
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.SENDING, CheckListItem.FETCH_JOBS_INITIALIZED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.SENT, CheckListItem.FETCH_JOBS_SENT);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.ACCEPTED, CheckListItem.FETCH_JOBS_ACCEPTED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.COMPLETED, CheckListItem.FETCH_JOBS_COMPLETED);

        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.UNKNOWN, CheckListItem.PUT_JOBS_DISPATCHED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.SENDING, CheckListItem.PUT_JOBS_INITIALIZED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.SENT, CheckListItem.PUT_JOBS_SENT);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.ACCEPTED, CheckListItem.PUT_JOBS_ACCEPTED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.COMPLETED, CheckListItem.PUT_JOBS_COMPLETED);
        // For QC fetch and put jobs
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.QC, WaStatusEnum.UNKNOWN, CheckListItem.FETCH_JOBS_DISPATCHED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.QC, WaStatusEnum.SENDING, CheckListItem.FETCH_JOBS_INITIALIZED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.QC, WaStatusEnum.SENT, CheckListItem.FETCH_JOBS_SENT);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.QC, WaStatusEnum.ACCEPTED, CheckListItem.FETCH_JOBS_ACCEPTED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.QC, WaStatusEnum.COMPLETED, CheckListItem.FETCH_JOBS_COMPLETED);

        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.QC, WaStatusEnum.UNKNOWN, CheckListItem.PUT_JOBS_DISPATCHED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.QC, WaStatusEnum.SENDING, CheckListItem.PUT_JOBS_INITIALIZED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.QC, WaStatusEnum.SENT, CheckListItem.PUT_JOBS_SENT);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.QC, WaStatusEnum.ACCEPTED, CheckListItem.PUT_JOBS_ACCEPTED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.QC, WaStatusEnum.COMPLETED, CheckListItem.PUT_JOBS_COMPLETED);

    }

    /**
     * Set by the reset methods and returned by getAhtPoolToSchedule.
     */
    private Serializable _agvPoolGkey;
    /**
     * Block gkeys from getAscBlocksToSchedule, filled by the reset methods and looped over by each
     * ASC solve round.
     */
    private Collection<Serializable> _blocksToSchedule;
    /**
     * Scope sent with every unit capture web service call.
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
    /**
     * Created in setUp; stays null when setUp returns early.
     */
    private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
}
