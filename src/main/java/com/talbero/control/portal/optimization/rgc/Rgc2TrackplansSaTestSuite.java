/*
 * Checks that the RGC scheduler, run for one of two track plans loaded into the same yard, changes
 * only the work instructions of that plan. setUp purges both plans. The shared routine then loads
 * layout and move data for each plan and runs the scheduler for plan 1 and then for plan 2. After
 * each run it compares the railcar WIs in the database with the list captured before that run.
 * checkWiStatusInDB returns the fresh list, and that list becomes the baseline for the next
 * comparison, so each check sees only what the latest run changed. With WI sequencing on, a third
 * run for plan 1 follows, after the sequence is cleared on two of its WIs.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.inventory.MovesField;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkInstructionHbr;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Rgc2TrackplansSaTestSuite extends BaseRgcSchedulerTestCase{

  private static final String TRACK_PLAN_NAME = "TRPL1";
  private static final String BASIC_RGC_TRACKPLAN1_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcTrackPlan1LayoutData.xml";
  private static final String MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES_TRACKPLAN1 = "testdata/rgcdata/MultipleLoadsAndDischargesTrackPlan1.xml";

  private static final String TRACK_PLAN_NAME2 = "TRPL2";
  private static final String BASIC_RGC_TRACKPLAN2_LAYOUT_DATA_XML = "testdata/rgcdata/BasicRgcTrackPlan2LayoutData.xml";
  private static final String MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES_TRACKPLAN2 = "testdata/rgcdata/MultipleLoadsAndDischargesTrackPlan2.xml";

  public Rgc2TrackplansSaTestSuite(@NotNull String inTestName) {
    super(inTestName);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    startHibernateAtYard1111();
    // Both plans are purged before each test so that leftovers from an earlier run cannot change
    // the WI count of 64 that the shared routine asserts.
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME);;
    RgcTestUtils.purgeTrackPlan(TRACK_PLAN_NAME2);;
    endHibernate();
  }



  public void testRgcSchedulerForMultipleTrackPlansWiSequence() throws Exception
  {
    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    // 1000 cm is a 10 m minimum separation. The lock count of 1000 exceeds the 64 moves loaded
    // here, and with rebalancing off and a 0 percent rebalance the runs have nothing else to vary.
    configurationProvider.setMinSeparationDistanceInCm(1000.0d);
    configurationProvider.setWiSequenceEnabled(true);
    configurationProvider.setThresholdRebalancingEnabled(false);
    configurationProvider.setRebalancePercentage(0.0d);
    configurationProvider.setNumberofExistingMovesToLock(1000L);

    // The only difference from the other test is the WI-sequence flag, which decides whether the
    // third, sequence-clearing run for plan 1 happens.
    runSchedulerWithMutliplTrackPlans(configurationProvider);
  }


  public void testRgcSchedulerForMultipleTrackPlans() throws Exception
  {
    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    configurationProvider.setMinSeparationDistanceInCm(1000.0d);
    // With sequencing off, the shared routine skips the block that clears WI sequences and reruns
    // plan 1.
    configurationProvider.setWiSequenceEnabled(false);
    configurationProvider.setThresholdRebalancingEnabled(false);
    configurationProvider.setRebalancePercentage(0.0d);
    configurationProvider.setNumberofExistingMovesToLock(1000L);

    runSchedulerWithMutliplTrackPlans(configurationProvider);
  }

  /**
   * We create and run the RGC scheduler for two different track plans.
   * Each run should include only the moves of its own track plan; the WIs in the database are checked after each run.
   */
  protected void runSchedulerWithMutliplTrackPlans(RgcTestConfigurationProvider inConfigProvider) throws Exception
  {
    // Each plan's layout is loaded and its session closed before the move document is set and
    // loaded in a separate session; plan 2 repeats the same two steps with its own files.
    RgcSchedulerTestData data = new RgcSchedulerTestData(BASIC_RGC_TRACKPLAN1_LAYOUT_DATA_XML,null);

    startHibernateAtYard1111();
    data.initLayoutData();
    endHibernate();

    data.setMoveDataDocument(MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES_TRACKPLAN1);;
    startHibernateAtYard1111();
    data.initMoveData();
    endHibernate();

    //2nd track plan
    RgcSchedulerTestData data2 = new RgcSchedulerTestData(BASIC_RGC_TRACKPLAN2_LAYOUT_DATA_XML,null);

    startHibernateAtYard1111();
    data2.initLayoutData();
    endHibernate();

    data2.setMoveDataDocument(MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES_TRACKPLAN2);
    startHibernateAtYard1111();
    data2.initMoveData();
    endHibernate();



    startHibernateAtYard1111();
    // The finally block closes the session whenever an assertion fails part-way, while one of the
    // sessions opened below is still open.
    try {
      List<WorkInstruction> currentWis = getControlFinder().findWorkInstructionsForRailcars();
      // 64 is 32 move WIs per plan times two plans. This first list is the baseline for the check
      // after the plan 1 run.
      assertTrue(" Model should have created 64 WIs in database", currentWis.size() == 64);
      //scheduler for track plan 1
      ISolveStatusEvent solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(),inConfigProvider);
      // The cast assumes the completion event of an RGC solve is an
      // RgcSchedulerSolveCompletionEvent; any other type fails the test with a ClassCastException.
      RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
      IRgcModel resultsModel = completionEvent.getResultsModel();
      endHibernate();

      //We have 64 moves in total, 32 of those belong to track plan 1
      assertEquals(" TrackPlan 1 should have 32 included moves", 32, resultsModel.getIncludedRgcMoves().size());
      assertEquals(" TrackPlan 1 should have 0 excluded moves", 0, resultsModel.getExcludedRgcMoves().size());

      startHibernateAtYard1111();
      // Reassigning currentWis makes the post-run-1 state the baseline. Plan 1's WIs are neither
      // included nor excluded in the plan 2 model, so the next check requires them to keep exactly
      // the EMT and nominated CHE that run 1 gave them.
      currentWis = checkWiStatusInDB(resultsModel, currentWis);
      endHibernate();
      //pick a couple of moves to remove for wi sequencing use case
      List<IRgcMove> movesToSkip = resultsModel.getIncludedRgcMoves().stream()
              .limit(2)
              .collect(Collectors.toList());

      //scheduler for track plan 2
      startHibernateAtYard1111();
      // The two moves whose sequence will be cleared are picked from the first plan 1 run before
      // this call, but they are used only after plan 2 has run.
      ISolveStatusEvent solveStatusEvent2 = runRgcScheduler(data2.getTrackPlanGkey(), inConfigProvider);
      RgcSchedulerSolveCompletionEvent completionEvent2 = (RgcSchedulerSolveCompletionEvent)solveStatusEvent2.getCompletionEvent();
      IRgcModel resultsModel2 = completionEvent2.getResultsModel();
      endHibernate();

      assertEquals(" TrackPlan 2 should have 32 included moves", 32, resultsModel2.getIncludedRgcMoves().size());
      assertEquals(" TrackPlan 2 should have 0 excluded moves", 0, resultsModel2.getExcludedRgcMoves().size());

      startHibernateAtYard1111();
      currentWis = checkWiStatusInDB(resultsModel2, currentWis);
      endHibernate();
      //wi sequencing use case for first track plan
      if(inConfigProvider.isWiSequencingEnabled())
      {
        startHibernateAtYard1111();
        for(IRgcMove move : movesToSkip)
        {
          // The WI sequence is cleared on each chosen WI inside one session. That session is
          // closed before the rerun so that the scheduler reads the changed rows.
          Long wiGkey = move.getWiGkey();
          WorkInstruction wi = (WorkInstruction)HibernateApi.getInstance().get(WorkInstruction.class, wiGkey);
          wi.setFieldValue(MovesField.WI_SEQUENCE, null);
        }
        endHibernate();

        startHibernateAtYard1111();
        //scheduler for track plan 1
        solveStatusEvent = runRgcScheduler(data.getTrackPlanGkey(),inConfigProvider);
        completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
        resultsModel = completionEvent.getResultsModel();
        endHibernate();

        //we are excluding moves that we unset the wi sequence for
        assertEquals(" TrackPlan 1 should have 30 included moves", 30, resultsModel.getIncludedRgcMoves().size());
        assertEquals(" TrackPlan 1 should have 2 excluded moves", 2, resultsModel.getExcludedRgcMoves().size());

        startHibernateAtYard1111();
        currentWis = checkWiStatusInDB(resultsModel, currentWis);
        endHibernate();
      }
    }
    finally {
      endHibernate();
    }
  }

  /**
   * Reads the railcar WIs, requires the count to match the baseline, and sorts each WI by gkey:
   * included WIs must have changed, excluded WIs must be cleared, and all others must be
   * unchanged. Every current gkey must appear in inOldWis. Collectors.toMap throws
   * IllegalStateException on duplicate gkeys in the baseline.
   */
  protected List<WorkInstruction> checkWiStatusInDB(IRgcModel inRgcModel, List<WorkInstruction> inOldWis)
  {
    List<WorkInstruction> workInstructions = getControlFinder().findWorkInstructionsForRailcars();
    assertEquals("Unexpected number of WIs in database ", inOldWis.size(), workInstructions.size());

    //old wis are used to check for changes in fields such as EMT, nominated Che
    Map<Long, WorkInstruction> oldWiMap = inOldWis.stream()
            .collect(Collectors.toMap(WorkInstructionHbr::getWiGkey, Function.identity()));


    Set<Long> includedGkeys = inRgcModel.getIncludedRgcMoves().stream()
            .map(IRgcMove::getWiGkey)
            .collect(Collectors.toSet());

    Set<Long> excludedGkeys = inRgcModel.getExcludedRgcMoves().stream()
            .map(IRgcMove::getWiGkey)
            .collect(Collectors.toSet());

    for (WorkInstruction wi : workInstructions)
    {
      Long wiGkey = wi.getWiGkey();
      if(includedGkeys.contains(wiGkey))
      {
        assertWiIsUpdated(wi, oldWiMap.get(wiGkey));
      }
      else if (excludedGkeys.contains(wiGkey))
      {
        assertWiIsCleared(wi);
      }
      else
      {
        assertWiIsNotChanged(wi, oldWiMap.get(wiGkey));
      }
    }
    return workInstructions;
  }



  protected void assertWiIsUpdated(WorkInstruction inNewWi, WorkInstruction inOldWi)
  {
    // If the old EMT was null, the new one must be set. Otherwise the new EMT must be null or a
    // different instant, compared in milliseconds, so 10:00 before and 10:00 after fails. An
    // included WI must also have a nominated CHE.
    Date oldEmt = inOldWi.getWiEstimatedMoveTime();
    Date newEmt = inNewWi.getWiEstimatedMoveTime();
    if(oldEmt == null)
      assertNotNull("Included move " + inNewWi.getWiGkey()  + " EMT was not updated ", inNewWi.getWiEstimatedMoveTime());
    else {
      assertTrue("Included move with wiGkey " + inNewWi.getWiGkey()  + " EMT was not updated  OldEmt: ",
              newEmt == null || newEmt.getTime()  != oldEmt.getTime());
    }
    Che nomCheGkey = inNewWi.getWiNominatedChe();
    assertNotNull("Included move with wiGkey " + inNewWi.getWiGkey()  + " Nominated Che was not updated ", nomCheGkey);
  }

  protected void assertWiIsCleared(WorkInstruction inNewWi)
  {
    // An excluded WI must have both its EMT and its nominated CHE reset to null, whatever they
    // held before.
    assertNull("Excluded move " + inNewWi.getWiGkey()  + " has non null emt ", inNewWi.getWiEstimatedMoveTime());
    assertNull("Excluded move " + inNewWi.getWiGkey()  + " has non null nominated che ", inNewWi.getWiNominatedChe());
  }

  protected void assertWiIsNotChanged(WorkInstruction inNewWi, WorkInstruction inOldWi)
  {
    Date oldEmt = inOldWi.getWiEstimatedMoveTime();
    Date newEmt = inNewWi.getWiEstimatedMoveTime();
    // Values match only if both are null, or both are non-null with equal millisecond times. A
    // null on just one side counts as a change.
    boolean emtIsSame = (oldEmt == null && newEmt == null) ||
            (oldEmt != null && newEmt != null && oldEmt.getTime() == newEmt.getTime());
    assertTrue("Skipped move " + inNewWi.getWiGkey()  + " EMT was updated ", emtIsSame);

    Che oldChe = inOldWi.getWiNominatedChe();
    Che newChe = inNewWi.getWiNominatedChe();

    // CHEs are compared by gkey rather than by object identity, since the old and new WIs come
    // from different sessions.
    boolean cheIsSame = (oldChe == null && newChe == null) ||
            (oldChe != null && newChe != null && oldChe.getCheGkey().equals(newChe.getCheGkey()));
    assertTrue("Skipped move " + inNewWi.getWiGkey()  + " Nominated Che was updated ", cheIsSame);

  }

  private static final Logger LOGGER = Logger.getLogger(Rgc2TrackplansSaTestSuite.class);
}
