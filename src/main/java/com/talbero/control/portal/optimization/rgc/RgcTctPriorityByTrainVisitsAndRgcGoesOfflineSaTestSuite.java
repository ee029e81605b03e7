/*
 * Drives the RGC scheduler through three solves over one data set loaded from two XML documents.
 * For each crane it checks how many moves it gets and the priority and locked flags of its moves
 * after sorting. The first solve uses all three cranes. RGC2 is then marked UNAVAIL and its zones
 * removed before a second solve; after that, four work instructions are completed, crane positions
 * are set, RGC2 is set back to WORKING with its zones restored, and a third solve runs. Database
 * work is wrapped in startHibernateAtYard1111 and endHibernate pairs, and each phase depends on
 * the database state the earlier phases left behind.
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
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.entity.TrainVisitDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Relies on helpers inherited from BaseRgcSchedulerTestCase for session handling, scheduler runs,
 * zone removal and restore, and priority assertions. The single test is one long scenario whose
 * later phases reuse the data and entity changes of earlier ones.
 */
public class RgcTctPriorityByTrainVisitsAndRgcGoesOfflineSaTestSuite extends BaseRgcSchedulerTestCase{

    /**
     * Names are looked up in the train visits loaded from the test data; any name that is not
     * present is skipped, so TCT priority may be applied to fewer visits than listed here.
     */
    private static final String[] HIGH_PRIORITY_TRAIN_VISITS = new String[] {"TVA", "TVC"};
    /**
     * Offset added to the current time to form the TCT deadline: 13*60*1000 = 780,000 ms, which is
     * 13 minutes after the moment the test computes it.
     */
    private static long TCT_OFFSET = 13*60*1000L;
    private static final String TRACK_PLAN_NAME = "TRPL1";
    /**
     * Layout document, passed to the test data at construction and loaded by initLayoutData; the
     * moves document below is attached and loaded only after that.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";

    private static final Logger LOGGER = Logger.getLogger(RgcTctPriorityByTrainVisitsAndRgcGoesOfflineSaTestSuite.class);

    public RgcTctPriorityByTrainVisitsAndRgcGoesOfflineSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // The purge runs in its own session, opened after the base setUp and ended before the test
        // body opens any session of its own.
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    /* Runs the scheduler with TCT priority on the high priority train visits,
    * then takes RGC2 offline and runs it again, then completes some moves,
    * brings RGC2 back online and runs it a third time.
    * Each run checks that the priority moves are scheduled first.
    */
    public void testTctPriorityRgcGoesOfflineAndGetsOnlineBackScenario() throws Exception {
        // No move document is given at construction; it is set only after the layout has been
        // initialised, and each init call runs in a separate session.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();
        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // One configuration object is shared by all three solves, so a change here affects every
        // phase: dual cycles are turned off for high-priority moves and the minimum TCT slack is
        // set to 210.
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        configurationProvider.setMinTctSlackTime(210d);

        //give the high priority train visits a TCT time
        List<TrainVisitDetails> tvdList = new ArrayList<TrainVisitDetails>();
        for (int i = 0; i <HIGH_PRIORITY_TRAIN_VISITS.length; i++) {
            // A null lookup, meaning the visit is absent from the loaded data, is skipped rather
            // than passed on to setTctPriorityForTrainVisits.
            TrainVisitDetails tvd = data.getTrainVisits().get(HIGH_PRIORITY_TRAIN_VISITS[i]);
            if (tvd != null) {
                tvdList.add(tvd);
            }
        }
        // The deadline is fixed once and reused by every assertPriorityMovesScheduledFirst call
        // below, so all three solves are checked against the same instant even though later solves
        // run closer to it.
        Date tctTime = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);
        setTctPriorityForTrainVisits(tvdList, tctTime);

        startHibernateAtYard1111();
        // The try block spans all three solves; the finally ends the session if a solve or an
        // assertion throws while a session is open.
        try {
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            // The cast assumes the completion event is an RgcSchedulerSolveCompletionEvent; any
            // other type fails the test with a ClassCastException.
            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            IRgcModel resultsModel = completionEvent.getResultsModel();
            // The results model is used after this session ends; every later database change opens
            // a fresh session.
            endHibernate();

            // Drop positions that are later written as last known crane positions.
            // locPositionForRGC1 is never assigned in this method, so RGC2 is given null.
            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;

            List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
            List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();
            // Suffixes run one below the crane names: rgcWorker0 holds RGC1, rgcWorker1 holds RGC2
            // and rgcWorker2 holds RGC3, and the move lists follow the same numbering.
            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;
            // Kept so that RGC2's Che row can be reloaded after the second solve and set back to
            // WORKING.
            Serializable rgcWorker1Gkey = null;

            //get rgc workers
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                // Workers with any other name are ignored. If one of the three names is missing,
                // its variable stays at its previous value, which is null on the first pass.
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            //get unit wise moves in solution
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                // Matching is by reference against the workers of this same model, which is why
                // the lookup is repeated after every solve. A move assigned to none of the three
                // workers is dropped; if a worker variable is null, moves with no assigned worker
                // land in that crane's list.
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            //Initial run: verify that each RGC has 15 moves
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());
            // Fifteen moves per crane gives 45 in total. The second solve spreads 45 over two
            // cranes, and the third solve totals 41 after four moves are completed.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 15);
            assertTrue(listRgc2Moves.size() == 15);

            //assert that the TCT time prioritized moves are scheduled in the very front and are in priority
            assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
            assertTrue(listRgc0Moves.get(0).isPriority());
            assertFalse(listRgc0Moves.get(0).isLocked());

            assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020103"));
            assertTrue(listRgc0Moves.get(1).isPriority());
            assertFalse(listRgc0Moves.get(1).isLocked());

            assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
            assertTrue(listRgc0Moves.get(2).isPriority());
            assertFalse(listRgc0Moves.get(2).isLocked());


            // The expected order is not priority-first throughout: this non-priority move sits
            // between the priority moves at positions 2 and 4, and the moves at 5 and 6 likewise
            // come before the priority moves at 7 and 8.
            assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
            assertFalse(listRgc0Moves.get(3).isPriority());
            assertFalse(listRgc0Moves.get(3).isLocked());

            assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST020203"));
            assertTrue(listRgc0Moves.get(4).isPriority());
            assertFalse(listRgc0Moves.get(4).isLocked());

            assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020204"));
            assertFalse(listRgc0Moves.get(5).isPriority());
            assertFalse(listRgc0Moves.get(5).isLocked());

            assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST020205"));
            assertFalse(listRgc0Moves.get(6).isPriority());
            assertFalse(listRgc0Moves.get(6).isLocked());

            assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST010301"));
            assertTrue(listRgc0Moves.get(7).isPriority());
            assertFalse(listRgc0Moves.get(7).isLocked());

            assertTrue(listRgc0Moves.get(8).getUnit().getUnitId().equals("TEST020303"));
            assertTrue(listRgc0Moves.get(8).isPriority());
            assertFalse(listRgc0Moves.get(8).isLocked());

            // The remaining six moves, at indices 9 to 14, must carry neither flag.
            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            //RGC 2
            assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
            assertTrue(listRgc1Moves.get(0).isPriority());
            assertFalse(listRgc1Moves.get(0).isLocked());

            assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020403"));
            assertTrue(listRgc1Moves.get(1).isPriority());
            assertFalse(listRgc1Moves.get(1).isLocked());

            assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
            assertTrue(listRgc1Moves.get(2).isPriority());
            assertFalse(listRgc1Moves.get(2).isLocked());


            assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502"));
            assertFalse(listRgc1Moves.get(3).isPriority());
            assertFalse(listRgc1Moves.get(3).isLocked());

            assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST020503"));
            assertTrue(listRgc1Moves.get(4).isPriority());
            assertFalse(listRgc1Moves.get(4).isLocked());

            assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020504"));
            assertFalse(listRgc1Moves.get(5).isPriority());
            assertFalse(listRgc1Moves.get(5).isLocked());

            assertTrue(listRgc1Moves.get(6).getUnit().getUnitId().equals("TEST020505"));
            assertFalse(listRgc1Moves.get(6).isPriority());
            assertFalse(listRgc1Moves.get(6).isLocked());

            assertTrue(listRgc1Moves.get(7).getUnit().getUnitId().equals("TEST010601"));
            assertTrue(listRgc1Moves.get(7).isPriority());
            assertFalse(listRgc1Moves.get(7).isLocked());

            assertTrue(listRgc1Moves.get(8).getUnit().getUnitId().equals("TEST020603"));
            assertTrue(listRgc1Moves.get(8).isPriority());
            assertFalse(listRgc1Moves.get(8).isLocked());

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            //RGC 3
            assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
            assertTrue(listRgc2Moves.get(0).isPriority());
            assertFalse(listRgc2Moves.get(0).isLocked());

            assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020703"));
            assertTrue(listRgc2Moves.get(1).isPriority());
            assertFalse(listRgc2Moves.get(1).isLocked());

            assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
            assertTrue(listRgc2Moves.get(2).isPriority());
            assertFalse(listRgc2Moves.get(2).isLocked());


            assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
            assertFalse(listRgc2Moves.get(3).isPriority());
            assertFalse(listRgc2Moves.get(3).isLocked());

            assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST020803"));
            assertTrue(listRgc2Moves.get(4).isPriority());
            assertFalse(listRgc2Moves.get(4).isLocked());

            assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020804"));
            assertFalse(listRgc2Moves.get(5).isPriority());
            assertFalse(listRgc2Moves.get(5).isLocked());

            assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST020805"));
            assertFalse(listRgc2Moves.get(6).isPriority());
            assertFalse(listRgc2Moves.get(6).isLocked());

            assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST010901"));
            assertTrue(listRgc2Moves.get(7).isPriority());
            assertFalse(listRgc2Moves.get(7).isLocked());

            assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST020903"));
            assertTrue(listRgc2Moves.get(8).isPriority());
            assertFalse(listRgc2Moves.get(8).isLocked());

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }
            // The lists are cleared for reuse; without this, the next solve's moves would be
            // appended to this solve's moves and every size check would fail.
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

            // Worker references are refreshed from the first solve's model while a session is
            // open, because RGC2's Che row is loaded and modified inside this loop.
            startHibernateAtYard1111();
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;

                    // The worker gkey serves as the Che primary key. Marking the Che UNAVAIL is
                    // one half of taking RGC2 offline; removing its zones below is the other half.
                    rgcWorker1Gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
                    che.setCheStatusEnum(CheStatusEnum.UNAVAIL);

                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }
            // The session that holds the status change ends before removeCheZonesForRgcWorker
            // runs.
            endHibernate();

            //Make RGC2 offline
            Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);

            startHibernateAtYard1111();
            // The second solve uses the same configuration and the unchanged TCT deadline.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //get rgc workers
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

            //get unit wise moves in solution
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            //Assert scheduling scenario when RGC becomes offline
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

            // Only RGC1 and RGC3 are size-checked: 20 + 25 = 45, the same total as the first
            // solve, so RGC2's former share is expected on these two cranes. listRgc1Moves is
            // filled but not checked here.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            // In each call, the two counts add up to the index where the following tail loop
            // starts: 8 + 1 = 9 here, 10 + 0 = 10 for RGC3, and 6 + 3, 4 + 4 and 4 + 3 after the
            // third solve. Changing either count requires changing the matching loop bound too.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 8, 1, tctTime);

            for (int i = 9; i < 20; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            assertPriorityMovesScheduledFirst(listRgc2Moves, 10, 0, tctTime);

            for (int i = 10; i < 25; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();


            // This session completes work instructions and sets crane positions using the second
            // solve's model, so a unit must be among that solve's included moves for its
            // completion or position capture to happen.
            startHibernateAtYard1111();

            //complete the first two moves of RGC1 and RGC3 and remember where they drop
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
                String unitId = move.getUnit().getUnitId();

                // TEST020103 followed TEST010101 on RGC1 in the first solve, and TEST020703
                // followed TEST010701 on RGC3, so each recorded position is the destination of the
                // later of that crane's two completed moves.
                if ("TEST020103".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }

                if ("TEST020703".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }

                // The four units are the first two first-solve moves of RGC1 and RGC3. Completing
                // them leaves the third solve with 41 moves: 45 - 4 = 41 = 15 + 13 + 13.
                if ("TEST010101".equals(unitId) || "TEST020103".equals(unitId)
                        || "TEST010701".equals(unitId) || "TEST020703".equals(unitId)
                ) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }
            //set RGC last known location
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC0);
                }
                if ("RGC2".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC1);
                }
                if ("RGC3".equals(cheName)) {
                    Serializable cheGkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
                    che.setCheLastKnownLocPos(locPositionForRGC2);
                }
            }

            // Ending and reopening the session separates the completions and position updates from
            // the status change back to WORKING.
            endHibernate();
            startHibernateAtYard1111();

            // Uses the gkey saved during the offline step rather than the current rgcWorker1,
            // which by now comes from the second solve's model.
            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            che.setCheStatusEnum(CheStatusEnum.WORKING);

            endHibernate();
            //Make RGC2 again available
            restoreCheZonesForRgcWorker(rgcWorker1, cheZones);

            startHibernateAtYard1111();
            // The third solve sees RGC2 as WORKING with its zones restored, four completed moves
            // and the new last known positions.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
            completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
            resultsModel = completionEvent.getResultsModel();
            endHibernate();

            //get rgc workers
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

            //get unit wise moves in solution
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

            // RGC2 is expected back with 13 moves, while RGC1 drops from 20 to 15 and RGC3 from 25
            // to 13 compared with the second solve.
            assertTrue(listRgc0Moves.size() == 15);
            assertTrue(listRgc1Moves.size() == 13);
            assertTrue(listRgc2Moves.size() == 13);


            assertPriorityMovesScheduledFirst(listRgc0Moves, 6, 3, tctTime);

            for (int i = 9; i < 15; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            assertPriorityMovesScheduledFirst(listRgc1Moves, 4, 4, tctTime);

            // The tail starts at 8 for RGC2 and at 7 for RGC3, matching the count sums in the
            // calls above; indices up to 12 cover the 13 moves.
            for (int i = 8; i < 13; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }


            assertPriorityMovesScheduledFirst(listRgc2Moves, 4, 3, tctTime);

            for (int i = 7; i < 13; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }
            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Also runs after normal completion, when the third solve's session has already been
            // ended above.
            endHibernate();
        }
    }

}
