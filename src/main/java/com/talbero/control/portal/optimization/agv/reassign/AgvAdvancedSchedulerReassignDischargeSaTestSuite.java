package com.talbero.control.portal.optimization.agv.reassign;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.argo.business.xps.model.WorkShift;
import com.talbero.control.ControlTestPurger;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.api.IJobStepManager;
import com.talbero.control.business.model.dischargeswapping.BaseDischSwappingTestCase;
import com.talbero.control.business.taskhandlers.agv.AgvTasks;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.InventoryTestUtils;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.optimization.util.OptimizationTestUtils;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests the ASC reassignment code as used in Auto DB with single discharge lifts.
 */
@SuppressWarnings({"ClassWithTooManyMethods", "TypeMayBeWeakened", "ClassVisibilityAlwaysIgnoreInLoad", "ClassWithoutConstructor"})
public class AgvAdvancedSchedulerReassignDischargeSaTestSuite extends BaseDischSwappingTestCase {


    /**
     * Runs the one time setup and purges existing test data; purge failures are ignored.
     *
     * @throws Exception
     */
    public AgvAdvancedSchedulerReassignDischargeSaTestSuite() throws Exception {
        super("");
        // oneTimeSetup must run before the purge. Its static flag keeps it to one run no matter
        // how many instances are built.
        oneTimeSetup();
        // The purge runs in the constructor, before any setUp. Every exception is swallowed. A
        // failure inside doPurge also skips purgeEntities, because both share one try, and
        // construction still completes.
        try {
            (new ControlTestPurger()).doPurge(getTestUserContext());

            purgeEntities();
        } catch (Exception e) { /*DoNothing*/}

    }

    /**
     * Enables verbose logging, removes the test units and lays out the yard.
     *
     * @throws Exception
     */
    @Override
    public void setUp() throws Exception {
        // The base setUp runs first; the steps below build on it.
        super.setUp();
        //Enabling paramters.
        AgvAdvancedSchedulerTestUtils.setLoggingMoreVerbose();

        // The job step manager is looked up again for each test.
        _jobStepManager = (IJobStepManager) Roastery.getBean("jobStepManager");

        startHibernateAtYard1111();
        try {
            // Removes the test units from the yard.
            InventoryTestUtils.purgeUnitsByEqId(CTR_1, ContextHelper.getThreadComplex());
            InventoryTestUtils.purgeUnitsByEqId(CTR_2, ContextHelper.getThreadComplex());
            InventoryTestUtils.purgeUnitsByEqId(CTR_3, ContextHelper.getThreadComplex());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // The yard is laid out in a session of its own, after the purge session has ended.
            ControlTestUtils.layoutYardWithBollards(false);
        } finally {
            endHibernate();
        }

        // The live positionable cache is cleared after the layout, so later lookups do not see
        // positions from before it. throwIfError rethrows any error raised inside the runnable.
        sessionForYard1111().invokeRunnable(() -> YardTestUtils.clearLivePositionableCacheForYard((Long) ContextHelper.getThreadYardKey()))
                .throwIfError();
    }

    /**
     * Restores the less verbose logging.
     *
     * @throws Exception
     */
    @Override
    public void tearDown() throws Exception {
        super.tearDown();
        // This runs only after the base tearDown. If that throws, the verbose logging set in setUp
        // stays on.
        AgvAdvancedSchedulerTestUtils.setLoggingLessVerbose();
    }

    /**
     * Creates two discharge synch moves and a load move with estimated move times that are close, with the ASC moves in the same order.
     */

    public void testDischargeEmtsCloseAndOrderedAscMoves() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        initTestDataSets();

        // Here we will ensure two things. The first shift ( has the first and zero discharge moves) and the last overall shift ( has second discharge and load move).

        startHibernateAtYard1111();
        try {
            // The returned POW, derived from the fetch CHE of the first data set, is used to plan
            // the load. The load thus goes through the same QC as the discharges.
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            // The load container is created in the yard before its load is planned. Its EMT is
            // overwritten below.
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            // Only the gkey leaves this session; the WI is reloaded by gkey in a later session.
            loadWiGkey = loadWi.getWiGkey();

            // Leave 2 minutes between the discharge moves. Set the load 3 minutes after that.

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // With firstEmt as T, secondEmt is T+2 min (T+120000 ms) and thirdEmt is T+5 min. The
            // EMTs therefore strictly increase from CTR_1 to CTR_2 to CTR_3.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));


            // The second discharge and the load get the derived EMTs. The first discharge keeps
            // the EMT its data set was built with, which is the base T.
            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            // Each shift is aligned to its queue's EMT: the discharge shift to T and the load
            // shift to thirdEmt.
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);

        //TODO: From here, most of the following code is the same as the test that follows, we could refactor those common elements
        // These local variables used outside of the next start hibernate section.
        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;
        WorkAssignment waLadenDisp = null;
        startHibernateAtYard1111();
        try {
            // The dispatch for CTR_1 and the predispatch for CTR_2 happen in one session. Both
            // gkeys are kept for the later sessions.
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
            waGkeyPredisp = AgvAdvancedSchedulerTestUtils.predispatchCarryWiAndAssert(_testData2.getCarryWi(), _testData2.getCarryChe());
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);
        assertNotNull("The work assignment gkey for the pre-dispatched wi is null", waGkeyPredisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            // The first discharge is carried through to the AGV being loaded at the QC before its
            // laden dispatch is attempted.
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
            waLadenDisp = AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {

            // Every ASC move in a test uses the put CHE of the first data set, so all three moves
            // share one ASC.
            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            // Worked example with firstEmt as T: the ASC discharge for CTR_1 runs from T+160 s to
            // T+190 s. That starts after secondEmt (T+120 s) and ends 10 s into the second ASC
            // window below.
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(160, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(190, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);


            // The ASC move for the second discharge is attached to its carry WI itself. For the
            // first discharge it is attached to the WI that follows the carry WI.
            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            // The second ASC discharge runs from secondEmt+60 s to +90 s, that is T+180 s to T+210
            // s.
            Date predispJspStartTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            // The load WI is fetched again by gkey in this session instead of reusing the object
            // from the earlier one.
            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            // The load ASC window lies before the load EMT: thirdEmt minus 90 s to minus 60 s,
            // that is T+210 s to T+240 s. The ASC thus handles CTR_1, CTR_2 and CTR_3 in EMT
            // order.
            Date loadJspStartTime = new Date(thirdEmt.getTime() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(thirdEmt.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);


        } finally {
            endHibernate();
        }

        // Now lets reschedule the laden discharge move.
        startHibernateAtYard1111();
        try {
            // The reschedule is skipped when the laden dispatch returned no work assignment. It
            // runs after the ASC moves have been created, so the projection is recomputed with
            // them in place.
            if (waLadenDisp != null) {
                _jobStepManager.rescheduleJobStepProjection(waLadenDisp);
            }
        } finally {
            endHibernate();
        }

        // The scheduler and dispatcher runs below are made outside any session opened by this
        // test. They take the admin context and the AHT pool gkey.
        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();

        // ------------- First iteration


        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched. Then the other agvs should be kept.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        List<String> moves = Arrays.asList(CTR_1, CTR_2, CTR_3);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> actionCntr3 = firstRunActionsByMove.get(CTR_3);

        // Let assert one action freach.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");

        // Next we would expect two control actions for container two: cancel for AGV01 and dispatch for another AGV.
        assertTrue("There should only be two control actions for " + CTR_2, actionCntr2.size() == 2);
        IAhtControlAction ctr2ActionAgv01 = null;
        IAhtControlAction ctr2ActionOtherAgv = null;

        // check and get the actions from the agv01 in the control actions.
        for (IAhtControlAction controlAction : actionCntr2) {
            IAhtWorker agv = controlAction.getWorker();
            if ("AGV01".equals(agv.getNameKey())) {
                ctr2ActionAgv01 = controlAction;
            } else {
                ctr2ActionOtherAgv = controlAction;
            }
        }

        // Now we know they are there. Now check the actions for the agvs.
        // Check Agv01 Action: cancel + first cycle
        List<String> controlActionTypeReprs = Arrays.asList("Cancel", "FirstCycle");
        // isMatchingAll requires every listed type, so the AGV01 action must be both Cancel and
        // FirstCycle.
        assertTrue("The control action type action for " + CTR_2 + " for AGV01 should be CANCEL FIRST CYCLE",
                ctr2ActionAgv01.getControlActionType().isMatchingAll(controlActionTypeReprs));

        // now Check other agvs action : could be any agv. Let's say dispatch + single
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        // isMatchingAny passes when the type matches either Dispatch or Single. This is a looser
        // check than the cancel check above.
        assertTrue("The control action type action for " + CTR_2 + " a different AGV should be DISPATCH FIRST CYCLE",
                ctr2ActionOtherAgv.getControlActionType().isMatchingAny(controlActionTypeReprs));

        // Check CTR 3 : disptach single. let's test it in a generic way
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        // No worker is fixed in advance for the load. The worker is therefore not checked here,
        // and its name is read from the action after the dispatcher has run.
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr3, CTR_3, controlActionTypeReprs, false, null);

        // The dispatcher turns the first run's actions into work assignments. The map is keyed by
        // CHE gkey and holds the new work assignment gkey, and it is looked up per AGV below.
        Map<Long, Long> dispatchDataByCheGkey =
                AgvAdvancedSchedulerTestUtils.runDispatcherAndGetDispatchActions(userContext, chePoolGkey);

        // ------------- Second iteration
        String otherAgvName = null;
        startHibernateAtYard1111();
        try {
            // Now lets check if a predispatch has been canceled
            WorkAssignment waPreDisp = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeyPredisp);
            // REJECTED is the status this test accepts as proof that the predispatch was
            // cancelled.
            assertTrue("The predispatch WA should have been cancelled", WaStatusEnum.REJECTED.equals(waPreDisp.getWorkassignmentStatusEnum()));

            // Now lets check if a new work assignmet was created for the other agvs
            otherAgvName = ctr2ActionOtherAgv.getWorker().getNameKey();
            Che otherAgvEntity = Che.findCheByShortName(otherAgvName, ContextHelper.getThreadYard());
            Long redispatchWaGkey = dispatchDataByCheGkey.get(otherAgvEntity.getCheGkey());
            assertNotNull("A new work assignment should have been created as part of the re-disaptch to " + otherAgvName, redispatchWaGkey);

            // Now lets check his work assignment status. Concept of dispatch
            WorkAssignment redispatchWa = WorkAssignment.hydrate(redispatchWaGkey);
            WaStatusEnum redispatchStatus = redispatchWa.getWorkassignmentStatusEnum();

            // Either UNKNOWN or SENDING counts as dispatched. PENDING_DISPATCH or any other status
            // fails.
            assertTrue("The re-disaptched WA should have been dispatched",
                    WaStatusEnum.UNKNOWN.equals(redispatchStatus) || WaStatusEnum.SENDING.equals(redispatchStatus));

        } finally {
            endHibernate();
        }
        //For 3rd action do nothing.
        String loadAgvName = actionCntr3.get(0).getWorker().getNameKey();

        // Now we know the actions are as expected
        Collection<IAhtControlAction> secondRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);
        Map<String, List<IAhtControlAction>> secondRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, secondRunControlActions);

        // second iteration
        List<IAhtControlAction> secondRunActionCntr1 = secondRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> secondRunActionCntr2 = secondRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> secondRunActionCntr3 = secondRunActionsByMove.get(CTR_3);

        // Lets check generically
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr1, CTR_1, actionTypeKeep, true, "AGV01");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr2, CTR_2, actionTypeKeep, true, otherAgvName);
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr3, CTR_3, actionTypeKeep, true, loadAgvName);
    }

    /**
     * Creates two discharge swapping containers and a load move whose estimated move time is later than both discharges.
     * The load agv is sent on its way before the second scheduler run.
     *
     * @throws Exception on test setup failures or test failures
     */

    public void testDischargeEmtForLoadEightMinutesInFuture() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        initTestDataSets();

        // Notice that this assert these three measures. Every discharge time should be greater than its previous one.

        startHibernateAtYard1111();
        try {
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            loadWiGkey = loadWi.getWiGkey();

            // Asserting: emt for the discharging W1 < EMT for the discharging W2
            // Asserting: EMT for the discharging W2 < EMT for the loading W3

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // With T as firstEmt, secondEmt is T+1 min and thirdEmt is T+6 min. The load EMT is
            // therefore 5 minutes after the second discharge.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(5, TimeUnit.MINUTES));


            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);

        //TODO: From here, most of the following code is the same as the test that follows, we could refactor those common elements
        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;
        WorkAssignment waLadenDisp = null;
        startHibernateAtYard1111();
        try {
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
            waGkeyPredisp = AgvAdvancedSchedulerTestUtils.predispatchCarryWiAndAssert(_testData2.getCarryWi(), _testData2.getCarryChe());
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);
        assertNotNull("The work assignment gkey for the pre-dispatched wi is null", waGkeyPredisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
            waLadenDisp = AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {

            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            // ASC windows here: CTR_1 from T+60 s to T+90 s, CTR_2 from T+120 s to T+150 s, and
            // the load from T+270 s to T+300 s (thirdEmt minus 90 s to minus 60 s). All three
            // follow EMT order without overlap.
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);


            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            Date predispJspStartTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            Date loadJspStartTime = new Date(thirdEmt.getTime() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(thirdEmt.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);


        } finally {
            endHibernate();
        }

        // Now lets reschedule the laden discharge move.
        startHibernateAtYard1111();
        try {
            if (waLadenDisp != null) {
                // As in the other tests, this runs only after the three ASC moves exist.
                _jobStepManager.rescheduleJobStepProjection(waLadenDisp);
            }
        } finally {
            endHibernate();
        }

        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();

        // ------------- First iteration


        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched. Then the other agvs should be kept.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        List<String> moves = Arrays.asList(CTR_1, CTR_2, CTR_3);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> actionCntr3 = firstRunActionsByMove.get(CTR_3);

        // Let assert one action freach.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");

        // Next we would expect two control actions for container two: cancel for AGV01 and dispatch for another AGV.
        assertTrue("There should only be two control actions for " + CTR_2, actionCntr2.size() == 2);
        IAhtControlAction ctr2ActionAgv01 = null;
        IAhtControlAction ctr2ActionOtherAgv = null;

        // check and get the actions from the agv01 in the control actions.
        for (IAhtControlAction controlAction : actionCntr2) {
            IAhtWorker agv = controlAction.getWorker();
            if ("AGV01".equals(agv.getNameKey())) {
                ctr2ActionAgv01 = controlAction;
            } else {
                ctr2ActionOtherAgv = controlAction;
            }
        }

        // Now we know they are there. Now check the actions for the agvs.
        // Check Agv01 Action: cancel + first cycle
        List<String> controlActionTypeReprs = Arrays.asList("Cancel", "FirstCycle");
        assertTrue("The control action type action for " + CTR_2 + " for AGV01 should be CANCEL FIRST CYCLE",
                ctr2ActionAgv01.getControlActionType().isMatchingAll(controlActionTypeReprs));

        // now Check other agvs action : could be any agv. Let's say dispatch + single
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        assertTrue("The control action type action for " + CTR_2 + " a different AGV should be DISPATCH FIRST CYCLE",
                ctr2ActionOtherAgv.getControlActionType().isMatchingAny(controlActionTypeReprs));

        // Check CTR 3 : disptach single. let's test it in a generic way
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr3, CTR_3, controlActionTypeReprs, false, null);

        Map<Long, Long> dispatchDataByCheGkey =
                AgvAdvancedSchedulerTestUtils.runDispatcherAndGetDispatchActions(userContext, chePoolGkey);

        String otherAgvName = null;
        startHibernateAtYard1111();
        try {
            // Now lets check if a predispatch has been canceled
            WorkAssignment waPreDisp = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeyPredisp);
            assertTrue("The predispatch WA should have been cancelled", WaStatusEnum.REJECTED.equals(waPreDisp.getWorkassignmentStatusEnum()));

            // Now lets check if a new work assignmet was created for the other agvs
            otherAgvName = ctr2ActionOtherAgv.getWorker().getNameKey();
            Che otherAgvEntity = Che.findCheByShortName(otherAgvName, ContextHelper.getThreadYard());
            Long redispatchWaGkey = dispatchDataByCheGkey.get(otherAgvEntity.getCheGkey());
            assertNotNull("A new work assignment should have been created as part of the re-disaptch to " + otherAgvName, redispatchWaGkey);

            // Now lets check his work assignment status. Concept of dispatch
            WorkAssignment redispatchWa = WorkAssignment.hydrate(redispatchWaGkey);
            WaStatusEnum redispatchStatus = redispatchWa.getWorkassignmentStatusEnum();

            assertTrue("The re-disaptched WA should have been dispatched",
                    WaStatusEnum.UNKNOWN.equals(redispatchStatus) || WaStatusEnum.SENDING.equals(redispatchStatus));

        } finally {
            endHibernate();
        }
        //For 3rd action do nothing.
        String loadAgvName = actionCntr3.get(0).getWorker().getNameKey();


        // Let's get the load agv in travelling state
        startHibernateAtYard1111();
        try {
            Che loadAgvEntity = Che.findCheByShortName(loadAgvName, ContextHelper.getThreadYard());
            Long loadWaGkey = dispatchDataByCheGkey.get(loadAgvEntity.getCheGkey());
            assertNotNull("A work assignment should have been created for the load move for " + CTR_3, loadWaGkey);

            // Now lets check his work assignment status. Concept of dispatch
            WorkAssignment redispatchWa = WorkAssignment.hydrate(loadWaGkey);
            // The load WA must already be past PENDING_DISPATCH before it is sent.
            assertFalse("The work assignment should not be in a pending dispatch state",
                    WaStatusEnum.PENDING_DISPATCH.equals(redispatchWa.getWorkassignmentStatusEnum()));

            // Now lets send the agv for the load.
            getControlManager().advanceWorkAssignmentStatus(redispatchWa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            AgvTasks tasks = new AgvTasks();
            tasks.processAhtTravelToAscToLoad(redispatchWa, ArgoUtils.timeNow());

        } finally {
            endHibernate();
        }

        // Now we know the actions are as expected
        Collection<IAhtControlAction> secondRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);
        Map<String, List<IAhtControlAction>> secondRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, secondRunControlActions);

        // second iteration
        List<IAhtControlAction> secondRunActionCntr1 = secondRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> secondRunActionCntr2 = secondRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> secondRunActionCntr3 = secondRunActionsByMove.get(CTR_3);

        // Lets check generically
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr1, CTR_1, actionTypeKeep, true, "AGV01");
        // CTR_2 must be kept on the AGV it was redispatched to, not returned to AGV01.
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr2, CTR_2, actionTypeKeep, true, otherAgvName);
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr3, CTR_3, actionTypeKeep, true, loadAgvName);

    }


    /**
     * Sets the given AGV idle with the given yard location as its last known position.
     */
    private void setAgvIdleWithLastKnownLocation(String inAgvShortName, String inLocation) {
        LocPosition position = LocPosition.resolvePosition(ContextHelper.getThreadFacility(), LocTypeEnum.YARD, ContextHelper.getThreadYard().getYrdId(), inLocation, null, EquipBasicLengthEnum.BASIC20);
        Che agv = Che.findCheByShortName(inAgvShortName, ContextHelper.getThreadYard());
        // The CHE is looked up through the thread's yard, so the caller must have a session open
        // at that yard.
        agv.setCheJobStepStateEnum(CheJobStepStateEnum.IDLE);
        agv.setCheLastKnownLocPos(position);

    }


    /**
     * Creates two discharge swapping containers and a load move. The ASC moves are reordered so that the load comes before
     * the second discharge.
     *
     * @throws Exception on test setup failures or test failures
     */

    public void testDischargeReorderedAscDischargeWithLoad() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        initTestDataSets();

        // Notice that this assert these three measures. Every discharge time should be greater than its previous one.

        startHibernateAtYard1111();
        try {
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            loadWiGkey = loadWi.getWiGkey();

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // secondEmt is T+1 min and thirdEmt is T+2 min, so the three EMTs lie 60 s apart.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));


            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);

        //TODO: From here, most of the following code is the same as the test that follows, we could refactor those common elements
        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;
        startHibernateAtYard1111();
        try {
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
            waGkeyPredisp = AgvAdvancedSchedulerTestUtils.predispatchCarryWiAndAssert(_testData2.getCarryWi(), _testData2.getCarryChe());
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);
        assertNotNull("The work assignment gkey for the pre-dispatched wi is null", waGkeyPredisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
            // The laden dispatch result is not kept here, so this test does not reschedule the job
            // step projection.
            AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {

            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);


            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            // The second discharge's ASC window is keyed to thirdEmt, not secondEmt: T+180 s to
            // T+210 s.
            Date predispJspStartTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            // The load's ASC window is keyed to secondEmt: T-30 s to T. The ASC therefore does the
            // load before both discharges, although the load has the latest EMT.
            Date loadJspStartTime = new Date(secondEmt.getTime() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(secondEmt.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);


        } finally {
            endHibernate();
        }

        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();

        // ------------- First iteration


        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched. Then the other agvs should be kept.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        List<String> moves = Arrays.asList(CTR_1, CTR_2, CTR_3);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> actionCntr3 = firstRunActionsByMove.get(CTR_3);

        // Let assert one action freach.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");

        // Next we would expect two control actions for container two: cancel for AGV01 and dispatch for another AGV.
        assertTrue("There should only be two control actions for " + CTR_2, actionCntr2.size() == 2);
        IAhtControlAction ctr2ActionAgv01 = null;
        IAhtControlAction ctr2ActionOtherAgv = null;

        // check and get the actions from the agv01 in the control actions.
        for (IAhtControlAction controlAction : actionCntr2) {
            IAhtWorker agv = controlAction.getWorker();
            if ("AGV01".equals(agv.getNameKey())) {
                ctr2ActionAgv01 = controlAction;
            } else {
                ctr2ActionOtherAgv = controlAction;
            }
        }

        // Now we know they are there. Now check the actions for the agvs.
        // Check Agv01 Action: cancel + first cycle
        List<String> controlActionTypeReprs = Arrays.asList("Cancel", "FirstCycle");
        assertTrue("The control action type action for " + CTR_2 + " for AGV01 should be CANCEL FIRST CYCLE",
                ctr2ActionAgv01.getControlActionType().isMatchingAll(controlActionTypeReprs));

        // now Check other agvs action : could be any agv. Let's say dispatch + single
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        assertTrue("The control action type action for " + CTR_2 + " a different AGV should be DISPATCH FIRST CYCLE",
                ctr2ActionOtherAgv.getControlActionType().isMatchingAny(controlActionTypeReprs));

        // Check CTR 3 : disptach single. let's test it in a generic way
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr3, CTR_3, controlActionTypeReprs, false, null);

        Map<Long, Long> dispatchDataByCheGkey =
                AgvAdvancedSchedulerTestUtils.runDispatcherAndGetDispatchActions(userContext, chePoolGkey);

        String otherAgvName = null;
        startHibernateAtYard1111();
        try {
            // Now lets check if a predispatch has been canceled
            WorkAssignment waPreDisp = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeyPredisp);
            // The predispatch on AGV01 is expected to be cancelled even with the reordered ASC
            // moves.
            assertTrue("The predispatch WA should have been cancelled", WaStatusEnum.REJECTED.equals(waPreDisp.getWorkassignmentStatusEnum()));

            // Now lets check if a new work assignmet was created for the other agvs
            otherAgvName = ctr2ActionOtherAgv.getWorker().getNameKey();
            Che otherAgvEntity = Che.findCheByShortName(otherAgvName, ContextHelper.getThreadYard());
            Long redispatchWaGkey = dispatchDataByCheGkey.get(otherAgvEntity.getCheGkey());
            assertNotNull("A new work assignment should have been created as part of the re-disaptch to " + otherAgvName, redispatchWaGkey);

            // Now lets check his work assignment status. Concept of dispatch
            WorkAssignment redispatchWa = WorkAssignment.hydrate(redispatchWaGkey);
            WaStatusEnum redispatchStatus = redispatchWa.getWorkassignmentStatusEnum();

            assertTrue("The re-disaptched WA should have been dispatched",
                    WaStatusEnum.UNKNOWN.equals(redispatchStatus) || WaStatusEnum.SENDING.equals(redispatchStatus));

        } finally {
            endHibernate();
        }
        //For 3rd action do nothing.
        String loadAgvName = actionCntr3.get(0).getWorker().getNameKey();


        // Let's get the load agv in travelling state
        startHibernateAtYard1111();
        try {
            Che loadAgvEntity = Che.findCheByShortName(loadAgvName, ContextHelper.getThreadYard());
            Long loadWaGkey = dispatchDataByCheGkey.get(loadAgvEntity.getCheGkey());
            assertNotNull("A work assignment should have been created for the load move for " + CTR_3, loadWaGkey);

            // Now lets check his work assignment status. Concept of dispatch
            WorkAssignment redispatchWa = WorkAssignment.hydrate(loadWaGkey);
            assertFalse("The work assignment should not be in a pending dispatch state",
                    WaStatusEnum.PENDING_DISPATCH.equals(redispatchWa.getWorkassignmentStatusEnum()));

            // Now lets send the agv for the load.
            getControlManager().advanceWorkAssignmentStatus(redispatchWa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            AgvTasks tasks = new AgvTasks();
            tasks.processAhtTravelToAscToLoad(redispatchWa, ArgoUtils.timeNow());

        } finally {
            endHibernate();
        }

        // Now we know the actions are as expected
        Collection<IAhtControlAction> secondRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);
        Map<String, List<IAhtControlAction>> secondRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, secondRunControlActions);

        // second iteration
        List<IAhtControlAction> secondRunActionCntr1 = secondRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> secondRunActionCntr2 = secondRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> secondRunActionCntr3 = secondRunActionsByMove.get(CTR_3);

        // Lets check generically
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr1, CTR_1, actionTypeKeep, true, "AGV01");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr2, CTR_2, actionTypeKeep, true, otherAgvName);
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr3, CTR_3, actionTypeKeep, true, loadAgvName);

    }


    /**
     * After a predispatch, AGV03, AGV04 and AGV05 are set to a job-step state that makes them busy.
     * Both discharge moves are expected to be kept on AGV01 and the load move to be dispatched to a single agv.
     */

    public void testDischargeReorderedAscDischargeWithLoadOnlyOneIdleAgvSynch() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        initTestDataSets();

        // Notice that this assert these three measures. Every discharge time should be greater than its previous one.

        startHibernateAtYard1111();
        try {
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            loadWiGkey = loadWi.getWiGkey();

            // Asserting: emt for the discharging W1 < EMT for the discharging W2
            // Asserting: EMT for the discharging W2 < EMT for the loading W3

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // secondEmt is T+2 min and thirdEmt is T+4 min.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES));


            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);

        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;
        WorkAssignment waLadenDisp = null;
        startHibernateAtYard1111();
        try {
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
            waGkeyPredisp = AgvAdvancedSchedulerTestUtils.predispatchCarryWiAndAssert(_testData2.getCarryWi(), _testData2.getCarryChe());
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);
        assertNotNull("The work assignment gkey for the pre-dispatched wi is null", waGkeyPredisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
            waLadenDisp = AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {

            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            // The first discharge ASC window is T+60 s to T+90 s.
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);


            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            // The second discharge window is keyed to thirdEmt: T+300 s to T+330 s, after the load
            // window.
            Date predispJspStartTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));

            // Let's do the second discharge synch
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            // The load window is keyed to secondEmt: T+30 s to T+60 s. It ends exactly when the
            // first discharge window starts.
            Date loadJspStartTime = new Date(secondEmt.getTime() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(secondEmt.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);


        } finally {
            endHibernate();
        }

        // This will set job steps for the other agvs so that they are unavailable.
        // simulate the 3 busy agvs
        startHibernateAtYard1111();
        try {
            // AGV03 to AGV05 are set to ATSHIPTOCOLLECTCNTR so they are not free. With AGV01
            // carrying CTR_1, AGV02 is the only AGV left idle from initTestDataSets.
            Che busyAgv3 = Che.findCheByShortName("AGV03", ContextHelper.getThreadYard());
            busyAgv3.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            Che busyAgv4 = Che.findCheByShortName("AGV04", ContextHelper.getThreadYard());
            busyAgv4.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            Che busyAgv5 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
            busyAgv5.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            // The reschedule shares the session with the busy states and runs after the ASC moves.
            if (waLadenDisp != null) {
                _jobStepManager.rescheduleJobStepProjection(waLadenDisp);
            }
        } finally {
            endHibernate();
        }

        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();


        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        List<String> moves = Arrays.asList(CTR_1, CTR_2, CTR_3);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> actionCntr3 = firstRunActionsByMove.get(CTR_3);

        // Let assert one action freach.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        List<String> actionTypeDispatchSingle = Arrays.asList("Dispatch", "Single");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");

        // Container two is kept on AGV01.
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr2, CTR_2, actionTypeKeep, true, "AGV01");

        // Exactly one action is required before get(0) reads its worker.
        assertTrue("There is one action for container 3", actionCntr3.size() == 1);
        // The expected worker is read from the same action, so only the action type is really
        // checked and any AGV may take the load.
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr3, CTR_3, actionTypeDispatchSingle, true, actionCntr3.get(0).getWorker().getNameKey());
    }


    /**
     * Same as testDischargeReorderedAscDischargeWithLoadOnlyOneIdleAgvSynch, but with an asynch ASC load move.
     * AGV03, AGV04 and AGV05 are set busy. The pre-dispatched discharge move is expected to be cancelled on AGV01
     * and dispatched to another AGV.
     */

    public void fixMeTestDischargeReorderedAscDischargeWithLoadOnlyOneIdleAgvAsynch() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        startHibernateAtYard1111();
        // The yard is laid out again in the session opened above, before the test data is set up.
        ControlTestUtils.layoutYardWithBollards(false);

        try {
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            loadWiGkey = loadWi.getWiGkey();

            // Asserting: emt for the discharging W1 < EMT for the discharging W2
            // Asserting: EMT for the discharging W2 < EMT for the loading W3

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // secondEmt is T+3 min and thirdEmt is T+6 min.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));


            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);


        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;

        startHibernateAtYard1111();
        try {
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
            waGkeyPredisp = AgvAdvancedSchedulerTestUtils.predispatchCarryWiAndAssert(_testData2.getCarryWi(), _testData2.getCarryChe());
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);
        assertNotNull("The work assignment gkey for the pre-dispatched wi is null", waGkeyPredisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
            AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {

            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);


            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            // The second discharge window is keyed to thirdEmt: T+420 s to T+450 s.
            Date predispJspStartTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            // Load WI asynch job this time around
            Date loadJspStartTime = new Date(secondEmt.getTime() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(secondEmt.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            // The load ASC move is asynch here, in the window T+90 s to T+120 s (secondEmt minus
            // 90 s to minus 60 s), right after the first discharge window.
            AgvAdvancedSchedulerTestUtils.createAsynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);

        } finally {
            endHibernate();
        }

        // This will set job steps for the other agvs so that they are unavailable.

        // simulate the 3 busy agvs
        startHibernateAtYard1111();
        try {
            // The same three AGVs are made busy, leaving AGV02 as the only idle one.
            Che busyAgv3 = Che.findCheByShortName("AGV03", ContextHelper.getThreadYard());
            busyAgv3.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            Che busyAgv4 = Che.findCheByShortName("AGV04", ContextHelper.getThreadYard());
            busyAgv4.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            Che busyAgv5 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
            busyAgv5.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        } finally {
            endHibernate();
        }


        // Now lets run the scheduler -------------------------------------------

        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();


        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        // Only CTR_1 and CTR_2 are grouped, so the load's actions are not checked in this test.
        List<String> moves = Arrays.asList(CTR_1, CTR_2);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);

        // Get our actions.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        List<String> actionTypeDispatchSingle = Arrays.asList("Dispatch", "Single");

        // Next we would expect two control actions for container two: cancel for AGV01 and dispatch for another AGV.
        assertTrue("There should only be two control actions for " + CTR_2, actionCntr2.size() == 2);
        IAhtControlAction ctr2ActionAgv01 = null;
        // Despite its name, this holds whichever CTR_2 action is not on AGV01.
        IAhtControlAction ctr2ActionAgv02 = null;

        // check and get the actions from the agv01 in the control actions.
        for (IAhtControlAction controlAction : actionCntr2) {
            IAhtWorker agv = controlAction.getWorker();
            if ("AGV01".equals(agv.getNameKey())) {
                ctr2ActionAgv01 = controlAction;
            } else {
                ctr2ActionAgv02 = controlAction;
            }
        }

        // Check Agv01 Action: cancel + first cycle
        List<String> controlActionTypeCancel = Arrays.asList("Cancel", "FirstCycle");
        assertTrue("The control action type action for " + CTR_2 + " for AGV01 should be CANCEL FIRST CYCLE",
                ctr2ActionAgv01.getControlActionType().isMatchingAll(controlActionTypeCancel));

        // now Check other agvs action : could be any agv. Let's say dispatch + single
        assertTrue("The control action type action for " + CTR_2 + " a different AGV should be DISPATCH FIRST CYCLE",
                ctr2ActionAgv02.getControlActionType().isMatchingAny(actionTypeDispatchSingle));

        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");

    }


    /**
     * Two discharge moves and a load move with ordered ASC moves, where AGV03, AGV04 and AGV05 are set busy.
     * The pre-dispatched discharge move is expected to be cancelled on AGV01 and dispatched to another AGV.
     */

    public void fixMeTestDischargeEmtsCloseAndOrderedAscMovesOnlyOneIdleAgv() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        // Here we will ensure two things. The first shift ( has the first and zero discharge moves) and the last overall shift ( has second discharge and load move).

        startHibernateAtYard1111();
        try {
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            loadWiGkey = loadWi.getWiGkey();

            // Leave 3 minutes between the discharge moves. Set the load 3 minutes after that.

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // secondEmt is T+3 min and thirdEmt is T+6 min.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));


            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);

        //TODO: From here, most of the following code is the same as the test that follows, we could refactor those common elements

        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;

        startHibernateAtYard1111();
        try {
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
            waGkeyPredisp = AgvAdvancedSchedulerTestUtils.predispatchCarryWiAndAssert(_testData2.getCarryWi(), _testData2.getCarryChe());
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);
        assertNotNull("The work assignment gkey for the pre-dispatched wi is null", waGkeyPredisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
            AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }


        // Create the ASC moves
        startHibernateAtYard1111();
        try {

            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));


            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);

            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            // The second discharge window is T+240 s to T+270 s.
            Date predispJspStartTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            // The load window is T+270 s to T+300 s, starting as the second discharge window ends,
            // so ASC order follows EMT order.
            Date loadJspStartTime = new Date(thirdEmt.getTime() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(thirdEmt.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);


        } finally {
            endHibernate();
        }

        // simulate the 3 busy agvs
        startHibernateAtYard1111();
        try {
            // AGV03 to AGV05 are made busy after the ASC moves exist; AGV02 stays idle.
            Che busyAgv3 = Che.findCheByShortName("AGV03", ContextHelper.getThreadYard());
            busyAgv3.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            Che busyAgv4 = Che.findCheByShortName("AGV04", ContextHelper.getThreadYard());
            busyAgv4.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            Che busyAgv5 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
            busyAgv5.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);
        } finally {
            endHibernate();
        }

        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();

        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched. Then the other agvs should be kept.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        // Only the two discharges are checked; the load is left out of the grouping.
        List<String> moves = Arrays.asList(CTR_1, CTR_2);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);

        // Get our actions.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        List<String> actionTypeDispatchSingle = Arrays.asList("Dispatch", "Single");

        // Next we would expect two control actions for container two: cancel for AGV01 and dispatch for another AGV.
        assertTrue("There should only be two control actions for " + CTR_2, actionCntr2.size() == 2);
        IAhtControlAction ctr2ActionAgv01 = null;
        // Holds whichever CTR_2 action is not on AGV01, not necessarily AGV02.
        IAhtControlAction ctr2ActionAgv02 = null;

        // check and get the actions from the agv01 in the control actions.
        for (IAhtControlAction controlAction : actionCntr2) {
            IAhtWorker agv = controlAction.getWorker();
            if ("AGV01".equals(agv.getNameKey())) {
                ctr2ActionAgv01 = controlAction;
            } else {
                ctr2ActionAgv02 = controlAction;
            }
        }

        // Now we know they are there. Now check the actions for the agvs.
        // Check Agv01 Action: cancel + first cycle
        List<String> controlActionTypeCancel = Arrays.asList("Cancel", "FirstCycle");
        assertTrue("The control action type action for " + CTR_2 + " for AGV01 should be CANCEL FIRST CYCLE",
                ctr2ActionAgv01.getControlActionType().isMatchingAll(controlActionTypeCancel));

        // now Check other agvs action : could be any agv. Let's say dispatch + single :-)
        assertTrue("The control action type action for " + CTR_2 + " a different AGV should be DISPATCH FIRST CYCLE",
                ctr2ActionAgv02.getControlActionType().isMatchingAny(actionTypeDispatchSingle));

        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");

    }


    /**
     * Two discharge moves and a load move with ordered ASC moves, but without a predispatch of the second discharge move.
     * Both the second discharge and the load are expected to be dispatched, and kept on their agvs in the second run.
     *
     * @throws Exception on test setup failures or test failures
     */

    public void testDischargeEmtsCloseAndOrderedAscMovesNoPreDispatch() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        initTestDataSets();

        startHibernateAtYard1111();
        try {
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            loadWiGkey = loadWi.getWiGkey();

            // Leave 3 minutes between the discharge moves. Set the load 3 minutes after that.

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // secondEmt is T+3 min and thirdEmt is T+6 min.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));


            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);

        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;
        WorkAssignment waLadenDisp = null;
        startHibernateAtYard1111();
        try {
            // Only the first discharge is dispatched. The second is never predispatched, so no WA
            // can be cancelled and waGkeyPredisp stays null.
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
            waLadenDisp = AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {

            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);


            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            // CTR_2's ASC window is T+240 s to T+270 s and the load's is T+270 s to T+300 s, so
            // ASC order follows EMT order.
            Date predispJspStartTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            Date loadJspStartTime = new Date(thirdEmt.getTime() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(thirdEmt.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);


        } finally {
            endHibernate();
        }

        // Now lets reschedule the laden discharge move.
        startHibernateAtYard1111();
        try {
            if (waLadenDisp != null) {
                _jobStepManager.rescheduleJobStepProjection(waLadenDisp);
            }
        } finally {
            endHibernate();
        }

        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();

        // ------------- First iteration

        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        List<String> moves = Arrays.asList(CTR_1, CTR_2, CTR_3);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> actionCntr3 = firstRunActionsByMove.get(CTR_3);

        // Let assert one action freach.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");

        // Container two is not predispatched, so it gets a single dispatch action.
        List<String> controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        // Without a predispatch, CTR_2 is expected to get one Dispatch or Single action on an AGV
        // the scheduler chooses, with no cancel.
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr2, CTR_2, controlActionTypeReprs, false, null);

        // Check CTR 3 : disptach single. let's test it in a generic way
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr3, CTR_3, controlActionTypeReprs, false, null);

        Map<Long, Long> dispatchDataByCheGkey =
                AgvAdvancedSchedulerTestUtils.runDispatcherAndGetDispatchActions(userContext, chePoolGkey);

        // Both names are read from the first run. The helper calls above required one action per
        // move, so get(0) is that action.
        String otherAgvName = actionCntr2.get(0).getWorker().getNameKey();
        String loadAgvName = actionCntr3.get(0).getWorker().getNameKey();

        // Let's get the load agv in travelling state
        startHibernateAtYard1111();
        try {
            Che loadAgvEntity = Che.findCheByShortName(loadAgvName, ContextHelper.getThreadYard());
            Long loadWaGkey = dispatchDataByCheGkey.get(loadAgvEntity.getCheGkey());
            assertNotNull("A work assignment should have been created for the load move for " + CTR_3, loadWaGkey);

            // Now lets check his work assignment status. Concept of dispatch
            WorkAssignment redispatchWa = WorkAssignment.hydrate(loadWaGkey);
            assertFalse("The work assignment should not be in a pending dispatch state",
                    WaStatusEnum.PENDING_DISPATCH.equals(redispatchWa.getWorkassignmentStatusEnum()));

            // Now lets send the agv for the load.
            getControlManager().advanceWorkAssignmentStatus(redispatchWa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            AgvTasks tasks = new AgvTasks();
            tasks.processAhtTravelToAscToLoad(redispatchWa, ArgoUtils.timeNow());

        } finally {
            endHibernate();
        }

        // Now we know the actions are as expected
        Collection<IAhtControlAction> secondRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);
        Map<String, List<IAhtControlAction>> secondRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, secondRunControlActions);

        // second iteration
        List<IAhtControlAction> secondRunActionCntr1 = secondRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> secondRunActionCntr2 = secondRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> secondRunActionCntr3 = secondRunActionsByMove.get(CTR_3);

        // Lets check generically
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr1, CTR_1, actionTypeKeep, true, "AGV01");
        // CTR_2 must be kept on the AGV chosen in the first run, though no WA for it was checked
        // in between.
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr2, CTR_2, actionTypeKeep, true, otherAgvName);
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr3, CTR_3, actionTypeKeep, true, loadAgvName);
    }


    /**
     * Reordered ASC moves with an asynch ASC load move and no predispatch of the second discharge move.
     * AGV03, AGV04 and AGV05 are set busy. The second discharge move is expected to get a single dispatch action.
     */

    public void fixMeTestDischargeReorderedAscDischargeWithLoadOnlyOneIdleAgvAsynchNoPredispatch() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        startHibernateAtYard1111();
        try {
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            loadWiGkey = loadWi.getWiGkey();

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // secondEmt is T+3 min and thirdEmt is T+6 min.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));


            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);


        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;

        startHibernateAtYard1111();
        try {
            // Only the first discharge is dispatched; CTR_2 is left for the scheduler.
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
        } finally {
            endHibernate();
        }
        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
           AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {

            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);


            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            // The second discharge window is keyed to thirdEmt: T+420 s to T+450 s.
            Date predispJspStartTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            // Load WI asynch job this time around
            Date loadJspStartTime = new Date(secondEmt.getTime() - TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(secondEmt.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            // The asynch load window is T+90 s to T+120 s, keyed to secondEmt.
            AgvAdvancedSchedulerTestUtils.createAsynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);

        } finally {
            endHibernate();
        }


        // simulate the 3 busy agvs
        startHibernateAtYard1111();
        try {
            Che busyAgv3 = Che.findCheByShortName("AGV03", ContextHelper.getThreadYard());
            busyAgv3.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            Che busyAgv4 = Che.findCheByShortName("AGV04", ContextHelper.getThreadYard());
            busyAgv4.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

            Che busyAgv5 = Che.findCheByShortName("AGV05", ContextHelper.getThreadYard());
            busyAgv5.setCheJobStepStateEnum(CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR);

        } finally {
            endHibernate();
        }


        // Now lets run the scheduler -------------------------------------------

        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();


        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        List<String> moves = Arrays.asList(CTR_1, CTR_2);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);

        // Get our actions.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        List<String> actionTypeDispatchSingle = Arrays.asList("Dispatch", "Single");


        // Container two is not predispatched, so we expect a single dispatch action.
        assertTrue("Control actions for should not be null or more than one" + CTR_2, actionCntr2 != null && actionCntr2.size() == 1);
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr2, CTR_2, actionTypeDispatchSingle, false, null);

        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");
    }


    /**
     * Creates two discharge swapping containers with estimated move times within a few minutes intervals, and a load move
     * whose ASC move is planned after its estimated move time.
     *
     * @throws Exception on test setup failures or test failures
     */

    public void testDischargeEmtsCloseAscLoadIsLate() throws Exception {
        Date firstEmt = null;
        Date secondEmt = null;
        Date thirdEmt = null;
        Long loadWiGkey = null;

        initTestDataSets();

        // Here we will ensure two things. The first shift ( has the first and zero discharge moves) and the last overall shift ( has second discharge and load move).

        startHibernateAtYard1111();
        try {
            PointOfWork qcPow =
                    AgvAdvancedSchedulerTestUtils.updatePowForSchedulerCompatability(_testData1.getFetchChe(), _testData1.getCarryChe().getChePool());


            String destSlot = "010189";
            UnitYardVisit uyv = ControlTestUtils.createUnitInYard(CTR_3, "2200", "010201.3");
            WorkInstruction loadWi = ControlTestUtils.planUnitLoad(uyv, CV_ID, destSlot, qcPow);
            loadWiGkey = loadWi.getWiGkey();

            // Leave 1 minute between the discharge moves. Set the load 3 minutes after that.

            firstEmt = _testData1.getCarryWi().getWiEstimatedMoveTime();
            // secondEmt is T+1 min and thirdEmt is T+4 min.
            secondEmt = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES));
            thirdEmt = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(3, TimeUnit.MINUTES));


            _testData2.getCarryWi().setEstimatedMoveTime(secondEmt);
            loadWi.setEstimatedMoveTime(thirdEmt);

            WorkShift dischShift = _testData1.getCarryWi().getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(dischShift, firstEmt);

            WorkShift loadShift = loadWi.getWiWorkQueue().getWqFirstRelatedShift();
            AgvAdvancedSchedulerTestUtils.updateWorkShift(loadShift, thirdEmt);

        } finally {
            endHibernate();
        }

        assertNotNull("The first emt in the series of work instructions should not be null", firstEmt);
        assertNotNull("The second emt in the series of work instructions should not be null", secondEmt);
        assertNotNull("The third emt in the series of work instructions should not be null", thirdEmt);
        assertNotNull("The load WI should have been created", loadWiGkey);

        Long waGkeyDisp = null;
        Long waGkeyPredisp = null;
        WorkAssignment waLadenDisp = null;
        startHibernateAtYard1111();
        try {
            waGkeyDisp = dispatchCarryWiAndAssert(_testData1);
            waGkeyPredisp = AgvAdvancedSchedulerTestUtils.predispatchCarryWiAndAssert(_testData2.getCarryWi(), _testData2.getCarryChe());
        } finally {
            endHibernate();
        }

        assertNotNull("The work assignment gkey for the dispatched wi is null", waGkeyDisp);
        assertNotNull("The work assignment gkey for the pre-dispatched wi is null", waGkeyPredisp);

        // This block here will just continue the processing of the first discharge move. Then we will manually create the second discharge move
        // as a synch move in another work assignment.
        startHibernateAtYard1111();
        try {
            completeDischargeToAgvFromQc(waGkeyDisp, _testData1, "AGV.AGV01.C.F");
            waLadenDisp = AgvAdvancedSchedulerTestUtils.attemptAgvDispatchLadenAndAssert(_testData1.getCarryWi(), _testData1.getCarryChe());
        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {

            Che asc = _testData1.getPutChe();

            // The dispatched WI is the first wi in the scheduler chain.
            WorkInstruction ascDispDischWi = _testData1.getCarryWi().getNextWorkInstruction();
            Date dispJspStartTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date dispJspEndTime = new Date(firstEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(dispJspStartTime, dispJspEndTime, asc, ascDispDischWi);


            WorkInstruction ascPredispDischWi = _testData2.getCarryWi();
            // The second discharge window is T+120 s to T+150 s.
            Date predispJspStartTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date predispJspEndTime = new Date(secondEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchDischargeAscMoveWaAndJsp(predispJspStartTime, predispJspEndTime, asc, ascPredispDischWi);

            WorkInstruction ascLoadWi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, loadWiGkey);
            assertNotNull("The load WI should still exist in the database", ascLoadWi);

            // The load ASC window lies after its EMT: T+300 s to T+330 s against a load EMT of
            // T+240 s. This late ASC move is the case the test name describes.
            Date loadJspStartTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(60, TimeUnit.SECONDS));
            Date loadJspEndTime = new Date(thirdEmt.getTime() + TimeUnit.MILLISECONDS.convert(90, TimeUnit.SECONDS));
            AgvAdvancedSchedulerTestUtils.createSynchLoadAscMoveWaAndJsp(loadJspStartTime, loadJspEndTime, asc, ascLoadWi);


        } finally {
            endHibernate();
        }

        startHibernateAtYard1111();
        try {
            // The projection is rescheduled only after the late load window exists.
            if (waLadenDisp != null) {
                _jobStepManager.rescheduleJobStepProjection(waLadenDisp);
            }
        } finally {
            endHibernate();
        }

        UserContext userContext = getAdminUserContextAtYrd1111();
        Long chePoolGkey = getChePoolGkey();

        // ------------- First iteration

        // Run the advanced algorithm. At this point ctr1 has been already virtually dispatched. Then the other agvs should be kept.
        Collection<IAhtControlAction> firstRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);

        List<String> moves = Arrays.asList(CTR_1, CTR_2, CTR_3);
        Map<String, List<IAhtControlAction>> firstRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, firstRunControlActions);
        List<IAhtControlAction> actionCntr1 = firstRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> actionCntr2 = firstRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> actionCntr3 = firstRunActionsByMove.get(CTR_3);

        // Let assert one action freach.
        List<String> actionTypeKeep = Arrays.asList("Keep");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr1, CTR_1, actionTypeKeep, true, "AGV01");

        // Next we would expect two control actions for container two: cancel for AGV01 and dispatch for another AGV.
        assertTrue("There should only be two control actions for " + CTR_2, actionCntr2.size() == 2);
        IAhtControlAction ctr2ActionAgv01 = null;
        IAhtControlAction ctr2ActionOtherAgv = null;

        // check and get the actions from the agv01 in the control actions.
        for (IAhtControlAction controlAction : actionCntr2) {
            IAhtWorker agv = controlAction.getWorker();
            if ("AGV01".equals(agv.getNameKey())) {
                ctr2ActionAgv01 = controlAction;
            } else {
                ctr2ActionOtherAgv = controlAction;
            }
        }

        // Now we know they are there. Now check the actions for the agvs.
        // Check Agv01 Action: cancel + first cycle
        List<String> controlActionTypeReprs = Arrays.asList("Cancel", "FirstCycle");
        assertTrue("The control action type action for " + CTR_2 + " for AGV01 should be CANCEL FIRST CYCLE",
                ctr2ActionAgv01.getControlActionType().isMatchingAll(controlActionTypeReprs));

        // now Check other agvs action : could be any agv. Let's say dispatch + single
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        assertTrue("The control action type action for " + CTR_2 + " a different AGV should be DISPATCH FIRST CYCLE",
                ctr2ActionOtherAgv.getControlActionType().isMatchingAny(controlActionTypeReprs));

        // Check CTR 3 : disptach single. let's test it in a generic way
        controlActionTypeReprs = Arrays.asList("Dispatch", "Single");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(actionCntr3, CTR_3, controlActionTypeReprs, false, null);

        Map<Long, Long> dispatchDataByCheGkey =
                AgvAdvancedSchedulerTestUtils.runDispatcherAndGetDispatchActions(userContext, chePoolGkey);

        // ------------- Second iteration
        String otherAgvName = null;
        startHibernateAtYard1111();
        try {
            // Now lets check if a predispatch has been canceled
            WorkAssignment waPreDisp = (WorkAssignment) HibernateApi.getInstance().get(WorkAssignment.class, waGkeyPredisp);
            // Even with the late load, the predispatch on AGV01 is expected to be cancelled.
            assertTrue("The predispatch WA should have been cancelled", WaStatusEnum.REJECTED.equals(waPreDisp.getWorkassignmentStatusEnum()));

            // Now lets check if a new work assignmet was created for the other agvs
            otherAgvName = ctr2ActionOtherAgv.getWorker().getNameKey();
            Che otherAgvEntity = Che.findCheByShortName(otherAgvName, ContextHelper.getThreadYard());
            Long redispatchWaGkey = dispatchDataByCheGkey.get(otherAgvEntity.getCheGkey());
            assertNotNull("A new work assignment should have been created as part of the re-disaptch to " + otherAgvName, redispatchWaGkey);

            // Now lets check his work assignment status. Concept of dispatch
            WorkAssignment redispatchWa = WorkAssignment.hydrate(redispatchWaGkey);
            WaStatusEnum redispatchStatus = redispatchWa.getWorkassignmentStatusEnum();

            assertTrue("The re-disaptched WA should have been dispatched",
                    WaStatusEnum.UNKNOWN.equals(redispatchStatus) || WaStatusEnum.SENDING.equals(redispatchStatus));

        } finally {
            endHibernate();
        }
        //For 3rd action do nothing.
        String loadAgvName = actionCntr3.get(0).getWorker().getNameKey();


        // Let's get the load agv in travelling state
        startHibernateAtYard1111();
        try {
            Che loadAgvEntity = Che.findCheByShortName(loadAgvName, ContextHelper.getThreadYard());
            Long loadWaGkey = dispatchDataByCheGkey.get(loadAgvEntity.getCheGkey());
            assertNotNull("A work assignment should have been created for the load move for " + CTR_3, loadWaGkey);

            // Now lets check his work assignment status. Concept of dispatch
            WorkAssignment redispatchWa = WorkAssignment.hydrate(loadWaGkey);
            assertFalse("The work assignment should not be in a pending dispatch state",
                    WaStatusEnum.PENDING_DISPATCH.equals(redispatchWa.getWorkassignmentStatusEnum()));

            // Now lets send the agv for the load.
            getControlManager().advanceWorkAssignmentStatus(redispatchWa, WaStatusEnum.SENDING, WaStatusEnum.SENT);
            AgvTasks tasks = new AgvTasks();
            tasks.processAhtTravelToAscToLoad(redispatchWa, ArgoUtils.timeNow());

        } finally {
            endHibernate();
        }

        // Now we know the actions are as expected
        Collection<IAhtControlAction> secondRunControlActions =
                AgvAdvancedSchedulerTestUtils.runAdvancedAgvSchedulerAndGetControlActions(userContext, chePoolGkey);
        Map<String, List<IAhtControlAction>> secondRunActionsByMove = AgvAdvancedSchedulerTestUtils.getControlActionsByMove(moves, secondRunControlActions);

        // second iteration
        List<IAhtControlAction> secondRunActionCntr1 = secondRunActionsByMove.get(CTR_1);
        List<IAhtControlAction> secondRunActionCntr2 = secondRunActionsByMove.get(CTR_2);
        List<IAhtControlAction> secondRunActionCntr3 = secondRunActionsByMove.get(CTR_3);

        // Lets check generically
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr1, CTR_1, actionTypeKeep, true, "AGV01");
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr2, CTR_2, actionTypeKeep, true, otherAgvName);
        AgvAdvancedSchedulerTestUtils.assertOneControlActionAssignedToWorker(secondRunActionCntr3, CTR_3, actionTypeKeep, true, loadAgvName);

    }

    /*
     * Looks up the gkey of the AHT che pool.
     */
    protected Long getChePoolGkey() {
        Long chePoolGkey = null;
        // The pool name comes from the control test utilities, and the gkey is looked up in a
        // session of its own.
        String chePoolName = ControlTestUtils.getAhtPoolName();

        startHibernateAtYard1111();
        try {
            chePoolGkey = AgvAdvancedSchedulerTestUtils.getChePoolGkey(chePoolName);
        } finally {
            endHibernate();
        }

        // A pool that cannot be found fails here, with its name in the message, instead of passing
        // null to the scheduler.
        assertNotNull("Could not determine the Che Pool gkey using the Che Pool name [" + chePoolName + "]", chePoolGkey);
        return chePoolGkey;
    }


    /*
     * Moves the AGV to the QC, discharges the container onto it and completes the AGV loaded step.
     */
    protected void
    completeDischargeToAgvFromQc(@NotNull Long inWaGkey,
                                 @NotNull DischargeSwappingTestData inTestData,
                                 @NotNull String inDischargePositionOnAgv) throws BizViolation {

        // The WA is hydrated first so the same instance reaches the last step. The steps follow
        // the physical order: the AGV travels to the QC, the container is set on it at the given
        // position, then the loaded step is completed against the WA. The caller must hold an open
        // session.
        WorkAssignment wa1 = WorkAssignment.hydrate(inWaGkey);
        inTestData.processAgvToQcToLoad();

        inTestData.dischargeContainerOnAgv(inDischargePositionOnAgv);

        inTestData.completeAgvLoadedAtQc(wa1);

    }


    protected Long dispatchCarryWiAndAssert(@NotNull DischargeSwappingTestData inTestData) throws BizViolation {
        // Dispatches the carry WI and checks that the WA is past PENDING_DISPATCH and linked to
        // the WI. Only the gkey is returned, so later sessions reload the WA.
        WorkAssignment wa = inTestData.dispatchCarryWi();
        assertFalse("Work assignment for dispatched wi should not be in a pending dispatch state",
                WaStatusEnum.PENDING_DISPATCH.equals(wa.getWorkassignmentStatusEnum()));
        assertWiLinkedToWa(inTestData.getCarryWi(), wa);
        return wa.getWorkassignmentGkey();
    }


// ----------- Data.

    private void purgeEntities() throws Exception {
        startHibernateAtYard1111();
        try {
            // Removes all AGVs, A4 work queues and A4 work shifts in one session. This is called
            // from the constructor, where its failures are ignored.
            ControlTestUtils.purgeAllAgvs();
            ControlTestUtils.purgeAllA4WorkQueues();
            ControlTestUtils.purgeAllA4WorkShifts();
        } finally {
            endHibernate();
        }
    }

    /**
     * We only have to do the initialization once since it will load a ton of data to the DBs.
     */
    private void oneTimeSetup() {

        // compareAndSet flips the static flag from false to true only once per class load. The
        // constructor calls this for every instance, so only the first instance does the heavy
        // loads and later instances skip the block. If any load in the block throws, the flag is
        // already true and the setup is not retried.
        if (SETUP_FLAG.compareAndSet(false, true)) {

            // Logged only by the instance that wins the flag.
            LOGGER.info("entering one time setup");

            // Load system provided problem solutions.
            OptimizationTestUtils.loadSystemProvidedProblemSolutions();

            // load cplex library before running any test cases
            org.apache.log4j.Logger.getLogger(CplexTestUtil.class).setLevel(Level.DEBUG);
            CplexTestUtil.loadNeededLibraries();

            // Load the system provided job step configurations.
            ControlTestUtils.loadSystemProvidedJobStepConfigurations();

            startHibernateAtYard1111();
            try {
                ControlTestUtils.setupDeckingPenalties();

            } finally {
                endHibernate();
            }
        }
    }

    /**
     * Purges existing moves, creates the two discharge swapping data sets and places the other agvs idle in the yard.
     */
    private void initTestDataSets() throws BizViolation {

        // First ensure there is no previous data
        startHibernateAtYard1111();
        try {
            // Moves and history are purged in a session of their own before the data sets are
            // built. Each test therefore starts without work instructions left by an earlier test.
            ControlTestUtils.purgeMovesAndHistory();
        } finally {
            endHibernate();
        }

        // Both data sets name AGV01, so the predispatch in the tests puts the second discharge on
        // the AGV that already carries the first. That is why the tests expect a cancel for CTR_2
        // on AGV01.
        _testData1 = initTestData(CTR_1, "010184", "010201.1", "AGV01", 100L);
        _testData2 = initTestData(CTR_2, "010186", "010241.1", "AGV01", 200L);

        // Before processing the QC move, lets place the all the agvs here.
        startHibernateAtYard1111();
        try {
            // Only AGV02 to AGV05 are placed here; AGV01 is left to the discharge data sets. Each
            // of the four is set IDLE, so all are scheduler candidates until a test marks some of
            // them busy.
            setAgvIdleWithLastKnownLocation("AGV02", "010418");
            setAgvIdleWithLastKnownLocation("AGV03", "010415");
            setAgvIdleWithLastKnownLocation("AGV04", "010413");
            setAgvIdleWithLastKnownLocation("AGV05", "020413");
        } finally {
            endHibernate();
        }

    }


// ----------- Instance data.

    /**
     * Static flag used for tracking the initialization of the suite.
     */
    private static final AtomicBoolean SETUP_FLAG = new AtomicBoolean();
    private static final Logger LOGGER = Logger.getLogger(AgvAdvancedSchedulerReassignDischargeSaTestSuite.class);

    // Container ids shared by setUp's purge and the tests. CTR_1 and CTR_2 are the discharges and
    // CTR_3 is the load.
    protected static final String CTR_1 = "TEST1434001";
    protected static final String CTR_2 = "TEST1434002";
    protected static final String CTR_3 = "TEST1434003";

    // Carrier visit the load container is planned onto.
    protected static final String CV_ID = "CLAD01";
    protected static final String AUTODB_POS_QC102_TP = "QCTP.QC102";

    // -----------------

    private IJobStepManager _jobStepManager;

    // discharging test data
    private DischargeSwappingTestData _testData1;
    // Holds the second discharge. Both data sets are rebuilt by initTestDataSets for each test
    // that calls it.
    private DischargeSwappingTestData _testData2;

}
