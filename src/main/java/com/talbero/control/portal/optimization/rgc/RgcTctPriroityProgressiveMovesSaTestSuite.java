/*
 * Runs the RGC scheduler four times against a fixed layout and move set, pulling a TCT priority
 * time on track TRA earlier between solves. After each solve the included moves are grouped by the
 * worker they were assigned to. Workers are matched by identity against those named RGC1, RGC2 and
 * RGC3 in the same results model. Each group is sorted with RgcMoveEmtComparator and checked for
 * size and for where priority moves sit. Between solves, selected work instructions are completed
 * and each worker's last known position is set to a completed move's to-position, so the next
 * solve starts from the advanced state.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.Che;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * setUp removes any stored TRPL1 track plan, so the single test starts without a plan left over
 * from an earlier run.
 */
public class RgcTctPriroityProgressiveMovesSaTestSuite extends BaseRgcSchedulerTestCase {

  /**
   * The track plan that setUp purges and that every TCT priority call targets.
   */
  private static final String TRACK_PLAN_NAME = "TRPL1";

  /**
   * The tracks that each call to setTctPriorityForTrack gives the current TCT time.
   */
  private static final String[] HIGH_PRIORITY_TRACKS = {"TRA"};

  public RgcTctPriroityProgressiveMovesSaTestSuite(@NotNull final String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {

    // The base set-up must run before any Hibernate session is opened here.
    super.setUp();

    startHibernateAtYard1111();

    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);

    // The session is closed before the test opens its own; each data load, solve and database
    // update below sits in its own start/end pair.
    endHibernate();

  }

  // Moves the TCT time earlier between solves and checks that priority moves stay scheduled first
  public void testRgcTctPriorityAdvancingTctTimeScenario() throws Exception {


    // Layout data is loaded first, in its own session, because the move document is attached to
    // the same test data only afterwards.
    final RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);

    startHibernateAtYard1111();
    data.initLayoutData();
    endHibernate();


    data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
    startHibernateAtYard1111();
    data.initMoveData();
    endHibernate();


    // These settings are reused unchanged by all four solves: dual cycles are off for
    // high-priority moves and the minimum TCT slack is 120.0.
    final RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.FALSE);
    configurationProvider.setMinTctSlackTime(120.0);

    // The TCT starts 1,500,000 ms (25 minutes) after the current clock. Later steps subtract 15, 5
    // and 5 minutes, so the fourth solve sees a TCT equal to the clock reading taken here.
    Date tctTime = new Date((TimeUtils.getCurrentTimeMillis() + TCT_OFFSET));
    setTctPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS, tctTime);

    startHibernateAtYard1111();
    // The try spans all four solves so that the finally block's endHibernate runs even when a
    // solve or assertion fails partway.
    try {


      ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      // The cast expects this scheduler's completion event to be an
      // RgcSchedulerSolveCompletionEvent; any other type throws ClassCastException.
      RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      IRgcModel resultsModel = completionEvent.getResultsModel();

      // The session closes once the results model is in hand; the grouping and assertions below
      // read only that in-memory model.
      endHibernate();

      Long wiGkey;
      WorkInstruction workInstruction;
      Serializable cheGkey;
      Che che;
      // Each holds one worker's next position. If the matching unit is missing in a round, the
      // previous round's value (null in the first) is kept and still written to the worker.
      LocPosition locPositionForRGC0 = null;
      LocPosition locPositionForRGC1 = null;
      LocPosition locPositionForRGC2 = null;

      // Per-worker lists, cleared after each round's checks and refilled from the next results
      // model.
      List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

      // These are reassigned after every solve, because the grouping compares workers by identity
      // against the workers of the current results model.
      IRgcWorker rgcWorker0 = null;
      IRgcWorker rgcWorker1 = null;
      IRgcWorker rgcWorker2 = null;


      // RGC1, RGC2 and RGC3 map to indices 0, 1 and 2; a worker with any other name is ignored.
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

      // A move whose worker is none of the three references falls into no list. A move with no
      // worker matches the first reference that is still null.
      for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        if (move.getAssignedWorker() == rgcWorker0) {
          listRgc0Moves.add(move);
        } else if (move.getAssignedWorker() == rgcWorker1) {
          listRgc1Moves.add(move);
        } else if (move.getAssignedWorker() == rgcWorker2) {
          listRgc2Moves.add(move);
        }
      }

      // Sorting fixes the index order that the priority assertions and tail loops rely on.
      Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
      Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
      Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

      // The first solve must give each of the three workers fifteen moves, 45 in all.
      assertTrue(listRgc0Moves.size() == 15);
      assertTrue(listRgc1Moves.size() == 15);
      assertTrue(listRgc2Moves.size() == 15);

      // The counts 3 and 12 add up to the full list size of fifteen. Later rounds also loop over
      // the indices from the sum of the two counts onward.
      assertPriorityMovesScheduledFirst(listRgc0Moves, 3, 12, tctTime);
      assertPriorityMovesScheduledFirst(listRgc1Moves, 3, 12, tctTime);
      assertPriorityMovesScheduledFirst(listRgc2Moves, 3, 12, tctTime);

      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();

      // The shared Date moves 900,000 ms earlier, from clock + 25 min to clock + 10 min, and is
      // then stored again for TRA.
      tctTime.setTime(tctTime.getTime() - 900000); //15min
      setTctPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS, tctTime);


      // This loop walks the first solve's model, which resultsModel still holds, and does its
      // lookups and updates inside a fresh session.
      startHibernateAtYard1111();

      for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {

        // The units TEST020103, TEST020403 and TEST020703 give the new positions for RGC1, RGC2
        // and RGC3 respectively.
        String unitId = move.getUnit().getUnitId();
        if ("TEST020103".equals(unitId)) {
          wiGkey = move.getWiGkey();
          workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = workInstruction.getWiToPosition();
        }

        if ("TEST020403".equals(unitId)) {
          wiGkey = move.getWiGkey();
          workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = workInstruction.getWiToPosition();
        }

        if ("TEST020703".equals(unitId)) {
          wiGkey = move.getWiGkey();
          workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = workInstruction.getWiToPosition();
        }


        // Nine units, three per worker group, are marked complete. The next solve expects 12 moves
        // per worker instead of 15.
        if ("TEST010101".equals(unitId) || "TEST020102".equals(unitId) || "TEST020103".equals(unitId) ||
            "TEST010401".equals(unitId) || "TEST020402".equals(unitId) || "TEST020403".equals(unitId) ||
            "TEST010701".equals(unitId) || "TEST020702".equals(unitId) || "TEST020703".equals(unitId)) {

          wiGkey = move.getWiGkey();
          workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          workInstruction.completeForMockTestUnit();
        }
      }

      // Each named worker's last known position is set to the to-position captured above, in the
      // same session as the completions and before the second solve.
      for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
        String cheName = rgcWorker.getNameKey();

        if ("RGC1".equals(cheName)) {
          cheGkey = rgcWorker.getGkey();
          che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC0);
        }

        if ("RGC2".equals(cheName)) {
          cheGkey = rgcWorker.getGkey();
          che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC1);
        }

        if ("RGC3".equals(cheName)) {
          cheGkey = rgcWorker.getGkey();
          che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC2);
        }
      }
      endHibernate();

      startHibernateAtYard1111();
      // The second solve sees the completions, the new positions and a TCT ten minutes after the
      // starting clock reading.
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();


      // The lookup by name is repeated because the second solve's moves must be compared against
      // that model's own workers.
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

      // Twelve moves per worker remain after three each were completed.
      assertTrue(listRgc0Moves.size() == 12);
      assertTrue(listRgc1Moves.size() == 12);
      assertTrue(listRgc2Moves.size() == 12);


      // The counts 2 and 6 sum to 8, so the following loop checks indices 8 to 11, the last four
      // of twelve, for non-priority moves.
      assertPriorityMovesScheduledFirst(listRgc0Moves, 2, 6, tctTime);

      for (int i = 8; i < 12; i++) {
        assertFalse(listRgc0Moves.get(i).isPriority());
      }

      assertPriorityMovesScheduledFirst(listRgc1Moves, 2, 6, tctTime);

      for (int i = 8; i < 12; i++) {
        assertFalse(listRgc1Moves.get(i).isPriority());
      }

      assertPriorityMovesScheduledFirst(listRgc2Moves, 2, 6, tctTime);

      for (int i = 8; i < 12; i++) {
        assertFalse(listRgc2Moves.get(i).isPriority());
      }

      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();

      // Another 300,000 ms comes off, so the TCT is now the starting clock reading plus five
      // minutes.
      tctTime.setTime(tctTime.getTime() - 300000); //5min
      setTctPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS, tctTime);

      startHibernateAtYard1111();
      // This walk uses the second solve's model; the units ending in 0105, 0405 and 0705 give the
      // next worker positions.
      for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
        String unitId = move.getUnit().getUnitId();
        if ("TEST020105".equals(unitId)) {
          wiGkey = move.getWiGkey();
          workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC0 = workInstruction.getWiToPosition();
        }

        if ("TEST020405".equals(unitId)) {
          wiGkey = move.getWiGkey();
          workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC1 = workInstruction.getWiToPosition();
        }

        if ("TEST020705".equals(unitId)) {
          wiGkey = move.getWiGkey();
          workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          locPositionForRGC2 = workInstruction.getWiToPosition();
        }



        // Six units, two per worker group, are completed, so the third solve expects 12 − 2 = 10
        // moves per worker.
        if ("TEST020104".equals(unitId) || "TEST020105".equals(unitId) ||
            "TEST020404".equals(unitId) || "TEST020405".equals(unitId) ||
            "TEST020704".equals(unitId) || "TEST020705".equals(unitId)) {

          wiGkey = move.getWiGkey();
          workInstruction = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          workInstruction.completeForMockTestUnit();
        }
      }

      for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
        String cheName = rgcWorker.getNameKey();

        if ("RGC1".equals(cheName)) {
          cheGkey = rgcWorker.getGkey();
          che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC0);
        }

        if ("RGC2".equals(cheName)) {
          cheGkey = rgcWorker.getGkey();
          che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC1);
        }

        if ("RGC3".equals(cheName)) {
          cheGkey = rgcWorker.getGkey();
          che = (Che) HibernateApi.getInstance().get(Che.class, cheGkey);
          che.setCheLastKnownLocPos(locPositionForRGC2);
        }
      }
      endHibernate();

        startHibernateAtYard1111();
        // The third solve sees the second round's completions and positions.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();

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

        // Ten moves per worker remain after two more each were completed.
        assertTrue(listRgc0Moves.size() == 10);
        assertTrue(listRgc1Moves.size() == 10);
        assertTrue(listRgc2Moves.size() == 10);


        // The counts 2 and 2 sum to 4, so indices 4 to 9, the last six of ten, must be
        // non-priority.
        assertPriorityMovesScheduledFirst(listRgc0Moves, 2, 2, tctTime);

        for (int i = 4; i < 10; i++) {
          assertFalse(listRgc0Moves.get(i).isPriority());
        }

        assertPriorityMovesScheduledFirst(listRgc1Moves, 2, 2, tctTime);

        for (int i = 4; i < 10; i++) {
          assertFalse(listRgc1Moves.get(i).isPriority());
        }

        assertPriorityMovesScheduledFirst(listRgc2Moves, 2, 2, tctTime);

        for (int i = 4; i < 10; i++) {
        assertFalse(listRgc2Moves.get(i).isPriority());
      }
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();


        // The final 300,000 ms step leaves the TCT at the clock reading taken at the start of the
        // test: 25 − 15 − 5 − 5 = 0 minutes later.
        tctTime.setTime(tctTime.getTime() - 300000); //5min
        setTctPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS, tctTime);


      // The fourth solve runs with no new completions or repositioning, so the count per worker
      // stays at ten.
      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();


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

      assertTrue(listRgc0Moves.size() == 10);
      assertTrue(listRgc1Moves.size() == 10);
      assertTrue(listRgc2Moves.size() == 10);


      // This time the helper gets the counts 2 and 0 and a null TCT time; from index 2 on, every
      // move must be non-priority.
      assertPriorityMovesScheduledFirst(listRgc0Moves, 2, 0, null);

      for (int i = 2; i < 10; i++) {
        assertFalse(listRgc0Moves.get(i).isPriority());
      }

      assertPriorityMovesScheduledFirst(listRgc1Moves, 2, 0, null);

      for (int i = 2; i < 10; i++) {
        assertFalse(listRgc1Moves.get(i).isPriority());
      }


      assertPriorityMovesScheduledFirst(listRgc2Moves, 2, 0, null);

      for (int i = 2; i < 10; i++) {
        assertFalse(listRgc2Moves.get(i).isPriority());
      }
      // The lists are emptied after the last checks as after each earlier round.
      listRgc0Moves.clear();
      listRgc1Moves.clear();
      listRgc2Moves.clear();
    } finally {
      // This runs on success and on failure, in addition to the endHibernate call at the end of
      // the body.
      endHibernate();
    }
  }


  /**
   * Milliseconds added to the current time for the first TCT: 1,500,000 ms is 25 minutes.
   */
  private static long TCT_OFFSET = 1500000L;


  /**
   * The layout document that initLayoutData loads in the test.
   */
  private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";
  /**
   * The move document set on the test data before initMoveData.
   */
  private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";


  private static final Logger LOGGER = Logger.getLogger(RgcTctPriroityProgressiveMovesSaTestSuite.class);
}
