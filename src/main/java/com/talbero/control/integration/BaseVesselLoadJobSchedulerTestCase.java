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
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IAscMoveManager;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.data.BaseCntrMoveTestData;
import com.talbero.control.data.BaseSingleCntrMoveTestData;
import com.talbero.control.data.BasicVesselLoadJobTestData;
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
import com.talbero.vessel.VesselField;
import com.talbero.vessel.business.atoms.StowageSchemeEnum;
import com.talbero.vessel.business.operation.Vessel;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.YardBinModel;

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

/**
 * Abstract superclass for testing the vessel load job flow (automated flow with emulated ITV, ASC, QC).
 * <p>
 * Prepares the load test data, runs the ITV and ASC schedulers and the CHE dispatcher, waits for the expected
 * checklist events, triggers QC load commands and unit capture, and finally verifies work instruction times,
 * move history CHE ids, job step projections and CHE trip history.
 */
public abstract class BaseVesselLoadJobSchedulerTestCase extends SchedulerIntegrationTestCase {

    /**
     * Passes the test name unchanged to the superclass; all setup work happens in setUp.
     */
    public BaseVesselLoadJobSchedulerTestCase(@NotNull String inS) {
        super(inS);
    }

    @Override
    protected void setUp() throws Exception {
        // initData runs before super.setUp, so the subclass's data fields are filled before any
        // superclass setup reads them.
        initData();
        // The Runnable is registered before super.setUp, so it is already in place whenever the
        // superclass runs it; its only job is to defer to the subclass's setupQcEmulation.
        setSetupEciEmulationScenarioFn(new Runnable() {
            @Override
            public void run() {
                setupQcEmulation();
            }
        });
        super.setUp();
    }

    /**
     * Called only through the Runnable registered in setUp; subclasses configure the QC side of
     * the emulation here.
     */
    @SuppressWarnings ( {"UnusedDeclaration"})
    protected abstract void setupQcEmulation();

    /**
     * Initialize local fields for the relevant test data
     */
    protected abstract void initData();

    /**
     * Test entry point: resets data, turns on event capture, runs the load sequence and reports
     * results, always turning event capture off again.
     */
    public void testVesselLoadJob() throws Exception {
        // Checked before any data is purged or created, so this check needs no prepared state.
        failIfNoCandidateEci();

        // Must come before executeVesselLoad: it fills _loadDataList's yard state and the dispatch
        // map, which every scheduler step, event callback and assertion reads.
        resetLoadMoveData();

        // Create, initialize timer for measuring appropriate stages of execution
        _timer.reportInterval("Start Execution Timer", true);

        // Ensure Mule active for event back-testing
        MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        // Activating the component and registering this instance as callback is what routes bus
        // events into evaluateEventChecklist; without it no checklist item is ever marked and
        // every wait runs until its timeout.
        muleComponent.setActive(true);
        muleComponent.setEventCallback(this);

        // The finally block removes the callback and deactivates the component even when a wait or
        // assertion fails, so events from later tests are not fed into this instance.
        try {
            executeVesselLoad();
            // report results
            reportResults();
        } finally {
            // shut down eventCallback
            muleComponent.removeEventCallback(this);
            muleComponent.setActive(false);
        }
    }

    /**
     * Invokes a vessel load with unladen and laden ITV moves, an ASC fetch and a QC put.
     *
     * @throws Exception on any failure during execution
     */
    protected void executeVesselLoad() throws Exception {
        // STEP 1 - ITV SCHEDULER GENERATES UDJs FOR THE LOAD JOB
        runBasicAgvScheduler();

        // Verify pending and initial active WA/WIs after automated ITV scheduler pass
        checkAgvPendingWorkAssignmentsForLoadMove();
        // CHECK_ORIGINAL_PROJECTIONS is true, which selects ORIGINAL_PROJECTIONS_MAP; an automated
        // ITV work assignment with purpose ITV_RECEIVE must then have 5 projections after parallel
        // buffer steps are removed.
        checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);

        //************* BEGIN ISSUING EVENT DRIVEN ECIs FOR ITVs, QC***************

        // STEP 2 - INVOKE DISPATCHER TO SEND UNLADEN & LADEN ITV JOBS
        runCheDispatcher();
        // Only logs the carry CHE's active work assignment and first work instruction; it asserts
        // nothing.
        checkAgvActiveWorkAssignmentsForLoadMove();
        checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);

        // STEP 3 - UNLADEN JOB ACCEPTANCE
        waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // STEP 4 - RUN ASC SCHEDULER TO CREATE TRANSPORT ASC MOVES FOR INTERCHANGE TO THE ITV JOB
        runAscSchedulerForBlocks(getOriginAscBlocksToSchedule());

        // After ASC moves are created, the dispatcher will run and send jobs to the ASCs
        runCheDispatcher();

        // STEP 5 - Check ITV job completion
        waitForCheckListItem(LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // Unladen completion does not yet change the expected counts, so the original map still
        // applies here.
        checkVesselLoadJobStepProjections(CHECK_ORIGINAL_PROJECTIONS);

        // STEP 6 - INVOKE DISPATCHER TO SEND LADEN ITV JOBS
        runCheDispatcher();
        // After the laden jobs are dispatched the split map applies: the only change is
        // ITV_RECEIVE, which drops from 5 to 3 expected projections, while the other purposes keep
        // the same counts.
        checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);

        // STEP 7 - Wait for laden ITV arrival
        waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT, MAX_TESTCOMPLETION_TIME_SECS);
        // LOAD_LADEN_JOBS_ARRIVED is not set from a work assignment status; evaluateLoadJobEvent
        // marks it from a CHE event whose job step state is ATSHIPTODROPCNTR, keyed by that CHE's
        // active work assignment.
        waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, MAX_TESTCOMPLETION_TIME_SECS);

        // Issued only after the laden ITV has arrived; the next wait expects the QC to accept its
        // put job in response.
        insertQcLoadCommand();

        // Expect QC to accept put job
        waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED, MAX_TESTCOMPLETION_TIME_SECS);

        // Sends a unit capture for every load data entry, after the QC has accepted its put job.
        triggerLoadUnitCapture();

        // Ladden ITV job completion
        waitForCheckListItem(LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);
        // The split projection counts must still hold once the laden carry has completed.
        checkVesselLoadJobStepProjections(CHECK_SPLIT_PROJECTIONS);

        // QC put job completion
        waitForCheckListItem(LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED, MAX_TESTCOMPLETION_TIME_SECS);

        // Trip history is checked last, after the QC put has completed.
        checkVesselLoadCheTripHistory();
    }

    /**
     * Run ASC scheduler for each specified block, then sleep until the first scheduled transport interchange
     * time to allow ECI to react to our moves.
     * @param inBlockGkeys -- List of block Gkeys
     */
    private void runAscSchedulerForBlocks(List<Serializable> inBlockGkeys) {
        // Stays null until a solve returns a results model; only the first block whose solve
        // yields a model sets it, and later blocks are scheduled without changing it.
        Date interchangeTime = null;
        for(Serializable blockGkey : inBlockGkeys) {
            ISolveStatusEvent statusEvent = runAscScheduler(blockGkey);
            if (interchangeTime == null) {
                // Figure out how long we need to sleep till transport interchange point array time.
                AscSolveCompletionEvent solutionEvent =
                        (AscSolveCompletionEvent)statusEvent.getCompletionEvent();
                final IAscModel resultsModel = solutionEvent.getResultsModel();
                if (resultsModel != null) {
                    // This move's transport interchange time becomes the wake-up target for the
                    // sleep below.
                    IAscMove firstMove = resultsModel.getMoves().getByIndex(1);
                    interchangeTime = firstMove.getTransportInterchangeTime();
                }
            }
        }
            // With an interchange 45,500 ms ahead, delta is 45500 and integer division gives 45
            // seconds; with no interchange time both operands are the current time, so delta is 0
            // or a few milliseconds negative and no sleep happens.
            long delta = (interchangeTime != null ? interchangeTime.getTime() :
                          ArgoUtils.timeNowMillis()) - ArgoUtils.timeNowMillis();
            final int sleepSecs = new Long(delta / 1000L).intValue();
            LOGGER.info("First ASC move scheduled to interchange at " + interchangeTime +
                                 " current time is " + new Date() + " sleeping " + sleepSecs + " secs");
            if (sleepSecs > 0) {
                // Sleeps only for 1 to 179 seconds; a past interchange gives zero or less and no
                // wait, and 180 or more is logged as an error and the method returns without
                // waiting.
                if (sleepSecs < 180) {
                    sleep(sleepSecs);
                } else {
                    LOGGER.error("sleepSecs value is too high, no sleep");
                }
            }
    }

    /**
     * Order matters: the timer is stopped first so reporting is not measured, and reconciliation
     * runs before the checklist is asserted, before the per-unit work instruction checks.
     */
    protected void reportResults() {
        _timer.reportTotalInterval("End Execution Timer");
        reportDispatchMap();
        reconcileCheckList();
        reportAndAssertCheckList();
        reportWorkInstructions();
    }

    /**
     * Check work instructions' move stages and time fields.
     * For vessel load jobs, verify all times populated on the expected units.
     */
    private void reportWorkInstructions() {
        // One session spans the loop; the assertion helpers it calls also open and close their own
        // sessions.
        startHibernateWithEciUser();
        for (BasicVesselLoadJobTestData data : _loadDataList) {
            // Verify final carry move stage
            WorkInstruction carryWi = data.getCarryWi();
            Che carryChe = data.getCarryChe();
            // An ASH carry CHE leaves its carry work instruction at CARRY_COMPLETE; for any other
            // CHE kind the carry work instruction must reach COMPLETE.
            if (CheKindEnum.ASH.equals(carryChe.getCheKindEnum())) {
                assertEquals(WiMoveStageEnum.CARRY_COMPLETE, carryWi.getWiMoveStage());
            } else {
                assertEquals(WiMoveStageEnum.COMPLETE, carryWi.getWiMoveStage());
            }

            // The fetch work instruction is the one preceding the carry work instruction, and it
            // must be COMPLETE whatever the carry CHE kind is.
            WorkInstruction fetchWi = carryWi.getPreviousWorkInstruction();
            assertEquals(WiMoveStageEnum.COMPLETE, fetchWi.getWiMoveStage());

            // Check for fetch CHE's time fields
            assertFetchCheTimeFields(data.getFetchCheName(), fetchWi.getWiGkey(), fetchWi.getWiCheWorkAssignment()
                    .getWorkassignmentGkey());

            // Check for carry CHE's time fields
            assertCarryCheTimeFields(data);

            // Check for QC time fileds except for the ASH cases where there is no QC involved
            if (!CheKindEnum.ASH.equals(carryChe.getCheKindEnum())) {
                // QC time fields are checked only when the carry CHE is not an ASH, matching the
                // ASH exception in the stage check above.
                assertQcTimeFields(data);
            }

            // Check that various moveHistory CHE id's populated correctly
            assertWiMvhsCheIdFields(data);
        }
        endHibernate();
    }

    /**
     * Checks three CHE names per work instruction: the fetch work instruction expects the fetch
     * CHE name in all three places, and the carry work instruction differs between cases only in
     * its first name.
     */
    private void assertWiMvhsCheIdFields(@NotNull BasicVesselLoadJobTestData inData) {
        startHibernateWithEciUser();
        WorkInstruction carryWi = inData.getCarryWi();
        WorkInstruction fetchWi = carryWi.getPreviousWorkInstruction();

        // Every place in the fetch work instruction's move history must carry the fetch CHE name.
        assertMoveHistoryCheId(fetchWi,
                               inData.getFetchCheName(),
                               inData.getFetchCheName(),
                               inData.getFetchCheName());
        Che carryChe = inData.getCarryChe();
        // With an ASH carry CHE, the first expected name is the carry CHE's; otherwise it is the
        // fetch CHE's, and the put CHE name is expected last in both cases.
        if (CheKindEnum.ASH.equals(carryChe.getCheKindEnum())) {
            // For the fetch che ID and destPziosition id for ASH, it should have the carry che id populated
            // for carry it should have the putChe id populated.
            assertMoveHistoryCheId(carryWi,
                                   inData.getCarryCheName(),
                                   inData.getCarryCheName(),
                                   inData.getPutCheName());
        } else {
            assertMoveHistoryCheId(carryWi,
                                   inData.getFetchCheName(),
                                   inData.getCarryCheName(),
                                   inData.getPutCheName());
        }
        endHibernate();
    }

    /**
     * Checks carry leg times against three different work assignments: the receiving one recorded
     * during dispatch, the delivering one on the carry work instruction and the ASC one on the
     * preceding fetch work instruction.
     */
    private void assertCarryCheTimeFields(@NotNull BasicVesselLoadJobTestData inData) {
        startHibernateWithEciUser();
        WorkInstruction carryWi = inData.getCarryWi();
        // processDispatchEvent calls setCarryWaGkey when the ITV_RECEIVE work assignment holding
        // the carry work instruction is dispatched, so this depends on that dispatch event having
        // been captured.
        Serializable receiveWaGkey = inData.getCarryWaGkey();
        Serializable deliverWaGkey = inData.getCarryWaFromWi().getWorkassignmentGkey();
        Serializable ascWaGkey =
                carryWi.getPreviousWorkInstruction().getWiCheWorkAssignment().getWorkassignmentGkey();
        String fetchCheName = inData.getFetchCheName();
        String carryCheName = inData.getCarryCheName();
        String putCheName = inData.getPutCheName();

        // The unladen leg (arrival and fetch-ready times) is checked against the receiving work
        // assignment.
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, carryCheName, "AYCO", receiveWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_FETCH_READY, carryCheName, "AYCO", receiveWaGkey);
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        // When the ITV is dispatched for delivery
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, carryCheName, "DSPT", deliverWaGkey);
        // The dispatch time is compared with the carry move event, taking events in ascending
        // applied-date order.
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, ServicesMovesField.MVE_TIME_CARRY_CHE_DISPATCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        // The delivery leg (carry complete and put-ready times) is checked against the delivering
        // work assignment.
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_COMPLETE, carryCheName, "AVDR", deliverWaGkey);
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, carryCheName, "AVDR", deliverWaGkey);
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.CARRY, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        // When the asc dispatched the move
        assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, fetchCheName, "DSPT", ascWaGkey);

        // When the QC dispatched for the evntType=DSPT. The the destPosition is the putChe id. that will only
        // populate when the carryChe is not an ASH
        Che carryChe = inData.getCarryChe();
        // The QC dispatch time is populated only when the carry CHE is not an ASH; its work
        // assignment is the one now attached to the carry work instruction.
        if (!CheKindEnum.ASH.equals(carryChe.getCheKindEnum())) {
            Serializable qcWaGkey = carryWi.getWiCheWorkAssignment().getWorkassignmentGkey();
            assertWiMvhsTimeField(carryWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, putCheName, "DSPT", qcWaGkey);
        }

        endHibernate();
    }

    /**
     * Compares QC-related move event times with the QC's equipment control events, matched by QC
     * name and the QC work assignment key.
     */
    private void assertQcTimeFields(@NotNull BasicVesselLoadJobTestData inData) {

        startHibernateWithEciUser();
        WorkInstruction carryWi = inData.getCarryWi();
        // The work assignment key is later cast to Long for the event lookups, so it must be a
        // Long.
        Serializable qcWaGkey = carryWi.getWiCheWorkAssignment().getWorkassignmentGkey();
        String qcName = inData.getPutCheName();

        // Find the event with (qcName,cheAction=DSPT,appliedDate) that is the MVHS_TIME_PUT_CHE_DISPATCH
        assertWiMvEventTimeField(carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, ServicesMovesField.MVE_TIME_DISPATCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        // QCFL and QCPL for portal phase (earliest events)
        EcEvent portalQCFL = EcEvent.findEarliestEcEventOfType(qcName, "QCFL", (Long)qcWaGkey);
        assertEcEventMvEventTimeField(portalQCFL, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        EcEvent portalQCPL = EcEvent.findEarliestEcEventOfType(qcName, "QCPL", (Long)qcWaGkey);
        assertEcEventMvEventTimeField(portalQCPL, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        // QCFL and QCPL for main flow
        EcEvent mainQCFL = EcEvent.findLatestEcEventOfType(qcName, "QCFL", (Long)qcWaGkey);
        assertEcEventMvEventTimeField(mainQCFL, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, ServicesMovesField.MVE_TIME_FETCH, Ordering.desc(ServicesField.EVNT_APPLIED_DATE));

        EcEvent mainQCPL = EcEvent.findLatestEcEventOfType(qcName, "QCPL", (Long)qcWaGkey);
        assertEcEventMvEventTimeField(mainQCPL, carryWi, BaseControlTestCase.CheMoveRoleTypeEnum.PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.desc(ServicesField.EVNT_APPLIED_DATE));

        endHibernate();
    }

    /**
     * Checks the fetch work instruction's time fields against the fetch CHE and its work
     * assignment; all three dispatch times must carry the same fetch CHE name and work assignment.
     */
    @Override
    protected void assertFetchCheTimeFields(@NotNull String inFetchCheName, @NotNull Serializable inFetchWiGkey, @NotNull Serializable inFetchCheWaGkey) {
        startHibernateWithEciUser();
        // The work instruction is loaded by gkey inside this method's own session instead of using
        // an instance from another session.
        WorkInstruction fetchWi = WorkInstruction.hydrate(inFetchWiGkey);
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_PUT_CHE_DISPATCH, inFetchCheName, "DSPT", inFetchCheWaGkey);

        // Fetch time, transfer zone arrival and put-related times are each tied to a specific
        // event type string for the fetch CHE and its work assignment.
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH, inFetchCheName, "LRTC", inFetchCheWaGkey);
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, inFetchCheName, "LRAC", inFetchCheWaGkey);
        assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_COMPLETE, inFetchCheName, "LRAC", inFetchCheWaGkey);
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inFetchCheName, "LRAC", inFetchCheWaGkey);
        assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_FETCH, inFetchCheName, "LRTC", inFetchCheWaGkey);
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_T_Z_ARRIVAL_TIME, inFetchCheName, "LRAC", inFetchCheWaGkey);
        assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_FETCH, ServicesMovesField.MVE_TIME_FETCH, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_COMPLETE, inFetchCheName, "LRAC", inFetchCheWaGkey);
        assertWiMvhsTimeField(fetchWi, MovesField.MVHS_TIME_CARRY_CHE_PUT_READY, inFetchCheName, "LRAC", inFetchCheWaGkey);
        assertWiMvEventTimeField(fetchWi, BaseControlTestCase.CheMoveRoleTypeEnum.FETCH, MovesField.MVHS_TIME_PUT, ServicesMovesField.MVE_TIME_PUT, Ordering.asc(ServicesField.EVNT_APPLIED_DATE));

        endHibernate();
    }

    /**
     * Called once from executeVesselLoad, after the laden ITV arrival; subclasses issue the QC
     * load command here.
     */
    protected abstract void insertQcLoadCommand();

    /**
     * Sends one capture per load data entry, all with the same capture operation.
     */
    private void triggerLoadUnitCapture() throws Exception {
        for (BasicVesselLoadJobTestData data : _loadDataList) {
            triggerUnitCapture(data.getCvId(), data.getQcRefId(), data.getQcTransId(), data.getPutCheName(), data.getUnitId(),
                               UNIT_CAPTURE_OPERATION_IDENTIFY);
        }
    }

    /**
     * Builds an authenticated admin user context with empty ScopeCoordinates and calls the unit
     * capture web service with this class's scope coordinates.
     */
    private void triggerUnitCapture(String inCvId, String inQcRefId, Long inQcTransId, String inCheName,
                                    String inUnitId, String inUnitCaptureOperation) {
        LOGGER.info("triggering capture (" + inUnitId + ") for " + inQcRefId + " at " + inCheName);

        UserContext adminUserContext = AuthenticationUtils.getAuthenticatedUserContext(
                "admin", "admin", new ScopeCoordinates());

        // The transaction id is passed through String.valueOf, so a null id arrives as the text
        // "null" and not as a null argument.
        CasTestUtils.invokeWSForUnitCaptureAndVerify(inCvId, inQcRefId, String.valueOf(inQcTransId), inCheName,
                                                     inUnitCaptureOperation, inUnitId, null,
                                                     adminUserContext, _scopeCoordinatesWSType, inUnitCaptureOperation);
    }

    /**
     * The wait and reporting steps cover every LoadJobCheckListItem constant.
     */
    @Override
    protected ICheckListItem[] getCheckListItemValues() {
        return LoadJobCheckListItem.values();
    }

    /**
     * Event path dispatch-out allows every subscriber to the same event, must
     * protect against receiving irrelevant events.
     */
    @Override
    protected void evaluateEventChecklist(@NotNull final MuleMessage inMessage) throws BizViolation {
        // The payload must be a BaseBusEvent; any other payload type throws ClassCastException.
        BaseBusEvent inEvent = (BaseBusEvent)inMessage.getPayload();
        LOGGER.debug("EventType[" + inEvent.getEventType() + "] CorrelationId[" + inMessage.getCorrelationId()
                     + "] Recipients[" + inMessage.getOutboundProperty("recipients") + "]");
        // Filtering comes first, so unrelated events cost at most the lookups done by
        // isEventOfInterest.
        if (!isEventOfInterest(inEvent)) {
            return;
        }

        // ActiveWA lookup for a CHE, will store the result for events that mark arrivals at specific points
        Serializable cheActiveWaKey = null;
        // An event counts as a CHE event when it carries a job step state; then the CHE's active
        // work assignment is looked up, and a lookup error or a CHE with no active work assignment
        // drops the whole event, including the dispatch check.
        boolean isEventForChe = inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM) != null;
        if (isEventForChe) {
            MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
            cheActiveWaKey = getControlBizFacade().findActiveWorkAssignmentForChe(getEciUserContext(), messageCollector,
                                                                                  inEvent.getEntityPrimaryKey());
            if (messageCollector.hasError() || cheActiveWaKey == null) {
                return;
            }
        }

        // Runs before the work assignment lookup below, so dispatch events have already recorded
        // the role keys that the status checks depend on.
        checkForDispatchEvent(inEvent);

        // The event's primary key is used as a WorkAssignment key whatever the entity is;
        // evaluateLoadJobEvent uses the result only for DB_ENTITY_UPDATED events where it is
        // non-null.
        ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(), WorkAssignment.class.getSimpleName(), inEvent.getEntityPrimaryKey(),
                new String[] {ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(), ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                              ControlCompoundField.WA_CHE_GKEY.getQualifiedId(), ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()});

        // Set WA results
        evaluateLoadJobEvent(inEvent, waVao, cheActiveWaKey);
    }

    /**
     * Checks for all required events for the load test units and marks them in the checklist.
     *
     * @param inEvent       -- Bus event or subclass
     * @param inEventWaVao  -- WorkAssignment value object if it is known
     * @param inCheActiveWaGKey -- Active work assignment gkey for CHE if it is known
    */
    private void evaluateLoadJobEvent(BaseBusEvent inEvent, ValueObject inEventWaVao,
        Serializable inCheActiveWaGKey) {
        // Null when the event does not carry a status; the map lookups and QC branches below then
        // give no checklist item.
        WaStatusEnum statusChange = (WaStatusEnum) inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM);
        // Work assignment status items are marked only for entity-update events with a resolved
        // work assignment value object.
        if (BusEventTypeEnum.DB_ENTITY_UPDATED.getName().equals(inEvent.getEventType()) && inEventWaVao != null) {
            CheInstructionTypeEnum jobType = (CheInstructionTypeEnum) inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_JOB_TYPE);
            WaMovePurposeEnum waMovePurposeEnum =
                    (WaMovePurposeEnum) inEventWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);
            CheKindEnum cheKindEnum = (CheKindEnum) inEventWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId());

            // For ITV kinds the result is a two-slot array of unladen and laden items; any other
            // kind gives both slots null.
            ICheckListItem[] unladenAndLadenJobEvents = (Che.isItv(cheKindEnum))
                                                        ? checkUnladenAndLadenJobEvents(statusChange, waMovePurposeEnum, jobType)
                                                        : new ICheckListItem[] {null, null};

            ICheckListItem fetchJobEvent = null;
            ICheckListItem putJobEvent = null;
            // ASC events look up the fetch item by status and job type; only ASC_OUTBOUND job
            // types have entries, so other job types give null.
            if (CheKindEnum.ASC.equals(cheKindEnum)) {
                fetchJobEvent = (ICheckListItem) FETCH_AND_PUT_JOB_STATUS_MAP.get(statusChange, jobType);
            } else if (CheKindEnum.QC.equals(cheKindEnum)) {
                // QC statuses are mapped in code: UNKNOWN marks dispatched, ACCEPTED marks
                // accepted, COMPLETED marks completed, and other statuses mark nothing.
                if (WaStatusEnum.UNKNOWN.equals(statusChange)) {
                    putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED;
                } else if (WaStatusEnum.ACCEPTED.equals(statusChange)) {
                    putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_ACCEPTED;
                } else if (WaStatusEnum.COMPLETED.equals(statusChange)) {
                    putJobEvent = LoadJobCheckListItem.QC_PUT_JOBS_COMPLETED;
                }
            }

            // Every call to markEventReceived in this class uses the same argument order: key,
            // unladen carry, fetch, laden carry, put.
            markEventReceived(inEvent.getEntityPrimaryKey(), unladenAndLadenJobEvents[0], fetchJobEvent,
                              unladenAndLadenJobEvents[1], putJobEvent);
        }

        // CHE job step events are marked against the CHE's active work assignment key, not the
        // event's own key.
        if (inCheActiveWaGKey != null) {
            // ATSHIPTODROPCNTR marks laden arrival and ATROWTOCOLLECTCNTR marks unladen arrival;
            // other job step states mark nothing.
            if (CheJobStepStateEnum.ATSHIPTODROPCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(inCheActiveWaGKey, null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_ARRIVED, null);
            } else if (CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inEvent.getFieldValue(ArgoField.CHE_JOB_STEP_STATE_ENUM))) {
                markEventReceived(inCheActiveWaGKey, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ARRIVED, null, null, null);
            }
        }
    }

    /**
     * The purpose picks the slot and the status and job type pick the item, separately: status
     * SENT with job type AGV_VSL_DELIVER and purpose ITV_DELIVER puts LOAD_LADEN_JOBS_SENT in slot
     * 1; any purpose other than ITV_RECEIVE, null included, uses slot 1.
     */
    private static ICheckListItem[] checkUnladenAndLadenJobEvents(WaStatusEnum inWaStatusEnum,
        WaMovePurposeEnum inWaMovePurposeEnum, CheInstructionTypeEnum inJobType) {
        ICheckListItem[] unladenAndLadenJobEvents = {null, null};
        ICheckListItem jobEvent = (ICheckListItem) AGV_JOB_STATUS_MAP.get(inWaStatusEnum, inJobType);
        if (WaMovePurposeEnum.ITV_RECEIVE.equals(inWaMovePurposeEnum)) {
            unladenAndLadenJobEvents[0] = jobEvent;
        } else {
            unladenAndLadenJobEvents[1] = jobEvent;
        }
        return unladenAndLadenJobEvents;
    }

    /**
     * Check dispatch event: Associates WorkAssignment with CHE in checklist ensemble.
     */
    private void checkForDispatchEvent(BaseBusEvent inEvent) {
        // Only pendingDispatch and unknown statuses are treated as dispatch events
        if (!WaStatusEnum.PENDING_DISPATCH.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM)) &&
            !WaStatusEnum.UNKNOWN.equals(inEvent.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
            return;
        }

        // Status, purpose, job type, CHE gkey and CHE kind are fetched in one read so
        // processDispatchEvent needs no further lookups.
        final String[] fields = new String[]{
                ArgoField.WORKASSIGNMENT_STATUS_ENUM.getFieldId(),
                ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM.getFieldId(),
                ArgoField.WORKASSIGNMENT_JOB_TYPE.getFieldId(),
                ControlCompoundField.WA_CHE_GKEY.getQualifiedId(),
                ControlCompoundField.WA_CHE_KIND_ENUM.getQualifiedId()
        };

        ValueObject waVao =
                CrudDelegate.retrieveValueObjectForEntity(
                        getEciUserContext(),
                        WorkAssignment.class.getSimpleName(),
                        inEvent.getEntityPrimaryKey(), fields);

        // No work assignment was found for the key, so there is nothing to link to a CHE role.
        if (waVao == null) {
            return;
        }

        // The work assignment's work instruction gkeys are stored in the value object under the
        // local WORK_ASSIGNMENT_WORK_INSTRUCTIONS id, so every data entry can be matched without
        // querying again.
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        List<Serializable> wiGkeys =
                getControlBizFacade().findWorkInstructionsForWorkAssignment(
                        getEciUserContext(), mc, (Serializable)waVao.getEntityPrimaryKey());
        waVao.setFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS, wiGkeys);
        // Every data entry is checked, so one work assignment can fill roles in several
        // checklists.
        for (final Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
            // The cast requires every dispatch map key to be a BaseSingleCntrMoveTestData.
            processDispatchEvent(waVao, entry.getValue(), (BaseSingleCntrMoveTestData)entry.getKey());
        }
    }

    /**
     * For a newly-dispatched WA, mark its key in the relevant CheckList for the CHE.
     *
     * @param inWaVao              WA ValueObject
     * @param inDispatchCheckList  CheckList for the Unit under test
     * @param inData               BaseCntrTestData for the Unit
     */
    private void processDispatchEvent(final ValueObject inWaVao, final DispatchCheckList inDispatchCheckList,
                                      final BaseSingleCntrMoveTestData inData) {

        // Reads back the work instruction gkeys stored by checkForDispatchEvent.
        List<Serializable> wiGkeys = (List)inWaVao.getFieldValue(WORK_ASSIGNMENT_WORK_INSTRUCTIONS);

        Serializable waCheGkey = inWaVao.getFieldLong(ControlCompoundField.WA_CHE_GKEY);
        CheKindEnum waCheKindEnum = (CheKindEnum)inWaVao.getFieldValue(ControlCompoundField.WA_CHE_KIND_ENUM);
        WaMovePurposeEnum movePurpose = (WaMovePurposeEnum)inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_MOVE_PURPOSE_ENUM);

        // The fetch role is matched by CHE gkey; the work assignment key is recorded for any
        // purpose, but only TRANSFER_OUT marks the ASC fetch as dispatched, and other purposes
        // just log a warning.
        if ((inData.getFetchCheGkey() != null) && inData.getFetchCheGkey().equals(waCheGkey)) {
            inDispatchCheckList.setWaKey(CheRole.FETCH, (Serializable) inWaVao.getEntityPrimaryKey());
            if (WaMovePurposeEnum.TRANSFER_OUT.equals(movePurpose)) {
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED, null, null);
            } else {
                LOGGER.warn("Fetch CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() +
                               " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
            }
        }

        // The put role is matched by CHE gkey as well; only a QC CHE marks the put as dispatched.
        if ((inData.getPutCheGkey() != null) && inData.getPutCheGkey().equals(waCheGkey)) {
            inDispatchCheckList.setWaKey(CheRole.PUT, (Serializable) inWaVao.getEntityPrimaryKey());
            if (CheKindEnum.QC.equals(waCheKindEnum)) {
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, null, LoadJobCheckListItem.QC_PUT_JOBS_DISPATCHED);
            } else {
                LOGGER.warn("Put CHE dispatched, but undefined check list item to mark [wa=" + inWaVao.getEntityPrimaryKey() +
                               " che=" + waCheGkey + " movePurpose=" + movePurpose + "]");
            }
        }

        // Carry roles are matched by work instruction membership, not by CHE, since the carry work
        // instruction is the same for the receive and deliver work assignments.
        if ((wiGkeys != null) && wiGkeys.contains(inData.getCarryWiGkey())) {
            // ITV_RECEIVE records the unladen carry key and the carry work assignment gkey;
            // PENDING_DISPATCH then marks predispatched and UNKNOWN marks dispatched.
            if (WaMovePurposeEnum.ITV_RECEIVE.equals(movePurpose)) {
                inData.setCarryWaGkey((Serializable)inWaVao.getFieldLong(ArgoField.WORKASSIGNMENT_GKEY));
                inDispatchCheckList.setWaKey(CheRole.UNLADEN_CARRY, (Serializable) inWaVao.getEntityPrimaryKey());
                if (WaStatusEnum.PENDING_DISPATCH.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), LoadJobCheckListItem.LOAD_UNLADEN_JOBS_PREDISPATCHED,
                                      null, null, null);
                } else if (WaStatusEnum.UNKNOWN.equals(inWaVao.getFieldValue(ArgoField.WORKASSIGNMENT_STATUS_ENUM))) {
                    markEventReceived(inWaVao.getEntityPrimaryKey(), LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED,
                                      null, null, null);
                }
            } else if (WaMovePurposeEnum.ITV_DELIVER.equals(movePurpose)) {
                inDispatchCheckList.setWaKey(CheRole.LADEN_CARRY, (Serializable) inWaVao.getEntityPrimaryKey());
                markEventReceived(inWaVao.getEntityPrimaryKey(), null, null, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED, null);
            }
        }
    }

    /**
     * Is this an event of interest, or is it unrelated?
     *
     * @param inEvent  Mule Message payload
     * @return  Is it interested
     */
    @SuppressWarnings("RedundantIfStatement")
    private boolean isEventOfInterest(BaseBusEvent inEvent) throws BizViolation {
        // For work assignment events, the work assignment's CHE gkey is read once, before the
        // loop, and reused for every data entry.
        Serializable waCheGKey = null;

        if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
            Serializable waGkey = (Serializable) inEvent.getEntityPrimaryKey();
            if (waGkey != null) {
                ValueObject waVao = CrudDelegate.retrieveValueObjectForEntity(getEciUserContext(),
                        WorkAssignment.class.getSimpleName(), (Serializable) inEvent.getEntityPrimaryKey(),
                        new String[]{ControlCompoundField.WA_CHE_GKEY.getQualifiedId()});
                waCheGKey = waVao != null ? (Serializable) waVao.getFieldValue(ControlCompoundField.WA_CHE_GKEY) : null;
            }
        }

        boolean isWaOfInterest = false;
        boolean isCheOfInterest = false;
        boolean isWaCheOfInterest = false;

        // Returns true on the first data entry that matches; the flags are reassigned on each
        // pass, so an earlier entry's result does not carry over.
        for (final Map.Entry<BaseCntrMoveTestData, DispatchCheckList> entry : getDispatchMap().entrySet()) {
            DispatchCheckList dispatchCheckList = entry.getValue();
            BaseSingleCntrMoveTestData data = (BaseSingleCntrMoveTestData) entry.getKey();

            if (WorkAssignment.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
                Serializable waGkey = (Serializable) inEvent.getEntityPrimaryKey();
                if (waGkey != null) {
                    // Matches the event's work assignment against any of the four role keys
                    // recorded by processDispatchEvent.
                    isWaOfInterest = waGkey.equals(dispatchCheckList.getWaKey(CheRole.FETCH)) ||
                            waGkey.equals(dispatchCheckList.getWaKey(CheRole.UNLADEN_CARRY)) ||
                            waGkey.equals(dispatchCheckList.getWaKey(CheRole.LADEN_CARRY)) ||
                            waGkey.equals(dispatchCheckList.getWaKey(CheRole.PUT));
                    // Before any key is recorded, a work assignment is still relevant through its
                    // CHE, which lets the first dispatch events pass the filter.
                    isWaCheOfInterest = data.getCarryCheGkey().equals(waCheGKey) ||
                            data.getFetchCheGkey().equals(waCheGKey) || data.getPutCheGkey().equals(waCheGKey);
                }
            } else if (Che.class.getSimpleName().equals(inEvent.getPrimaryEntityName())) {
                // CHE events are relevant when the CHE is the carry, fetch or put CHE of the
                // entry.
                isCheOfInterest = data.getCarryCheGkey().equals((Serializable) inEvent.getEntityPrimaryKey()) ||
                        data.getFetchCheGkey().equals((Serializable) inEvent.getEntityPrimaryKey()) ||
                        data.getPutCheGkey().equals((Serializable) inEvent.getEntityPrimaryKey());
            }

            // As a last resort the event is tested against the entry's getUyvGkey value through
            // isEventForTestUnit.
            if (isWaOfInterest || isWaCheOfInterest || isCheOfInterest || isEventForTestUnit(inEvent, data.getUyvGkey())) {
                return true;
            }
        }

        // No entry matched; with an empty dispatch map every event ends here.
        return false;
    }

    // **************************************************************************
    // * Checklist completion states
    // **************************************************************************
    /**
     * CheckList items
     */
    @SuppressWarnings({"ProtectedField"})
    protected enum LoadJobCheckListItem implements ICheckListItem {
        // Items are marked by evaluateLoadJobEvent and processDispatchEvent; the INITIALIZED and
        // SENT items are only reachable through the status maps, and executeVesselLoad waits on a
        // subset of them.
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

    // **************************************************************************
    // * Base load move test data (can be multi-cid) and scheduler input data
    // **************************************************************************
    /**
     * BasicVesselLoadJobTestDatas with scheduler specifics
     */
    protected final List<BasicVesselLoadJobTestData> _loadDataList = new ArrayList<BasicVesselLoadJobTestData>();

    /**
     * Local field id used to pass work instruction gkeys from checkForDispatchEvent to
     * processDispatchEvent inside the value object.
     */
    private static final MetafieldId WORK_ASSIGNMENT_WORK_INSTRUCTIONS = MetafieldIdFactory.valueOf("workAssignmentWorkInstructions");

    /**
     * Seconds allowed for every checklist wait in executeVesselLoad.
     */
    protected static final int MAX_TESTCOMPLETION_TIME_SECS = 180;

    /**
     * Expected job step projection counts per move purpose, before and after the move is split
     */
    private static final Map<WaMovePurposeEnum, Integer> ORIGINAL_PROJECTIONS_MAP = new HashMap<WaMovePurposeEnum, Integer>();
    /**
     * Expected counts once the move is split; it differs from the original map only for
     * ITV_RECEIVE.
     */
    private static final Map<WaMovePurposeEnum, Integer> SPLIT_PROJECTIONS_MAP = new HashMap<WaMovePurposeEnum, Integer>();
    /**
     * Maps a (status, ITV job type) pair to the unladen or laden checklist item; MultiKeyMap.get
     * returns null for a pair with no entry.
     */
    private static final MultiKeyMap AGV_JOB_STATUS_MAP = new MultiKeyMap();
    /**
     * Holds only ASC_OUTBOUND entries; QC put items are chosen in code in evaluateLoadJobEvent
     * instead.
     */
    private static final MultiKeyMap FETCH_AND_PUT_JOB_STATUS_MAP = new MultiKeyMap();

    // Minute offset applied to the estimated move time of planned work instructions
    private static final int LOAD_JOB_EST_MOVE_TIME = -1;
    /**
     * Named flags for checkVesselLoadJobStepProjections: true selects the original counts and
     * false the split counts.
     */
    private static final boolean CHECK_ORIGINAL_PROJECTIONS = true;
    private static final boolean CHECK_SPLIT_PROJECTIONS = false;

    // Logger
    private static final Logger LOGGER = Logger.getLogger(BaseVesselLoadJobSchedulerTestCase.class);

    static {
        // Forces INFO level, so the debug line in evaluateEventChecklist is not written unless the
        // level is changed.
        LOGGER.setLevel(Level.INFO);

        // Counts per purpose for unsplit work assignments; assertJobStepProjections reads only the
        // automated ITV purposes, but any purpose it reads must have an entry here.
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 5);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
        ORIGINAL_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_MOVE, 1);

        // Same purposes as the original map, with ITV_RECEIVE lowered from 5 to 3.
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_RECEIVE, 3);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_DELIVER, 2);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.ITV_REPOSITION, 2);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_OUT, 4);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.TRANSFER_IN, 4);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.UNKNOWN, 0);
        SPLIT_PROJECTIONS_MAP.put(WaMovePurposeEnum.QC_MOVE, 1);

        // Unladen ITV job lifecycle: UNKNOWN marks dispatched, SENDING initialized, SENT sent,
        // ACCEPTED accepted and COMPLETED completed.
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_ROW_RECEIVE, LoadJobCheckListItem.LOAD_UNLADEN_JOBS_COMPLETED);

        // Same five statuses for the laden job type, mapping to the laden items.
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_DISPATCHED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_INITIALIZED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_SENT);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_ACCEPTED);
        AGV_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.AGV_VSL_DELIVER, LoadJobCheckListItem.LOAD_LADEN_JOBS_COMPLETED);

        // Same five statuses for ASC_OUTBOUND, mapping to the ASC fetch items.
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.UNKNOWN, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_DISPATCHED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENDING, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_INITIALIZED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.SENT, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_SENT);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.ACCEPTED, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_ACCEPTED);
        FETCH_AND_PUT_JOB_STATUS_MAP.put(WaStatusEnum.COMPLETED, CheInstructionTypeEnum.ASC_OUTBOUND, LoadJobCheckListItem.ASC_FETCH_JOBS_COMPLETED);
}

    /**
     * Set by setAgvPoolGKey during resetLoadMoveData and read by ensureYardPow and
     * getAhtPoolToSchedule; it is null until that reset has run.
     */
    private Serializable _agvPoolGkey;

    /**
     * WS ScopeCoordinateIdsWsType to access the CasTestUtils.invokeWSForUnitCapture()
     */
    private final ScopeCoordinateIdsWsType _scopeCoordinatesWSType =
            ArgoTestUtil.getScopeCoordinatesWSType("OPR1", "CPX11",  "FCY111", "YRD1111");

    // Change this operation to simulate capture operations.
    private static final String UNIT_CAPTURE_OPERATION_IDENTIFY = "Identify";

    /**
     * Purge earlier data, initialize the yard, CHEs, vessel classes and units for each load move,
     * shift planned WI estimated move times, lay out the yard with bollards, activate the load moves
     * and reset the checklist.
     */
    protected void resetLoadMoveData() throws BizViolation {
        // The yard model is switched first, since the purge below reads the thread yard's bin
        // model.
        changeModelForYard1111(getYardModelCode());
        purgeData();
        // The dispatch map is cleared before new entries are added, so role keys from an earlier
        // run cannot match events.
        resetDispachMap();
        setDataList(_loadDataList);

        startHibernateAtYard1111();

        // Two passes: the first sets up yard and CHEs and registers an empty DispatchCheckList for
        // every entry, and the second adds vessel classes and units once all CHEs exist.
        for (final BasicVesselLoadJobTestData data : _loadDataList) {
            data.initYardAndChes();
            getDispatchMap().put(data, new DispatchCheckList());
        }
        for (final BasicVesselLoadJobTestData data : _loadDataList) {
            ControlTestUtils.setUpVesselClassWithBinModel(data.getCvId());
            // The flush writes the pending vessel class changes to the database before initUnits
            // runs for the same entry.
            _hibernateApi.flush();
            data.initUnits();
        }
        endHibernate();

        startHibernateAtYard1111();
        // LOAD_JOB_EST_MOVE_TIME is -1, so every planned work instruction gets an estimated move
        // time one minute before now; this runs in its own session after the units are created.
        updateWiEstimatedMoveTime(LOAD_JOB_EST_MOVE_TIME);
        endHibernate();

        startHibernateAtYard1111();
        ControlTestUtils.layoutYardWithBollards();
        endHibernate();

        startHibernateAtYard1111();
        // The pool is taken from the first entry, so _loadDataList must not be empty, or get(0)
        // throws IndexOutOfBoundsException.
        setAgvPoolGKey(_loadDataList.get(0));
        activateVesselLoadMoves(); // sets owner pool and dispatch mode on the PoWs
        ensureYardPow();           // ensures a YARD PoW exists for the AGV pool
        endHibernate();
        // The checklist is reset last, after all data exists and outside any session.
        resetCheckList();
    }

    /**
     * Delete moves and history, delete AHTs, purge the yard path model and delete ASC moves.
     */
    private void purgeData() {
        startHibernateAtYard1111();
        // The bin model is captured before the purge so the yard path model purge can use it.
        final YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        purgeMovesAndHistory();
        ControlTestUtils.purgeAllAhts();
        YardTestUtils.purgeYardPathModel(model);
        IAscMoveManager ascMoveManager=AscTestUtils.getAscMoveManager();
        ascMoveManager.deleteMoves();
        endHibernate();
    }

    /**
     * Assert the job step projections of the work assignments for each load move.
     *
     * @param inIsOriginalProjections   Is this original or post-splitting projections?
     */
    private void checkVesselLoadJobStepProjections(final boolean inIsOriginalProjections) {
        // Checks the projections of every load entry's recorded work assignments in one session.
        startHibernateAtYard1111();
        for (final BasicVesselLoadJobTestData data : _loadDataList) {
            DispatchCheckList dispatchCheckList = getDispatchMap().get(data);
            assertJobStepProjections(dispatchCheckList, inIsOriginalProjections);
        }
        endHibernate();
    }

    /**
     * Assert the CHE trip history for each load move.
     */
    private void checkVesselLoadCheTripHistory() {
        // Checks trip history for every load entry's dispatch checklist in one session.
        startHibernateAtYard1111();
        for (final BasicVesselLoadJobTestData data : _loadDataList) {
            DispatchCheckList dispatchCheckList = getDispatchMap().get(data);
            assertCheTripHistory(dispatchCheckList);
        }
        endHibernate();
    }

    /**
     * WorkAssignment should have the expected number of job step projections depending
     * on whether we're speaking of pre- or post-split projections
     *
     * @param inDispatchCheckList          Checklist entry for the unit/move
     * @param inCheckOriginalProjections   Move hasn't been split yet, so original projection counts apply
     */
    private static void assertJobStepProjections(final DispatchCheckList inDispatchCheckList, final boolean inCheckOriginalProjections) {
        // Roles without a key yet, null or TBD_GKEY, are skipped.
        for (CheRole cheRole : CheRole.values()) {
            Serializable waGKey = inDispatchCheckList.getWaKey(cheRole);
            if (TBD_GKEY.equals(waGKey) || waGKey == null) {
                continue;
            }
            final WorkAssignment wa = (WorkAssignment)WorkAssignment.hydrate(waGKey);
            // Only automated ITV work assignments are counted; for those the purpose must be a key
            // in the chosen map, since unboxing a missing count into int throws
            // NullPointerException.
            if (wa != null && wa.getWorkassignmentChe().isAutomatedItv()) {
                int expectedProjections = (inCheckOriginalProjections) ?
                                          ORIGINAL_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum())
                                          : SPLIT_PROJECTIONS_MAP.get(wa.getWorkassignmentMovePurposeEnum());
                assertEquals("WorkAssignment [" + wa.getWorkassignmentMovePurposeEnum() + "-" + waGKey +
                                     "] does not have all job step projections",
                             expectedProjections, filterPbSteps(wa.getWorkassignmentJobStepProjections()).size());
            }
        }
    }



    /**
     * Filter Parallel Buffer steps which need not be included when
     * counting the expected number of projections.
     *
     * @param inWaProjections  Current unfiltered job step projections
     * @return  Filtered job step list
     */
    private static List<JobStepProjection> filterPbSteps(final Set<JobStepProjection> inWaProjections) {
        // Six projections with one in ATPARALLELBUFFER yield a list of five, which is the size
        // compared with the expected count.
        List<JobStepProjection> result = new ArrayList<JobStepProjection>();
        for(JobStepProjection jsp : inWaProjections) {
            if (!isPbJobStep(jsp)) {
                result.add(jsp);
            }
        }
        return result;
    }

    /**
     * Is this a Parallel Buffer job step?
     *
     * @param inJsp  JobStepProjection
     * @return  Whether or not this is a Parallel Buffer job step
     */
    private static boolean isPbJobStep(final JobStepProjection inJsp) {
        return CheJobStepStateEnum.ATPARALLELBUFFER.equals(inJsp.getJspJobStepState());
    }

    /**
     * Set the estimated move time of all planned work instructions to now plus the given offset
     *
     * @param inMinuteOffset  minutes offset
     */
    private static void updateWiEstimatedMoveTime(int inMinuteOffset) {
        // Only work instructions in the PLANNED stage are changed.
        DomainQuery dq = QueryUtils.createDomainQuery(WorkInstruction.class.getSimpleName())
                .addDqPredicate(PredicateFactory.eq(MovesField.WI_MOVE_STAGE, WiMoveStageEnum.PLANNED));
        final List<WorkInstruction> workInstructions = Roastery.getHibernateApi().findEntitiesByDomainQuery(dq);

        // The time is computed once, so every planned work instruction gets the same instant; an
        // offset of -1 gives one minute before the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, inMinuteOffset);
        for (WorkInstruction wi : workInstructions) {
            wi.setEstimatedMoveTime(calendar.getTime());
        }
    }

    /**
     * Make sure a YARD PoW exists for the AGV pool
     */
    private void ensureYardPow() {
        // Requires setAgvPoolGKey to have run first, which resetLoadMoveData does before calling
        // this method.
        ChePool agvPool = ChePool.hydrate(_agvPoolGkey);
        ControlTestUtils.findOrCreatePow("YARD", agvPool);
    }

    /**
     * Set owner CHE pool and dispatch mode on the PoW via current WS and reset the vessel stowage scheme
     */
    private void activateVesselLoadMoves() {
        // The first entry's carry CHE pool becomes the owner pool for every entry's point of work.
        ChePool agvPool = _loadDataList.get(0).getCarryChe().getChePool();
        for (final BasicVesselLoadJobTestData data : _loadDataList) {
            // The point of work is reached from the carry work instruction's work queue through
            // its work shift.
            PointOfWork pow = data.getCarryWi().getWiWorkQueue().getWqPowViaWorkShift();
            pow.setPointofworkOwnerPool(agvPool);
            pow.setPointofworkDispatchModeEnum(PowDispatchModeEnum.A4);
            final Vessel vessel = Vessel.findVesselById(data.getCvId());
            // Each entry's vessel has its stowage scheme set to UNKNOWN and is saved through the
            // Hibernate API.
            vessel.setFieldValue(VesselField.VES_STOWAGE_SCHEME, StowageSchemeEnum.UNKNOWN);
            _hibernateApi.update(vessel);
        }
    }

    @Nullable
    @Override
    protected List<Serializable> getAscBlocksToSchedule() {
        // The superclass hook receives the same deduplicated origin block list that
        // executeVesselLoad uses.
        return getOriginAscBlocksToSchedule();
    }

    @NotNull
    private List<Serializable> getOriginAscBlocksToSchedule() {
        // Block names are deduplicated: entries with origin blocks named X, X and Y yield two
        // gkeys, in first-seen order.
        List<Serializable> blockGkeys = new ArrayList<Serializable>();
        startHibernateAtYard1111();
        final BinContext binContext = BinContext.findBinContext("STOWAGE_CONTAINERS");
        final YardBinModel model = YardBinModel.downcast(ContextHelper.getThreadYard().getYrdBinModel());
        List<String> blocksAlreadyHandled = new ArrayList<String>();
        for (BasicVesselLoadJobTestData data : _loadDataList) {
            String originAscBlockName = data.getOriginAscBlockName();
            if (!blocksAlreadyHandled.contains(originAscBlockName)) {
                final AbstractBin originBlock =
                        model.findDescendantBinFromInternalSlotString(originAscBlockName, binContext);
                // Each origin block name must resolve to a bin in the STOWAGE_CONTAINERS context;
                // otherwise originBlock is null and reading its gkey throws.
                blockGkeys.add(originBlock.getAbnGkey());
                blocksAlreadyHandled.add(originAscBlockName);
            }
        }
        endHibernate();
        return blockGkeys;
    }

    @Override
    protected Serializable getAhtPoolToSchedule() {
        // The AHT pool to schedule is the same pool as the carry CHEs' pool.
        return _agvPoolGkey;
    }

    /**
     * Log the pending WorkAssignments of the carry CHE of each load move
     *
     * @throws com.talbero.framework.util.BizViolation  pass it on
     */
    protected void checkAgvPendingWorkAssignmentsForLoadMove() throws BizViolation {
        // Logs the carry CHE of every load entry in one session.
        startHibernateAtYard1111();
        for (final BasicVesselLoadJobTestData data : _loadDataList) {
            assertPendingWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Log the first pending WorkAssignment for the CHE, if any.
     *
     * @throws com.talbero.framework.util.BizViolation  pass it on
     */
    private static void assertPendingWorkAssignmentsForChe(final Che inChe) throws BizViolation {
        // Only the first pending work assignment is logged; a null or empty list logs placeholder
        // values instead.
        final List<WorkAssignment> waList = getControlFinder().findPendingWAsForChe(inChe);
        if (waList != null && !waList.isEmpty()) {
            WorkAssignment wa = waList.get(0);
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                    wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                    inChe, inChe.getCheShortName()));
        } else {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                    "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        }
    }

    /**
     * Log the active WorkAssignments of the carry CHE of each load move
     *
     * @throws com.talbero.framework.util.BizViolation  pass it on
     */
    protected void checkAgvActiveWorkAssignmentsForLoadMove() throws BizViolation {
        startHibernateAtYard1111();
        for (final BasicVesselLoadJobTestData data : _loadDataList) {
            assertActiveWorkAssignmentsForChe(data.getCarryChe());
        }
        endHibernate();
    }

    /**
     * Log the active WorkAssignment for the CHE and its first work instruction, if any.
     *
     * @throws com.talbero.framework.util.BizViolation  pass it on
     */
    private static void assertActiveWorkAssignmentsForChe(final Che inChe) throws BizViolation {
        // For an active work assignment, its first work instruction is logged with the unit's
        // primary equipment id, or NONE when there are none.
        final WorkAssignment wa = getControlFinder().findActiveWorkAssignmentForChe(inChe);
        if (wa != null) {
            final List<WorkInstruction> wis = getControlFinder().findWorkInstructionsForWorkAssignment(wa);
            if (wis != null && !wis.isEmpty()) {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                        wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                        inChe, inChe.getCheShortName(), wis.get(0).describeWi(), wis.get(0).getWiUfv().getPrimaryEqId()));
            } else {
                LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s WI[%s:%s]]",
                        wa.describeWa(), wa.getWorkassignmentStatusEnum().getKey(), wa.getWorkassignmentMovePurposeEnum().getKey(),
                        inChe, inChe.getCheShortName(), "NONE", "NONE"));
            }
        } else {
            LOGGER.info(String.format("Verified [WA=%s:%s:%s CHE=%s:%s]",
                    "NA", "UNASSIGNED", "UNKNOWN",
                    inChe, inChe.getCheShortName()));
        }
    }

    /**
     * Records the carry CHE's pool gkey; assertNotNull fails the test when that CHE has no pool.
     */
    private void setAgvPoolGKey(final BaseCntrMoveTestData inData) {
        ChePool pool = (ChePool) inData.getCarryChe().getChePool();
        assertNotNull(pool);
        _agvPoolGkey = pool.getPoolGkey();
    }
}
