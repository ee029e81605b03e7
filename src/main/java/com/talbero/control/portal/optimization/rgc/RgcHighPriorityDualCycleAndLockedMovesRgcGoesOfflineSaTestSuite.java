/*
 * Runs the RGC scheduler four times on one layout and move set, with dual cycles enabled for
 * high-priority moves, and after each solve checks how many moves RGC1, RGC2 and RGC3 get and
 * which are priority and locked. Between solves it changes stored data: it assigns a chassis to
 * nine priority discharges, marks RGC2 unavailable and removes its zones, brings RGC2 back, then
 * clears the chassis of the three priority moves RGC2 first had. Each data change and each solve
 * runs in its own session. The results model, worker references and move lists carry from phase to
 * phase, so each phase rebuilds the references and clears the lists.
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
 * The session helpers, runRgcScheduler, setHighPriorityForTrack and the che-zone remove and
 * restore calls are not defined here, so they come from BaseRgcSchedulerTestCase.
 */
public class RgcHighPriorityDualCycleAndLockedMovesRgcGoesOfflineSaTestSuite extends BaseRgcSchedulerTestCase {

  /**
   * The same name is purged in setUp and marked high priority in the test, so the track plan the
   * test configures is the one set up fresh for the run.
   */
  private static final String TRACK_PLAN_NAME = "TRPL1";

  /**
   * The test name is handed unchanged to the base test case.
   */
  public RgcHighPriorityDualCycleAndLockedMovesRgcGoesOfflineSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    // The base fixture is set up first so the session helpers below can be used.
    super.setUp();
    startHibernateAtYard1111();
    // Removes any track plan of this name left by an earlier run before new data is loaded; the
    // purge runs in its own session, ended before the test opens its own.
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);
    endHibernate();
  }

  public void testRgcGoesOfflineAndGetsOnlineBackScenario() throws Exception {
    // The move document is null here and set only after the layout is loaded, so the layout is
    // stored in its own session before the moves are loaded.
    RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_LOCKED_RGC_LAYOUT_DATA_XML, null);
    startHibernateAtYard1111();
    data.initLayoutData();
    endHibernate();

    data.setMoveDataDocument(BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES);
    startHibernateAtYard1111();
    data.initMoveData();
    endHibernate();

    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    // Dual cycles for high-priority moves is the setting under test; every solve below reuses this
    // one provider, so the setting stays the same through all four phases.
    configurationProvider.setUseDualCyclesForHighPriorityMoves(Boolean.TRUE);
    // Marks the tracks in HIGH_PRIORITY_TRACKS, here the single track "TRA", as high priority for
    // this track plan, which is where the isPriority flags checked below come from.
    setHighPriorityForTrack(TRACK_PLAN_NAME, HIGH_PRIORITY_TRACKS);

    startHibernateAtYard1111();
    // The finally block ends the session however the try exits, including on a failed assertion.
    try {

      // The first solve is only a baseline: its model supplies the moves whose work instructions
      // get a chassis, and its results are not asserted.
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
      // The cast assumes the completion event is an RgcSchedulerSolveCompletionEvent; any other
      // type ends the test with a ClassCastException.
      RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      IRgcModel resultsModel = completionEvent.getResultsModel();

      // The results model is read after the session ends, so everything below works on objects
      // already loaded from it.
      endHibernate();

      LocPosition locPositionForRGC0 = null;
      LocPosition locPositionForRGC1 = null;
      LocPosition locPositionForRGC2 = null;

      // One list per crane, filled from the current results model and cleared at the end of each
      // phase so the counts of the next phase start from zero.
      List<IRgcMove> listRgc0Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc1Moves = new ArrayList<IRgcMove>();
      List<IRgcMove> listRgc2Moves = new ArrayList<IRgcMove>();

      // Moves are matched to workers with ==, so these references must come from the same results
      // model as the moves; for that reason they are looked up by name again after every solve.
      IRgcWorker rgcWorker0 = null;
      IRgcWorker rgcWorker1 = null;
      IRgcWorker rgcWorker2 = null;

      // Captured while RGC2 is taken offline and used later to reload the same Che and set it back
      // to working.
      Serializable rgcWorker1Gkey = null;
      // Holds the zones taken from RGC2 so the same collection can be given back when RGC2 comes
      // back online.
      Collection<CheZone> cheZones;

      /**
       * First, assign a chassis to the priority discharges, rerun RGC and check which moves are locked.
       */
      {
        startHibernateAtYard1111();

        // Picks out the nine TEST01..01 units, three per crane as the later asserts show; all
        // other moves are left untouched.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          if ("TEST010101".equals(unitId) || "TEST010201".equals(unitId) || "TEST010301".equals(unitId)
              || "TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId)
              || "TEST010701".equals(unitId) || "TEST010801".equals(unitId) || "TEST010901".equals(unitId)) {
            //Lock + priority dis
            Long wiGkey = move.getWiGkey();
            // The work instruction is loaded by the gkey of the move and its chassis field is set
            // within this open session, which is ended before the next solve opens a new one.
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "GENERIC_CHESSIS");
          }
        }
        endHibernate();

        startHibernateAtYard1111();
        // The rerun uses the same track plan and configuration, so the only difference from the
        // baseline is the chassis on the nine work instructions.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();

        /* assign RGC1 to rgcWorker0, RGC2 to rgcWorker1, and RGC3 to rgcWorker2 */
        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
          // Workers with any other name are ignored; if one of the three names is missing, its
          // reference keeps its old value, which is null in this phase.
          String cheName = rgcWorker.getNameKey();
          if ("RGC1".equals(cheName)) {
            rgcWorker0 = rgcWorker;
          } else if ("RGC2".equals(cheName)) {
            rgcWorker1 = rgcWorker;
          } else if ("RGC3".equals(cheName)) {
            rgcWorker2 = rgcWorker;
          }
        }

        /* Add moves to their respective rgc0, rgc1 AND  ALSO IN rgc2*/
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          // The if-else chain puts each move in at most one list; moves on any other worker are
          // dropped, and while a reference is null, a move whose getAssignedWorker() returns null
          // would land in that list.
          if (move.getAssignedWorker() == rgcWorker0) {
            listRgc0Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker1) {
            listRgc1Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker2) {
            listRgc2Moves.add(move);
          }
        }

        /* Sort the moves by their EMTs */
        Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

        // Fifteen moves per crane, forty-five in all; the same totals come back in the last phase.
        assertTrue(listRgc0Moves.size() == 15);
        assertTrue(listRgc1Moves.size() == 15);
        assertTrue(listRgc2Moves.size() == 15);

        // The first five moves assigned to rgcWorker0 are locked,
        // three of them high priority:
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
        assertTrue(listRgc0Moves.get(0).isPriority());
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
        assertFalse(listRgc0Moves.get(1).isPriority());
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(2).isPriority());
        assertTrue(listRgc0Moves.get(2).isLocked());

        assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
        assertFalse(listRgc0Moves.get(3).isPriority());
        assertTrue(listRgc0Moves.get(3).isLocked());

        assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
        assertTrue(listRgc0Moves.get(4).isPriority());
        assertTrue(listRgc0Moves.get(4).isLocked());

        // TEST020302 follows the locked run but is not locked: the run ends at TEST010301, the
        // last chassis-assigned priority move of this crane, and the same pattern holds for RGC2
        // and RGC3 below.
        assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020302"));
        assertFalse(listRgc0Moves.get(5).isPriority());
        assertFalse(listRgc0Moves.get(5).isLocked());

        // Indices 6 to 14 are neither locked nor priority, so this crane's only priority moves are
        // the three at even positions 0, 2 and 4.
        for (int i = 6; i < 15; i++) {
          assertFalse(listRgc0Moves.get(i).isLocked());
          assertFalse(listRgc0Moves.get(i).isPriority());
        }

        // RGC2 holds TEST010401, TEST010501 and TEST010601, the three units whose chassis are
        // cleared in the last phase.
        assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
        assertTrue(listRgc1Moves.get(0).isPriority());
        assertTrue(listRgc1Moves.get(0).isLocked());

        assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
        assertFalse(listRgc1Moves.get(1).isPriority());
        assertTrue(listRgc1Moves.get(1).isLocked());

        assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
        assertTrue(listRgc1Moves.get(2).isPriority());
        assertTrue(listRgc1Moves.get(2).isLocked());

        assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502"));
        assertFalse(listRgc1Moves.get(3).isPriority());
        assertTrue(listRgc1Moves.get(3).isLocked());

        assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
        assertTrue(listRgc1Moves.get(4).isPriority());
        assertTrue(listRgc1Moves.get(4).isLocked());

        assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020602"));
        assertFalse(listRgc1Moves.get(5).isPriority());
        assertFalse(listRgc1Moves.get(5).isLocked());

        for (int i = 6; i < 15; i++) {
          assertFalse(listRgc1Moves.get(i).isLocked());
          assertFalse(listRgc1Moves.get(i).isPriority());
        }


        // RGC3 holds the last three chassis-assigned units, TEST010701 to TEST010901, with the
        // same five-locked pattern.
        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
        assertTrue(listRgc2Moves.get(0).isPriority());
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
        assertFalse(listRgc2Moves.get(1).isPriority());
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
        assertTrue(listRgc2Moves.get(2).isPriority());
        assertTrue(listRgc2Moves.get(2).isLocked());

        assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
        assertFalse(listRgc2Moves.get(3).isPriority());
        assertTrue(listRgc2Moves.get(3).isLocked());

        assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
        assertTrue(listRgc2Moves.get(4).isPriority());
        assertTrue(listRgc2Moves.get(4).isLocked());

        assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020902"));
        assertFalse(listRgc2Moves.get(5).isPriority());
        assertFalse(listRgc2Moves.get(5).isLocked());

        for (int i = 6; i < 15; i++) {
          assertFalse(listRgc2Moves.get(i).isLocked());
          assertFalse(listRgc2Moves.get(i).isPriority());
        }

        /* clear lists as they will be used again */
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();

      }


      /**
       * Next, set RGC2 offline and rerun RGC. Its moves are spread over RGC1 and RGC3.
       */
      {
        startHibernateAtYard1111();
        // The crane is taken offline through its Che entity, loaded with the worker gkey as its
        // key, and the status change is made inside this session before it ends.
        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
          String cheName = rgcWorker.getNameKey();
          if ("RGC1".equals(cheName)) {
            rgcWorker0 = rgcWorker;
          } else if ("RGC2".equals(cheName)) {
            rgcWorker1 = rgcWorker;
            rgcWorker1Gkey = rgcWorker.getGkey();
            Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
            che.setCheStatusEnum(CheStatusEnum.UNAVAIL);

          } else if ("RGC3".equals(cheName)) {
            rgcWorker2 = rgcWorker;
          }
        }
        endHibernate();

        // Zones are removed after the status change is ended, and the returned collection is kept
        // for the restore, so both changes are in place before the rerun.
        cheZones = removeCheZonesForRgcWorker(rgcWorker1);

        startHibernateAtYard1111();
        // Rerun with RGC2 unavailable and zoneless, so its fifteen moves must go to the other two
        // cranes.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();


        /* assign RGC1 to rgcWorker0, RGC2 to rgcWorker1, and RGC3 to rgcWorker2 */
        for (IRgcWorker rgcWorker : resultsModel.getWorkers()) {
          // If RGC2 is not among the workers of the new model, rgcWorker1 keeps the reference from
          // the previous model, no move matches it, and its list stays empty; its size is not
          // asserted in this phase.
          String cheName = rgcWorker.getNameKey();
          if ("RGC1".equals(cheName)) {
            rgcWorker0 = rgcWorker;
          } else if ("RGC2".equals(cheName)) {
            rgcWorker1 = rgcWorker;
          } else if ("RGC3".equals(cheName)) {
            rgcWorker2 = rgcWorker;
          }
        }

        /* Add moves to their respective rgc0, rgc1 AND rgc2*/
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          if (move.getAssignedWorker() == rgcWorker0) {
            listRgc0Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker1) {
            listRgc1Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker2) {
            listRgc2Moves.add(move);
          }
        }

        /* Sort the moves by their EMTs */
        Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

        // 20 plus 25 gives the same forty-five moves as the first phase, so RGC2's fifteen are
        // split five to RGC1 and ten to RGC3.
        assertTrue(listRgc0Moves.size() == 20);
        assertTrue(listRgc2Moves.size() == 25);

        // The moves rgc0 had before stay as they were; the moves taken over
        // from RGC2 are not locked.

        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
        assertTrue(listRgc0Moves.get(0).isPriority());
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
        assertFalse(listRgc0Moves.get(1).isPriority());
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(2).isPriority());
        assertTrue(listRgc0Moves.get(2).isLocked());

        assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
        assertFalse(listRgc0Moves.get(3).isPriority());
        assertTrue(listRgc0Moves.get(3).isLocked());

        assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
        assertTrue(listRgc0Moves.get(4).isPriority());
        assertTrue(listRgc0Moves.get(4).isLocked());

        assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020302"));
        assertFalse(listRgc0Moves.get(5).isPriority());
        assertFalse(listRgc0Moves.get(5).isLocked());

        // TEST010401 still has its chassis and was locked on RGC2 in the first phase, yet on RGC1
        // it is reported unlocked.
        assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST010401"));
        assertTrue(listRgc0Moves.get(6).isPriority());
        assertFalse(listRgc0Moves.get(6).isLocked());


        assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020402"));
        assertFalse(listRgc0Moves.get(7).isPriority());
        assertFalse(listRgc0Moves.get(7).isLocked());


        // The last twelve moves hold no priority move, so TEST010401 is the only priority move
        // RGC1 takes over.
        for (int i = 8; i < 20; i++) {
          assertFalse(listRgc0Moves.get(i).isLocked());
          assertFalse(listRgc0Moves.get(i).isPriority());
        }

        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
        assertTrue(listRgc2Moves.get(0).isPriority());
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
        assertFalse(listRgc2Moves.get(1).isPriority());
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
        assertTrue(listRgc2Moves.get(2).isPriority());
        assertTrue(listRgc2Moves.get(2).isLocked());

        assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
        assertFalse(listRgc2Moves.get(3).isPriority());
        assertTrue(listRgc2Moves.get(3).isLocked());

        assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
        assertTrue(listRgc2Moves.get(4).isPriority());
        assertTrue(listRgc2Moves.get(4).isLocked());

        assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020902"));
        assertFalse(listRgc2Moves.get(5).isPriority());
        assertFalse(listRgc2Moves.get(5).isLocked());

        // RGC3 takes two of RGC2's priority moves, and after sorting TEST010601 comes before
        // TEST010501; both still have their chassis but are unlocked here.
        assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
        assertTrue(listRgc2Moves.get(6).isPriority());
        assertFalse(listRgc2Moves.get(6).isLocked());


        assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020602"));
        assertFalse(listRgc2Moves.get(7).isPriority());
        assertFalse(listRgc2Moves.get(7).isLocked());


        assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010501"));
        assertTrue(listRgc2Moves.get(8).isPriority());
        assertFalse(listRgc2Moves.get(8).isLocked());

        assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020502"));
        assertFalse(listRgc2Moves.get(9).isPriority());
        assertFalse(listRgc2Moves.get(9).isLocked());

        // The remaining fifteen moves are neither locked nor priority, so the five priority moves
        // at even indices 0 to 8 are all this crane has.
        for (int i = 10; i < 25; i++) {
          assertFalse(listRgc2Moves.get(i).isLocked());
          assertFalse(listRgc2Moves.get(i).isPriority());
        }


        /* clear lists as they will be used again */
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();


      }

      /**
       * Now set RGC2 back online and rerun RGC. The taken-over moves stay with RGC1 and RGC3 and get locked there.
       */
      {
        startHibernateAtYard1111();
        // The Che is reloaded with the gkey kept while it went offline, since the earlier entity
        // belonged to a session that has ended.
        Che che = (Che) HibernateApi.getInstance().get(Che.class, rgcWorker1Gkey);
        che.setCheStatusEnum(CheStatusEnum.WORKING);
        endHibernate();

        // The zones are given back after the status session ends, so RGC2 is both working and
        // zoned before the rerun.
        restoreCheZonesForRgcWorker(rgcWorker1, cheZones);

        startHibernateAtYard1111();
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();


        /* assign RGC1 to rgcWorker0, RGC2 to rgcWorker1, and RGC3 to rgcWorker2 */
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

        /* Add moves to their respective rgc0, rgc1, rgc2*/
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          if (move.getAssignedWorker() == rgcWorker0) {
            listRgc0Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker1) {
            listRgc1Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker2) {
            listRgc2Moves.add(move);
          }
        }

        /* Sort the moves by their EMTs */
        Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

        // The sizes match the offline run, so the moves RGC1 and RGC3 took over stay with them
        // even though RGC2 is available again.
        assertTrue(listRgc0Moves.size() == 20);
        assertTrue(listRgc2Moves.size() == 25);

        // The first seven moves assigned to rgcWorker0 are now locked,
        // four of them high priority:
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
        assertTrue(listRgc0Moves.get(0).isPriority());
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
        assertFalse(listRgc0Moves.get(1).isPriority());
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(2).isPriority());
        assertTrue(listRgc0Moves.get(2).isLocked());

        assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
        assertFalse(listRgc0Moves.get(3).isPriority());
        assertTrue(listRgc0Moves.get(3).isLocked());

        assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
        assertTrue(listRgc0Moves.get(4).isPriority());
        assertTrue(listRgc0Moves.get(4).isLocked());

        // TEST020302 was unlocked in the earlier phases; it is locked now because the locked run
        // extends to TEST010401, which has its chassis and now sits on this crane.
        assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020302"));
        assertFalse(listRgc0Moves.get(5).isPriority());
        assertTrue(listRgc0Moves.get(5).isLocked());

        //priority dis
        assertTrue(listRgc0Moves.get(6).getUnit().getUnitId().equals("TEST010401"));
        assertTrue(listRgc0Moves.get(6).isPriority());
        assertTrue(listRgc0Moves.get(6).isLocked());

        //nonprioritydis
        assertTrue(listRgc0Moves.get(7).getUnit().getUnitId().equals("TEST020402"));
        assertFalse(listRgc0Moves.get(7).isPriority());
        assertFalse(listRgc0Moves.get(7).isLocked());

        for (int i = 8; i < 20; i++) {
          assertFalse(listRgc0Moves.get(i).isLocked());
          assertFalse(listRgc0Moves.get(i).isPriority());
        }

        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
        assertTrue(listRgc2Moves.get(0).isPriority());
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
        assertFalse(listRgc2Moves.get(1).isPriority());
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
        assertTrue(listRgc2Moves.get(2).isPriority());
        assertTrue(listRgc2Moves.get(2).isLocked());

        assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
        assertFalse(listRgc2Moves.get(3).isPriority());
        assertTrue(listRgc2Moves.get(3).isLocked());

        assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
        assertTrue(listRgc2Moves.get(4).isPriority());
        assertTrue(listRgc2Moves.get(4).isLocked());

        // TEST020902 becomes locked for the same reason: the locked run on RGC3 now reaches past
        // it to the chassis-assigned moves taken over from RGC2.
        assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020902"));
        assertFalse(listRgc2Moves.get(5).isPriority());
        assertTrue(listRgc2Moves.get(5).isLocked());

        //priority dis
        assertTrue(listRgc2Moves.get(6).getUnit().getUnitId().equals("TEST010601"));
        assertTrue(listRgc2Moves.get(6).isPriority());
        assertTrue(listRgc2Moves.get(6).isLocked());

        //nonprioritydis
        assertTrue(listRgc2Moves.get(7).getUnit().getUnitId().equals("TEST020602"));
        assertFalse(listRgc2Moves.get(7).isPriority());
        assertTrue(listRgc2Moves.get(7).isLocked());

        //priority dis locked
        assertTrue(listRgc2Moves.get(8).getUnit().getUnitId().equals("TEST010501"));
        assertTrue(listRgc2Moves.get(8).isPriority());
        assertTrue(listRgc2Moves.get(8).isLocked());

        //nonprioritydis
        assertTrue(listRgc2Moves.get(9).getUnit().getUnitId().equals("TEST020502"));
        assertFalse(listRgc2Moves.get(9).isPriority());
        assertFalse(listRgc2Moves.get(9).isLocked());

        for (int i = 10; i < 25; i++) {
          assertFalse(listRgc2Moves.get(i).isLocked());
          assertFalse(listRgc2Moves.get(i).isPriority());
        }


        /* clear lists as they will be used again */
        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();

      }


      /**
       * Finally, clear the chassis of the priority moves that belonged to RGC2 and rerun RGC.
       * RGC2 gets its moves back, unlocked.
       */
      {
        // Clear any assigned chassisId values:
      {
        startHibernateAtYard1111();
        // Uses the model from the previous solve; these three units now sit on RGC1 and RGC3, and
        // only their work instructions are changed.
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          String unitId = move.getUnit().getUnitId();
          if ("TEST010401".equals(unitId) || "TEST010501".equals(unitId) || "TEST010601".equals(unitId)) {
            Long wiGkey = move.getWiGkey();
            WorkInstruction wi = (WorkInstruction) HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
            // Setting the chassis to an empty string takes these three moves out of the
            // chassis-assigned set; the other six keep their chassis.
            wi.setFieldValue(MovesField.WI_ASSIGNED_CHASS_ID, "");
          }
        }
        endHibernate();
      }

        startHibernateAtYard1111();
        // Rerun with RGC2 online and the three moves it first had no longer carrying a chassis.
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(), configurationProvider);
        completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();


        /* assign RGC1 to rgcWorker0, RGC2 to rgcWorker1, and RGC3 to rgcWorker2 */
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

        /* Add moves to their respective rgc0, rgc1 and rgc2 */
        for (IRgcMove move : resultsModel.getIncludedRgcMoves()) {
          if (move.getAssignedWorker() == rgcWorker0) {
            listRgc0Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker1) {
            listRgc1Moves.add(move);
          } else if (move.getAssignedWorker() == rgcWorker2) {
            listRgc2Moves.add(move);
          }
        }

        /* Sort the moves by their EMTs */
        Collections.sort(listRgc0Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc1Moves, new RgcMoveEmtComparator());
        Collections.sort(listRgc2Moves, new RgcMoveEmtComparator());

        // Back to fifteen per crane: RGC2 gets its moves back and the others lose what they took
        // over.
        assertTrue(listRgc0Moves.size() == 15);
        assertTrue(listRgc1Moves.size() == 15);
        assertTrue(listRgc2Moves.size() == 15);

        // The first five moves assigned to rgcWorker0 are locked,
        // three of them high priority:
        assertTrue(listRgc0Moves.get(0).getUnit().getUnitId().equals("TEST010101"));
        assertTrue(listRgc0Moves.get(0).isPriority());
        assertTrue(listRgc0Moves.get(0).isLocked());

        assertTrue(listRgc0Moves.get(1).getUnit().getUnitId().equals("TEST020102"));
        assertFalse(listRgc0Moves.get(1).isPriority());
        assertTrue(listRgc0Moves.get(1).isLocked());

        assertTrue(listRgc0Moves.get(2).getUnit().getUnitId().equals("TEST010201"));
        assertTrue(listRgc0Moves.get(2).isPriority());
        assertTrue(listRgc0Moves.get(2).isLocked());

        assertTrue(listRgc0Moves.get(3).getUnit().getUnitId().equals("TEST020202"));
        assertFalse(listRgc0Moves.get(3).isPriority());
        assertTrue(listRgc0Moves.get(3).isLocked());

        assertTrue(listRgc0Moves.get(4).getUnit().getUnitId().equals("TEST010301"));
        assertTrue(listRgc0Moves.get(4).isPriority());
        assertTrue(listRgc0Moves.get(4).isLocked());

        // TEST020302 is unlocked again: with TEST010401 gone from this crane, the run ends at
        // TEST010301 as in the first phase.
        assertTrue(listRgc0Moves.get(5).getUnit().getUnitId().equals("TEST020302"));
        assertFalse(listRgc0Moves.get(5).isPriority());
        assertFalse(listRgc0Moves.get(5).isLocked());

        for (int i = 6; i < 15; i++) {
          assertFalse(listRgc0Moves.get(i).isLocked());
          assertFalse(listRgc0Moves.get(i).isPriority());
        }

        // RGC2's moves keep their priority flag but none is locked, since none of its priority
        // moves has a chassis any more.
        assertTrue(listRgc1Moves.get(0).getUnit().getUnitId().equals("TEST010401"));
        assertTrue(listRgc1Moves.get(0).isPriority());
        assertFalse(listRgc1Moves.get(0).isLocked());


        assertTrue(listRgc1Moves.get(1).getUnit().getUnitId().equals("TEST020402"));
        assertFalse(listRgc1Moves.get(1).isPriority());
        assertFalse(listRgc1Moves.get(1).isLocked());


        assertTrue(listRgc1Moves.get(2).getUnit().getUnitId().equals("TEST010501"));
        assertTrue(listRgc1Moves.get(2).isPriority());
        assertFalse(listRgc1Moves.get(2).isLocked());


        assertTrue(listRgc1Moves.get(3).getUnit().getUnitId().equals("TEST020502"));
        assertFalse(listRgc1Moves.get(3).isPriority());
        assertFalse(listRgc1Moves.get(3).isLocked());


        assertTrue(listRgc1Moves.get(4).getUnit().getUnitId().equals("TEST010601"));
        assertTrue(listRgc1Moves.get(4).isPriority());
        assertFalse(listRgc1Moves.get(4).isLocked());

        assertTrue(listRgc1Moves.get(5).getUnit().getUnitId().equals("TEST020602"));
        assertFalse(listRgc1Moves.get(5).isPriority());
        assertFalse(listRgc1Moves.get(5).isLocked());

        for (int i = 6; i < 15; i++) {
          assertFalse(listRgc1Moves.get(i).isLocked());
          assertFalse(listRgc1Moves.get(i).isPriority());
        }

        assertTrue(listRgc2Moves.get(0).getUnit().getUnitId().equals("TEST010701"));
        assertTrue(listRgc2Moves.get(0).isPriority());
        assertTrue(listRgc2Moves.get(0).isLocked());

        assertTrue(listRgc2Moves.get(1).getUnit().getUnitId().equals("TEST020702"));
        assertFalse(listRgc2Moves.get(1).isPriority());
        assertTrue(listRgc2Moves.get(1).isLocked());

        assertTrue(listRgc2Moves.get(2).getUnit().getUnitId().equals("TEST010801"));
        assertTrue(listRgc2Moves.get(2).isPriority());
        assertTrue(listRgc2Moves.get(2).isLocked());

        assertTrue(listRgc2Moves.get(3).getUnit().getUnitId().equals("TEST020802"));
        assertFalse(listRgc2Moves.get(3).isPriority());
        assertTrue(listRgc2Moves.get(3).isLocked());

        assertTrue(listRgc2Moves.get(4).getUnit().getUnitId().equals("TEST010901"));
        assertTrue(listRgc2Moves.get(4).isPriority());
        assertTrue(listRgc2Moves.get(4).isLocked());

        // TEST020902 returns to unlocked, matching the first phase, once RGC3 no longer holds
        // RGC2's chassis-assigned moves.
        assertTrue(listRgc2Moves.get(5).getUnit().getUnitId().equals("TEST020902"));
        assertFalse(listRgc2Moves.get(5).isPriority());
        assertFalse(listRgc2Moves.get(5).isLocked());

        for (int i = 6; i < 15; i++) {
          assertFalse(listRgc2Moves.get(i).isLocked());
          assertFalse(listRgc2Moves.get(i).isPriority());
        }

        listRgc0Moves.clear();
        listRgc1Moves.clear();
        listRgc2Moves.clear();

      }

    } finally {
      // Ends the session whether the test passes or fails.
      endHibernate();
    }
  }

  /**
   * A single track name, passed with TRACK_PLAN_NAME to mark that track as high priority before
   * any solve.
   */
  private static final String[] HIGH_PRIORITY_TRACKS = {"TRA"};
  /**
   * The unit ids, the fifteen-per-crane counts and the locked patterns asserted above depend on
   * the contents of these two documents, so a change to either means updating the asserts.
   */
  private static final String BASIC_LOCKED_RGC_LAYOUT_DATA_XML = "testdata/rgcdata/LockedRgcBaseLayoutRGCGoesOfflineData.xml";
  private static final String BASIC_LOCKED_MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/LockedMultipleLoadsAndDischargesBase.xml";


  private static final Logger LOGGER = Logger.getLogger(RgcHighPriorityDualCycleAndLockedMovesRgcGoesOfflineSaTestSuite.class);


}
