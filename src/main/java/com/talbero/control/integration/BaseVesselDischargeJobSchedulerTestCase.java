/*
 * Drives one or more containers through a vessel discharge: a QC fetch, an AGV carry to the yard,
 * and an ASC put. The route is described by the `BasicVesselDschToYardJobTestData` fixtures in
 * `_dischargeDataList`. `testVesselDischargeJob` rebuilds the yard and moves, then registers
 * itself as the bus event callback. `executeVesselDischarge` then runs the AGV scheduler, the CHE
 * dispatcher and the ASC scheduler in a fixed order, waiting at each stage for checklist items.
 * Incoming events are filtered against a dispatch map that holds each fixture's work assignment
 * keys per CHE role. Static lookup tables translate them into `DischargeJobCheckListItem` marks.
 * Afterwards `reportResults` asserts the checklist, work instruction stages, move history times
 * and CHE ids.
 */
package com.talbero.control.integration;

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
import com.talbero.argo.business.atoms.WiMoveStageEnum;
import com.talbero.argo.business.model.JobStepProjection;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.EcEvent;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.argo.webservice.types.v1_0.ScopeCoordinateIdsWsType;
import com.talbero.control.BaseControlTestCase;
import com.talbero.control.ControlCompoundField;
import com.talbero.control.ControlConfig;
import com.talbero.control.EciBizMetafield;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.qc.dischargebento.VesselDischargeBentoJobTester;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselDschToYardJobTestData;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.webservice.qrcas.CasTestUtils;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.events.eventbus.BaseBusEvent;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.framework.portal.CrudDelegate;
import com.talbero.framework.portal.Ordering;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.ValueObject;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.framework.util.scope.ScopeCoordinates;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.ServicesMovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.security.test.AuthenticationUtils;
import com.talbero.services.ServicesField;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinContext;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleMessage;

/**
 * Test case base class for tests involving vessel discharge jobs.
 */
public abstract class BaseVesselDischargeJobSchedulerTestCase extends SchedulerIntegrationTestCase {

    /**
     * Turns on more verbose AGV and ASC test logging every time a test instance is built, so each
     * test method's run logs scheduler detail.
     */
    public BaseVesselDischargeJobSchedulerTestCase(String inS) {
        super(inS);
        AgvTestUtils.setMoreVerboseLogging(true);
        AscTestUtils.setLogsMoreVerbose();
    }

    /**
     * `initData` runs first and the QC emulation hook is handed over next, so both the fixtures
     * and the hook exist before `super.setUp` runs, whatever the superclass setup does with them.
     */
    @Override
    protected void setUp() throws Exception {
        initData();
        setSetupEciEmulationScenarioFn(new Runnable() {
            @Override
            public void run() {
                // Uses the qualified outer instance so the anonymous `Runnable` calls this test's
                // `setupQcEmulation` rather than resolving the name inside the `Runnable`.
                BaseVesselDischargeJobSchedulerTestCase.this.setupQcEmulation();
            }
        });
        super.setUp();
    }

    /**
     * Supplies the QC emulation for a concrete scenario; it is reached only through the `Runnable`
     * registered in `setUp`.
     */
    protected abstract void setupQcEmulation();

    /**
     * Initializes enough data to build and run a vessel discharge job scenario.
     */
    protected abstract void initData();

    /**
     * Fails early when no candidate ECI is available, then rebuilds all discharge data before any
     * scheduler runs, so each run starts from purged moves and fresh fixtures.
     */
    public void testVesselDischargeJob() throws Exception {
        failIfNoCandidateEci();
        resetDischargeMoveData();
        AscTestUtils.setLogsMoreVerbose();
        _timer.reportInterval("Start Execution Timer", true);
        // The Mule test component is switched on and given this test as its event callback, so bus
        // events raised during the discharge can be evaluated against the checklist.
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);

        try {
            executeVesselDischarge();
            reportResults();
        } finally {
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    protected void executeVesselDischarge() throws Exception {
        // The AGV scheduler runs first; the pending work assignments of each carry CHE are then
        // only logged, and the projections must still match `ORIGINAL_PROJECTIONS_MAP`.
        runBasicAgvScheduler();
        checkAgvPendingWorkAssignmentsForDischMove();
        checkVesselDischargeJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);

        // The first dispatcher run sends the unladen AGV jobs; the test then waits until an "AVCO"
        // event marks every fixture's unladen job as arrived.
        runCheDispatcher();
        checkAgvActiveWorkAssignmentsForDischMove();
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        // The QC discharge command is inserted only after the AGVs have arrived, and the run then
        // waits for the QC container handled event before tagging QC work assignments.
        insertQcDschCommand();
        waitForCheckListItem(DischargeJobCheckListItem.QC_FETCH_JOBS_CTR_ON_PLATFORM, MAX_TESTCOMPLETION_TIME_SECS);
        markQcWaForTripHistoryTracking();

        // The capture web service is called twice per fixture, first with the image operation and
        // then with the identify operation, in that order.
        triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IMAGE);
        triggerDschUnitCapture(UNIT_CAPTURE_OPERATION_IDENTIFY);

        // When the unladen jobs complete, the projections are still checked against the original
        // map; the split map applies only after the laden jobs are dispatched.
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        checkVesselDischargeJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);

        // With the background bento setting on, the sender job is expected to report 1 and 1 after
        // the unladen leg; every later run in this method expects 0 and 0.
        if (_dischargeBentoViaBgndJob) {
            VesselDischargeBentoJobTester bentoJob = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
            runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 1, 1);
        }

        // The second dispatcher run dispatches the laden AGV jobs, after which the receive work
        // assignment must have the split count of 3 projections instead of 5.
        runCheDispatcher();
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED, MAX_TESTCOMPLETION_TIME_SECS);
        checkVesselDischargeJobStepProjections(CHECK_SPLIT_PROJECTIONS);

        if (_dischargeBentoViaBgndJob) {
            VesselDischargeBentoJobTester bentoJob = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
            runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 0, 0);
        }

        // The ASC scheduler is run only after the laden jobs have arrived, once per distinct
        // destination block, and it may sleep until the first scheduled interchange.
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);
        runAscSchedulerForBlocks(getDestinationAscBlocksToSchedule());

        if (_dischargeBentoViaBgndJob) {
            // The listener for the "LRTP" EC event on the first fixture's put CHE is registered
            // before the next dispatcher run, ahead of the wait for that event further down.
            listenForEvent(_dischargeDataList.get(0).getPutCheName(), "LRTP", ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
        }

        // The third dispatcher run sends the ASC put jobs; the run then waits until the ASC work
        // assignment reaches ACCEPTED status.
        runCheDispatcher();
        waitForCheckListItem(DischargeJobCheckListItem.ASC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);
        checkVesselDischargeJobStepProjections(CHECK_SPLIT_PROJECTIONS);

        if (_dischargeBentoViaBgndJob) {
            VesselDischargeBentoJobTester bentoJob = VesselDischargeBentoJobTester.createVesselDischargeBentoTester();
            runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 0, 0);
            // The bento sender is run once before and once after waiting for the "LRTP" event on
            // the first fixture's put CHE; both runs must report 0 and 0.
            ControlTestUtils.waitForCheEvent(_dischargeDataList.get(0).getPutCheName(), "LRTP", MAX_TESTCOMPLETION_TIME_SECS, ControlTestUtils.WaitForEventClassEnum.EC_EVENT);
            runAndAssertVslDschBentoSenderJobAtYrd1111(bentoJob, 0, 0);
        }

        // The test ends only when the laden carry is completed and the ASC order completion has
        // been acknowledged; the CHE trip history is checked after that.
        waitForCheckListItem(DischargeJobCheckListItem.DISCH_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        waitForCheckListItem(DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED_ACK, MAX_TESTCOMPLETION_TIME_SECS);
        checkVesselDischargeCheTripHistory();
    }

    /**
     * Schedules every given block in turn and then sleeps until the first ASC interchange time
     * found, capped by `MAX_TESTCOMPLETION_TIME_SECS`.
     */
    protected void runAscSchedulerForBlocks(List<Serializable> inBlockGkeys) {
        Date interchangeTime = null;
        for (Serializable blockGkey : inBlockGkeys) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);

            //Get the time of the first move only if we have not got it yet.
            if (interchangeTime == null) {
                // The completion event is cast to `AscSolveCompletionEvent`; if its results model
                // is null, the next block's solution is tried for the interchange time.
                AscSolveCompletionEvent solutionEvent = (AscSolveCompletionEvent) statusEvent.getCompletionEvent();
                IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }
        // With no interchange time, both operands are the current time, so the delta is near zero
        // or negative and no sleep follows.
        long delta = (interchangeTime != null ? interchangeTime.getTime() : ArgoUtils.timeNowMillis()) - ArgoUtils.timeNowMillis();
        // Integer division truncates toward zero: an interchange 45,500 ms ahead gives 45 seconds,
        // and one 800 ms ahead gives 0 and no sleep.
        int sleepSecs = new Long((delta / 1000)).intValue();

        LOGGER.info("First ASC move scheduled to interchange at " + interchangeTime + " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
        // An interchange already past gives a negative value and no sleep. A value of 180 seconds
        // or more is logged as an error instead of being slept, e.g. 200 seconds ahead.
        if (sleepSecs > 0) {
            if (sleepSecs < MAX_TESTCOMPLETION_TIME_SECS) {
                sleep(sleepSecs);
            } else {
                LOGGER.error("sleepSecs value is too high, no sleep");
            }
        }
    }

    /**
     * `reconcileCheckList` runs before `reportAndAssertCheckList`, so the checklist is brought up
     * to date before it is asserted; the per work instruction checks come last.
     */
    protected void reportResults() {
        _timer.reportTotalInterval(("End Execution Timer"));
        reportDispatchMap();
        reconcileCheckList();
        reportAndAssertCheckList();
        reportWorkInstructions();
    }

    /**
     * Verify each WI individually and log details of the operation.
     */
    private void reportWorkInstructions() {
        // For each fixture, the carry work instruction and the work instruction that follows it
        // (the put) must both be COMPLETE before their time fields and CHE ids are asserted.
        startHibernateWithEciUser();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            WorkInstruction carryWi = data.getCarryWi();
            assertEquals(WiMoveStageEnum.COMPLETE, carryWi.getWiMoveStage());

            WorkInstruction putWi = carryWi.getNextWorkInstruction();
            assertEquals(WiMoveStageEnum.COMPLETE, putWi.getWiMoveStage());

            assertQcTimeFields(data);
            assertCarryCheTimeFields(data);
            // The put CHE time fields are checked against the put work instruction and the work
            // assignment of its CHE.
            assertPutCheTimeFields(data.getPutCheName(), putWi.getWiGkey(), putWi.getWiCheWorkAssignment().getWorkassignmentGkey());
            assertWiMvhsCheIdFields(data);
        }
        endHibernate();
    }

    /**
     * Assert the Wi Mvhs.fieldId for CHE statistics.
     *
     * @param inData BasicVesselDschToYardJobTestData
     */
    private void assertWiMvhsCheIdFields(@NotNull BasicVesselDschToYardJobTestData inData) {
        // Each helper opens and closes its own Hibernate session, so it can also be called outside
        // `reportWorkInstructions`.
        startHibernateWithEciUser();
        WorkInstruction carryWi = inData.getCarryWi();
        WorkInstruction putWi = carryWi.getNextWorkInstruction();
        Che carryChe = inData.getCarryChe();

        // The carry work instruction's history is checked for fetch, carry and put CHE names in
        // that argument order; with an ASH carry CHE, the carry CHE itself is expected in the put
        // position.
        if (CheKindEnum.ASH.equals(carryChe.getCheKindEnum())) {
            //an ASH carry CHE is also recorded as the put CHE
            assertMoveHistoryCheId(carryWi, inData.getFetchCheName(), inData.getCarryCheName(), inData.getCarryCheName());
        } else {
            assertMoveHistoryCheId(carryWi, inData.getFetchCheName(), inData.getCarryCheName(), inData.getPutCheName());
        }

        // On the put work instruction, the put CHE is expected in all three CHE positions.
        assertMoveHistoryCheId(putWi, inData.getPutCheName(), inData.getPutCheName(), inData.getPutCheName());
        endHibernate();
    }

    /**
     * Assert the Wi Mvs.fieldId for QC statistics.
     *
     * @param inData BasicVesselDschToYardJobTestData
     */
    private void assertQcTimeFields(@NotNull BasicVesselDschToYardJobTestData inData) {
        startHibernateWithEciUser();
        WorkInstruction carryWi = inData.getCarryWi();
        String fetchChe = inData.getFetchCheName();

        // Checks the fetch CHE dispatch time in the carry work instruction's move history against
        // the dispatch move event, ordered by the event's applied date.
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH,
                ServicesMovesField.MVE_TIME_DISPATCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        WorkAssignment qcWa = carryWi.getWiCheWorkAssignment();
        // The fetch time is compared with the earliest "QCFL" EC event and the put time with the
        // latest "QCPL" event. Both are read for the fetch CHE on the QC work assignment of the
        // carry work instruction.
        EcEvent qcFLEvent = EcEvent.findEarliestEcEventOfType(fetchChe, "QCFL", qcWa.getWorkassignmentGkey());
        assertEcEventMvEventTimeField(qcFLEvent, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, ServicesMovesField.MVE_TIME_FETCH,
                Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        EcEvent qcPLEvent = EcEvent.findLatestEcEventOfType(fetchChe, "QCPL", qcWa.getWorkassignmentGkey());
        assertEcEventMvEventTimeField(qcPLEvent, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, ServicesMovesField.MVE_TIME_PUT,
                Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        endHibernate();
    }


    /**
     * Assert the Wi Mvhs.fieldId for CARRY CHE statistics.
     *
     * @param inData BasicVesselDschToYardJobTestData
     */
    private void assertCarryCheTimeFields(@NotNull BasicVesselDschToYardJobTestData inData) {
        startHibernateWithEciUser();
        WorkInstruction carryWi = inData.getCarryWi();
        // Four work assignment keys are gathered: the QC one on the carry work instruction, the
        // receive one kept by the fixture, the deliver one taken from the fixture's carry work
        // instruction, and the ASC one on the next work instruction.
        Serializable qcWaGkey = carryWi.getWiCheWorkAssignment().getWorkassignmentGkey();
        Serializable receiveWaGkey = inData.getCarryWaGkey();
        Serializable deliverWaGkey = inData.getCarryWaFromWi().getWorkassignmentGkey();
        Serializable ascWaGkey = carryWi.getNextWorkInstruction().getWiCheWorkAssignment().getWorkassignmentGkey();
        Che carryChe = inData.getCarryChe();
        String fetchCheName = inData.getFetchCheName();
        String carryCheName = inData.getCarryCheName();
        String putCheName = inData.getPutCheName();

        // Each move history time field is matched to the carry CHE's EC event of the given type on
        // the given work assignment. Fetch-ready uses "AVCO" on the receive assignment. Dispatch
        // uses "DSPT" and arrival, put-ready and carry-complete use "AYDR" on the deliver
        // assignment.
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, carryCheName, "AVCO", receiveWaGkey);
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_FETCH,
                ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, carryCheName, "DSPT", deliverWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, carryCheName, "AYDR", deliverWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, carryCheName, "AYDR", deliverWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_COMPLETE, carryCheName, "AYDR", deliverWaGkey);

        // With an ASH carry CHE, only the fetch CHE dispatch time is checked through the move
        // event. Otherwise the put time and the fetch and put CHE dispatch times are each tied to
        // their own CHE's EC event.
        if (CheKindEnum.ASH.equals(carryChe.getCheKindEnum())) {
            assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH,
                    ServicesMovesField.MVE_TIME_DISPATCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        } else {
            assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT, carryCheName, "CMPL", deliverWaGkey);
            assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, fetchCheName, "DSPT", qcWaGkey);
            assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, putCheName, "DSPT", ascWaGkey);

        }
        // The carry role's put time is always checked against the put move event, whatever the
        // carry CHE kind.
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_PUT,
                ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        endHibernate();
    }

    /**
     * Subclasses issue the QC discharge command; `executeVesselDischarge` calls it only after
     * every unladen AGV has arrived under the QC.
     */
    protected abstract void insertQcDschCommand();

    protected void triggerDschUnitCapture(String inUnitCaptureOperation) throws Exception {
        // Each fixture gets one capture call, using its carrier visit, QC reference, QC
        // transaction, fetch CHE and unit id.
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            triggerUnitCapture(data.getCvId(), data.getQcRefId(), data.getQcTransId(),
                    data.getFetchCheName(), data.getUnitId(), inUnitCaptureOperation);
        }
    }

    protected void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId,
                                      String inCheName, String inUnitId, String inUnitCaptureOperation) throws IOException {
        LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);
        // The web service is called as the admin user with empty scope coordinates; the target
        // yard comes from `_scopeCoordinatesWSType`.
        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext("admin", "admin", new ScopeCoordinates());
        // The transaction id is sent as text, and the capture operation is passed both as the
        // operation and as the last argument.
        CasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId),
                inCheName, inUnitCaptureOperation, inUnitId, null, adminUserContext, _scopeCoordinatesWSType, inUnitCaptureOperation);
    }

    /**
     * Checklist milestones grouped by leg: QC fetch, unladen AGV carry, laden AGV carry, ASC put,
     * and the final ASC completion acknowledgement. `getCheckListItemValues` returns all of them,
     * and `executeVesselDischarge` waits on only some of them directly.
     */
    protected enum DischargeJobCheckListItem implements ICheckListItem {
        QC_FETCH_JOBS_DISPATCHED,
        QC_FETCH_JOBS_ACCEPTED,
        QC_FETCH_JOBS_CTR_ON_PLATFORM,
        QC_FETCH_JOBS_COMPLETED,

        /**
         * PREDISPATCHED is marked only from dispatch events while the receive work assignment is
         * in PENDING_DISPATCH; it has no entry in the status lookup maps.
         */
        DISCH_UNLADEN_JOBS_PREDISPATCHED,
        DISCH_UNLADEN_JOBS_DISPATCHED,
        DISCH_UNLADEN_JOBS_INITIALIZED,
        DISCH_UNLADEN_JOBS_SENT,
        DISCH_UNLADEN_JOBS_ACCEPTED,
        DISCH_UNLADEN_JOBS_ARRIVED,
        DISCH_UNLADEN_JOBS_COMPLETED,

        DISCH_LADEN_JOBS_DISPATCHED,
        DISCH_LADEN_JOBS_INITIALIZED,
        DISCH_LADEN_JOBS_SENT,
        DISCH_LADEN_JOBS_ACCEPTED,
        DISCH_LADEN_JOBS_ARRIVED,
        DISCH_LADEN_JOBS_COMPLETED,

        ASC_PUT_JOBS_DISPATCHED,
        ASC_PUT_JOBS_INITIALIZED,
        ASC_PUT_JOBS_SENT,
        ASC_PUT_JOBS_ACCEPTED,
        ASC_PUT_JOBS_COMPLETED,

        /**
         * Marked only when an ECS update acknowledgement carries the ASC order completed event
         * type, not by a work assignment status change.
         */
        ASC_PUT_JOBS_COMPLETED_ACK
        ;
    }

    // Maps needed to verify job step projection and WA events
    protected static final Map<WaMovePurposeEnum, Integer> ORIGINAL_PROJECTIONS_MAP = new HashMap();
    /**
     * Expected counts of non parallel buffer projections per move purpose after the laden jobs are
     * dispatched. Only ITV_RECEIVE differs from the original map, at 3 instead of 5.
     */
    protected static final Map<WaMovePurposeEnum, Integer> SPLIT_PROJECTIONS_MAP = new HashMap();
    /**
     * Keyed by work assignment status and job type: AGV_VSL_RECEIVE keys give unladen items and
     * AGV_ROW_DELIVER keys give laden items. Statuses without an entry, such as PENDING_DISPATCH,
     * give null and mark nothing.
     */
    protected static final MultiKeyMap AGV_JOB_STATUS_MAP = new MultiKeyMap();
    /**
     * Same status keys for the ASC_INBOUND job type, yielding the ASC put items; it is read only
     * for work assignments whose CHE kind is ASC.
     */
    protected static final MultiKeyMap FETCH_AND_PUT_JOB_STATUS_MAP = new MultiKeyMap();

    protected static final String UNIT_CAPTURE_OPERATION_IMAGE = "Image";
    protected static final String UNIT_CAPTURE_OPERATION_IDENTIFY = "Identify";
    /**
     * Used both as the timeout for every checklist wait and as the cap on the ASC interchange
     * sleep.
     */
    protected static final int MAX_TESTCOMPLETION_TIME_SECS = 180;
    /**
     * The two flags choose which projection map `checkVesselDischargeJobStepProjections` compares
     * against: true selects the original map and false the split map.
     */
    protected static final boolean CHECK_ORIGINAL_PROJECTIONS = true;
    protected static final boolean CHECK_SPLIT_PROJECTIONS = false;

    /**
     * Key under which `checkForDispatchEvent` attaches the work instruction gkey list to the work
     * assignment value object, for `processDispatchEvent` to read back.
     */
    private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");
    /**
     * Offset in minutes applied to planned work instructions during reset, so their estimated move
     * time is one minute before the reset ran.
     */
    private static final int DISCH_JOB_EST_MOVE_TIME = -1;

    private static final Logger LOGGER = Logger.getLogger(BaseVesselDischargeJobSchedulerTestCase.class);

    static {
        // Forcing INFO level means the debug line in `evaluateEventChecklist` is never written by
        // this logger.
        LOGGER.setLevel(Level.INFO);

        // Unknown and QC_MOVE purposes expect zero projections. A purpose missing from a map would
        // return null and fail when unboxed in `assertJobStepProjections`.
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 5);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_MOVE, 0);

        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 3);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_MOVE, 0);

        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_VSL_RECEIVE, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_COMPLETED);

        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_ROW_DELIVER, DischargeJobCheckListItem.DISCH_LADEN_JOBS_COMPLETED);


        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_DISPATCHED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_INITIALIZED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_SENT);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_ACCEPTED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.ASC_INBOUND, DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED);
    }

    /**
     * Class-wide counter from which `getNextModelCode` draws; it is shared by every instance and
     * never reset.
     */
    private static final AtomicInteger YARD_MODEL_CODE = new AtomicInteger(391531);

    /**
     * Every phase iterates this list. The AGV pool, the POW owner pool and the "LRTP" listener all
     * come from its first element, so it must hold at least one fixture before the test runs.
     */
    protected final List<BasicVesselDschToYardJobTestData> _dischargeDataList = new ArrayList<BasicVesselDschToYardJobTestData>();

    /**
     * Set from the first fixture's carry CHE pool during reset. It is returned to the scheduler
     * through `getAhtPoolToSchedule` and hydrated by `ensureYardPow`.
     */
    private Serializable _agvPoolGkey;

    /**
     * Web service scope for yard YRD1111, passed on every unit capture call.
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType = ArgoTestUtil.getScopeCoordinatesWSType(
            "OPR1", "CPX11", "FCY111", "YRD1111");

    /**
     * Written into the background bento setting during reset, and also gates the bento sender
     * checks and the "LRTP" wait in `executeVesselDischarge`; it defaults to false.
     */
    protected boolean _dischargeBentoViaBgndJob;

    /**
     * Advances the shared counter and returns it with a "Y" prefix; the first call after class
     * load yields "Y391532".
     */
    private String getNextModelCode() {
        YARD_MODEL_CODE.set(YARD_MODEL_CODE.intValue() + 1);
        return "Y" + YARD_MODEL_CODE.intValue();
    }

    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        // The whole enum forms the checklist, so each item is part of what the base class
        // reconciles and reports.
        return DischargeJobCheckListItem.values();
    }

    @Override
    protected void evaluateEventChecklist(@NotNull MuleMessage inMessage) throws BizViolation {
        // The payload is cast to `BaseBusEvent` without a check, so any other payload type throws
        // `ClassCastException` here.
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();

        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId() +
                "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        // ignore events not intended for us
        if (!isEventOfInterest(inEvent)) {
            return;
        }

        Serializable cheActiveWaKey = null;
        // For "AVCO" and "AYDR" EC events, the work assignment the event belongs to is fetched so
        // that arrival can be marked against that work assignment's key.
        boolean isEcEventForJobStep = "AVCO".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION)) || "AYDR".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION));
        if (isEcEventForJobStep) {
            ValueObject ecEventVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), EcEvent.class.getSimpleName(), inEvent.getEntityPrimaryKey(), new String[]{ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY.getQualifiedId()});
            cheActiveWaKey = ecEventVao != null ? (Serializable)ecEventVao.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY) : null;
        }

        // Dispatch bookkeeping runs before status evaluation, so work assignment keys recorded for
        // a fixture's CHE roles are in the dispatch map when the event is mapped to items.
        checkForDispatchEvent(inEvent);
        // The work assignment is loaded by the event's own primary key; when nothing is found,
        // `evaluateDischargeJobEvent` skips the status mapping and still checks the arrival and
        // ECI events.
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), WorkAssignment.class.getSimpleName(), inEvent.getEntityPrimaryKey(),
                new String[]{ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(), ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                ControlCompoundField.WA_CHE_GKEY.getQualifiedId(), ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});
        evaluateDischargeJobEvent(inEvent, waVao, cheActiveWaKey);
    }

    /**
     * Translates one event into checklist marks, passing them to `markEventReceived` in the order
     * key, unladen, fetch, laden, put.
     */
    private void evaluateDischargeJobEvent(BaseBusEvent inEvent, ValueObject inEventWaVao, Serializable inCheActiveWaGKey) {
        WaStatusEnum statusChange = (WaStatusEnum)inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);

        if (inEventWaVao != null) {
            CheInstructionTypeEnum jobType = (CheInstructionTypeEnum)inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
            WaMovePurposeEnum waMovePurposeEnum = (WaMovePurposeEnum)inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
            CheKindEnum cheKindEnum = (CheKindEnum)inEventWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());

            // Only AGV and ASH work assignments are looked up in the AGV map. For example, an AGV
            // ITV_RECEIVE assignment with job type AGV_VSL_RECEIVE and status SENT yields
            // `DISCH_UNLADEN_JOBS_SENT` in slot 0.
            ICheckListItem[] unladenAndLadenJobEvents = !CheKindEnum.AGV.equals(cheKindEnum) && !CheKindEnum.ASH.equals(cheKindEnum) ?
                    new ICheckListItem[]{null, null} :
                    checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType);

            ICheckListItem fetchJobEvent = null;
            ICheckListItem putJobEvent = null;
            // ASC assignments use the ASC map. QC assignments map only UNKNOWN, ACCEPTED and
            // COMPLETED to fetch items, and any other QC status marks nothing.
            if (CheKindEnum.ASC.equals(cheKindEnum)) {
                putJobEvent = (ICheckListItem)FETCH_AND_PUT_JOB_STATUS_MAP.get(statusChange, jobType);
            } else if (CheKindEnum.QC.equals(cheKindEnum)) {
                if (WaStatusEnum.UNKNOWN.equals(statusChange)) {
                    fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_DISPATCHED;
                } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
                    fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_ACCEPTED;
                } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
                    fetchJobEvent = DischargeJobCheckListItem.QC_FETCH_JOBS_COMPLETED;
                }
            }

            markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchJobEvent, unladenAndLadenJobEvents[1], putJobEvent);
        }

        // Arrival is marked against the EC event's work assignment: "AVCO" gives unladen arrival
        // and "AYDR" gives laden arrival.
        if (inCheActiveWaGKey != null) {
            if ("AVCO".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))) {
                markEventReceived(inCheActiveWaGKey, DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_ARRIVED, null, null, null);
            } else if ("AYDR".equals(inEvent.getFieldValue(ArgoField.ECEVENT_TYPE_DESCRIPTION))) {
                markEventReceived(inCheActiveWaGKey, null, null, DischargeJobCheckListItem.DISCH_LADEN_JOBS_ARRIVED, null);
            }
        }

        // Both the event type and the ECI bus event type field must match before the completion
        // acknowledgement is marked.
        if (BusEventTypeEnum.ECI_ECSUPDATE_ACKNOWLEDGED.getName().equals(inEvent.getEventType())
                && BusEventTypeEnum.ECI_ASC_ORDER_COMPLETED.getName().equals(inEvent.getFieldValue(EciBizMetafield.ECI_BUS_EVENT_TYPE))) {
            markEventReceived(inEvent.getEntityPrimaryKey(), null, null, null, DischargeJobCheckListItem.ASC_PUT_JOBS_COMPLETED_ACK);
        }

        // A QC container handled event marks the container as on the platform;
        // `executeVesselDischarge` waits for this item after inserting the QC command.
        if (BusEventTypeEnum.ECI_QC_CONTAINER_HANDLED.getName().equals(inEvent.getEventType())) {
            markEventReceived(inEvent.getEntityPrimaryKey(), null, DischargeJobCheckListItem.QC_FETCH_JOBS_CTR_ON_PLATFORM, null, null);
        }
    }

    /**
     * Returns a two-slot array, unladen first and laden second. The map result goes to slot 0 only
     * for ITV_RECEIVE and to slot 1 for any other purpose, and it may be null.
     */
    private ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum, WaMovePurposeEnum inWaMovePurposeEnum, CheInstructionTypeEnum inJobType) {
        ICheckListItem[] unladenAndLadenJobEvents = new ICheckListItem[]{null, null};

        ICheckListItem jobEvent = (ICheckListItem)AGV_JOB_STATUS_MAP.get(inWaStatusEnum, inJobType);
        if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum)) {
            unladenAndLadenJobEvents[0] = jobEvent;
        } else {
            unladenAndLadenJobEvents[1] = jobEvent;
        }
        return unladenAndLadenJobEvents;
    }

    /**
     * Records which work assignment plays which CHE role for each fixture, and marks dispatch
     * related items.
     */
    private void checkForDispatchEvent(BaseBusEvent inEvent) {
        // only pending-dispatch and dispatched work assignments are of interest here
        if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) &&
                !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            return;
        }
        // The work assignment is reloaded with its status, purpose, job type and CHE fields,
        // because `processDispatchEvent` reads them from this value object rather than from the
        // event.
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), WorkAssignment.class.getSimpleName(), inEvent.getEntityPrimaryKey(),
                new String[]{ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(), ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(), ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                        ControlCompoundField.WA_CHE_GKEY.getQualifiedId(), ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});
        if (waVao == null) return;

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The work instruction gkeys are found once per event and stored on the value object, so
        // each fixture's check can test whether its carry work instruction belongs to this work
        // assignment.
        List<Serializable> wiGkeys = getControlBizFacade().findWorkInstructionsForWorkAssignment(getEciUserContext(), mc, waVao.getEntityPrimaryKey());
        waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);


        // look through our data fixtures (each of which has a dispatchMapEntry) for one that corresponds to our evt, then store it.
        for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
            // Each dispatch map key is cast to `BaseSingleCntrMoveTestData`, so the map must hold
            // only single container fixtures.
            BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) entry.getKey();
            processDispatchEvent(waVao, entry.getValue(), data);
        }
    }

    private void processDispatchEvent(ValueObject inWaVao, DispatchCheckList inDispatchCheckList, BaseSingleCntrMoveTestData inData) {
        List<Serializable> wiGkeys = (List<Serializable>)inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);
        // The CHE gkey is read as a Long and compared with `equals`, so it matches only a fixture
        // gkey that is a Long of the same value.
        Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
        CheKindEnum waCheKindEnum = (CheKindEnum)inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        WaMovePurposeEnum movePurpose = (WaMovePurposeEnum)inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
        // A work assignment on the fixture's fetch CHE is recorded as the FETCH role. Only QC CHEs
        // mark fetch dispatched; any other kind logs a warning.
        if (inData.getFetchCheGkey() != null && inData.getFetchCheGkey().equals(waCheGkey)) {
            inDispatchCheckList.setWaKey(CheRole.FETCH, inWaVao.getEntityPrimaryKey());
            if (CheKindEnum.QC.equals(waCheKindEnum)) {
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, DischargeJobCheckListItem.QC_FETCH_JOBS_DISPATCHED, null, null);
            } else {
                LOGGER.warn("Fetch CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey +
                        " movePurpose=" + movePurpose + "]");
            }
        }

        // A work assignment on the put CHE is recorded as the PUT role. Only the TRANSFER_IN
        // purpose marks ASC put dispatched.
        if (inData.getPutCheGkey() != null && inData.getPutCheGkey().equals(waCheGkey)) {
            inDispatchCheckList.setWaKey(CheRole.PUT, inWaVao.getEntityPrimaryKey());
            if (WaMovePurposeEnum.TRANSFER_IN.equals(movePurpose)) {
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, null, DischargeJobCheckListItem.ASC_PUT_JOBS_DISPATCHED);
            } else {
                LOGGER.warn("Put CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() + " che=" + waCheGkey +
                        " movePurpose=" + movePurpose + "]");
            }
        }

        // A work assignment whose work instructions include the fixture's carry work instruction
        // is an AGV carry leg: ITV_RECEIVE makes it the unladen carry and ITV_DELIVER the laden
        // carry.
        if (wiGkeys != null && wiGkeys.contains(inData.getCarryWiGkey())) {
            if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
                inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, inWaVao.getEntityPrimaryKey());
                if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_PREDISPATCHED, null, null, null);
                } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), DischargeJobCheckListItem.DISCH_UNLADEN_JOBS_DISPATCHED, null, null, null);
                }

                // the remaining WAs of this move are not known yet, mark them as to be determined
                inDispatchCheckList.setWaKey(CheRole.FETCH, TBD_GKEY);
                inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, TBD_GKEY);
                inDispatchCheckList.setWaKey(CheRole.PUT, TBD_GKEY);

            } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
                inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, inWaVao.getEntityPrimaryKey());
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, DischargeJobCheckListItem.DISCH_LADEN_JOBS_DISPATCHED, null);
            }
        }
    }

    /**
     * for circumstances when we are asked to evaluate events that could be intended for any qc that we are
     * concerned with, we'll return true if it is one of our guys, false if not.
     *
     * @param inEvent BaseBusEvent
     * @return boolean
     * @throws BizViolation if anything goes wrong
     */
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
        boolean isWaOfInterest = false;
        boolean isCheOfInterest = false;
        Serializable cheGkey = null;
        // Work assignment events take their CHE from the assignment and CHE events use their own
        // key; other entity types leave the CHE unset.
        if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = inEvent.getEntityPrimaryKey();
            if (waGkey != null) {
                ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), WorkAssignment.class.getSimpleName(), inEvent.getEntityPrimaryKey(),
                        new String[]{ControlCompoundField.WA_CHE_GKEY.getQualifiedId()});
                cheGkey = waVao != null ? (Serializable)waVao.getFieldValue(ControlCompoundField.WA_CHE_GKEY) : null;
            }
        } else if (Che.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
            cheGkey = inEvent.getEntityPrimaryKey();
        }

        Serializable waGkey = null;
        // The work assignment key comes from the event for work assignment events and from the EC
        // event's work assignment for EC events.
        if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
            waGkey = inEvent.getEntityPrimaryKey();
        } else if (EcEvent.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
            ValueObject ecEventVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), EcEvent.class.getSimpleName(), inEvent.getEntityPrimaryKey(),
                    new String[]{ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY.getQualifiedId()});
            waGkey = ecEventVao != null ? (Serializable)ecEventVao.getFieldValue(ArgoField.ECEVENT_WORK_ASSIGNMENT_GKEY) : null;
        }


        for (Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
            DispatchCheckList dispatchCheckList = entry.getValue();
            BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) entry.getKey();

            if (waGkey != null) {
                // Matches any of the four recorded role keys. A role still holding `TBD_GKEY` or
                // null matches only if the work assignment key equals that value.
                isWaOfInterest = waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) ||
                        waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) ||
                        waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) ||
                        waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));
            }

            if (cheGkey != null) {
                // The CHE matches if it is the fixture's carry, fetch or put CHE.
                isCheOfInterest = data.getCarryCheGkey().equals(cheGkey) ||
                        data.getFetchCheGkey().equals(cheGkey) ||
                        data.getPutCheGkey().equals(cheGkey);
            }

            // Failing both key checks, the event may still concern the fixture's unit through
            // `isEventForTestUnit`.
            if (isWaOfInterest || isCheOfInterest || isEventForTestUnit(inEvent, data.getUyvGkey())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null, so no ASC blocks are scheduled through this hook; ASC blocks are scheduled
     * only after the laden jobs arrive, through `runAscSchedulerForBlocks`.
     */
    @Nullable
    @Override
    protected List<Serializable> getAscBlocksToSchedule() {
        return null;
    }

    /**
     * Resolves each fixture's destination block name in the STOWAGE_CONTAINERS bin context of the
     * current yard. Names are de-duplicated in first-seen order, so fixtures with blocks A, B, A
     * give two gkeys, A then B.
     */
    protected List<Serializable> getDestinationAscBlocksToSchedule() {
        List<Serializable> blockGkeys = new ArrayList<Serializable>();
        startHibernateAtYard1111();
        BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        List<String> blocksAlreadyHandled = new ArrayList();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            //Each destination block is added only once.
            String destinationBlockName = data.getDestinationAscBlockName();
            if (!blocksAlreadyHandled.contains(destinationBlockName)) {
                // A block name that does not resolve returns null here and fails on `getAbnGkey`,
                // so every destination block must exist in the yard bin model.
                AbstractBin destinationBlock = model.findDescendantBinFromInternalSlotString(destinationBlockName, binContext);
                blockGkeys.add(destinationBlock.getAbnGkey());
                blocksAlreadyHandled.add(destinationBlockName);
            }
        }
        endHibernate();
        return blockGkeys;
    }

    @Override
    protected Serializable getAhtPoolToSchedule() {
        // Hands the superclass the AGV pool chosen in `setAgvPoolGKey`, so the AGV scheduler works
        // on the first fixture's carry CHE pool.
        return _agvPoolGkey;
    }

    /**
     * Logs pending work assignments of each fixture's carry CHE within one yard session; no
     * assertion is made.
     */
    protected void checkAgvPendingWorkAssignmentsForDischMove() throws BizViolation {
        startHibernateAtYard1111();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            assertPendingWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Checks pending assignments for CHE.
     *
     * @param inChe Che
     * @throws BizViolation bv
     */
    protected void assertPendingWorkAssignmentsForChe(Che inChe) throws BizViolation {
        // Only the first pending work assignment is logged; with none, a placeholder line with NA,
        // UNASSIGNED and UNKNOWN is logged instead.
        List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(inChe);
        if (waList == null || waList.isEmpty()) {
            //WA not present!
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        } else {
            //WA present!
            WorkAssignment wa = waList.get(0);
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(),
                    wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName()));
        }
    }

    /**
     * Logs the active work assignment of each carry CHE after the first dispatcher run.
     */
    protected void checkAgvActiveWorkAssignmentsForDischMove() throws BizViolation {
        startHibernateAtYard1111();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            assertActiveWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Checks active WA for the passed CHE
     *
     * @param inChe Che
     * @throws BizViolation bv
     */
    private void assertActiveWorkAssignmentsForChe(Che inChe) throws BizViolation {
        // With an active work assignment, the first of its work instructions is also logged with
        // the primary equipment id of its unit, or NONE when it has none.
        WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inChe);
        if (wa == null) {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]", "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        } else {
            List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            if (wis == null || wis.isEmpty()) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(),
                        wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName(), "NONE", "NONE"));

            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]", wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(),
                        wa.getWorkassignmentMovePurposeEnum().getKey(), inChe, inChe.getCheShortName(),
                        wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));

            }
        }
    }

    /**
     * Rebuilds the scenario in separate sessions and in a set order. The moves are purged, the
     * dispatch map is reset and the list is handed to the base class. Yard, CHEs, vessel classes
     * and units are then set up, followed by move times, yard layout, pool and POWs, and range
     * allocation; the checklist reset comes last.
     */
    protected void resetDischargeMoveData() throws BizViolation {
        purgeData();
        resetDispachMap();
        setDataList(_dischargeDataList);

        startHibernateAtYard1111();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            // Yard and CHEs for every fixture are initialised, and each fixture gets a fresh
            // dispatch checklist, before any unit is created.
            data.initYardAndChes();
            getDispatchMap().put(data, new DispatchCheckList());
        }

        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            ControlTestUtils.setUpVesselClassWithBinModel(data.getCvId());
            // Each vessel class setup is flushed before `initUnits`, so pending changes are
            // written to the database before the units are created.
            _hibernateApi.flush();
            data.initUnits();
        }

        setSetting(ControlConfig.SEND_DISCHARGE_BENTO_VIA_BACKGROUND_JOB, _dischargeBentoViaBgndJob);

        endHibernate();

        startHibernateAtYard1111();
        // Runs in its own session after the units are created, and moves every planned work
        // instruction's estimated move time to one minute before now.
        updateWiEstimatedMoveTime(DISCH_JOB_EST_MOVE_TIME);
        endHibernate();

        startHibernateAtYard1111();
        ControlTestUtils.layoutYardWithBollards();
        endHibernate();

        startHibernateAtYard1111();
        // The pool gkey must be set before `ensureYardPow`, which hydrates the pool from it.
        setAgvPoolGKey(_dischargeDataList.get(0));
        activateVesselDischargeMoves();
        ensureYardPow();
        endHibernate();

        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            // Ranges are allocated per fixture after the session is closed.
            allocateRangesForDschUnit(data);
        }

        resetCheckList();
    }

    /**
     * Fails the test if the first fixture's carry CHE has no pool; otherwise remembers that pool's
     * gkey.
     */
    private void setAgvPoolGKey(BaseCntrMoveTestData inData) {
        ChePool pool = inData.getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
    }

    /**
     * Clears moves and history, all AHTs, the yard path model, ASC moves and units with names like
     * "TEST" in one yard session.
     */
    private void purgeData() {
        startHibernateAtYard1111();
        YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();
        YardTestUtils.purgeYardPathModel(model);
        IAscMoveManager ascMoveManager = AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();
        AscTestUtils.purgeUnitsWithNameLike("TEST");
        endHibernate();
    }

    /**
     * The flag selects the map: `CHECK_ORIGINAL_PROJECTIONS` or `CHECK_SPLIT_PROJECTIONS`.
     */
    protected void checkVesselDischargeJobStepProjections(boolean inIsOriginalProjections) {
        startHibernateAtYard1111();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            DispatchCheckList dispatchCheckList = getDispatchMap().get(data);
            assertJobStepProjections(dispatchCheckList, inIsOriginalProjections);
        }
        endHibernate();
    }

    private void checkVesselDischargeCheTripHistory() {
        startHibernateAtYard1111();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            DispatchCheckList dispatchCheckList = getDispatchMap().get(data);
            assertCheTripHistory(dispatchCheckList);
        }
        endHibernate();
    }

    /**
     * Setting the Che Trip history operation fields for use verifying the che trip history statistics during verification.
     */
    private void markQcWaForTripHistoryTracking() {
        // Sets job type QC_MOVE on every active work assignment of each fixture's fetch CHE. This
        // runs once the container is on the platform and before the unit captures.
        startHibernateAtYard1111();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            Che qc = data.getFetchChe();
            List<WorkAssignment> qcWas = getControlFinder().findActiveWAsForChe(qc);
            for (WorkAssignment qcWa : qcWas) {
                qcWa.setWorkassignmentJobType(CheInstructionTypeEnum.QC_MOVE);
            }
        }
        endHibernate();
    }

    /**
     * Checks only roles holding a real key whose work assignment hydrates and belongs to an
     * automated ITV. Fetch and put roles on other CHE kinds are therefore not counted.
     */
    private void assertJobStepProjections(DispatchCheckList inDispatchCheckList, boolean inCheckOriginalProjections) {
        for (CheRole cheRole : CheRole.values()) {
            Serializable waGKey = inDispatchCheckList.getWaKey(cheRole);
            if (!TBD_GKEY.equals(waGKey) && waGKey != null) {
                WorkAssignment wa = WorkAssignment.hydrate(waGKey);
                if (wa != null && wa.getWorkassignmentChe().isAutomatedItv()) {
                    // The expected count comes from the selected map by move purpose. For example,
                    // an ITV_RECEIVE assignment with six projections, one of them at the parallel
                    // buffer, counts 5 and passes the original check.
                    int expectedProjections = inCheckOriginalProjections ?
                            ORIGINAL_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum()) :
                            SPLIT_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum());
                    assertEquals("WorkAssignment [" + wa.getWorkassignmentMovePurposeEnum() + "-" + waGKey + "] does not have all job step projections",
                            expectedProjections,
                            filterPbSteps(wa.getWorkassignmentJobStepProjections()).size());
                }
            }
        }
    }

    /**
     * Returns a new list of the projections whose job step state is not ATPARALLELBUFFER; the
     * given set is left unchanged.
     */
    private List<JobStepProjection> filterPbSteps(Set<JobStepProjection> inWaProjections) {
        List<JobStepProjection> result = new ArrayList<JobStepProjection>();
        for (JobStepProjection jsp : inWaProjections) {
            if (!isPbJobStep(jsp)) {
                result.add(jsp);
            }
        }
        return result;
    }

    private boolean isPbJobStep(JobStepProjection inJsp) {
        return CheJobStepStateEnum.ATPARALLELBUFFER.equals(inJsp.getJspJobStepState());
    }

    /**
     * Set the estimated move time of planned WIs to a value in minutes from now.
     *
     * @param inMinuteOffset int
     */
    private void updateWiEstimatedMoveTime(int inMinuteOffset) {
        // Selects every PLANNED work instruction with no further filter, so work instructions
        // outside the fixtures are changed too.
        final DomainQuery dq = QueryUtils
                .createDomainQuery(WorkInstruction.class.getSimpleName())
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
        List<WorkInstruction> workInstructions = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);
        // One calendar value is computed before the loop, so every planned work instruction gets
        // the same instant, the current time plus the offset in minutes.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, inMinuteOffset);
        for (WorkInstruction wi : workInstructions) {
            wi.setEstimatedMoveTime(calendar.getTime());
        }
    }

    private void activateVesselDischargeMoves() {
        // Every fixture's POW, reached through its carry work instruction's work queue and work
        // shift, is given the first fixture's AGV pool as owner and dispatch mode A4.
        ChePool agvPool = _dischargeDataList.get(0).getCarryChe().getChePool();
        for (BasicVesselDschToYardJobTestData data : _dischargeDataList) {
            PointOfWork pow = data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
        }
    }

    /**
     * Finds or creates the "YARD" POW for the AGV pool; the pool is hydrated from `_agvPoolGkey`,
     * which must already be set.
     */
    private void ensureYardPow() {
        ChePool agvPool = ChePool.hydrate(_agvPoolGkey);
        ControlTestUtils.findOrCreatePow("YARD", agvPool);
    }


}
