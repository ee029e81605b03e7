/*
 * Runs end-to-end twin-container vessel load and discharge scenarios in which the two containers
 * of a twin come from, or go to, different ASC yard blocks, and checks the resulting
 * work-assignment lifecycle against a checklist. Each test first rebuilds yard, CHE and
 * work-instruction data in a series of short Hibernate sessions. It then alternates AGV and
 * per-block ASC scheduler runs, CHE dispatcher runs, emulated QC AutoDB commands and unit-capture
 * web-service calls, blocking on checklist items between steps. Bus events arriving through the
 * Mule test component are mapped by evaluateEventChecklist and its helpers onto the per-entry
 * DispatchCheckList objects in the dispatch map, keyed by work-assignment gkeys recorded as
 * dispatch events arrive. The reset methods must run before a scenario, because they fill the data
 * list, dispatch map, AGV pool key and block list that every later step reads.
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
 * Integration test for twin move automation where the twin containers use different blocks.
 * Triggered by using the SA interface.
 */
@Ignore
public class TwinMoveDifferentBlocksSchedulerIntegrationSaTestSuite extends TwinMoveSchedulerIntegrationTestCase implements EventCallback {

    /**
     * Resource path handed to the base class through getTestTwinLoadDataXml; resetLoadTestData
     * later works from the _twinLoadList entries built from this data.
     */
    private static final String TEST_TWIN_LOAD_DATA_XML = "testdata/integration/twin/VesselTwinLoadSchedulerTestDataDiffBlock.xml";
    /**
     * Discharge counterpart of the load path, returned by getTestTwinDischargeDataXml and behind
     * the _twinDischargeList entries that resetDischargeTestData installs.
     */
    private static final String TEST_TWIN_DISCHARGE_DATA_XML = "testdata/integration/twin/VesselTwinDischSchedulerTestDataDiffBlock.xml";

    /**
     * Only forwards the test name; all per-run state is built in setUp and in the reset methods.
     */
    public TwinMoveDifferentBlocksSchedulerIntegrationSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Test Interface: SA
     * Scenario: Twin Load with the twin containers fetched from different blocks
     */
    public void fixmetestTwinLoadJobExecution() throws Exception {
        // Checked before any data is touched, because setUp can return early without creating the
        // AutoDB emulation helper that the QC command steps call.
        failIfNoAutoDbOrTeamsEci();
        // Must precede the scenario: it installs the load list as the data list and fills the
        // dispatch map, AGV pool key and block list that every later step reads.
        resetLoadTestData();
        _timer.reportInterval("Start Execution Timer", true);
        // The test component is switched on with this object as its event callback so that bus
        // events raised during the run are handed to this class. The finally block detaches and
        // deactivates it even when a wait or assertion throws, so a failed run does not leave the
        // callback attached.
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            runLoadScenario();
            // Blocks until every entry has its put-completed acknowledgement, then reconciles and
            // asserts the whole checklist.
            awaitResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Test Interface: SA
     * Scenario: Twin Discharge with the twin containers put into different blocks
     */
    public void fixmetestTwinDschJobExecution() throws Exception { //NOPMD
        failIfNoAutoDbOrTeamsEci();
        // Installs the discharge list and rebuilds the discharge data; runs after the ECI check
        // for the same reason as in the load test.
        resetDischargeTestData();
        _timer.reportInterval("Start Execution Timer", true);
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);
        try {
            // The discharge flow is driven from here; the same await-and-assert step closes it as
            // in the load test.
            runDispatchScenario();
            awaitResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    @Override
    protected void setUp() throws Exception {
        // When no candidate ECI adapter type is configured, a warning is logged and setup stops
        // before super.setUp; _autodbCommandEmulationHelper then stays null, which is why both
        // test methods call failIfNoAutoDbOrTeamsEci first.
        if (EciEmulationTestHelper.isEciAdapterTypesNotConfiguredWarningLogged(getCandidateEciAdapterTypes())) {
            return;
        }
        super.setUp();
        // The ESB configuration type comes from the ECI emulation context built by super.setUp, so
        // this lookup has to follow that call.
        EsbConfigurationTypeEnum esbConfigurationTypeEnum =
                getEciEmulationTestHelper().getEciEmulationContext().getEsbConfigurationTypeEnum();
        assertNotNull(esbConfigurationTypeEnum);
        // Built once per setUp with the configuration type and the adapter id; insertQcLoadCommand
        // and insertQcDschCommand both emit their QC commands through it.
        _autodbCommandEmulationHelper = new AutoDbCommandEmulationHelper(esbConfigurationTypeEnum, getEciAdapterId());
    }

    @Override
    @NotNull
    protected String getTestTwinLoadDataXml() {
        // Returns the constant path; the @NotNull contract holds because the value is a non-null
        // literal.
        return TEST_TWIN_LOAD_DATA_XML;
    }

    @Override
    @NotNull
    protected String getTestTwinDischargeDataXml() {
        // Returns the constant discharge path, non-null for the same reason.
        return TEST_TWIN_DISCHARGE_DATA_XML;
    }

    /**
     * The load work queues are deactivated during reset by assignAgvPoolToPow, so they are
     * activated here before the schedulers run; the dispatch map is reported after the flow
     * finishes.
     */
    private void runLoadScenario() throws Exception {
        activateVesselLoadMoves();
        executeVesselLoad();
        reportDispatchMap();
    }

    /**
     * Same order as the load scenario, with the discharge work queues activated before the
     * discharge flow.
     */
    private void runDispatchScenario() throws Exception { //NOPMD
        activateVesselDischargeMoves();
        executeVesselDischarge();
        reportDispatchMap();
    }

    /**
     * Drives the load flow: the AGV is scheduled and dispatched to the ship-side pickup, then two
     * ASC rounds each solve every block, wait until the solved interchange time, dispatch and wait
     * for the ASC fetch to complete. The AGV laden trip, the QC load command and the QC unit
     * capture then finish the job. Each wait is capped by MAX_TESTCOMPLETION_TIME_SECS, and each
     * step relies on the state confirmed by the wait before it.
     */
    private void executeVesselLoad() throws Exception {
        // Trigger AGV scheduler (1st time)
        runBasicAgvScheduler();

        // Verify the AGV discharge and unit1_load job are assigned. These are the initial jobs
        checkPendingWorkAssignmentsForAgvs();

        // Trigger Che Dispatcher
        runCheDispatcher();

        // Verify the AGV unit1_load job is now active
        checkActiveWorkAssignmentsForAgvs();

        // Wait for reading of UNLADEN_JOBS_ARRIVED
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger ASC Solve for each block to schedule
        // Here we only trigger, we dont decide
        Date interchangeTime = null;
        // Every block in _blocksToSchedule is solved, but only the first result with a non-null
        // model sets interchangeTime; later blocks are still scheduled yet never change the wait.
        // The completion event is cast to AscSolveCompletionEvent, and the move at index 1 of the
        // result's move list supplies the transport interchange time.
        for (Serializable blockGkey : _blocksToSchedule) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            //The first move is FETCH, the 2nd move is PUT.
            //First ASC move takes the 2nd interchange
            if (interchangeTime == null) {
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // Trigger Che Dispatcher.
        // We need to delay here ten seconds since the AGV jobs and the ASC jobs should be updated at the same time
        long delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) -
                ArgoUtils.timeNowMillis();
        // delta is the time left until the interchange in milliseconds, or about zero when no
        // solve produced a model. Long division truncates toward zero, so 45,900 ms gives 45 and a
        // sleep of 55 with the ten-second margin. A delta under one second, or one already in the
        // past, gives zero or less and skips the sleep.
        int sleepSecs = new Long(delta / 1000).intValue();
        LOGGER.info("First ASC move scheduled to interchange at " + interchangeTime +
                " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        if (sleepSecs > 0) {
            sleep(sleepSecs + 10);
        }
        // Dispatching only after the wait lets the AGV and ASC work assignments be updated in the
        // same dispatcher pass.
        runCheDispatcher();

        // Verify the ASC has been assigned FETCH jobs. We wont continuously check since the ASC and AGV
        // jobs all occur at the same time
        checkWorkAssignmentsForAscs(CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);

        // Wait for reading of FETCH_JOBS_COMPLETED
        waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Reset UNLADEN_JOBS_ARRIVED and wait for it again. This is to trigger that we are interested in the
        // discharge move for this job
        resetCheckListItem(CheckListItem.UNLADEN_JOBS_ARRIVED);
        // UNLADEN_JOBS_COMPLETED is cleared together with ARRIVED, so the later wait on it can
        // only be satisfied by a mark made after this point.
        resetCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED);
        // This dispatcher pass is what lets UNLADEN_JOBS_ARRIVED be marked again after the reset
        // just above.
        runCheDispatcher();
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger ASC Solve again for the 2nd Vessel jobs
        // Here we only trigger, we dont decide
        interchangeTime = null;
        // Second ASC round: interchangeTime was set back to null just before this loop, so this
        // round's first non-null solve result alone sets the wait.
        for (Serializable blockGkey : _blocksToSchedule) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            //The first move is FETCH, the 2nd move is PUT.
            //First ASC move takes the 2nd interchange
            if (interchangeTime == null) {
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // Trigger Che Dispatcher again.
        // We need to delay here ten seconds since the AGV jobs and the ASC jobs should be updated at the same time
        delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) -
                ArgoUtils.timeNowMillis();
        // Same truncating conversion as the first round; for example, 9,999 ms gives 9 and a sleep
        // of 19.
        sleepSecs = new Long(delta / 1000).intValue();
        LOGGER.info("Second ASC move scheduled to interchange at " + interchangeTime +
                " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        if (sleepSecs > 0) {
            sleep(sleepSecs + 10);
        }
        runCheDispatcher();

        // Verify the ASC has been assigned FETCH jobs. We wont continuously check since the ASC and AGV
        // jobs all occur at the same time
        checkWorkAssignmentsForAscs(CheRole.FETCH, WaMovePurposeEnum.TRANSFER_OUT);

        // Wait for reading of FETCH_JOBS_COMPLETED
        waitForCheckListItem(CheckListItem.FETCH_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Wait for reading of UNLADEN_JOBS_COMPLETED for the 2nd Vessel Container
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger Che Dispatcher and wait for reading of LADEN_JOBS_SENT and LADEN_JOBS_ARRIVED
        runCheDispatcher();
        // The laden AGV must have been sent and have arrived before the QC load command is
        // emulated, since that command carries the AGV positions of the containers.
        waitForCheckListItem(CheckListItem.LADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger the QC AUTODB eci commands
        // The put che name is the same
        insertQcLoadCommand();

        // Wait for reading of PUT_JOBS_ACCEPTED
        waitForCheckListItem(CheckListItem.PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger the QC unit capture
        // The put che name is the same
        sleep(2);
        // Runs only after PUT_JOBS_ACCEPTED and a two-second pause, so the capture reaches QC work
        // that has already been accepted.
        triggerLoadUnitCapture();

        // Wait for AGV reading of LADEN_JOBS_COMPLETED
        waitForCheckListItem(CheckListItem.LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
    }

    /**
     * Drives the discharge flow: the QC fetch is emulated and captured first, the AGV then carries
     * the twin to the yard, and two ASC rounds each solve every block, wait until the interchange
     * time and dispatch the PUT jobs. Unlike the load flow, the wait before dispatching adds no
     * ten-second margin.
     */
    private void executeVesselDischarge() throws Exception {  //NOPMD
        // Trigger AGV scheduler (1st time)
        runBasicAgvScheduler();

        // Verify the pending AGV jobs. These are the initial jobs
        checkPendingWorkAssignmentsForAgvs();

        // Trigger Che Dispatcher
        runCheDispatcher();

        // Verify the active AGV jobs
        checkActiveWorkAssignmentsForAgvs();

        // Wait for reading of UNLADEN_JOBS_INITIALIZED
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_INITIALIZED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger the QC AUTODB eci commands for the fetch che
        insertQcDschCommand();

        // Wait for reading of UNLADEN_JOBS_ARRIVED
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger the QC unit capture
        sleep(2);
        // The capture follows UNLADEN_JOBS_ARRIVED and a two-second pause, and
        // UNLADEN_JOBS_COMPLETED is awaited next.
        triggerDschUnitCapture();

        // Wait for AGV reading of UNLADEN_JOBS_COMPLETED
        waitForCheckListItem(CheckListItem.UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger Che Dispatcher
        runCheDispatcher();

        // Wait for reading of LADEN_JOBS_ARRIVED
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger ASC Solve for each block to schedule
        // Here we only trigger, we dont decide
        Date interchangeTime = null;
        // As in the load flow, only the first block's solve with a non-null model fixes
        // interchangeTime.
        for (Serializable blockGkey : _blocksToSchedule) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            //First ASC move takes the 2nd interchange
            if (interchangeTime == null) {
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // Trigger Che Dispatcher once the interchange time is reached
        long delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) -
                ArgoUtils.timeNowMillis();
        // Truncating conversion without the extra ten seconds: 30,400 ms gives a sleep of 30, and
        // a delta of zero or less dispatches at once.
        int sleepSecs = new Long(delta / 1000).intValue();
        LOGGER.info("First ASC move scheduled to interchange at " + interchangeTime +
                " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        if (sleepSecs > 0) {
            sleep(sleepSecs);
        }
        // The dispatcher pass after the wait is meant to hand the ASCs their TRANSFER_IN put jobs,
        // which the next call logs.
        runCheDispatcher();

        // Verify the ASC has been assigned PUT jobs. We wont continuously check since the ASC and AGV
        // jobs all occur at the same time
        checkWorkAssignmentsForAscs(CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);

        // Verify the ASC PUT jobs completed
        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Reset LADEN_JOBS_ARRIVED and wait for it again. This is to trigger that we are interested in the
        // put move for this job
        resetCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED);
        // LADEN_JOBS_COMPLETED is cleared along with ARRIVED, so the final wait on it can only
        // pass on a mark made after this reset.
        resetCheckListItem(CheckListItem.LADEN_JOBS_COMPLETED);
        runCheDispatcher();
        waitForCheckListItem(CheckListItem.LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trigger ASC Solve again for the 2nd VESSEL jobs
        // Here we only trigger, we dont decide
        interchangeTime = null;
        // Second solve round for the remaining container; interchangeTime was cleared just before
        // the loop.
        for (Serializable blockGkey : _blocksToSchedule) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            //First ASC move takes the 2nd interchange
            if (interchangeTime == null) {
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }

        // Trigger Che Dispatcher again once the interchange time is reached
        delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) -
                ArgoUtils.timeNowMillis();
        // Same conversion as the first discharge round, again without a margin.
        sleepSecs = new Long(delta / 1000).intValue();
        LOGGER.info("Second ASC move scheduled to interchange at " + interchangeTime +
                " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        if (sleepSecs > 0) {
            sleep(sleepSecs);
        }
        runCheDispatcher();

        // Verify the ASC has been assigned PUT jobs. We wont continuously check since the ASC and AGV
        // jobs all occur at the same time
        checkWorkAssignmentsForAscs(CheRole.PUT, WaMovePurposeEnum.TRANSFER_IN);

        // Verify the ASC PUT jobs completed
        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // The AGV laden completion and the put-completed acknowledgement are awaited before
        // control returns to awaitResults.
        waitForCheckListItem(CheckListItem.LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(CheckListItem.PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
    }

    /**
     * For each discharge entry, emits one QC AutoDB command per container on the fetch CHE, which
     * is the QC in discharge and is asserted to be the same for both containers during seeding.
     * The unit id is passed as null, and the positions are the origin and the main-trolley
     * position of each container.
     */
    private void insertQcDschCommand() {
        for (BaseCntrMoveTestData data : getDataList()) {
            if (!(data instanceof BasicVesselTwinDschJobTestData)) {
                continue;
            }
            BaseTwinCntrMoveTestData twinDischData = (BaseTwinCntrMoveTestData) data;
            LOGGER.info("triggering workflow for " + twinDischData.getOrigin1QcRefId() +
                    " at " + twinDischData.getPutChe1Name());
            // The arguments come from container 1: fetch CHE, QC reference and transaction ids,
            // origin and main-trolley positions and container length. The call below uses the
            // matching container 2 values.
            _autodbCommandEmulationHelper.emulateQcCommandInsert(twinDischData.getFetchChe1Name(), twinDischData.getOrigin1QcRefId(), twinDischData.getOrigin1QcTransId(),
                    null, twinDischData.getAutoDbPos1Origin(), twinDischData.getAutoDbPosOrigin1QcMainTrolley(),
                    twinDischData.getContainer1Length(), null);
            LOGGER.info("triggering workflow for " + twinDischData.getOrigin2QcRefId() +
                    " at " + twinDischData.getPutChe2Name());
            _autodbCommandEmulationHelper.emulateQcCommandInsert(twinDischData.getFetchChe2Name(), twinDischData.getOrigin2QcRefId(), twinDischData.getOrigin2QcTransId(),
                    null, twinDischData.getAutoDbPos2Origin(), twinDischData.getAutoDbPosOrigin2QcMainTrolley(),
                    twinDischData.getContainer2Length(), null);
        }
    }

    /**
     * For each load entry, emits one QC command per container on the put CHE (the shared QC), this
     * time passing each unit id with its AGV position and its portal-trolley destination position.
     */
    private void insertQcLoadCommand() {
        for (BaseCntrMoveTestData data : getDataList()) {
            if (!(data instanceof BasicVesselTwinLoadJobTestData)) {
                continue;
            }
            BaseTwinCntrMoveTestData twinLoadData = (BaseTwinCntrMoveTestData) data;
            LOGGER.info("triggering workflow for " + twinLoadData.getDest1QcRefId() +
                    " at " + twinLoadData.getPutChe1Name());
            // Container 1's unit id and AGV position tie this command to the unit delivered by the
            // laden AGV; container 2 follows with its own values.
            _autodbCommandEmulationHelper.emulateQcCommandInsert(twinLoadData.getPutChe1Name(), twinLoadData.getDest1QcRefId(), twinLoadData.getDest1QcTransId(),
                    twinLoadData.getUnit1Id(), twinLoadData.getAutoDbPos1Agv(), twinLoadData.getAutoDbPosDest1QcPortalTrolley(),
                    twinLoadData.getContainer1Length(), null);
            LOGGER.info("triggering workflow for " + twinLoadData.getDest2QcRefId() +
                    " at " + twinLoadData.getPutChe2Name());
            _autodbCommandEmulationHelper.emulateQcCommandInsert(twinLoadData.getPutChe2Name(), twinLoadData.getDest2QcRefId(), twinLoadData.getDest2QcTransId(),
                    twinLoadData.getUnit2Id(), twinLoadData.getAutoDbPos2Agv(), twinLoadData.getAutoDbPosDest2QcPortalTrolley(),
                    twinLoadData.getContainer2Length(), null);
        }
    }

    /**
     * Issues a unit capture for each container of every discharge entry, using the origin CV, QC
     * reference and transaction ids and the fetch CHE of that container.
     */
    private void triggerDschUnitCapture() throws Exception {
        for (BaseCntrMoveTestData data : getDataList()) {
            if (!(data instanceof BasicVesselTwinDschJobTestData)) {
                continue;
            }
            BasicVesselTwinDschJobTestData twinDischData = (BasicVesselTwinDschJobTestData) data;
            // Trigger the QC unit capture for twin container :1
            triggerUnitCapture(twinDischData.getOrigin1CvId(), twinDischData.getOrigin1QcRefId(), twinDischData.getOrigin1QcTransId(),
                    twinDischData.getFetchChe1Name(), twinDischData.getUnit1Id());
            // Trigger the QC unit capture for twin container :2
            triggerUnitCapture(twinDischData.getOrigin2CvId(), twinDischData.getOrigin2QcRefId(), twinDischData.getOrigin2QcTransId(),
                    twinDischData.getFetchChe2Name(), twinDischData.getUnit2Id());
        }
    }

    /**
     * Load counterpart: each container is captured against its destination CV and its put CHE,
     * which is the QC in a load.
     */
    private void triggerLoadUnitCapture() throws Exception {
        for (BaseCntrMoveTestData data : getDataList()) {
            if (!(data instanceof BasicVesselTwinLoadJobTestData)) {
                continue;
            }
            BasicVesselTwinLoadJobTestData twinLoadData = (BasicVesselTwinLoadJobTestData) data;
            // Trigger the QC unit capture for twin container :1
            triggerUnitCapture(twinLoadData.getDest1CvId(), twinLoadData.getDest1QcRefId(), twinLoadData.getDest1QcTransId(),
                    twinLoadData.getPutChe1Name(), twinLoadData.getUnit1Id());
            // Trigger the QC unit capture for twin container :2
            triggerUnitCapture(twinLoadData.getDest2CvId(), twinLoadData.getDest2QcRefId(), twinLoadData.getDest2QcTransId(),
                    twinLoadData.getPutChe2Name(), twinLoadData.getUnit2Id());
        }
    }

    /**
     * Sends one unit-capture request through the CAS web-service helper and verifies it, using an
     * admin user context and the fixed scope coordinates held by this class.
     */
    private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId,
                                    String inCheName, String inUnitId) throws IOException {
        LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);
        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        String unitCaptureOperation = "Identify";
        // The operation name "Identify" is passed in two argument positions. String.valueOf on a
        // null Long yields the text "null" rather than throwing.
        CasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId),
                inCheName, unitCaptureOperation, inUnitId, null, adminUserContext, _scopeCoordinatesWSType, unitCaptureOperation);
    }

    /**
     * Waits for the acknowledgement first, then detaches the callback so that no further events
     * change the checklists while they are reconciled and asserted. The test method's finally
     * block removes the callback a second time.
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
     * Rebuilds discharge data in separate Hibernate sessions: purge moves, AGVs and the yard path
     * model; reseed; initialise units; set move times and twin flags; lay out the yard; then build
     * checklists, the AGV pool key and the block list. Later phases read what earlier ones wrote,
     * so the order matters.
     */
    private void resetDischargeTestData() throws BizViolation {
        // initialize shared field
        this.getDataList().clear();
        this.setDataList(_twinDischargeList);
        // Purging within one session removes the previous run's moves and history, AGVs and yard
        // path model before anything is recreated.
        startHibernateAtYard1111();
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        // test purge.
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        YardTestUtils.purgeYardPathModel(model);
        endHibernate();

        // test re-setup
        startHibernateAtYard1111();
        // false selects the discharge branch of populateSeedData, which registers QC data for the
        // fetch CHE and ASC blocks for the destinations.
        TestDataCreator testDataCreator = populateSeedData(false);
        Collection<Object> cvIds = new HashSet<Object>();
        // Each distinct, non-blank origin-1 CV id gets a vessel class with a bin model exactly
        // once, with a flush after each setup; for example, three entries on the same CV give a
        // single setup.
        for (BasicVesselTwinDschJobTestData twinDschData : _twinDischargeList) {
            String cvId = twinDschData.getOrigin1CvId();
            if (!StringUtils.isBlank(cvId) && !cvIds.contains(cvId)) {
                cvIds.add(cvId);
                ControlTestUtils.setUpVesselClassWithBinModel(cvId);
                this._hibernateApi.flush();
            }
        }
        // The creator's CHE name-to-gkey map is read only after resetTestData, and
        // populateCheGkeysIfNeeded copies those gkeys into the entries.
        testDataCreator.resetTestData();
        populateCheGkeysIfNeeded(testDataCreator.getCheNameGkeyMap());
        endHibernate();
        startHibernateAtYard1111();
        // Units are initialised in a session of their own, after the reseed session has ended.
        for (BaseCntrMoveTestData twinMoveData : getDataList()) {
            twinMoveData.initUnits();
        }
        endHibernate();

        // test update. reset modified fields.
        startHibernateAtYard1111();
        // Estimated move times and twin flags are each written in their own session, before the
        // yard layout.
        updateWiEstimatedMoveTime();
        endHibernate();

        startHibernateAtYard1111();
        updateWiTwinIntentedFlag();
        endHibernate();

        startHibernateAtYard1111();
        ControlTestUtils.layoutYardWithBollards();
        endHibernate();

        startHibernateAtYard1111();
        // Each entry gets a fresh DispatchCheckList; evaluateEventChecklist and its helpers fetch
        // it by entry and fill in work-assignment keys and marks as events arrive.
        for (BaseCntrMoveTestData twinMoveData : getDataList()) {
            getDispatchMap().put(twinMoveData, new DispatchCheckList());
        }
        // The pool of the first entry's carry CHE becomes the AGV pool to schedule, and
        // getAhtPoolToSchedule returns it; the data list must not be empty here.
        ChePool pool = _twinDischargeList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        assignAgvPoolToPow();
        // Block gkeys are computed from the entries' origin and destination block names; the
        // assertion stops the test if none was found.
        _blocksToSchedule = getAscBlocksToSchedule();
        assertTrue(!_blocksToSchedule.isEmpty());
        // Existing ASC moves are deleted so that the solver starts from the moves of this run
        // only.
        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();
        endHibernate();
        // The checklist is reset last, after every data session has ended.
        resetCheckList();
    }

    /**
     * Load counterpart of resetDischargeTestData, with the same sessions in the same order; it
     * differs in the list installed, the seed branch and the CV id used for vessel classes.
     */
    private void resetLoadTestData() throws BizViolation {
        // re-read test data and reset shared fields
        getDataList().clear();
        setDataList(_twinLoadList);
        startHibernateAtYard1111();
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());

        // test purge.
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAgvs();
        YardTestUtils.purgeYardPathModel(model);
        endHibernate();

        // test re-setup
        startHibernateAtYard1111();
        // true selects the load branch of populateSeedData, which registers ASC blocks for the
        // fetch CHEs and QC data for the put CHE.
        TestDataCreator testDataCreator = populateSeedData(true);
        Collection<Object> cvIds = new HashSet<Object>();
        // Vessel classes are keyed here by the destination-1 CV id, since a load ends on the
        // vessel; each distinct non-blank id is set up once.
        for (BasicVesselTwinLoadJobTestData twinDschData : _twinLoadList) {
            String cvId = twinDschData.getDest1CvId();
            if (!StringUtils.isBlank(cvId) && !cvIds.contains(cvId)) {
                cvIds.add(cvId);
                ControlTestUtils.setUpVesselClassWithBinModel(cvId);
                this._hibernateApi.flush();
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

        // test update. reset modified fields.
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
        // As in discharge, the first load entry's carry-CHE pool becomes the AGV pool key.
        ChePool pool = _twinLoadList.get(0).getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
        assignAgvPoolToPow();
        _blocksToSchedule = getAscBlocksToSchedule();
        assertTrue(!_blocksToSchedule.isEmpty());
        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();
        endHibernate();
        resetCheckList();
    }

    /**
     * Collects the seed set for TestDataCreator: distinct AGV names from every entry's carry CHE,
     * then either load or discharge ASC block and QC data. An entry is added only when contains
     * finds no equal one already present.
     */
    private TestDataCreator populateSeedData(boolean inIsLoad) {
        TestDataCreator testDataCreator = new TestDataCreator();
        for (BaseCntrMoveTestData twinMoveData : getDataList()) {
            // An AGV shared by several entries is added once; for example, two entries on the same
            // carry CHE give one AGV name.
            if (!testDataCreator.getAgvCheNames().contains(twinMoveData.getCarryCheName())) {
                testDataCreator.getAgvCheNames().add(twinMoveData.getCarryCheName());
            }
        }
        if (inIsLoad) {
            // In a load both containers are fetched from yard blocks, so each origin block is
            // registered with that container's fetch CHE as its ASC; two different blocks give two
            // entries.
            for (BasicVesselTwinLoadJobTestData loadData : _twinLoadList) {
                AscBlockData ascBlockData = new AscBlockData(loadData.getOrigin1AscBlockName(),
                        loadData.getOrigin1AscBlockTzName(), null, loadData.getFetchChe1Name());
                if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                    testDataCreator.getAscBlocks().add(ascBlockData);
                }
                ascBlockData = new AscBlockData(loadData.getOrigin2AscBlockName(), loadData.getOrigin2AscBlockTzName(),
                        null, loadData.getFetchChe2Name());
                if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                    testDataCreator.getAscBlocks().add(ascBlockData);
                }
                // Twin load requires one QC for both containers; the assertion fails with both
                // names when they differ, and the QC is then registered with the destination-1
                // transfer point.
                assertTrue("The put ches, that is QC, for twin load are different. "
                                + "First put che name [" + loadData.getPutChe1Name() + "] "
                                + "Second put che name [" + loadData.getPutChe2Name() + "]",
                        loadData.getPutChe1Name().equals(loadData.getPutChe2Name()));
                QcData qcData = new QcData(loadData.getPutChe1Name(), loadData.getDest1QcTp());
                if (!testDataCreator.getQcData().contains(qcData)) {
                    testDataCreator.getQcData().add(qcData);
                }
            }
        }
        else {
            for (BasicVesselTwinDschJobTestData dschData : _twinDischargeList) {
                // Twin discharge requires one QC fetching both containers; the QC is registered
                // with the origin-1 transfer point.
                assertTrue("The fetch ches, that is QC, for twin discharge are different. "
                                + "First fetch che name [" + dschData.getFetchChe1Name() + "] "
                                + "Second fetch che name [" + dschData.getFetchChe2Name() + "]",
                        dschData.getFetchChe1Name().equals(dschData.getFetchChe2Name()));
                QcData qcData = new QcData(dschData.getFetchChe1Name(), dschData.getOrigin1QcTp());
                if (!testDataCreator.getQcData().contains(qcData)) {
                    testDataCreator.getQcData().add(qcData);
                }
                // In discharge the destinations are yard blocks, so each destination block is
                // registered with that container's put CHE as its ASC.
                AscBlockData ascBlockData = new AscBlockData(dschData.getDest1AscBlockName(),
                        dschData.getDest1AscBlockTzName(), null, dschData.getPutChe1Name());
                if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                    testDataCreator.getAscBlocks().add(ascBlockData);
                }
                ascBlockData = new AscBlockData(dschData.getDest2AscBlockName(), dschData.getDest2AscBlockTzName(),
                        null, dschData.getPutChe2Name());
                if (!testDataCreator.getAscBlocks().contains(ascBlockData)) {
                    testDataCreator.getAscBlocks().add(ascBlockData);
                }
            }
        }
        return testDataCreator;
    }

    /**
     * Copies CHE gkeys from the name map into every entry. Blank fetch or put names are skipped
     * and keep their current gkey; the carry CHE gkey is set without a blank check, so a missing
     * name stores null.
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
     * Gives every entry's point-of-work the pool of the first entry's carry CHE and deactivates
     * carry-WI-1's work queue, which activateVesselLoadMoves or activateVesselDischargeMoves later
     * re-enables. A YARD point-of-work with the same pool is then found or created.
     */
    private void assignAgvPoolToPow() {
        ChePool agvPool = getDataList().get(0).getCarryChe().getChePool();
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            WorkQueue workQueue = twinMoveData.getCarryWi1().getWiWorkQueue();
            workQueue.setActive(false);
            PointOfWork pow = workQueue.getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            // The dispatch mode is set only on the point-of-work reached through carry WI 2; the
            // WI 1 point-of-work gets the pool alone.
            pow = twinMoveData.getCarryWi2().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
        ControlTestUtils.findOrCreatePow("YARD", getDataList().get(0).getCarryChe().getChePool());
    }

    /**
     * Supplies this class's checklist items to the base class.
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return CheckListItem.values();
    }

    /**
     * Maps one bus event onto the checklists: unrelated events are dropped, dispatch events record
     * work-assignment keys, status changes, move stages and CHE job-step states mark items, and
     * acknowledgements mark put completion. markEventReceived takes a key followed by the unladen,
     * fetch, laden and put items, with null for any not to mark.
     */
    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        BaseBusEvent inEvent = (BaseBusEvent) inMessage.getPayload();
        // Logged at debug level, which the static block's INFO level suppresses unless the level
        // is changed.
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        if (!isEventOfInterest(inEvent)) {
            return;
        }
        ValueObject wiVao = getWiVaoIfEventForWorkInstruction(inEvent);
        Serializable cheActiveWaKey = null;
        // An event counts as a CHE event when it carries a job-step state. A CHE event whose
        // active work assignment cannot be found, or whose lookup reports an error, ends
        // processing here, so none of the later checks see it.
        boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) !=  null;
        if (isEventForChe) {
            MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector, inEvent.getEntityPrimaryKey());
            if (messageCollector.hasError() || cheActiveWaKey == null) {
                return;
            }
        }

        // Runs before the status handling so that keys recorded from dispatch events already sit
        // in the checklists when the lookups below match on them.
        checkForDispatchEvent(inEvent);

        WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        // The work assignment is re-read with move purpose, job type, CHE gkey and CHE kind, the
        // fields the two lookup helpers need; a null result skips all status-based marking.
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), "WorkAssignment", inEvent.getEntityPrimaryKey(),
                new String[]{ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(), ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                        ControlCompoundField.WA_CHE_GKEY.getQualifiedId(), ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});
        if (waVao != null) {
            // check unladen and laden job event
            CheckListItem[] unladenAndLadenJobEvents = checkUnladenAndLadenJobEvents(statusChange, waVao);
            // check fetch and put job event
            CheckListItem[] fetchAndPutJobEvents = checkFetchAndPutJobEvents(statusChange, waVao);
            // Only SENDING, SENT, ACCEPTED and COMPLETED mark items here; PENDING_DISPATCH and
            // UNKNOWN are handled by checkForDispatchEvent. Either slot of each pair may be null,
            // and then nothing is marked for it.
            if (WaStatusEnum.SENDING.equals(statusChange)) {
                markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0],
                        unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);
            } else if (WaStatusEnum.SENT.equals(statusChange)) {
                markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0],
                        unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);
            } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
                markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0],
                        unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);
            } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
                markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchAndPutJobEvents[0],
                        unladenAndLadenJobEvents[1], fetchAndPutJobEvents[1]);
            }
        }

        // carry underway: mark both fetch and put as lifted
        if (wiVao != null && (WiMoveStageEnum.CARRY_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)))) {
            // CARRY_UNDERWAY marks both fetch and put as lifted against the work assignment stored
            // on the work instruction.
            markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null,
                    CheckListItem.FETCH_JOBS_LIFTED, null, CheckListItem.PUT_JOBS_LIFTED);
        }

        // fetch underway: mark fetch as lifted
        if (wiVao != null && (WiMoveStageEnum.FETCH_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)))) {
            // FETCH_UNDERWAY marks only the fetch side as lifted.
            markEventReceived((Serializable) wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null,
                    CheckListItem.FETCH_JOBS_LIFTED, null, null);
        }

        // PUT_UNDERWAY marks only the put side as lifted.
        if ( wiVao != null && (WiMoveStageEnum.PUT_UNDERWAY.equals(wiVao.getFieldValue(MovesField.WI_MOVE_STAGE)))) {
            markEventReceived((Serializable)wiVao.getFieldValue(MovesField.WI_CHE_WORK_ASSIGNMENT), null,
                    null, null, CheckListItem.PUT_JOBS_LIFTED);
        }

        // Job-step states map to arrival marks on the CHE's active work assignment:
        // at-ship-to-collect and at-row-to-collect mark UNLADEN_JOBS_ARRIVED, and the two drop
        // states mark LADEN_JOBS_ARRIVED.
        if (cheActiveWaKey != null) {
            if (CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(cheActiveWaKey, CheckListItem.UNLADEN_JOBS_ARRIVED, null, null, null);
            } else if (CheJobStepStateEnum.ATROWTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(cheActiveWaKey, null, null,
                        CheckListItem.LADEN_JOBS_ARRIVED, null);
            } else if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(cheActiveWaKey, null, null,
                        CheckListItem.LADEN_JOBS_ARRIVED, null);
            } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(cheActiveWaKey, CheckListItem.UNLADEN_JOBS_ARRIVED, null, null, null);
            }
        }
        // Runs for every event that got this far, independent of the checks above.
        checkForPutJobsCompletedAck(inEvent);
    }

    /**
     * Marks PUT_JOBS_COMPLETED_ACK for an ECS-update acknowledgement whose inner ECI event type is
     * an ASC or QC order completion. The entry whose PUT key equals the event's primary key is
     * marked, and the global item is marked once all entries carry it.
     */
    private void checkForPutJobsCompletedAck(BaseBusEvent inEvent) {
        Serializable primaryKey = inEvent.getEntityPrimaryKey();
        if (primaryKey == null) {
            return;
        }
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType()) &&
                ((BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) ||
                        (BusEventTypeEnum.ECI_QC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))))) {
            CheRole role = CheRole.PUT;
            ICheckListItem item = CheckListItem.PUT_JOBS_COMPLETED_ACK;
            boolean needCheckJobs = false;
            for (BaseCntrMoveTestData data : getDataList()) {
                DispatchCheckList checklist = getDispatchMap().get(data);
                // Each entry is marked at most once; with two entries the first acknowledgement
                // marks one and leaves the global item unset, and the second completes it.
                if (primaryKey.equals(checklist.getWaKey(role)) && !checklist.isMarked(role, item)) {
                    checklist.markItem(role, item);
                    needCheckJobs = true;
                }
                LOGGER.info("JobEvent: Item State[key=" + checklist.getWaKey(role) + " role=" + role + " item=" + item + " value=" + checklist.isMarked(role, item) + "]");
            }
            // itemMarkedForAllJobs is consulted only when this event marked something new, so
            // repeated acknowledgements do not re-mark the global item.
            if (needCheckJobs && itemMarkedForAllJobs(role, item)) {
                markCheckListItem(item);
            }
        }
    }

    /**
     * Lifecycle milestones per role: unladen and laden AGV trips, and ASC or QC fetch and put
     * jobs, each running from dispatched through completed, with lifted and acknowledgement steps
     * on the crane side. The static maps and evaluateEventChecklist choose among these, and the
     * scenario methods wait on them.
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
     * An event is of interest when it concerns a work assignment with status PENDING_DISPATCH or
     * UNKNOWN, a work assignment whose key an entry has already recorded, an entry's carry CHE, or
     * one of an entry's units. The first match returns true.
     */
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
        boolean isOfInterest = false;
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            DispatchCheckList dispatchCheckList = getDispatchMap().get(twinMoveData);
            // isOfInterest is not cleared between entries, but any true value has already
            // returned, so each later entry starts from false.
            if ("WorkAssignment".equals(inEvent.getPrimaryEntityName())) {
                // Return events that are WorkAssignment.
                if (WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) ||
                        WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    isOfInterest = true;
                }
                if (!isOfInterest) {
                    Serializable waGkey = inEvent.getEntityPrimaryKey();
                    // A null primary key is never of interest here; note that an entry's
                    // placeholder keys also take part in these comparisons.
                    isOfInterest = waGkey != null &&
                            (waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) ||
                                    waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT)));
                }
            } else if ("Che".equals(inEvent.getPrimaryEntityName())) {
                // For CHE events only the carry CHE is matched; ASC and QC CHE events fall through
                // to the unit check.
                isOfInterest = data.getCarryCheGkey().equals(inEvent.getEntityPrimaryKey());
            }
            // isEventForTestUnit is also tried with each entry's two unit gkeys, so unit events
            // are kept whatever their entity type.
            if (isOfInterest || isEventForTestUnit(inEvent, twinMoveData.getUyv1Gkey(), twinMoveData.getUyv2Gkey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the distinct block names of every entry to block gkeys in the STOWAGE_CONTAINERS
     * bin context, in the order origin 1, destination 1, origin 2, destination 2. For example,
     * origins "X" and "Y" give two gkeys, while "X" for both gives one.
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
                // Null names are skipped; a name that resolves to no bin would make getAbnGkey
                // fail, ending the reset.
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
        // Holds the pool key set during reset, so it is null until a reset method has run.
        return _agvPoolGkey;
    }

    /**
     * Logs the first pending work assignment of each entry's carry CHE, or an unassigned line,
     * without asserting.
     */
    private void checkPendingWorkAssignmentsForAgvs() throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            Che che = data.getCarryChe();
            List<WorkAssignment> was = getControlFinder().findPendingWAsForChe(che);
            if (was == null || was.isEmpty()) {
                // We dont expect an assignment, Just log
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName()));
            } else {
                WorkAssignment wa = was.get(0);
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                    wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(),
                    wa.getWorkassignmentMovePurposeEnum().getKey(), che, che.getCheShortName()));
            }

        }
        endHibernate();
    }

    /**
     * Logs each carry CHE's active work assignment with its first work instruction. With no
     * assignment it logs carry-WI-1's previous instruction, and with no instructions it logs NONE;
     * nothing is asserted.
     */
    private void checkActiveWorkAssignmentsForAgvs() throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            Che che = twinMoveData.getCarryChe();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che);
            if (wa == null) {
                // We dont expect an assignment, Just log
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                    "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName(), twinMoveData.getCarryWi1().getPreviousWorkInstruction().describeWi(), twinMoveData.getCarryWi1().getWiUfv().getPrimaryEqId()));

            } else {
                List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
                if (wis == null || wis.isEmpty()) {
                    // No work instructions, Just log
                    LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                        wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), che, che.getCheShortName(), "NONE", "NONE"));

                } else {
                    LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                        wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), che, che.getCheShortName(), wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
                }
            }
        }
        endHibernate();
    }

    /**
     * Logs the active work assignment with the given move purpose for each entry's first fetch CHE
     * (role FETCH) or first put CHE (any other role); only logs, no assertion.
     */
    private void checkWorkAssignmentsForAscs(CheRole inRole, WaMovePurposeEnum inWaMovePurposeEnum) throws BizViolation {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            BaseTwinCntrMoveTestData twinMoveData = (BaseTwinCntrMoveTestData) data;
            Che che = CheRole.FETCH.equals(inRole) ? twinMoveData.getFetchChe1() : twinMoveData.getPutChe1();
            WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(che, inWaMovePurposeEnum);
            // The previous work instruction may be null here, so it is logged as the text "null"
            // instead of being described.
            String wiDesc = twinMoveData.getCarryWi1().getPreviousWorkInstruction() == null ? "null" : twinMoveData.getCarryWi1().getPreviousWorkInstruction().describeWi();
            if (wa == null) {
                // We dont expect an assignment, Just log
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                        "NA", "UNASSIGNED", "UNKNOWN", che, che.getCheShortName(), wiDesc, twinMoveData.getCarryWi1().getWiUfv().getPrimaryEqId()));
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                        wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(), che, che.getCheShortName(), wiDesc, twinMoveData.getCarryWi1().getWiUfv().getPrimaryEqId()));
            }
        }
        endHibernate();
    }

    /**
     * Caps each checklist wait at 300 seconds.
     */
    private static final int MAX_TESTCOMPLETION_TIME_SECS = 300;
    /**
     * Keyed by work-assignment status and AGV job type; checkUnladenAndLadenJobEvents reads it.
     */
    private static final MultiKeyMap AGV_JOB_STATUS_MAP;
    /**
     * Keyed by role, CHE kind and status; checkFetchAndPutJobEvents reads it.
     */
    private static final MultiKeyMap QC_ASC_ROLE_KIND_STATUS_MAP;
    /**
     * Negative, so estimated move times are set five minutes before the reset runs.
     */
    private static final int EST_MOVE_TIME = -5; // Minutes added to the current time
    private static final Category LOGGER = Logger.getLogger(TwinMoveDifferentBlocksSchedulerIntegrationSaTestSuite.class);

    static {
        // Forces INFO level on this class's logger, so debug lines here stay silent.
        LOGGER.setLevel(Level.INFO);

        // Vessel-receive and row-receive job types map to UNLADEN items and the two deliver types
        // to LADEN items, one per status. PENDING_DISPATCH has no key, so MultiKeyMap.get returns
        // null for it.
        AGV_JOB_STATUS_MAP = new MultiKeyMap();
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_RECEIVE, CheckListItem.UNLADEN_JOBS_DISPATCHED);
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

        // ASC and QC keys map to the same items for each role and status, so a crane's kind
        // changes the item only when it is neither ASC nor QC and the lookup finds nothing.
        QC_ASC_ROLE_KIND_STATUS_MAP = new MultiKeyMap();
        // ASC - FETCH/PUT job
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.UNKNOWN, CheckListItem.FETCH_JOBS_DISPATCHED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.SENDING, CheckListItem.FETCH_JOBS_INITIALIZED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.SENT, CheckListItem.FETCH_JOBS_SENT);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.ACCEPTED, CheckListItem.FETCH_JOBS_ACCEPTED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.FETCH, CheKindEnum.ASC, WaStatusEnum.COMPLETED, CheckListItem.FETCH_JOBS_COMPLETED);

        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.UNKNOWN, CheckListItem.PUT_JOBS_DISPATCHED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.SENDING, CheckListItem.PUT_JOBS_INITIALIZED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.SENT, CheckListItem.PUT_JOBS_SENT);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.ACCEPTED, CheckListItem.PUT_JOBS_ACCEPTED);
        QC_ASC_ROLE_KIND_STATUS_MAP.put(CheRole.PUT, CheKindEnum.ASC, WaStatusEnum.COMPLETED, CheckListItem.PUT_JOBS_COMPLETED);
        // QC - FETCH/PUT job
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
     * Returns the fetch item in slot 0 and the put item in slot 1 for a status change, when the
     * work assignment's key matches an entry's FETCH or PUT key. For example, an ASC assignment
     * recorded as FETCH reaching SENT yields FETCH_JOBS_SENT and PUT_JOBS_SENT.
     */
    private CheckListItem[] checkFetchAndPutJobEvents(WaStatusEnum inWaStatusEnum, ValueObject inWaVao) {
        Serializable waGkey = inWaVao.getEntityPrimaryKey();
        CheKindEnum cheKind = (CheKindEnum) inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        // the other end of the move is handled by the other che kind
        CheKindEnum otherCheKind = cheKind;
        // The other end of a crane move is taken as the other crane kind; any kind besides ASC or
        // QC keeps its own kind, and both lookups then return null.
        if (CheKindEnum.ASC.equals(cheKind)) {
            otherCheKind = CheKindEnum.QC;
        } else if (CheKindEnum.QC.equals(cheKind)) {
            otherCheKind = CheKindEnum.ASC;
        }
        CheRole[] roles = new CheRole[]{CheRole.FETCH, CheRole.PUT};
        // first is the fetch job event, the second is the put job event
        CheckListItem[] fetchAndPutJobEvents = new CheckListItem[]{null, null};
        for (BaseCntrMoveTestData data : getDataList()) {
            DispatchCheckList checklist = getDispatchMap().get(data);
            for (CheRole role : roles) {
                // The break leaves only the role loop; later entries are still checked, and a
                // later match overwrites both slots.
                if (waGkey.equals(checklist.getWaKey(role))) {
                    if (CheRole.FETCH.equals(role)) {
                        fetchAndPutJobEvents[0] = (CheckListItem)QC_ASC_ROLE_KIND_STATUS_MAP.get(role, cheKind, inWaStatusEnum);
                        fetchAndPutJobEvents[1] = (CheckListItem)QC_ASC_ROLE_KIND_STATUS_MAP.get(CheRole.PUT, otherCheKind, inWaStatusEnum);
                        break;
                    } else if (CheRole.PUT.equals(role)) {
                        fetchAndPutJobEvents[0] = (CheckListItem)QC_ASC_ROLE_KIND_STATUS_MAP.get(CheRole.FETCH, otherCheKind, inWaStatusEnum);
                        fetchAndPutJobEvents[1] = (CheckListItem)QC_ASC_ROLE_KIND_STATUS_MAP.get(role, cheKind, inWaStatusEnum);
                        break;
                    }
                }
            }
        }
        return fetchAndPutJobEvents;
    }

    /**
     * Returns the status's AGV item in slot 0 for ITV_RECEIVE assignments and in slot 1 for any
     * other move purpose. For example, COMPLETED with job type AGV_ROW_DELIVER and purpose
     * ITV_DELIVER gives LADEN_JOBS_COMPLETED in slot 1.
     */
    private CheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, ValueObject inWaVao) {
        CheInstructionTypeEnum jobType = (CheInstructionTypeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
        WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // first is the unladen job event, the second is the laden job event
        CheckListItem [] unladenAndLadenJobEvents = {null, null};
        // For crane job types or unmapped statuses the lookup is null, so the chosen slot simply
        // stays null.
        CheckListItem jobEvent = (CheckListItem) AGV_JOB_STATUS_MAP.get(inWaStatusEnum, jobType);
        if (WaMovePurposeEnum.ITV_RECEIVE.equals(waMovePurposeEnum)) {
            unladenAndLadenJobEvents[0] = jobEvent;
        } else {
            unladenAndLadenJobEvents[1] = jobEvent;
        }
        return unladenAndLadenJobEvents;
    }

    /**
     * True only for vessel-receive and row-deliver AGV jobs, the two AGV legs of a vessel
     * discharge.
     */
    private boolean isVesselDischargeJob(CheInstructionTypeEnum inJobType){
        return CheInstructionTypeEnum.AGV_VSL_RECEIVE.equals(inJobType) || CheInstructionTypeEnum.AGV_ROW_DELIVER.equals(inJobType);
    }

    /**
     * Handles dispatch-stage events only, that is PENDING_DISPATCH or UNKNOWN status; it re-reads
     * the work assignment and passes it, together with its work instruction gkeys, to
     * processDispatchEvent once per entry.
     */
    private void checkForDispatchEvent(BaseBusEvent inEvent) {
        if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))
                && !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            return;
        }
        // Status is re-read here because processDispatchEvent branches on it; a null result, such
        // as for a non-work-assignment key, ends the method.
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(),
                "WorkAssignment", inEvent.getEntityPrimaryKey(),
                new String[] {ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
                    ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                    ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                    ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
                    ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});
        if (waVao == null) {
            return;
        }
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
        // The instruction gkeys ride inside the value object under a local metafield id, since
        // processDispatchEvent receives only the value object.
        waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);
        for (BaseCntrMoveTestData twinData : getDataList()) {
            DispatchCheckList dispatchCheckList = getDispatchMap().get(twinData);
            processDispatchEvent(waVao, (BaseTwinCntrMoveTestData) twinData, dispatchCheckList);
        }
    }

    /**
     * Local key for that instruction list; nothing outside this class reads it.
     */
    private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

    /**
     * Records which work assignment fills each role for one entry and marks the dispatch items.
     * Fetch and put keys are set only while still null or equal to TBD_GKEY, which is compared by
     * reference, so the first matching assignment claims the role.
     */
    private void processDispatchEvent(ValueObject inWaVao, BaseTwinCntrMoveTestData inData, DispatchCheckList inCheckList) {
        Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
        CheKindEnum cheKind = (CheKindEnum) inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        WaMovePurposeEnum movePurpose = (WaMovePurposeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // In discharge the fetch CHE should be the QC and in load the put CHE should be; a
        // mismatch is logged as an error and processing continues.
        boolean fetchCheShouldBeQC = inData instanceof BasicVesselTwinDschJobTestData;
        boolean putCheShouldBeQC = inData instanceof BasicVesselTwinLoadJobTestData;
        if ((inData.getFetchChe1Gkey() != null && inData.getFetchChe1Gkey().equals(waCheGkey)) ||(inData.getFetchChe2Gkey() != null && inData.getFetchChe2Gkey().equals(waCheGkey))) {
            if (fetchCheShouldBeQC && !CheKindEnum.QC.equals(cheKind)) {
                LOGGER.error("Fetch CHE should be QC [che=" + inData.getFetchChe1Gkey() + " units=" + inData.getUnitId() + "]");
            }
            if (inCheckList.getWaKey(CheRole.FETCH) == null || inCheckList.getWaKey(CheRole.FETCH) == TBD_GKEY) {
                inCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
                // A TRANSFER_OUT fetch marks only DISPATCHED; a QC fetch marks DISPATCHED,
                // INITIALIZED and SENT at once. Any other case logs a warning after the key is
                // already recorded.
                if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
                    inCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_DISPATCHED);
                } else if (CheKindEnum.QC.equals(cheKind)) {
                    inCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_DISPATCHED);
                    inCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_INITIALIZED);
                    inCheckList.markItem(CheRole.FETCH, CheckListItem.FETCH_JOBS_SENT);
                } else {
                    LOGGER.warn("Fetch CHE dispatched, but undefined check list item to mark "
                            + "[wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
                }
            }
        }

        if ((inData.getPutChe1Gkey() != null && inData.getPutChe1Gkey().equals(waCheGkey)) ||(inData.getPutChe2Gkey() != null && inData.getPutChe2Gkey().equals(waCheGkey))) {
            if (putCheShouldBeQC && !CheKindEnum.QC.equals(cheKind)) {
                LOGGER.error("Put CHE should be QC [che=" + inData.getPutChe1Gkey() + " units=" + inData.getUnitId() + "]");
            }
            if (inCheckList.getWaKey(CheRole.PUT) == null || inCheckList.getWaKey(CheRole.PUT) == TBD_GKEY) {
                inCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
                // Put side mirrors the fetch side: TRANSFER_IN marks DISPATCHED only, a QC put
                // marks three items, and anything else warns.
                if (WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose)) {
                    inCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_DISPATCHED);
                } else if (CheKindEnum.QC.equals(cheKind)) {
                    inCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_DISPATCHED);
                    inCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_INITIALIZED);
                    inCheckList.markItem(CheRole.PUT, CheckListItem.PUT_JOBS_SENT);
                } else {
                    LOGGER.warn("Put CHE dispatched, but undefined check list item to mark "
                            + "[wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
                }
            }
        }

        // The instruction list set by checkForDispatchEvent decides whether this is one of the
        // entry's carry assignments; an empty or null list ends here.
        List<Serializable> wiGkeys = (List<Serializable>) inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
        if (wiGkeys == null || wiGkeys.isEmpty()) {
            return;
        } else if (wiGkeys.contains(inData.getCarryWi1Gkey()) || wiGkeys.contains(inData.getCarryWi2Gkey())) {
            boolean isAgvDischargeJob = isVesselDischargeJob((CheInstructionTypeEnum) inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE));
            // An ITV_RECEIVE assignment becomes the unladen carry and marks PREDISPATCHED or
            // DISPATCHED by status. In a load, an UNKNOWN status also marks PREDISPATCHED when it
            // is missing, so both are set even if the pending-dispatch event was missed.
            if ( WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
                inCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
                if (isAgvDischargeJob) {
                    if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                        inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED);
                    } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                        inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_DISPATCHED);
                    }
                } else { // load job
                    if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                        inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED);
                    } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                        inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_DISPATCHED);
                        if (!inCheckList.isMarked(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED)) {
                            inCheckList.markItem(CheRole.UNLADEN_CARRY, CheckListItem.UNLADEN_JOBS_PREDISPATCHED);
                        }
                    }
                }
                // Receiving the unladen job resets the fetch, laden and put keys to TBD_GKEY, so
                // the next matching assignments can claim those roles afresh.
                inCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
                inCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
                inCheckList.setWaKey(CheRole.PUT, TBD_GKEY);
            } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
                // An ITV_DELIVER assignment becomes the laden carry and marks
                // LADEN_JOBS_DISPATCHED for discharge and load jobs alike.
                inCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
                if (isAgvDischargeJob) {
                    inCheckList.markItem(CheRole.LADEN_CARRY, CheckListItem.LADEN_JOBS_DISPATCHED);
                } else {
                    inCheckList.markItem(CheRole.LADEN_CARRY, CheckListItem.LADEN_JOBS_DISPATCHED);
                }
            }
        }
    }

    /**
     * Sets both carry instructions of every twin entry to the same time, five minutes before now;
     * for example, a reset at 10:00 stores 09:55 on both.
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
     * Marks both carry instructions as twin-intended puts for a vessel load and as twin-intended
     * fetches for a vessel discharge. The return after the first vessel-load entry ends the whole
     * loop, so later entries are not visited.
     */
    private void updateWiTwinIntentedFlag() {
        for (BaseCntrMoveTestData data : getDataList()) {
            if (data instanceof BaseTwinCntrMoveTestData) {
                BaseTwinCntrMoveTestData twinData = (BaseTwinCntrMoveTestData) data;
                // twin load containers
                if (WiMoveKindEnum.VeslLoad == twinData.getCarryWi1().getWiMoveKind()) {
                    twinData.getCarryWi1().updateWiTwinIntendedPut(true);
                    twinData.getCarryWi2().updateWiTwinIntendedPut(true);
                    return;
                }
                // twin discharge containers
                else if (WiMoveKindEnum.VeslDisch == twinData.getCarryWi1().getWiMoveKind()) {
                    twinData.getCarryWi1().updateWiTwinIntendedFetch(true);
                    twinData.getCarryWi2().updateWiTwinIntendedFetch(true);
                }
            }
        }
    }

    /**
     * Reactivates carry-WI-1's work queue for each discharge entry, undoing the deactivation done
     * by assignAgvPoolToPow, so the scheduler can see the moves.
     */
    private void activateVesselDischargeMoves() {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            if (!(data instanceof BasicVesselTwinDschJobTestData)) {
                continue;
            }
            BasicVesselTwinDschJobTestData twinData = (BasicVesselTwinDschJobTestData) data;
            WorkQueue workQueue = twinData.getCarryWi1().getWiWorkQueue();
            workQueue.setActive(true);
        }
        endHibernate();
    }

    /**
     * Reactivates the load entries' work queues in the same way, before the AGV scheduler first
     * runs.
     */
    private void activateVesselLoadMoves() {
        startHibernateAtYard1111();
        for (BaseCntrMoveTestData data : getDataList()) {
            if (!(data instanceof BasicVesselTwinLoadJobTestData)) {
                continue;
            }
            BasicVesselTwinLoadJobTestData twinData = (BasicVesselTwinLoadJobTestData) data;
            WorkQueue workQueue = twinData.getCarryWi1().getWiWorkQueue();
            workQueue.setActive(true);
        }
        endHibernate();
    }

    /**
     * Created in setUp and left null when setUp returns early; used only by the QC command
     * methods.
     */
    private AutoDbCommandEmulationHelper _autodbCommandEmulationHelper;
    /**
     * Set during reset from the first entry's carry-CHE pool and returned by getAhtPoolToSchedule.
     */
    private Serializable _agvPoolGkey;
    /**
     * Filled during reset from getAscBlocksToSchedule and looped over by every ASC solve round.
     */
    private Collection<Serializable> _blocksToSchedule;
    /**
     * Scope coordinates sent with each unit-capture web-service request; built once per instance.
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType =
            ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11", "FCY111", "YRD1111");
}
