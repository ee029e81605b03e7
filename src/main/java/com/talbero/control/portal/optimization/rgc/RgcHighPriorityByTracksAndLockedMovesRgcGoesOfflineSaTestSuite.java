/*
 * Runs the RGC scheduler many times against one layout and one set of move data, changing the
 * database between runs, and checks how high priority and locked moves are split across the
 * workers named RGC1, RGC2 and RGC3. Each test loads layout and move data, then calls
 * setHighPriorityForTrack with the track plan name and HIGH_PRIORITY_TRACKS. It then alternates
 * between editing work instructions or CHE status and calling runRgcScheduler. After each run it
 * keys the new model's workers by name, buckets the included moves per worker, sorts them with
 * RgcMoveEmtComparator and asserts on them by position. Each scheduler run and each direct
 * HibernateApi lookup sits between startHibernateAtYard1111 and endHibernate.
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
 * Gets the session helpers, runRgcScheduler, setHighPriorityForTrack and the CHE zone remove and
 * restore calls from BaseRgcSchedulerTestCase, since they are called unqualified and not defined
 * here. The two test methods share only the constants; each builds its own RgcSchedulerTestData
 * and its own configuration provider.
 */
public class RgcHighPriorityByTracksAndLockedMovesRgcGoesOfflineSaTestSuite extends BaseRgcSchedulerTestCase {


    /**
     * Both tests pass these two track names, together with TRACK_PLAN_NAME, to
     * setHighPriorityForTrack once, before their first scheduler run.
     */
    private static final String[] HIGH_PRIORITY_TRACKS = new String[]{"TRA", "TRC"};
    /**
     * Layout document given to the RgcSchedulerTestData constructor and read by initLayoutData;
     * both tests load it in its own session before any move data.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";
    /**
     * Move document set on the test data only after the layout has been loaded, then read by
     * initMoveData in a separate session; the unit ids asserted below, such as TEST010101, are the
     * units of the moves the scheduler returns for this data.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";

    /**
     * Used by setUp for the purge and by both tests when calling setHighPriorityForTrack; the
     * scheduler itself is run with data.getTrackPlanGkey(), not with this name.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";

    private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityByTracksAndLockedMovesRgcGoesOfflineSaTestSuite.class);


    public RgcHighPriorityByTracksAndLockedMovesRgcGoesOfflineSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Runs the base setUp first, then calls purgeTrackPlan for TRACK_PLAN_NAME inside its own
     * start and end pair, so that each test starts after both have run and with no session left
     * open.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    /**
     Checks the distribution of high priority and locked moves over RGC1, RGC2 and RGC3:
     1. The high priority moves of all three RGCs get a generic chassis.
     2. RGC2 goes offline and its high priority moves are taken over by RGC1 and RGC3.
     3. RGC2 comes back online; the taken over moves stay with RGC1 and RGC3.
     4. The chassis of RGC2's high priority moves is cleared and RGC2 gets them back unlocked.
     */
    public void testRgcGoesOfflineAndGetsOnlineBackScenario1() throws Exception {
        // The move document is null at construction and is set later, so layout and move data get
        // loaded in two separate sessions, layout first.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // This one provider instance is reused for all five scheduler runs in this test, so
        // turning off dual cycles for high priority moves here holds for every run.
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        // Called outside any session, after move data is in place and before the first scheduler
        // run, with the track plan name rather than its gkey.
        setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

        // The session opened here is closed after the first run; the finally block at the end
        // calls endHibernate whatever happens, including when the run throws with this session
        // still open.
        startHibernateAtYard1111();
        try {
            // This first run's results serve only to find the moves whose work instructions get a
            // chassis id; nothing is asserted on them.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            // The cast expects the completion event to be an RgcSchedulerSolveCompletionEvent; any
            // other type ends the test with a ClassCastException.
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;
            // These three lists are reused for every run and cleared after each round of
            // assertions, so each round sees only the moves of its own results model.
            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
            // The index is one below the CHE name: rgcWorker0 holds RGC1, rgcWorker1 RGC2 and
            // rgcWorker2 RGC3, and listRgc0Moves to listRgc2Moves follow the same offset.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;

            // Keeps the gkey of RGC2's worker once it is taken offline, so that the same Che can
            // be loaded again later and set back to WORKING.
            Serializable rgcWorker1Gkey = null;

            //Made sure Generic chessis have been used in this scenario
            startHibernateAtYard1111();
            // Walks the first run's included moves and picks out 18 unit ids, six per worker:
            // exactly the units that sit at positions 0 to 5 of each worker in the assertions
            // below. Each edit happens inside the session opened just above and closed before the
            // second run.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010301".equals(unitId) ||
                    "TEST020103".equals(unitId) || "TEST020203".equals(unitId) || "TEST020303".equals(unitId) || "TEST010401".equals(unitId) ||
                    "TEST010501".equals(unitId) || "TEST010601".equals(unitId) || "TEST020403".equals(unitId) || "TEST020503".equals(unitId) ||
                    "TEST020603".equals(unitId) || "TEST010701".equals(unitId) || "TEST010801".equals(unitId) || "TEST010901".equals(unitId) ||
                    "TEST020703".equals(unitId) || "TEST020803".equals(unitId) || "TEST020903".equals(unitId)) {
                    // The work instruction is loaded by the gkey carried on the solver move, so
                    // the chassis field is set on the WorkInstruction entity rather than on the
                    // IRgcMove itself.
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // Scenario 2 writes the same literal, so both scenarios put one and the same
                    // chassis id on the chosen work instructions.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();

            startHibernateAtYard1111();
            // Second run, after the chassis edit; its results replace the first model and are the
            // first ones asserted in this test.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                // Workers are matched by name key only; a worker with any other name is ignored,
                // and a name that does not appear leaves the previous handle in place, which is
                // null on this first pass.
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // The assigned worker is compared by reference with the handles just keyed from
                // this same model, which is why keying is repeated after every run; a move whose
                // worker is none of the three, or null, goes into no list.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // The comparator gives the fixed order that the index-based assertions rely on; in
            // this data it puts each worker's six priority moves first, alternating TEST01 and
            // TEST02 units.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            //The following assertion are for checking RGC1(RgcWorker 0) responsibility
            assertTrue(listRgc0Moves.size() == 15);
            // Three lists of 15 make 45 included moves in this run; the sizes are checked before
            // any get(i), so a shortfall fails on a count rather than with an index error.
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            // Each worker holds 6 priority moves, all locked after the chassis edit, at positions
            // 0 to 5, followed by 9 ordinary moves at positions 6 to 14: 6 + 9 = 15.
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            // The loop bound equals the asserted size of 15, so each of the nine ordinary moves is
            // checked once for being neither locked nor priority.
            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            //The following assertion are for checking RGC2(RgcWorker 1) responsibility
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());

            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertTrue(listRgc1Moves.get(3).isLocked());

            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertTrue(listRgc1Moves.get(4).isLocked());

            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc1Moves.get(5).isPriority());
            assertTrue(listRgc1Moves.get(5).isLocked());

            // Same check for RGC2's nine ordinary moves at positions 6 to 14.
            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            //The following assertion are for checking RGC3(RgcWorker 2) responsibility
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());

            // Same check for RGC3's nine ordinary moves at positions 6 to 14.
            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // Emptying the lists here keeps the next round's counts from including this run's
            // moves.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Walks the workers of the last asserted model inside a new session; only the RGC2
            // branch touches the database, the others just refresh their handles.
            startHibernateAtYard1111();
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                    // Set the status so that RGC2 goes offline
                    rgcWorker1Gkey = rgcWorker.getGkey();
                    // The worker's gkey is used directly as the Che key, and the status is changed
                    // on the Che loaded within this session.
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
                    che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            endHibernate();
            // Runs after the session has been closed and is given the RGC2 handle from the last
            // model; the returned zones are kept so that restoreCheZonesForRgcWorker can put the
            // same collection back when RGC2 returns.
            Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);

            startHibernateAtYard1111();
            // Third run, with RGC2 set to UNAVAIL and its zones removed.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                // Keying again is needed because the fill loop below compares by reference with
                // this new model's workers.
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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

            // RGC1 grows from 15 to 20 and RGC3 from 15 to 25, together 45, the same total as the
            // 3 × 15 of the previous run; RGC2's list size is not asserted in this round.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            //RGC1 takes over high priority moves of RGC2, unlocked
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(6).isPriority());
            assertFalse(listRgc0Moves.get(6).isLocked());

            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc0Moves.get(7).isPriority());
            assertFalse(listRgc0Moves.get(7).isLocked());

            // RGC1's 20 moves are its 6 locked priority moves, 2 unlocked priority moves from RGC2
            // and 12 ordinary moves, so the loop covers positions 8 to 19.
            for (int i = 8; i < 20; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());

            //RGC3 takes over the other high priority moves of RGC2, unlocked
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertFalse(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertFalse(listRgc2Moves.get(7).isLocked());

            // RGC3 lists the TEST010601 and TEST020603 pair before TEST010501 and TEST020503; this
            // order comes from the comparator, not from the order RGC2 held them in.
            assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc2Moves.get(8).isPriority());
            assertFalse(listRgc2Moves.get(8).isLocked());

            assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc2Moves.get(9).isPriority());
            assertFalse(listRgc2Moves.get(9).isLocked());

            // RGC3's 25 moves are 6 locked priority, 4 unlocked priority taken from RGC2 and 15
            // ordinary ones at positions 10 to 24; RGC2's six priority moves end up split 2 to
            // RGC1 and 4 to RGC3.
            for (int i = 10; i < 25; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Loads the same Che through the gkey saved when it went offline and sets it to
            // WORKING; the zones are restored only after this session ends, the reverse of the
            // order used to take RGC2 offline.
            startHibernateAtYard1111();
            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            che.setCheStatusEnum(CheStatusEnum.WORKING);
            endHibernate();
            // Puts back the zones captured at removal, passing the rgcWorker1 handle last keyed;
            // like the removal, it runs outside a session.
            restoreCheZonesForRgcWorker(rgcWorker1, cheZones);

            startHibernateAtYard1111();
            // Fourth run, with RGC2 back to WORKING and its zones restored, and the chassis ids
            // still in place.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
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

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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

            // The sizes stay 20 and 25 after RGC2 is back, so the moves taken over in the previous
            // run do not go back to RGC2 in this one.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            //The taken over high priority moves stay with RGC1 and are locked now
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(6).isPriority());
            assertTrue(listRgc0Moves.get(6).isLocked());

            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc0Moves.get(7).isPriority());
            assertTrue(listRgc0Moves.get(7).isLocked());

            // Between the third and fourth runs only RGC2's status and zones changed, yet
            // TEST010401 and TEST020403 are now asserted locked on RGC1, where they were unlocked
            // one run earlier.
            for (int i = 8; i < 20; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());
            //The taken over high priority moves stay with RGC3 and are locked now
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertTrue(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertTrue(listRgc2Moves.get(7).isLocked());

            assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc2Moves.get(8).isPriority());
            assertTrue(listRgc2Moves.get(8).isLocked());

            assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc2Moves.get(9).isPriority());
            assertTrue(listRgc2Moves.get(9).isLocked());

            for (int i = 10; i < 25; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Walks the fourth run's moves and picks only RGC2's six original priority units, now
            // held by RGC1 and RGC3; the other twelve work instructions keep the chassis id set
            // earlier.
            startHibernateAtYard1111();
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId) ||
                    "TEST020403".equals(unitId) || "TEST020503".equals(unitId) || "TEST020603".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    // Writes an empty string into the same field that received GENERIC_CHESSIS
                    // earlier, for these six work instructions only.
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "");
                }
            }

            endHibernate();

            startHibernateAtYard1111();
            // Fifth and last run of this scenario, after the chassis field edit.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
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

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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

            //The following assertion are for checking RGC1(RgcWorker 0) responsibility
            assertTrue(listRgc0Moves.size() == 15);
            // All three lists are back to 15: RGC2 again holds its six priority moves, now
            // unlocked, while RGC1 and RGC3 still hold their own six locked ones.
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            //The following assertion are for checking RGC2(RgcWorker 1) responsibility
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            // Unlike in the second run, each of RGC2's six priority moves is asserted unlocked
            // here, matching the six work instructions edited before this run.
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());

            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());

            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertFalse(listRgc1Moves.get(4).isLocked());

            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc1Moves.get(5).isPriority());
            assertFalse(listRgc1Moves.get(5).isLocked());

            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            //The following assertion are for checking RGC3(RgcWorker 2) responsibility
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());

            // RGC3 is back to its first-run shape: six locked priority moves followed by nine
            // ordinary ones.
            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            //this will make sure that Hibernate is closed
            endHibernate();
        }
    }

    /**
     Checks the distribution of high priority and locked moves over RGC1, RGC2 and RGC3 when only part of
     RGC2's high priority moves get a generic chassis:
     1. RGC2 goes offline and its high priority moves are taken over by RGC1 and RGC3; the scheduler is run twice.
     2. RGC2 comes back online and gets back the high priority moves without a generic chassis, unlocked;
        the scheduler is run twice.
     */
    public void testRgcGoesOfflineAndGetsOnlineBackScenario2() throws Exception {

        // Same loading sequence as the first scenario: the layout document in one session, then
        // the move document in another.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // Six scheduler runs share this provider in this scenario, so dual cycles for high
        // priority moves stay off throughout.
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

        // The finally block at the end calls endHibernate whatever happens, so a session left open
        // by a failing run is still ended.
        startHibernateAtYard1111();
        try {
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            endHibernate();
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

            //Made sure Generic chessis have been used in this scenario
            startHibernateAtYard1111();
            // Only 14 units get the chassis id here: the 18 of the first scenario minus
            // TEST010401, TEST010501, TEST020403 and TEST020503, so of RGC2's six priority moves
            // only TEST010601 and TEST020603 carry it.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();
                if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010301".equals(unitId) ||
                    "TEST020103".equals(unitId) || "TEST020203".equals(unitId) || "TEST020303".equals(unitId) || "TEST010601".equals(unitId) ||
                    "TEST020603".equals(unitId) || "TEST010701".equals(unitId) || "TEST010801".equals(unitId) ||
                    "TEST010901".equals(unitId) || "TEST020703".equals(unitId) || "TEST020803".equals(unitId) || "TEST020903".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
                }
            }
            endHibernate();

            startHibernateAtYard1111();
            // Second run, after the partial chassis edit; it is the first run asserted in this
            // scenario.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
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

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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

            // After the second run each worker again holds 15 moves with six locked priority moves
            // first, including the four RGC2 units that got no chassis id.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            //The following assertion are for checking RGC1(RgcWorker 0) responsibility
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            //The following assertion are for checking RGC2(RgcWorker 1) responsibility
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertTrue(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertTrue(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertTrue(listRgc1Moves.get(2).isLocked());

            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertTrue(listRgc1Moves.get(3).isLocked());

            // TEST010601 and TEST020603 are the only RGC2 moves with the chassis id; later rounds
            // check them apart from the other four.
            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertTrue(listRgc1Moves.get(4).isLocked());

            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc1Moves.get(5).isPriority());
            assertTrue(listRgc1Moves.get(5).isLocked());


            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            //The following assertion are for checking RGC3(RgcWorker 2) responsibility
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());


            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Same offline step as the first scenario: within one session, RGC2's Che is loaded by
            // its worker gkey and set to UNAVAIL, and that gkey is kept.
            startHibernateAtYard1111();
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                    // Set the status so that RGC2 goes offline
                    rgcWorker1Gkey = rgcWorker.getGkey();
                    // The worker's gkey is used directly as the Che key here too.
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
                    che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            endHibernate();
            // Zones are removed after the session closes and kept so they can be restored later.
            Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);

            startHibernateAtYard1111();
            // Third run, with RGC2 offline.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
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

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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

            // Same split as in the first scenario: 20 for RGC1 and 25 for RGC3, 45 in total, with
            // RGC2's list size not asserted.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            //RGC1 takes over high priority moves of RGC2, unlocked
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(6).isPriority());
            assertFalse(listRgc0Moves.get(6).isLocked());

            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc0Moves.get(7).isPriority());
            assertFalse(listRgc0Moves.get(7).isLocked());

            // Positions 8 to 19 are RGC1's 12 ordinary moves, after its 6 locked and 2 unlocked
            // priority moves.
            for (int i = 8; i < 20; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());
            //RGC3 takes over the other high priority moves of RGC2, unlocked
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertFalse(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertFalse(listRgc2Moves.get(7).isLocked());

            assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc2Moves.get(8).isPriority());
            assertFalse(listRgc2Moves.get(8).isLocked());

            assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc2Moves.get(9).isPriority());
            assertFalse(listRgc2Moves.get(9).isLocked());

            // Positions 10 to 24 are RGC3's 15 ordinary moves, after its 6 locked and 4 unlocked
            // priority moves.
            for (int i = 10; i < 25; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Fourth run, with RGC2 still offline and nothing changed since the third, so any
            // difference in the flags comes from solving the same data again.
            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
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

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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

            // Sizes are the same as in the third run; only the locked flags of some taken-over
            // moves change.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            //Moves without a generic chassis stay unlocked
            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc0Moves.get(6).isPriority());
            assertFalse(listRgc0Moves.get(6).isLocked());

            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc0Moves.get(7).isPriority());
            assertFalse(listRgc0Moves.get(7).isLocked());

            // RGC1 still has 6 + 2 priority moves ahead of its 12 ordinary ones, the same layout
            // as in the third run.
            for (int i = 8; i < 20; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());
            //Taken over moves with a generic chassis are locked now
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertTrue(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertTrue(listRgc2Moves.get(7).isLocked());

            // TEST010501 and TEST020503 got no chassis id in this scenario and, unlike the pair
            // above, are asserted still unlocked after the repeated run.
            assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc2Moves.get(8).isPriority());
            assertFalse(listRgc2Moves.get(8).isLocked());

            assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc2Moves.get(9).isPriority());
            assertFalse(listRgc2Moves.get(9).isLocked());

            // Positions 10 to 24 remain RGC3's 15 ordinary moves.
            for (int i = 10; i < 25; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Loads RGC2's Che by the gkey saved when it went offline and sets it to WORKING
            // within this session; the zones are restored afterwards, outside it.
            startHibernateAtYard1111();
            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            che.setCheStatusEnum(CheStatusEnum.WORKING);
            endHibernate();
            // Puts back the zones captured at removal, passing the rgcWorker1 handle last keyed.
            restoreCheZonesForRgcWorker(rgcWorker1, cheZones);

            startHibernateAtYard1111();
            // Fifth run, with RGC2 back online.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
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

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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

            // 15 + 13 + 17 = 45: RGC2 takes back only the four priority moves that stayed
            // unlocked, so it has 4 + 9 = 13, and RGC3 keeps the locked TEST010601 and TEST020603,
            // giving 6 + 2 + 9 = 17.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 17);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            //RGC2 gets back its unlocked high priority moves
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());

            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());

            // The loop covers positions 4 to 12, the nine ordinary moves after RGC2's four
            // priority ones.
            for (int i = 4; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());

            //The locked moves taken over from RGC2 stay with RGC3
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertTrue(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertTrue(listRgc2Moves.get(7).isLocked());

            // The loop covers positions 8 to 16, RGC3's nine ordinary moves after its 6 + 2 locked
            // priority moves.
            for (int i = 8; i < 17; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }


            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Sixth run with nothing changed in between; the same sizes and the same locked and
            // unlocked flags as after the fifth run are asserted again.
            startHibernateAtYard1111();
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //key the models returned from the rgc solve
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

            //fill our test container
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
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

            // Unchanged 15, 13 and 17 show that the split reached after RGC2's return holds on a
            // repeated solve.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 17);

            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertTrue(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertTrue(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertTrue(listRgc0Moves.get(2).isLocked());

            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(3).isPriority());
            assertTrue(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertTrue(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(5).isPriority());
            assertTrue(listRgc0Moves.get(5).isLocked());

            for (int i = 6; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isPriority());
                assertFalse(listRgc0Moves.get(i).isLocked());
            }

            //RGC2 keeps its unlocked high priority moves
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());

            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());

            // Positions 4 to 12 again hold RGC2's nine ordinary moves.
            for (int i = 4; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isPriority());
                assertFalse(listRgc1Moves.get(i).isLocked());
            }

            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertTrue(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertTrue(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertTrue(listRgc2Moves.get(2).isLocked());

            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(3).isPriority());
            assertTrue(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertTrue(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(5).isPriority());
            assertTrue(listRgc2Moves.get(5).isLocked());
            //The locked moves taken over from RGC2 stay with RGC3
            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc2Moves.get(6).isPriority());
            assertTrue(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertTrue(listRgc2Moves.get(7).isLocked());

            // Positions 8 to 16 again hold RGC3's nine ordinary moves.
            for (int i = 8; i < 17; i++) {
                assertFalse(listRgc2Moves.get(i).isPriority());
                assertFalse(listRgc2Moves.get(i).isLocked());
            }

            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();
        } finally {
            //this will make sure that Hibernate is closed
            endHibernate();
        }
    }
}
