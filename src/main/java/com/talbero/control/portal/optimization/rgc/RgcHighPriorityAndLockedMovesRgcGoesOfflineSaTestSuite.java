/*
 * Solves one track plan with the RGC scheduler again and again, and checks how high-priority and
 * locked moves are spread over the cranes named RGC1, RGC2 and RGC3 while RGC2 is made unavailable
 * and then returned. Each test loads layout and move data, marks a track as high priority and
 * solves once. It then writes a chassis value onto chosen work instructions and solves again after
 * each change to crane status, crane zones or chassis values. After every solve the moves are
 * grouped by assigned worker object, sorted with RgcMoveEmtComparator, and checked position by
 * position for unit id, priority flag and lock flag. Every database read or write sits between
 * startHibernateAtYard1111 and endHibernate, and the two tests differ in which units get a chassis
 * and how many solves run while RGC2 is away.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Both tests use helpers from BaseRgcSchedulerTestCase: the session bracket, runRgcScheduler,
 * setHighPriorityForTrack, and the zone remove and restore pair.
 */
public class RgcHighPriorityAndLockedMovesRgcGoesOfflineSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * Passes the test name to the base class, which uses it to pick the test method to run.
     */
    public RgcHighPriorityAndLockedMovesRgcGoesOfflineSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * This method is called before a test is executed.
     */
    @Override
    protected void setUp() throws Exception {
        // The base setup runs first, so the session helper is ready before the purge below uses
        // it.
        super.setUp();
        startHibernateAtYard1111();
        // Removes any track plan named TRACK_PLAN_NAME inside its own session, so each test loads
        // its layout and moves without a plan left over from an earlier run.
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    @SuppressWarnings({"unchecked"})
    public void testRgcGoesOfflineAndGetsOnlineBackScenario1() throws Exception {
        // The layout document is given here, and the move document is set later through
        // setMoveDataDocument. Layout and moves are then loaded in two separate sessions, layout
        // first.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        // The layout load comes before the move load, and each runs in its own session bracket
        // that is closed before the next step starts.
        data.initLayoutData();
        endHibernate();

        // The move document is attached only after the layout session has ended, and initMoveData
        // then runs in a new session.
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        //Setup some additional configuration parameters
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        // Dual cycles for high-priority moves are turned off. The same provider object is passed
        // to every solve below, so all solves in this test run with this setting.
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        // Marks the tracks in HIGH_PRIORITY_TRACKS as high priority on the plan before the first
        // solve. The isPriority asserts that follow depend on this step.
        setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

        startHibernateAtYard1111();
        // The finally block below calls endHibernate, so a session left open when a solve or
        // assertion throws is still ended.
        try {
            // The first solve only sets up an initial assignment and its move list. Nothing about
            // it is asserted; the moves it returns give the work instruction keys for the chassis
            // step.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            // The cast throws ClassCastException, and so fails the test, if the completion event
            // is of any other type.
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            // The session ends right after the solve. The results model is then read outside it
            // for worker lookup, grouping and asserts.
            endHibernate();

            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            // These three lists hold the moves of RGC1, RGC2 and RGC3 in that order. They are
            // reused for every solve and cleared before each one is grouped again.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            // Workers are matched by name after each solve: RGC1 goes to rgcWorker0, RGC2 to
            // rgcWorker1 and RGC3 to rgcWorker2. The indices are one lower than the crane names.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;
            // Filled only when RGC2 is set unavailable. Bringing the crane back later reloads it
            // through this key, so that step must come after the offline step.
            Serializable rgcWorker1Gkey = null;

            // The work instructions are loaded and changed inside this session, and it ends before
            // the next solve opens its own.
            startHibernateAtYard1111();
            //Generate the chassis
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Nine units get a chassis, and the later asserts expect them in groups of three:
                // 010101 to 010301 on RGC1, 010401 to 010601 on RGC2, 010701 to 010901 on RGC3.
                if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010301".equals(unitId) ||
                        "TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId) ||
                        "TEST010701".equals(unitId) || "TEST010801".equals(unitId) || "TEST010901".equals(unitId)) {

                    //HOOKING the chassis in after the first solve
                    Long wiGkey = move.getWiGkey();
                    // The move carries only the work instruction key, so the persistent
                    // WorkInstruction is fetched by that key to write the field.
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // Writes the same chassis value onto each chosen work instruction. In this
                    // test all nine chosen units are later asserted as locked.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            // Ends the session that holds the chassis writes before the second solve starts.
            endHibernate();

            //================================================================================================
            // FIRST SCENARIO
            //================================================================================================
            //Rerun the solver with new data parameters - what we expect is that the locks on discharges will remain
            startHibernateAtYard1111();
            // The second solve sees the chassis values written above. Its results replace the
            // earlier model, completion event and status event in the same variables.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //First, we evaluate to see that first three moves - moves on positions 0:2, are locked on rgc0
            //Similarly, we check that next three moves - moves on positions 3:5 for rgcWorker1
            //And the last three moves are apt for rgcWorker2
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Grouping uses reference equality on the assigned worker. A move whose worker
                // matches none of the three, for example one with no worker, lands in no list and
                // is not counted.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The position asserts depend on the order RgcMoveEmtComparator gives. Index 0 must
            // hold the first expected unit, and so on.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // Three groups of 15 account for all 45 moves when every crane is working. The count
            // checks come first, so a short list fails here and not with an index error.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            //First worker - Expect that the first three moves on 010101, 010201, 010301 are on discharge and will be locked.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            // Each expected entry is checked on three points: the unit id at that index, the
            // priority flag and the lock flag.
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            // Indices 3 to 14 are the 12 remaining moves of RGC1. None may be locked or high
            // priority, so only the three hooked discharges carry either flag.
            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            //Second worker - Expect that the first THREE moves on 010401, 010501, 010601 are on discharge and will be locked.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            // RGC2's first three moves must be the middle three hooked units, all priority and
            // locked after the second solve.
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());

            // Same rule for RGC2: only its first three moves carry a flag, and the other 12 carry
            // none.
            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            //Third worker - Expect that the first THREE moves on 010701, 010801, 010901 are on discharge and will be locked.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            // RGC3 must start with the last three hooked units, each priority and locked.
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertFalse(listRgc2Moves.get(3).isLocked());

            // The other 12 moves of RGC3 must carry no lock and no priority flag.
            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            //================================================================================================
            //SECOND SCENARIO
            //================================================================================================
            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            //================================================================================================
            //THIRD SCENARIO
            //================================================================================================
            //Take the second crane offline and remove its zones
            startHibernateAtYard1111();
            // Walks the workers of the second solve and marks RGC2's equipment unavailable inside
            // an open session, before its zones are removed and the next solve runs.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                    // Keeps RGC2's key for the later step that loads the same Che again and sets
                    // it back to working.
                    rgcWorker1Gkey = rgcWorker.getGkey();
                    // The worker gives only a key, so the Che entity is loaded by that key to
                    // change its status.
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
                    // RGC2 is set to UNAVAIL. The next asserts expect its moves to go to RGC1 and
                    // RGC3.
                    che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            // The status change is written in this session, which ends before the zones are
            // removed outside it.
            endHibernate();
            // The returned zones are kept so that restoreCheZonesForRgcWorker can put them back on
            // RGC2 later. Without them the crane would return with no zones.
            Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);

            startHibernateAtYard1111();
            // The third solve runs with RGC2 unavailable and without its zones.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            // The worker objects are taken again from the new model before the moves are grouped.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // The same grouping by reference is used. RGC2's list is filled but not asserted
                // in this scenario.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            //20 and 25 as one crane is not available now.
            assertTrue(listRgc0Moves.size() == 20);
            // 20 plus 25 is 45, so every move of the plan sits on RGC1 or RGC3. RGC2's count is
            // not checked.
            assertTrue(listRgc2Moves.size() == 25);

            //First worker
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            // RGC1 keeps its three hooked units at indices 0 to 2, still priority and locked.
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            // TEST010401, one of RGC2's former moves, is now fourth on RGC1. It is still priority
            // but not locked, so it is expected to be unlocked after moving to another crane.
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertFalse(listRgc0Moves.get(3).isLocked());

            // RGC1's 16 moves at indices 4 to 19 carry no flag.
            for (int i = 4; i < 20; ++i) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            //Third worker
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            // RGC3 keeps its own three hooked units at indices 0 to 2, still locked.
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            // RGC3 takes the other two of RGC2's former moves, TEST010601 at index 3 and
            // TEST010501 at index 4. Both are priority and neither is locked yet.
            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertFalse(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertFalse(listRgc2Moves.get(4).isLocked());

            // RGC3's 20 moves at indices 5 to 24 carry no flag.
            for (int i = 5; i < 25; ++i) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }


            //================================================================================================
            //FOURTH SCENARIO - bringing the crane back and then rerunning
            //================================================================================================
            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            // The lists are cleared before the crane returns, so that solve is grouped from empty
            // lists.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            //Bring the second crane back online
            startHibernateAtYard1111();
            // Loads RGC2 through the key saved in the offline step and sets it back to WORKING
            // inside its own session.
            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            che.setCheStatusEnum(CheStatusEnum.WORKING);
            // The status write ends here. The zones are then restored outside a session with the
            // collection kept when they were removed, before the next solve starts.
            endHibernate();

            //Restore the missing zones
            restoreCheZonesForRgcWorker(rgcWorker1, cheZones);

            startHibernateAtYard1111();
            // The fourth solve runs with RGC2 working and its zones back. The asserts expect the
            // moves handed over earlier to stay where they are.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            // Workers are looked up again from the fourth results model.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Grouping works as before. RGC2's list is filled but its size is not asserted in
                // this scenario.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            //Assignments stay at 20 and 25 after the crane comes back.
            assertTrue(listRgc0Moves.size() == 20);
            // The split stays at 20 and 25 even with RGC2 back, so no move returns to RGC2 in this
            // solve.
            assertTrue(listRgc2Moves.size() == 25);

            //First worker
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            // TEST010401 is still fourth on RGC1 but is now locked. The move that was unlocked
            // after the handover is expected to be locked once a later solve keeps it on RGC1.
            assertTrue(listRgc0Moves.get(3).isLocked());

            for (int i = 4; i < 20; ++i) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            //Third worker
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            // RGC3's first three hooked units are still locked.
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            // TEST010601 is now locked on RGC3.
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            // TEST010501 is also locked on RGC3 now. Together these asserts expect both
            // handed-over moves to stay with the crane they moved to.
            assertTrue(listRgc2Moves.get(4).isLocked());

            // RGC3's moves at indices 5 to 24 still carry no flag.
            for (int i = 5; i < 25; ++i) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            //================================================================================================
            //FIFTH SCENARIO
            //================================================================================================
            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            // Lists are emptied before the unhook step's solve is grouped.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            //Step 1 is to unhook the chassis from the moves of the second crane
            startHibernateAtYard1111();
            // Walks the fourth solve's moves to change only the three units that started on RGC2
            // and now sit on RGC1 or RGC3.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Only TEST010401, TEST010501 and TEST010601 are changed. The other six hooked
                // units keep the chassis value written at the start.
                if ("TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId)) {
                    //UNHOOKING the chassis
                    Long wiGkey = move.getWiGkey();
                    // Each work instruction is loaded by the key the move carries, as in the
                    // hooking loop.
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // Replaces the chassis value written at the start with an empty string on
                    // these three work instructions.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "");
                }
            }
            // Ends the session holding the three field writes before the fifth solve.
            endHibernate();

            startHibernateAtYard1111();
            // The fifth solve runs with all cranes working and three of the nine chassis values
            // replaced.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Worker objects are resolved again from the fifth model.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Moves are grouped per worker again; this time all three lists are asserted.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            //15 moves each when all cranes are back.
            assertTrue(listRgc0Moves.size() == 15);
            // Back to 15 each, so 45 moves in all, with RGC2 once more holding a share of the
            // plan.
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            //First worker
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            // RGC1's three units, whose chassis value was never changed, are still locked.
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            //Second worker
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            // The three units whose chassis value was replaced are back on RGC2 as its first three
            // moves, still priority.
            assertTrue(listRgc1Moves.get(0).isPriority());
            // Unlike the second solve, where these same units were locked on RGC2, they are now
            // expected unlocked.
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());

            // RGC2's other 12 moves carry no flag.
            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            //Third worker
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            // RGC3's three units, whose chassis value was never changed, stay locked at indices 0
            // to 2.
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertFalse(listRgc2Moves.get(3).isLocked());

            // RGC3's remaining 12 moves carry no flag.
            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            // Clears the lists at the end of the test; they are not used again.
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Runs after the try block ends, normally or through a thrown assertion or solve.
            endHibernate();
        }
    }

    @SuppressWarnings({"unchecked"})
    public void testRgcGoesOfflineAndGetsOnlineBackScenario2() throws Exception {
        // The second test loads the same layout and move documents in the same order as the first.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        //Setup some additional configuration parameters
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        // The same configuration as the first test: dual cycles for high-priority moves turned off
        // and the same tracks marked high priority.
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

        startHibernateAtYard1111();
        try {
            // The first solve gives the move list and work instruction keys for the chassis step,
            // and nothing about it is asserted.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // These locals match those of the first test, and the worker lookup and grouping below
            // follow the same steps.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;
            Serializable rgcWorker1Gkey = null;

            // The chassis writes for this test run inside this session.
            startHibernateAtYard1111();
            //Generate the chassis
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                // Seven units get a chassis here. TEST010401 and TEST010501 are left out, while
                // TEST010601 is hooked as in the first test.
                if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010301".equals(unitId) ||
                        "TEST010601".equals(unitId) || "TEST010701".equals(unitId) || "TEST010801".equals(unitId) ||
                        "TEST010901".equals(unitId)) {

                    //HOOKING the chassis in after the first solve
                    Long wiGkey = move.getWiGkey();
                    // Each chosen work instruction is fetched by the key its move carries.
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // Writes the same chassis value as the first test, but only on the seven
                    // chosen instructions.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();

            //================================================================================================
            // FIRST SCENARIO
            //================================================================================================
            //Rerun the solver with new data parameters - what we expect is that the locks on discharges will remain
            startHibernateAtYard1111();
            // The second solve sees the seven chassis values.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //First, we evaluate to see that first three moves - moves on positions 0:2, are locked on rgc0
            //Similarly, we check that next three moves - moves on positions 3:5 for rgcWorker1
            //And the last three moves are apt for rgcWorker2
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Moves are grouped by the worker object they were assigned to.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The asserts below rely on the order RgcMoveEmtComparator gives.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // With all three cranes working, the 45 moves are again split 15, 15 and 15.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            //First worker - Expect that the first three moves on 010101, 010201, 010301 are on discharge and will be locked.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            // RGC1's three hooked units must be priority and locked.
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            // RGC1's other 12 moves carry neither flag.
            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            //Second worker - Expect that the first THREE moves on 010401, 010501, 010601 are on discharge; only 010601 has a chassis and will be locked.
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            // TEST010401 is priority on RGC2 but, having no chassis value, is expected unlocked.
            assertTrue(listRgc1Moves.get(0).isPriority());
            // These two moves have no chassis in this test, so after this second solve they are
            // asserted unlocked, unlike the hooked one.
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            // TEST010601, the only one of RGC2's first three with a chassis value, is the one
            // expected locked.
            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());

            // RGC2's remaining 12 moves carry no flag.
            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            //Third worker - Expect that the first THREE moves on 010701, 010801, 010901 are on discharge and will be locked.
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            // RGC3's three hooked units must be priority and locked.
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            // RGC3's remaining 12 moves carry no flag.
            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            //================================================================================================
            //SECOND SCENARIO
            //================================================================================================
            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            // Clears the lists before the offline solve.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            //================================================================================================
            //THIRD SCENARIO
            //================================================================================================
            //Take the second crane offline and remove its zones
            startHibernateAtYard1111();
            // Sets RGC2 unavailable inside the session and keeps its key for the later reload.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                    // Saved here and used later to set the same Che back to WORKING.
                    rgcWorker1Gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
                    // RGC2 is marked unavailable before its zones are removed.
                    che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            // Ends the status session before the zones are removed.
            endHibernate();
            // The removed zones are kept for the restore call after RGC2 returns.
            Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);

            startHibernateAtYard1111();
            // The third solve runs with RGC2 unavailable and without its zones.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            // Worker objects are resolved from the third model.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Moves are grouped by reference, as before.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            //20 and 25 as one crane is not available now.
            assertTrue(listRgc0Moves.size() == 20);
            // 20 plus 25 again covers all 45 moves, and RGC2's list is not checked.
            assertTrue(listRgc2Moves.size() == 25);

            //First worker
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            // RGC1 keeps its three hooked units at indices 0 to 2.
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            // TEST010401 moves to RGC1 as its fourth move, priority and not locked, as in the
            // first test.
            assertFalse(listRgc0Moves.get(3).isLocked());

            // RGC1's moves at indices 4 to 19 carry no flag.
            for (int i = 4; i < 20; ++i) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            //Third worker
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            // RGC3 keeps its three hooked units at indices 0 to 2.
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            // TEST010601 is on RGC3 at index 3, unlocked right after the handover even though it
            // has a chassis value.
            assertFalse(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            // TEST010501 is on RGC3 at index 4, also unlocked.
            assertFalse(listRgc2Moves.get(4).isLocked());

            // RGC3's moves at indices 5 to 24 carry no flag.
            for (int i = 5; i < 25; ++i) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            //================================================================================================
            //FOURTH SCENARIO - rerun here and check if the moves are locked.
            //================================================================================================
            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            // Before another solve with RGC2 still away, the lists are cleared so this run's moves
            // are grouped from empty lists.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();
            // The fourth solve runs with nothing changed since the third, so RGC2 is still
            // unavailable and has no zones.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            // Worker objects are resolved from the fourth model.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Moves are grouped by reference.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            //20 and 25 as one crane is not available now.
            assertTrue(listRgc0Moves.size() == 20);
            // The split stays at 20 and 25 while RGC2 is away.
            assertTrue(listRgc2Moves.size() == 25);

            //First worker
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            // RGC1's three hooked units are still locked.
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            // TEST010401, with no chassis value, stays unlocked on RGC1 after a second solve on
            // the same crane. In the first test the hooked copy of this move became locked at this
            // stage.
            assertFalse(listRgc0Moves.get(3).isLocked());

            // RGC1's moves at indices 4 to 19 carry no flag.
            for (int i = 4; i < 20; ++i) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            //Third worker
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            // RGC3's first three units are still locked.
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            // TEST010601, which has a chassis value, is now locked on RGC3 after a second solve
            // there.
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            // TEST010501, without a chassis value, stays unlocked on RGC3, so of the two
            // handed-over moves only the hooked one gains a lock.
            assertFalse(listRgc2Moves.get(4).isLocked());

            // RGC3's moves at indices 5 to 24 carry no flag.
            for (int i = 5; i < 25; ++i) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }


            //================================================================================================
            //FIFTH SCENARIO - bringing the crane back and then rerunning
            //================================================================================================
            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            // Clears the lists before RGC2 returns.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            //Bring the second crane back online
            startHibernateAtYard1111();
            // Reloads RGC2 through the key saved in the offline step and sets it back to WORKING.
            // Its zones are then restored outside the session with the collection kept earlier.
            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            che.setCheStatusEnum(CheStatusEnum.WORKING);
            // The status session ends before the zones are restored and the fifth solve runs.
            endHibernate();

            //Restore the missing zones
            restoreCheZonesForRgcWorker(rgcWorker1, cheZones);

            startHibernateAtYard1111();
            // The fifth solve runs with all cranes working, zones restored and chassis values
            // unchanged since the start.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            // Worker objects are resolved from the fifth model.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Moves are grouped per worker, and all three lists are asserted this time.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            //15, 14 and 16 moves when all cranes are back.
            assertTrue(listRgc0Moves.size() == 15);
            // The split becomes 15, 14 and 16, and 15 plus 14 plus 16 is 45. RGC3 keeps one move
            // more than in the first solve, and RGC2 has one fewer.
            assertTrue(listRgc1Moves.size() == 14);
            assertTrue(listRgc2Moves.size() == 16);

            //First worker
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            // RGC1 keeps its three hooked units, locked.
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            //Second worker
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            // TEST010401, which had no chassis value and no lock, returns to RGC2 as its first
            // move, still priority and unlocked.
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            // TEST010501 also returns to RGC2, unlocked.
            assertFalse(listRgc1Moves.get(1).isLocked());


            // Only two flagged moves are expected on RGC2 now, so indices 2 to 13, its remaining
            // 12 moves, must carry no flag.
            for (int i = 2; i < 14; ++i) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            //Third worker
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            // RGC3's first three units are still locked.
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            // TEST010601, locked on RGC3 in the fourth solve, is expected to stay there and stay
            // locked. This is why RGC3 has 16 moves and RGC2 has 14.
            assertTrue(listRgc2Moves.get(3).isLocked());

            // RGC3's moves at indices 4 to 15 carry no flag.
            for (int i = 4; i < 16; ++i) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            //================================================================================================
            //SIXTH SCENARIO - rerun here and check if the moves are locked.
            //================================================================================================
            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            // Clears the lists before a repeat solve with no further changes.
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            startHibernateAtYard1111();
            // The sixth solve repeats the fifth with nothing changed, to check that the 15, 14 and
            // 16 split and the lock flags stay the same.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();
            // Worker objects are resolved from the sixth model.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //Step 1 is to extract the moves assigned for each cycle
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Moves are grouped by reference.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // The same counts as the fifth solve are expected: 15, 14 and 16.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 14);
            assertTrue(listRgc2Moves.size() == 16);

            //First worker
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            // RGC1's three hooked units are still locked.
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            for (int i = 3; i < 15; ++i) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            //Second worker
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            // TEST010401 stays unlocked on RGC2.
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            // TEST010501 stays unlocked on RGC2.
            assertFalse(listRgc1Moves.get(1).isLocked());


            // RGC2's remaining 12 moves carry no flag.
            for (int i = 2; i < 14; ++i) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            //Third worker
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            // RGC3's first three units are still locked.
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            // TEST010601 is still locked on RGC3 after the repeat solve.
            assertTrue(listRgc2Moves.get(3).isLocked());

            // RGC3's moves at indices 4 to 15 carry no flag.
            for (int i = 4; i < 16; ++i) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            //Clean up all the move assignments from iteration
            listRgc0Moves.clear();
            // Clears the lists at the end of the test; they are not used again.
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            // Runs when the try block ends, normally or through a thrown assertion or solve.
            endHibernate();
        }
    }



    /**
     * Name of the track plan that setUp purges and both tests mark with high-priority tracks.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";

    /**
     * Passed to setHighPriorityForTrack. The isPriority asserts expect exactly the nine discharge
     * units to be flagged.
     */
    private static final String[] HIGH_PRIORITY_TRACKS = new String[]{"TRA"};

    /**
     * Layout document read by both tests through RgcSchedulerTestData before any moves are loaded.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";
    /**
     * Move document set on the test data after the layout load. The 45 moves counted in the
     * asserts come from it.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";


    /**
     * Logger bound to this class.
     */
    private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityAndLockedMovesRgcGoesOfflineSaTestSuite.class);
}
