/*
 * Runs one end-to-end scheduling scenario against yard data loaded from XML. Moves on a TCT
 * priority track are first solved across three RGCs. RGC2 is then made unavailable with its che
 * zones removed and the plan is solved again. Four work instructions are completed, last known
 * positions are set, and RGC2 is put back to working with its zones restored before a third solve
 * is checked. Each solve result is split per worker, sorted with RgcMoveEmtComparator, and checked
 * with assertPriorityMovesScheduledFirst plus loops asserting that the remaining moves are neither
 * locked nor priority.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class contains following test scenario:
 * A TCT is set on the priority track 'TRA'. Check that those priority moves are scheduled first for the TCT.
 * Then RGC2 is set to unavailable and its che zones are removed; the moves are rescheduled on the remaining rgcs
 * and the priority moves must still be scheduled first.
 * Some moves are then completed, RGC2 starts working again with its che zones restored, and the moves are
 * rescheduled across all three rgcs, again checking that priority moves come first.
 */
public class RgcTctPriorityAndRgcGoesOfflineSaTestSuite extends BaseRgcSchedulerTestCase {

    /**
     * Track plan purged before each test, and the plan whose tracks get the TCT priority.
     */
    private static final String TRACK_PLAN_NAME = "TRPL1";
    /**
     * Tracks passed to setTctPriorityForTrack; a one-element array here.
     */
    private static final String[] PRIORITY_TRACKS = {"TRA"};

    /**
     * Removes any track plan named TRPL1 from the database after the base setup, in its own
     * session, so the test does not start with it.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        startHibernateAtYard1111();
        RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
        endHibernate();
    }

    public void testTctPriorityRgcGoesOfflineAndGetsOnlineBackScenario() throws Exception {

        // The move document argument is null here; move data is attached later with
        // setMoveDataDocument, after the layout has been initialised in its own session.
        RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);

        startHibernateAtYard1111();
        data.initLayoutData();
        endHibernate();

        data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);

        startHibernateAtYard1111();
        data.initMoveData();
        endHibernate();

        // The same provider, with dual cycles for high-priority moves off and a minimum TCT slack
        // of 120.0, is reused for all three solver runs, so the runs differ only in the data
        // changed between them.
        RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
        configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
        configurationProvider.setMinTctSlackTime(120.0);

        // The TCT time lies TCT_OFFSET (10 minutes) ahead of the current time; this same now is
        // passed to every assertPriorityMovesScheduledFirst call.
        Date now = new Date(TimeUtils.getCurrentTimeMillis() + TCT_OFFSET);

        setTctPriorityForTrack(TRACK_PLAN_NAME, PRIORITY_TRACKS, now);

        startHibernateAtYard1111();

        List<IRgcMove> listRgc0Moves = new ArrayList<>();
        List<IRgcMove> listRgc1Moves = new ArrayList<>();
        List<IRgcMove> listRgc2Moves = new ArrayList<>();

        try {

            // First solve; its result is used only to find the worker objects and is not asserted.
            ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();

            IRgcModel resultsModel = completionEvent.getResultsModel();

            endHibernate();

            LocPosition locPositionForRGC0 = null;
            LocPosition locPositionForRGC1 = null;
            LocPosition locPositionForRGC2 = null;


            IRgcWorker rgcWorker0 = null;
            IRgcWorker rgcWorker1 = null;
            IRgcWorker rgcWorker2 = null;
            Serializable rgcWorker1Gkey = null;
            startHibernateAtYard1111();

            // Identify the rgc workers and take RGC2 offline.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

                final String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    // Variable suffixes are offset from the che names: rgcWorker0 holds RGC1,
                    // rgcWorker1 holds RGC2 and rgcWorker2 holds RGC3, and the listRgc lists
                    // follow the same mapping.
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                    // The gkey of RGC2 is kept so its Che can be loaded again in a later session
                    // and set back to WORKING, since each new result model supplies new worker
                    // objects.
                    rgcWorker1Gkey = rgcWorker.getGkey();
                    Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
                    // RGC2 is marked UNAVAIL inside this session, before the second solve.
                    che.setCheStatusEnum(CheStatusEnum.UNAVAIL);
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

            endHibernate();

            // remove the chezones for the rgc that is going offline
            Collection<CheZone> cheZones = removeCheZonesForRgcWorker(rgcWorker1);

            startHibernateAtYard1111();

            // Second solve, with RGC2 unavailable and its che zones removed.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();

            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            // Let's get the rgc moves separated, to assist in validations.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

                // Workers are looked up again from the new results model because moves are matched
                // to workers by reference (==) below, so the worker objects must come from the
                // same model as the moves.
                final String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;

                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }

            }

            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

                if (move.getAssignedWorker() == rgcWorker0) {
                    listRgc0Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker1) {
                    listRgc1Moves.add(move);
                } else if (move.getAssignedWorker() == rgcWorker2) {
                    listRgc2Moves.add(move);
                }
            }

            // Sorting with RgcMoveEmtComparator fixes the per-worker order that the index-based
            // assertions below rely on.
            Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
            Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());



            // Only the RGC1 and RGC3 counts are checked after this solve; listRgc1Moves (RGC2) is
            // filled but not asserted.
            assertTrue(listRgc0Moves.size() == 20);
            assertTrue(listRgc2Moves.size() == 25);

            // The loop start is the sum of the two counts passed to
            // assertPriorityMovesScheduledFirst: 4 + 4 = 8, so positions 8 to 19 of RGC1's 20
            // moves must be neither locked nor priority.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 4, 4, now);
            for (int i = 8; i < 20; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            // For RGC3, 5 + 3 = 8, so positions 8 to 24 of its 25 moves are checked as plain
            // moves.
            assertPriorityMovesScheduledFirst(listRgc2Moves, 5, 3, now);
            for (int i = 8; i < 25; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }

            // Clear the moves that we collected from the previous run.
            listRgc0Moves.clear();
            // The lists are reused for the third solve, so they are emptied before being filled
            // again.
            listRgc1Moves.clear();
            listRgc2Moves.clear();




            startHibernateAtYard1111();
            // In one session, the to-positions of the work instructions for TEST010201 and
            // TEST010801 are captured, and the work instructions of four units are completed with
            // completeForMockTestUnit.
            for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

                final String unitId = move.getUnit().getUnitId();
                if ("TEST010201".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC0 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC0 = lastWiForRGC0.getWiToPosition();
                }
                if ("TEST010801".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction lastWiForRGC2 = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    locPositionForRGC2 = lastWiForRGC2.getWiToPosition();
                }


                // Within each iteration, the position of TEST010201 or TEST010801 is read above
                // before its work instruction is completed here, because both steps happen in the
                // same pass over the moves.
                if ("TEST010101".equals(unitId) ||
                        "TEST010201".equals(unitId) ||
                        "TEST010701".equals(unitId) ||
                        "TEST010801".equals(unitId)) {
                    Long wiGkey = move.getWiGkey();
                    WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
                    wi.completeForMockTestUnit();
                }
            }

            // Each che is loaded by the gkey of its worker in the current result model and given a
            // captured last known position before the third solve; RGC1 and RGC3 get the
            // destinations of TEST010201 and TEST010801.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
                final String cheName = rgcWorker.getNameKey();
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
            endHibernate();

            startHibernateAtYard1111();
            // RGC2 is loaded by the gkey saved during the first pass and set back to WORKING in
            // its own session. Its zones are then restored from the collection that
            // removeCheZonesForRgcWorker returned, before the third solve.
            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            che.setCheStatusEnum(CheStatusEnum.WORKING);
            endHibernate();

            restoreCheZonesForRgcWorker(rgcWorker1, cheZones);


            startHibernateAtYard1111();

            // Third solve, with all three RGCs available again.
            solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);

            completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();

            resultsModel = completionEvent.getResultsModel();

            endHibernate();

            // Let's get the rgc moves separated, to assist in validations.
            for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {

                final String cheName = rgcWorker.getNameKey();
                if ("RGC1".equals(cheName)) {
                    rgcWorker0 = rgcWorker;
                } else if ("RGC2".equals(cheName)) {
                    rgcWorker1 = rgcWorker;
                } else if ("RGC3".equals(cheName)) {
                    rgcWorker2 = rgcWorker;
                }
            }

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

            // All three workers are checked now: 14 + 14 + 13 = 41 moves.
            assertTrue(listRgc0Moves.size() == 14);
            assertTrue(listRgc1Moves.size() == 14);
            assertTrue(listRgc2Moves.size() == 13);

            // For RGC1 and RGC2, 2 + 4 = 6, so positions 6 to 13 of their 14 moves must be plain
            // moves.
            assertPriorityMovesScheduledFirst(listRgc0Moves, 2, 4, now);
            for (int i = 6; i < 14; i++) {
                assertFalse(listRgc0Moves.get(i).isLocked());
                assertFalse(listRgc0Moves.get(i).isPriority());
            }

            assertPriorityMovesScheduledFirst(listRgc1Moves, 2, 4, now);
            for (int i = 6; i < 14; i++) {
                assertFalse(listRgc1Moves.get(i).isLocked());
                assertFalse(listRgc1Moves.get(i).isPriority());
            }

            // For RGC3, 1 + 0 = 1, so the helper covers only its first move and positions 1 to 12
            // are checked as plain.
            assertPriorityMovesScheduledFirst(listRgc2Moves, 1, 0, now);
            for (int i = 1; i < 13; i++) {
                assertFalse(listRgc2Moves.get(i).isLocked());
                assertFalse(listRgc2Moves.get(i).isPriority());
            }


            listRgc0Moves.clear();
            listRgc1Moves.clear();
            listRgc2Moves.clear();

        } finally {
            // Ends the session if a failure leaves one open; on the normal path it runs after the
            // session was already ended following the third solve.
            endHibernate();
        }
    }

    /**
     * Offset added to the current time to form the TCT time; the int product 600,000 fits in range
     * before it is widened to long.
     */
    private static long TCT_OFFSET = 1000 * 60 * 10;


    /**
     * Layout data with the RGCs, loaded by initLayoutData.
     */
    private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";
    /**
     * Move data with multiple discharges and loads, attached only after the layout is initialised.
     */
    private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";
    private static final Logger LOGGER = Logger.getLogger(RgcTctPriorityAndRgcGoesOfflineSaTestSuite.class);


    /**
     * Passes the test name to the base test case.
     */
    public RgcTctPriorityAndRgcGoesOfflineSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }
 }
