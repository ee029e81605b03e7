package com.talbero.control.portal.optimization.rgc;

import com.talbero.argo.business.atoms.CheStatusEnum;
import com.talbero.argo.business.atoms.EventEnum;
import com.talbero.argo.business.xps.model.CheZone;
import com.talbero.control.business.rgc.RgcSchedulerTestData;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.rail.business.entity.TrainVisitDetails;
import com.talbero.rail.business.util.RgcRebalanceStatusCache;
import com.talbero.services.business.event.Event;
import com.talbero.services.business.rules.EventType;
import com.talbero.services.business.rules.EventTypeResolver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Class RgcWiSequenceSaTestSuite -
 * Tests the new RGC Scheduler Model which handles Work Instruction Sequencing constraints as a standalone SA task.
 */
public class RgcWiSequenceSaTestSuite extends BaseRgcSchedulerTestCase {

  //------------------------------------------
  // test case specific constants
  //------------------------------------------

  private static final String TRACK_PLAN_NAME = "TRPL1";
  /**
   * This user is recorded with the manual rebalance request, and the manual event note must carry
   * a User line.
   */
  private static final String USER_NAME = "USER1";

  private static final String RGC_LAYOUT_DATA_XML = "testdata/rgcdata/WiSequenceOneMovePerRowLayoutData.xml";
  /**
   * The move data holds 45 moves, which the first solve splits 15 per RGC.
   */
  private static final String MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES = "testdata/rgcdata/WiSequenceMultipleLoadsAndDischargesOneMovePerRow.xml";


  /**
   * Constructor
   *
   * @param inTestName
   */
  public RgcWiSequenceSaTestSuite ( @NotNull String inTestName ) {
    super( inTestName );

  }

  /**
   * @see junit.framework.TestCase#setUp()
   */
  protected void setUp() throws Exception {
    // Purging TRPL1 in its own session means each test starts without moves left over from an
    // earlier test on the same track plan.
    super.setUp();
    startHibernateAtYard1111();
    RgcTestUtils.purgeTrackPlan( TRACK_PLAN_NAME );
    endHibernate();
  }

  /**
   * Purpose:  This scenario is used to make sure that Moves with WI sequences are
   *  handle correctly through a series of scenarios.  The following test scenarios are covered
   *
   *   1. Move with Sequences are locked based on the number of existing moves to lock.
   *   2. Moves are split successfully based on the threshold rebalancing configuration.
   *   3. Rebalancing is triggered when moves of sqequences are in locked state.
   *   4. During Rebalancing, moves with sequences in locked state are assigned to one RGC Worker.
   *
   * @throws Exception
   */
  public void testWiSequenceWithLockedMoves() throws Exception {
    // Step 1: setup layout
    RgcSchedulerTestData rgcSchedulerTestData = new RgcSchedulerTestData( RGC_LAYOUT_DATA_XML, null );
    startHibernateAtYard1111();
    rgcSchedulerTestData.initLayoutData();
    endHibernate();

    // Step 2: setup track moves, usable chassis
    rgcSchedulerTestData.setMoveDataDocument( MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES );
    startHibernateAtYard1111();
    rgcSchedulerTestData.initMoveData();
    endHibernate();

    // create Config Provider with default values for wi sequencing, rebalancing and  Maximum Number of Existing Moves to Lock
    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    //enable wi sequence solving in the Scheduler.
    configurationProvider.setWiSequenceEnabled( true );
    // disable automatic rebalancing
    configurationProvider.setThresholdRebalancingEnabled( false );
    // Rebalancing stays off until a scenario needs it. 100000 existing moves to lock is far above
    // the 45 moves in the data, so the lock limit never cuts off locking.
    configurationProvider.setRebalancePercentage( 0.0 );
    //same as infinity
    configurationProvider.setNumberofExistingMovesToLock( 100000L );

    // run the scheduler
    Long trackPlanGkey = rgcSchedulerTestData.getTrackPlanGkey();
    startHibernateAtYard1111();
    try {
      // The manual rebalance flag is kept per track plan gkey in RgcRebalanceStatusCache. Clearing
      // it keeps a flag left over from elsewhere from turning the first solve into a manual
      // rebalance and recording an unexpected event.
      RgcRebalanceStatusCache.clearRgcManualRebalance( trackPlanGkey );
      ISolveStatusEvent solveStatusEvent;
      RgcSchedulerSolveCompletionEvent completionEvent;
      IRgcModel resultsModel;
      // Further assertion deal with worker move assignments which are specific to a particular scheduler run
      // These assignments should be identified based on the worker and not hard coded using a line index.

      List<IRgcMove> movesToExecute;

      // run the scheduler with instant move as input
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      // The cast assumes the scheduler always completes with an RgcSchedulerSolveCompletionEvent;
      // any other completion event fails with a ClassCastException.
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      // The session is closed before the assertions, and the worker status and zone changes below
      // run between sessions.
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      // Workers are read by index 1, 2 and 3, and the messages name them RGC1, RGC2 and RGC3, so
      // the assertions rely on the model keeping that order.
      List<IRgcMove> listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      List<IRgcMove> listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      List<IRgcMove> listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      // On the first solve no move existed before, so nothing is locked and the 45 moves split
      // evenly, 15 each.
      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 15 assigned moves", listRgc2Moves.size() == 15 );
      assertTrue( "RGC3 should have 15 assigned moves", listRgc3Moves.size() == 15 );
      // verify that No moves are yet in locked state
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 0, countLockedMoves( listRgc3Moves ) );

      //----------------------------------------------------------------------
      // simulate a situation which would eventually have locked moves
      // Rgc 3 does not have any locked moves
      // deactivate RGC 3 and release it's assigned moves

      Collection<CheZone> cheZones = new ArrayList<CheZone>();
      // keep track of deactivated workers so they can be restored later in the test
      List<IRgcWorker> deactivatedWorkers = new ArrayList<IRgcWorker>();
      // Workers are matched by name key, not by index, so the right CHE is deactivated whatever
      // order the model returns.
      for ( IRgcWorker rgcWorker : resultsModel.getWorkers() ) {
        String cheName = rgcWorker.getNameKey();
        if ( "RGC3".equals( cheName ) ) {
          deactivatedWorkers.add( rgcWorker );
          // remove the chezones from the worker.
          cheZones.addAll( removeCheZonesForRgcWorker( rgcWorker ) );
          // deactivate the worker.
          setCheStatus( rgcWorker, CheStatusEnum.UNAVAIL );
        }
      }

      // rerun the scheduler and lock 15 moves for RGC1 and RGC2
      startHibernateAtYard1111();
      // RGC3 stays unavailable for the rest of this test. Its 15 moves go to RGC2, giving 30. RGC1
      // and RGC2 each keep their 15 earlier moves, which are now locked.
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      // retrieve sorted moves based on their sequence.
      listRgc1Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 1 ) );
      listRgc2Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 2 ) );

      // The lists were re-read sorted by sequence, so get(i) below picks a move by its position in
      // the worker's sequence.
      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 30 assigned moves", listRgc2Moves.size() == 30 );
      // verify that RGC1 and RGC2 moves are newly locked.
      assertEquals( "Unexpected number of locked moves for RGC1", 15, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 15, countLockedMoves( listRgc2Moves ) );
      //----------------------------------------------------------------------

      // Finishing setup
      // Now reset the solver config for test assertion of actual scenario.
      configurationProvider.setThresholdRebalancingEnabled( true );
      // From here on, threshold rebalancing at 0.4 is active for the remaining solves of this
      // test.
      configurationProvider.setRebalancePercentage( 0.4 );

      // Scenario:  Assigning chassis to locked moves so that the moves are further locked on subsequent runs
      startHibernateAtYard1111();
      List<IRgcMove> movesToLock = new ArrayList<IRgcMove>();
      // i runs from 1 to 2, so the second and third moves in RGC2's sequence get chassis; the
      // first move is left without one.
      for ( int i = 1; i <= 2; i++ ) {
        movesToLock.add( listRgc2Moves.get( i ) );
      }
      //call the method which will assign chassis to give moves.
      assignChassisToMoves( movesToLock );
      endHibernate();

      // run the scheduler again, this should result in unbalanced state as the RGC2 is overloaded with moves.
      startHibernateAtYard1111();
      // No rebalance event may exist before this solve, so the count of 1 asserted after it comes
      // from this solve alone.
      assertNoRgcRebalanceServiceEventsExists( rgcSchedulerTestData.getTrainVisits().values() );

      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      // assert that that Automatic rebalance was triggered with reason unbalanced.
      assertRgcRebalanceEventsExits( rgcSchedulerTestData.getTrainVisits().values(), 1 );
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      // update the local move list variable which will be used by downstream assertion
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();

      // The rebalance unlocks everything and spreads the 45 moves over the two working RGCs, 23 +
      // 22.
      assertTrue( "RGC1 should have 23 assigned moves", listRgc1Moves.size() == 23 );
      assertTrue( "RGC2 should have 22 assigned moves", listRgc2Moves.size() == 22 );
      // verify that No moves are yet in locked state
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );

      // Scenario:  With some moves still remaining to do, split the sequence of moves based on the limiting list of unbalancing move of a particular plan.
      // choose a particular RGC and force its 1st and 2nd sequence moves to be in locked state
      movesToExecute = new ArrayList<IRgcMove>();
      // listRgc2Moves here is the unsorted assigned list from the last solve, and indexes 0 to 8
      // are executed.
      for ( int i = 0; i < 9; i++ ) {
        // dont execute move 10 or move 11
        movesToExecute.add( listRgc2Moves.get( i ) );
      }

      // simulate moves having been executed by the RGC.
      executeMoves( movesToExecute );

      // now lock two more moves for existing RGC2 assignments.
      movesToLock.clear();
      // Indexes 9 and 10 are the two moves left unexecuted by the loop above; they get chassis so
      // they would be locked on the next run.
      movesToLock.add( listRgc2Moves.get( 9 ) );
      movesToLock.add( listRgc2Moves.get( 10 ) );
      // call the method which will assign chassis to give moves.
      assignChassisToMoves( movesToLock );

      // The event from the previous rebalance must still be there, so the 2 asserted after the
      // solve means exactly one new event.
      startHibernateAtYard1111();
      // check that the previous rebalancing event exists.
      assertRgcRebalanceEventsExits( rgcSchedulerTestData.getTrainVisits().values(), 1 );

      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      // assert that that Automatic rebalance was triggered with reason unbalanced.
      assertRgcRebalanceEventsExits( rgcSchedulerTestData.getTrainVisits().values(), 2 );
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );

      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      // Nine of the 45 moves were executed, leaving 36 = 19 + 17, all unlocked by the rebalance.
      assertTrue( "RGC1 should have 19 assigned moves", listRgc1Moves.size() == 19 );
      assertTrue( "RGC2 should have 17 assigned moves", listRgc2Moves.size() == 17 );
      // verify that no moves are in locked state after rebalancing.
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );

      // done for the Locked scenarios tests.
    }
    finally {
      // end hibernate session so the cleanup enclosing methods can begin their own.
      endHibernate();
    }
  }

  /**
   * Purpose:  This scenario is used to make sure that Moves with WI sequences are
   *  handle correctly through a series of scenarios.  The following test scenarios are covered
   *
   *   1. Moves with Sequences are locked based on the number of existing moves to lock.
   *   2. Moves are split successfully based on the threshold rebalancing configuration.
   *   3. Deactivation of entire Sequence summery and fill of required moves for the Sequence.
   *   4. Deactivation of partial Sequence summary but fill of the summary with the next list of assignable moves from a different worker.
   *   5. Fill of deleted moves done only to Locked Workers, when Unlocked worker still exists.
   *
   * @throws Exception
   */
  public void testWiSequenceScenario() throws Exception {
    // Step 1: setup layout
    RgcSchedulerTestData rgcSchedulerTestData = new RgcSchedulerTestData( RGC_LAYOUT_DATA_XML, null );
    startHibernateAtYard1111();
    rgcSchedulerTestData.initLayoutData();
    endHibernate();

    // Step 2: setup track moves, usable chassis
    rgcSchedulerTestData.setMoveDataDocument( MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES );
    startHibernateAtYard1111();
    rgcSchedulerTestData.initMoveData();
    endHibernate();

    // create Config Provider with default values and overwrite with the WI Sequence Specific Ones, used by the Move ordering
    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    //enable wi sequence solving in the Scheduler.
    configurationProvider.setWiSequenceEnabled( true );
    // disable automatic rebalancing
    configurationProvider.setThresholdRebalancingEnabled( false );
    configurationProvider.setRebalancePercentage( 0.0 );
    //same as infinity
    configurationProvider.setNumberofExistingMovesToLock( 100000L );

    // run the scheduler
    Long trackPlanGkey = rgcSchedulerTestData.getTrackPlanGkey();
    startHibernateAtYard1111();
    try {

      RgcRebalanceStatusCache.clearRgcManualRebalance( trackPlanGkey );
      ISolveStatusEvent solveStatusEvent;
      RgcSchedulerSolveCompletionEvent completionEvent;
      IRgcModel resultsModel;
      // Further assertion deal with worker move assignments which are specific to a particular scheduler run
      // These assignments should be identified based on the worker and not hard coded using a line index.

      List<IRgcMove> movesToExecute = new ArrayList<IRgcMove>();

      // run the scheduler with instant move as input
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();


      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      List<IRgcMove> listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      List<IRgcMove> listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      List<IRgcMove> listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 15 assigned moves", listRgc2Moves.size() == 15 );
      assertTrue( "RGC3 should have 15 assigned moves", listRgc3Moves.size() == 15 );
      // verify that No moves are yet in locked state
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 0, countLockedMoves( listRgc3Moves ) );

      // run the scheduler again, the existing moves should now be locked
      startHibernateAtYard1111();
      // This is the same configuration as the first solve. Every move now exists, so all 45 are
      // locked on their current workers.
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      // retrieve sorted moves based on their sequence.
      listRgc1Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 1 ) );
      listRgc2Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 2 ) );
      listRgc3Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 3 ) );

      // Locking keeps the even 15 / 15 / 15 split from the first solve.
      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 15 assigned moves", listRgc2Moves.size() == 15 );
      assertTrue( "RGC3 should have 15 assigned moves", listRgc3Moves.size() == 15 );
      // verify that across all workers, 15 are in locked state
      assertEquals( "Unexpected number of locked moves for RGC1", 15, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 15, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 15, countLockedMoves( listRgc3Moves ) );

      // deactivate RGC 3 and release it's assigned moves

      Collection<CheZone> cheZones = new ArrayList<CheZone>();
      // keep track of deactivated workers so they can be restored later in the test
      List<IRgcWorker> deactivatedWorkers = new ArrayList<IRgcWorker>();
      // Only RGC3 is deactivated. Its zones go into cheZones and the worker into
      // deactivatedWorkers, so both can be restored before the rebalance scenarios.
      for ( IRgcWorker rgcWorker : resultsModel.getWorkers() ) {
        String cheName = rgcWorker.getNameKey();
        if ( "RGC3".equals( cheName ) ) {
          deactivatedWorkers.add( rgcWorker );
          // remove the chezones from the worker.
          cheZones.addAll( removeCheZonesForRgcWorker( rgcWorker ) );
          // deactivate the worker.
          setCheStatus( rgcWorker, CheStatusEnum.UNAVAIL );
        }
      }

      // rerun the scheduler
      //start hibernate explicitly

      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel", resultsModel );

      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();

      // RGC3's 15 moves move to RGC2, giving 30. Only the 15 each worker already held stay locked.
      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 30 assigned moves", listRgc2Moves.size() == 30 );
      // verify that across all workers, 15 are in locked state
      assertEquals( "Unexpected number of locked moves for RGC1", 15, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 15, countLockedMoves( listRgc2Moves ) );

      //----------------------------------------------------------------------
      // setup for the repeat scenarios.

      // activate RGC 3 and restore the details of the removed zones.
      for ( IRgcWorker rgcWorker : deactivatedWorkers ) {
        // activate the worker
        setCheStatus( rgcWorker, CheStatusEnum.WORKING );
        // restore the chezones for the worker.
        restoreCheZonesForRgcWorker( rgcWorker, cheZones );
      }

      // Next Scenarios

      // Now set the configuration values for re-balancing
      // Enable threshold rebalancing
      configurationProvider.setThresholdRebalancingEnabled( true );
      // With all three RGCs working again, a 0.25 threshold makes the next solve an automatic
      // rebalance.
      configurationProvider.setRebalancePercentage( 0.25 );

      startHibernateAtYard1111();
      // No rebalance event may exist yet in this test, so the count of 1 after the solve comes
      // from this rebalance.
      assertNoRgcRebalanceServiceEventsExists( rgcSchedulerTestData.getTrainVisits().values() );
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      // assert that that Automatic rebalance was triggered with reason unbalanced.
      assertRgcRebalanceEventsExits( rgcSchedulerTestData.getTrainVisits().values(), 1 );
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      // The rebalance unlocks all moves and restores 15 per RGC.
      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 15 assigned moves", listRgc2Moves.size() == 15 );
      assertTrue( "RGC3 should have 15 assigned moves", listRgc3Moves.size() == 15 );
      // verify that across all workers, no moves have been locked.
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 0, countLockedMoves( listRgc3Moves ) );

      // execute a few moves of each RGC.
      movesToExecute.add( listRgc1Moves.get( 0 ) );
      movesToExecute.add( listRgc1Moves.get( 1 ) );
      movesToExecute.add( listRgc1Moves.get( 2 ) );
      movesToExecute.add( listRgc2Moves.get( 0 ) );
      movesToExecute.add( listRgc2Moves.get( 1 ) );
      movesToExecute.add( listRgc3Moves.get( 0 ) );
      // Three moves from RGC1, two from RGC2 and one from RGC3 are executed, leaving 12, 13 and
      // 14.
      executeMoves( movesToExecute );

      //Scenario:  Splitting the moves of the sequence as the Sequence budget has expired.
      // Now reset RGC monitors by turning off threshold rebalancing
      configurationProvider.setThresholdRebalancingEnabled( false );
      // With rebalancing off again, the next solve locks every remaining move where it is.
      configurationProvider.setRebalancePercentage( 0.0 );

      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      // 45 - 6 = 39 remaining moves, split 12 + 13 + 14, all locked.
      assertTrue( "RGC1 should have 12 assigned moves", listRgc1Moves.size() == 12 );
      assertTrue( "RGC2 should have 13 assigned moves", listRgc2Moves.size() == 13 );
      assertTrue( "RGC3 should have 14 assigned moves", listRgc3Moves.size() == 14 );
      // verify that across all workers, all old moves have been locked for now.
      assertEquals( "Unexpected number of locked moves for RGC1", 12, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 13, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 14, countLockedMoves( listRgc3Moves ) );

      // With some moves still remaining to do, split the sequence of moves based on the limiting list of unbalancing move of a particular plan.
      // choose a particular RGC and force its 1st and 2nd sequence moves to be in locked state
      for ( int i = 0; i < 6; i++ ) {
        // These are the first six moves of RGC1's unsorted assigned list, not of its sorted
        // sequence, so the choice depends on the order getAssignedMoves returns.
        movesToExecute.add( listRgc1Moves.get( i ) );
      }

      // movesToExecute still holds the six moves executed above and has not been cleared. This
      // call therefore passes twelve moves, six of them already executed.
      executeMoves( movesToExecute );

      //----------------------------------------------------------------------

      //Scenario:  Fill of deleted moves, by splitting the sequence and moving the remaining sequence move to same worker but done when one Worker is unlocked.
      //enable threshold rebalancing
      configurationProvider.setThresholdRebalancingEnabled( true );
      // A 0.2 threshold starts the second automatic rebalance in this test.
      configurationProvider.setRebalancePercentage( 0.2 );

      //start hibernate explicitly

      startHibernateAtYard1111();
      // The first rebalance event must still be there before this solve adds the second.
      assertRgcRebalanceEventsExits( rgcSchedulerTestData.getTrainVisits().values(), 1 );
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      // check the Service event
      assertRgcRebalanceEventsExits( rgcSchedulerTestData.getTrainVisits().values(), 2 );

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      // Six more moves from RGC1's list were executed, leaving 33 = 11 + 11 + 11, all unlocked.
      assertTrue( "RGC1 should have 11 assigned moves", listRgc1Moves.size() == 11 );
      assertTrue( "RGC2 should have 11 assigned moves", listRgc2Moves.size() == 11 );
      assertTrue( "RGC3 should have 11 assigned moves", listRgc3Moves.size() == 11 );
      // verify that no moves are locked .
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 0, countLockedMoves( listRgc3Moves ) );



      //---------------------------------------------
      // Deactivate all RGCs except RGC1
      // Moves to Worker from other deactivated Worker.

      // now remove the zones for RGC2 and RGC3 and keep hold of them so they can be restored.
      cheZones.clear();
      // Both lists are cleared so that only the zones and workers removed in this step are
      // restored later.
      deactivatedWorkers.clear();
      // Every worker except RGC1 is deactivated. cheZones gets the zones of RGC2 and RGC3, but
      // only RGC2 is put back later.
      for ( IRgcWorker rgcWorker : resultsModel.getWorkers() ) {
        String cheName = rgcWorker.getNameKey();
        if ( !"RGC1".equals( cheName ) ) {
          // only RGC2 is activated again later in the test
          if ( "RGC2".equals( cheName ) ) {
            // RGC3 is not added here, so it stays unavailable for the rest of the test.
            deactivatedWorkers.add( rgcWorker );
          }
          // now remove the chezones
          cheZones.addAll( removeCheZonesForRgcWorker( rgcWorker ) );
          // set the deactivated status
          setCheStatus( rgcWorker, CheStatusEnum.UNAVAIL );
        }
      }

      //disable rebalancing
      configurationProvider.setThresholdRebalancingEnabled( false );
      // Rebalancing is turned off so the moves of RGC2 and RGC3 go to RGC1 without unlocking
      // RGC1's own moves.
      configurationProvider.setRebalancePercentage( 0.0 );

      // call the scheduler to now assign moves
      //start hibernate explicitly

      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      listRgc1Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 1 ) );
      // RGC1 takes all 33 moves; only its own 11 earlier moves are locked.
      assertTrue( "RGC1 should have 33 assigned moves", listRgc1Moves.size() == 33 );
      assertEquals( "Unexpected number of locked moves for RGC1", 11, countLockedMoves( listRgc1Moves ) );

      // execute first 2 moves so as to start a new Sequence.
      movesToExecute.clear();
      // listRgc1Moves is sorted by sequence here, so these are the first two moves of RGC1's
      // sequence.
      movesToExecute.add( listRgc1Moves.get( 0 ) );
      movesToExecute.add( listRgc1Moves.get( 1 ) );
      executeMoves( movesToExecute );

      // call the scheduler again, only RGC1 is working
      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      // 33 - 2 = 31 moves remain, and with the lock limit at 100000 all of them are locked.
      assertTrue( "RGC1 should have 31 assigned moves", listRgc1Moves.size() == 31 );
      // all existing moves are locked.
      assertEquals( "Unexpected number of locked moves for RGC1", 31, countLockedMoves( listRgc1Moves ) );

      //----------------------------------------------------------------------
      // setup for the repeat scenarios.

      // activate RGC2 again
      for ( IRgcWorker rgcWorker : deactivatedWorkers ) {
        // activate the worker
        setCheStatus( rgcWorker, CheStatusEnum.WORKING );
        // restore the chezones for the worker.
        restoreCheZonesForRgcWorker( rgcWorker, cheZones );
      }

      // call the scheduler again
      //start hibernate explicitly

      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      // update the local move list variable which will be used by downstream assertion
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();

      assertTrue( "RGC1 should have 31 assigned moves", listRgc1Moves.size() == 31 );
      // RGC2 is working again but gets nothing, because every remaining move is locked to RGC1.
      assertTrue( "RGC2 should have no assigned moves", listRgc2Moves.isEmpty());
      // all existing moves are locked.
      assertEquals( "Unexpected number of locked moves for RGC1", 31, countLockedMoves( listRgc1Moves ) );

      // With zero existing moves to lock, nothing stays locked, and the 31 moves are shared out
      // again (15 + 16) while rebalancing is still off.
      configurationProvider.setNumberofExistingMovesToLock(  0L );
      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      // update the local move list variable which will be used by downstream assertion
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();

      // 15 + 16 = 31: the moves are shared again and none is locked.
      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 16 assigned moves", listRgc2Moves.size() == 16 );
      // all moves are unlocked now.
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );

      // done for the scenarios tests.
    }
    finally {
      // end hibernate session so the cleanup enclosing methods can begin their own.
      endHibernate();
    }

  }


  /**
   * Purpose:  This scenario is used to make sure that manual re-balancing is working
   * fine with new sequencing algorithm.
   * 1. Rebalancing is triggered manually when moves of sqequences are in locked state.
   * 2. Moves of deactivated workers are assigned to the remaining RGC worker.
   *
   * @throws Exception
   */
  public void testWiSequenceWithRebalanceScenario() throws Exception {
    // Step 1: setup layout
    RgcSchedulerTestData rgcSchedulerTestData = new RgcSchedulerTestData( RGC_LAYOUT_DATA_XML, null );
    startHibernateAtYard1111();
    rgcSchedulerTestData.initLayoutData();
    endHibernate();

    // Step 2: setup track moves, usable chassis
    rgcSchedulerTestData.setMoveDataDocument( MULTIPLE_DISCHARGES_MULTIPLE_LOAD_MOVES );
    startHibernateAtYard1111();
    rgcSchedulerTestData.initMoveData();
    endHibernate();

    // create Config Provider with default values and overwrite with the WI Sequence Specific Ones, used by the Move ordering
    RgcTestConfigurationProvider configurationProvider = RgcTestConfigurationProvider.getDefaultTestConfigProvider();
    //enable wi sequence solving in the Scheduler.
    configurationProvider.setWiSequenceEnabled( true );
    // disable automatic rebalancing
    configurationProvider.setThresholdRebalancingEnabled( false );
    configurationProvider.setRebalancePercentage( 0.0 );
    //same as infinity
    configurationProvider.setNumberofExistingMovesToLock( 100000L );

    //-----------------------------------------------------------------------------------
    // run RGC Scheduler for Imaginary Track Plan.
    // run the scheduler
    Long trackPlanGkey = rgcSchedulerTestData.getTrackPlanGkey();
    startHibernateAtYard1111();

    try {
      // Clearing the flag here matters in this test because it later enables the manual flag on
      // purpose, and the event counts start at zero.
      RgcRebalanceStatusCache.clearRgcManualRebalance( trackPlanGkey );
      ISolveStatusEvent solveStatusEvent;
      RgcSchedulerSolveCompletionEvent completionEvent;
      IRgcModel resultsModel;
      // Further assertion deal with worker move assignments which are specific to a particular scheduler run
      // These assignments should be identified based on the worker and not hard coded using a line index.

      List<IRgcMove> movesToExecute;

      // run the scheduler with instant move as input
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      List<IRgcMove> listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      List<IRgcMove> listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      List<IRgcMove> listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 15 assigned moves", listRgc2Moves.size() == 15 );
      assertTrue( "RGC3 should have 15 assigned moves", listRgc3Moves.size() == 15 );
      // verify that No moves are yet in locked state
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 0, countLockedMoves( listRgc3Moves ) );

      startHibernateAtYard1111();
      // run the scheduler again, now use the updated move
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      // retrieve sorted moves based on their sequence.
      listRgc1Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 1 ) );
      listRgc2Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 2 ) );
      listRgc3Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 3 ) );

      // The second solve keeps 15 per worker and locks all of them.
      assertTrue( "RGC1 should have 15 assigned moves", listRgc1Moves.size() == 15 );
      assertTrue( "RGC2 should have 15 assigned moves", listRgc2Moves.size() == 15 );
      assertTrue( "RGC3 should have 15 assigned moves", listRgc3Moves.size() == 15 );

      // verify that across all workers, 15 are in locked state
      assertEquals( "Unexpected number of locked moves for RGC1", 15, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 15, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 15, countLockedMoves( listRgc3Moves ) );

      // next execute a few moves of each RGC.
      movesToExecute = new ArrayList<IRgcMove>();
      // Ten moves from RGC1, four from RGC2 and one from RGC3 are executed, taken from their
      // sorted sequences.
      for ( int i = 0; i < 10; i++ ) {
        movesToExecute.add( listRgc1Moves.get( i ) );
      }
      for ( int i = 0; i < 4; i++ ) {
        movesToExecute.add( listRgc2Moves.get( i ) );
      }
      for ( int i = 0; i < 1; i++ ) {
        movesToExecute.add( listRgc3Moves.get( i ) );
      }

      executeMoves( movesToExecute );

      // run the scheduler again, the remaining moves stay locked to their workers
      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      // The remainder is 15 - 10 = 5, 15 - 4 = 11 and 15 - 1 = 14. All of them stay locked because
      // rebalancing is off.
      assertTrue( "RGC1 should have 5 assigned moves", listRgc1Moves.size() == 5 );
      assertTrue( "RGC2 should have 11 assigned moves", listRgc2Moves.size() == 11 );
      assertTrue( "RGC3 should have 14 assigned moves", listRgc3Moves.size() == 14 );
      // verify that all remaining moves are locked.
      assertEquals( "Unexpected number of locked moves for RGC1", 5, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 11, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 14, countLockedMoves( listRgc3Moves ) );

      //---------------------------------------------------------
      // Test for Manual Re-Balancing now
      // enable the manual rebalance flag for the track plan.
      RgcRebalanceStatusCache.enableRgcManualRebalance( trackPlanGkey, USER_NAME );

      //start hibernate explicitly

      startHibernateAtYard1111();
      // The manual flag was set above, outside any session, with USER_NAME. A manual event must
      // carry a User line, which the note check requires.
      assertNoRgcRebalanceServiceEventsExists( rgcSchedulerTestData.getTrainVisits().values() );

      // call the scheduler again, it should be treated as manual rebalance
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();
      // check the Service event
      assertRgcRebalanceEventsExits( rgcSchedulerTestData.getTrainVisits().values(), 1 );
      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      // The manual rebalance spreads the 30 remaining moves 10 / 10 / 10 and unlocks them, even
      // though threshold rebalancing is disabled.
      assertTrue( "RGC1 should have 10 assigned moves", listRgc1Moves.size() == 10 );
      assertTrue( "RGC2 should have 10 assigned moves", listRgc2Moves.size() == 10 );
      assertTrue( "RGC3 should have 10 assigned moves", listRgc3Moves.size() == 10 );
      // verify that no moves are locked .
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 0, countLockedMoves( listRgc3Moves ) );
      // check that the manual rebalance flag has now been reset by the scheduler after one solve.
      assertFalse( " Manual rebalance status should have been reset to false after solve", RgcRebalanceStatusCache.isRgcManualRebalanceEnabled( trackPlanGkey ) );

      // now execute the first move of each RGC
      movesToExecute.clear();
      // These are the first moves of each worker's unsorted list after the rebalance, leaving 9
      // each.
      movesToExecute.add( listRgc1Moves.get( 0 ) );
      movesToExecute.add( listRgc2Moves.get( 0 ) );
      movesToExecute.add( listRgc3Moves.get( 0 ) );
      executeMoves( movesToExecute );

      startHibernateAtYard1111();


      // run the scheduler again, each RGC should be left with 9 moves.
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );
      // update the local move list variable which will be used by downstream assertion
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();
      listRgc3Moves = resultsModel.getWorkers().getByIndex( 3 ).getAssignedMoves();

      // Without a rebalance, all 27 remaining moves are locked on their workers.
      assertTrue( "RGC1 should have 9 assigned moves", listRgc1Moves.size() == 9 );
      assertTrue( "RGC2 should have 9 assigned moves", listRgc2Moves.size() == 9 );
      assertTrue( "RGC3 should have 9 assigned moves", listRgc3Moves.size() == 9 );

      // check that all moves are locked in each worker now.
      assertEquals( "Unexpected number of locked moves for RGC1", 9, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 9, countLockedMoves( listRgc2Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC3", 9, countLockedMoves( listRgc3Moves ) );

      // next remove two different workers and make sure that their moves are assigned to the remaining worker.
      //----------------------------
      List<IRgcWorker> deactivatedWorkers = new ArrayList<IRgcWorker>();
      Collection<CheZone> cheZones = new ArrayList<CheZone>();
      // RGC1 keeps its zones and status. RGC2 and RGC3 are deactivated, but only RGC2 is put back
      // later.
      for ( IRgcWorker rgcWorker : resultsModel.getWorkers() ) {
        String cheName = rgcWorker.getNameKey();
        if ( "RGC1".equals( cheName ) ) {
          // RGC1 keeps its zones.
          continue;
        }
        // only RGC2 is activated again later in the test
        else if ( "RGC2".equals( cheName ) ) {
          deactivatedWorkers.add( rgcWorker );
        }
        // RGC2 reaches this line as well as RGC3, so cheZones holds the zones of both.
        cheZones.addAll( removeCheZonesForRgcWorker( rgcWorker ) );
        setCheStatus( rgcWorker, CheStatusEnum.UNAVAIL );
      }

      startHibernateAtYard1111();
      // run the scheduler again, this should result in 1 RGC having 27 moves, as 9+9+9=27
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel",
          resultsModel );


      listRgc1Moves = getSortedMovesForWorker( resultsModel.getWorkers().getByIndex( 1 ) );
      // RGC1 takes all 27 moves; only its own 9 earlier moves are locked.
      assertTrue( "RGC1 should have 27 assigned moves", listRgc1Moves.size() == 27 );
      // only RGC1's previously locked moves are in locked state
      assertEquals( "Unexpected number of locked moves for RGC1", 9, countLockedMoves( listRgc1Moves ) );


      // setup for the repeat scenarios.

      // activate RGC2 and restore the details of the removed zones.

      for ( IRgcWorker rgcWorker : deactivatedWorkers ) {
        // activate the worker
        setCheStatus( rgcWorker, CheStatusEnum.WORKING );
        // restore the chezones for the worker.
        restoreCheZonesForRgcWorker( rgcWorker, cheZones );
      }

      startHibernateAtYard1111();
      // run the scheduler again, the existing moves of RGC1 stay locked
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel", resultsModel );
      // update the local move list variable which will be used by downstream assertion
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();

      // RGC2 is active again but receives nothing, because all 27 moves are locked to RGC1.
      assertTrue( "RGC1 should have 27 assigned moves", listRgc1Moves.size() == 27 );
      assertTrue( "RGC2 should have no assigned moves", listRgc2Moves.isEmpty() );
      // all existing moves are locked.
      assertEquals( "Unexpected number of locked moves for RGC1", 27, countLockedMoves( listRgc1Moves ) );

      // The lock limit is dropped to zero here; with rebalancing still off, the 27 moves split 13
      // + 14 between RGC1 and RGC2.
      configurationProvider.setNumberofExistingMovesToLock( 0L );
      startHibernateAtYard1111();
      solveStatusEvent = runRgcScheduler( trackPlanGkey, configurationProvider );
      completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();
      resultsModel = completionEvent.getResultsModel();

      endHibernate();

      assertNotNull( " Rgc Scheduler should have returned a non null resultsModel", resultsModel );
      // update the local move list variable which will be used by downstream assertion
      listRgc1Moves = resultsModel.getWorkers().getByIndex( 1 ).getAssignedMoves();
      listRgc2Moves = resultsModel.getWorkers().getByIndex( 2 ).getAssignedMoves();

      // With zero moves to lock, the 27 moves split 13 + 14 and none is locked.
      assertTrue( "RGC1 should have 13 assigned moves", listRgc1Moves.size() == 13 );
      assertTrue( "RGC2 should have 14 assigned moves", listRgc2Moves.size() == 14 );
      // all moves are unlocked now.
      assertEquals( "Unexpected number of locked moves for RGC1", 0, countLockedMoves( listRgc1Moves ) );
      assertEquals( "Unexpected number of locked moves for RGC2", 0, countLockedMoves( listRgc2Moves ) );

    }
    finally {
      // end hibernate session for the remaining phases .
      endHibernate();
    }
  }



  /**
   * Checks that no train visit has a rebalance event yet; tests call it just before the solve that
   * is expected to record the first one.
   */
  protected void assertNoRgcRebalanceServiceEventsExists( Collection<TrainVisitDetails> inTrainVisits ) {
    LOGGER.debug( " Verifying that no Train Visit has a Service Event recorded...");
    // Every train visit in the collection must have exactly zero rebalance events, not just some
    // of them.
    inTrainVisits.stream().forEach(t -> assertRgcRebalanceServiceEventCountForTrainVisit(t, 0));
  }

  /**
   * Verify that the number of Rebalanced Service Events passed in then has presisted on the system.
   * @param inTrainVisits
   * @param inExpectedCount
   */
  protected void assertRgcRebalanceEventsExits( Collection<TrainVisitDetails> inTrainVisits,
                                                int inExpectedCount ) {

    LOGGER.debug( " Verifying that All Train Visits have " + inExpectedCount + " Service Events recorded...");
    // The count is cumulative for the test, so after two rebalances each visit must show 2, not 1.
    inTrainVisits.stream().forEach(t -> assertRgcRebalanceServiceEventCountForTrainVisit(t, inExpectedCount));
  }

  /**
   * Make sure that only 'n' instances of Service Event are registered for the train visit.
   * @param inTvd
   * @param inExpectedCount
   */
  protected void assertRgcRebalanceServiceEventCountForTrainVisit( @NotNull TrainVisitDetails inTvd,
                                                          int inExpectedCount ) {
    // The event type is resolved on each call, once per train visit.
    EventType eventType = new EventTypeResolver( EventEnum.RGC_SCHEDULER_REBALANCE ).get();
    // A train visit without a logical entity type is skipped, so it passes for any expected count,
    // including counts above zero.
    if (inTvd.getLogicalEntityType() == null) {
      // non-working Train visit.
      return;
    }
    // Only unacknowledged events of the RGC_SCHEDULER_REBALANCE type are counted, keyed by the
    // visit's entity type and its cvd gkey. Events stay unacknowledged between solves, so the
    // count grows with each rebalance in a test.
    DomainQuery dq = getServiceFinder().findUnacknowledgedEventsByPrimaryEntityDq( inTvd.getLogicalEntityType().getKey(), inTvd.getCvdGkey(),
                                                                                    eventType );
    // The query runs in the caller's Hibernate session, so every caller opens one with
    // startHibernateAtYard1111 first.
    List<Event> events = HibernateApi.getInstance().findEntitiesByDomainQuery( dq );
    assertEquals( " Unexpected number of Service Events present for Train Visit: " + inTvd.toString(),
        inExpectedCount,
        events.size() );
    LOGGER.debug( " Train Visit " + inTvd.toString() + " has " + inExpectedCount + " Service Events recorded .... as expected");
    // The note format is only checked when events are expected. With an expected count of zero,
    // the equality above already ensured the list is empty.
    if ( inExpectedCount > 0 ) {
      // verify the note format of each recorded event.
      events.stream().forEach( (e) -> assertNoteFieldHasCorrectFormat( e.getEventNote() ) );
    }
  }

  /**
   * Verify that the Rebalancing Service event has all the necessary info
   * @param inNote
   */
  protected void assertNoteFieldHasCorrectFormat( String inNote ) {
    // The note is split on "\n" only, so a "\r" before each break stays at the end of each field.
    // The startsWith checks below still pass, because they only test the start of a line.
    String[] fields = inNote.split("\n") ;
    // Five is the smallest valid note: Track Plan, Type, Unbalanced Status or User, Balanced
    // Status and Thread ID, one per line. This check also keeps fields[0] to fields[2] in range
    // below.
    assertTrue(" Service Event " + inNote + " does not have correct Notes Fields format", fields.length >= 5);
    // verify that all the configured fields are present in the event, confirming that the note is in the correct format.
    assertTrue(" Service Event " + inNote + " is missing Track Plan field " , fields[0].startsWith("Track Plan"));
    assertTrue(" Service Event " + inNote + " is missing Rebalance Type " , fields[1].startsWith("Type"));
    // the type value follows the ': ' separator
    String type = fields[1].substring( fields[1].indexOf( ':' ) + 2 );
    // 0 stands for Automatic and 1 for Manual; any other value gives -1 and fails the next
    // assertion. startsWith lets text follow the type word.
    int typeIndex = type.startsWith( "Automatic" ) ? 0 : (type.startsWith( "Manual" ) ? 1 : -1);
    assertTrue(" Service Event " + inNote + " has unknown Type ", (typeIndex >= 0));

    // Only Automatic and Manual can reach here, so the else branch always means a Manual event,
    // whose third line must name the user.
    if ( typeIndex == 0) {
      assertTrue(" Automatic event " + inNote + " is missing Unbalanced Status field " , fields[2].startsWith( "Unbalanced Status"));
    }  else {
      assertTrue(" Manual event " + inNote + " is missing User fields "  , fields[2].startsWith( "User"));
    }
    // other fields may precede the Balanced Status field.
    int i = 3;
    // The search starts at index 3, so Balanced Status can never be one of the first three lines.
    // Any number of extra lines may sit between the third line and Balanced Status.
    while ( (i < fields.length) && !fields[i].startsWith( "Balanced Status" ) ) {
      i++;
    }
    assertTrue( " Service event " + inNote + " is missing Balanced Status field " , (i < fields.length));

    // the Thread ID field is expected to be the last line of the note.
    while ( (i < fields.length) && !fields[i].startsWith( "Thread ID" ) ) {
      i++;
    }
    // This scan resumes where Balanced Status was found, so Thread ID must come after it and must
    // be the very last line. If no Thread ID line follows, i ends at fields.length and the check
    // fails. A Thread ID line placed before the last line also fails.
    assertTrue( " Service event " + inNote + " is missing Thread Name field " , (i == fields.length - 1));
  }

  /**
   *  Class static logger

   */
  private static final Logger LOGGER = Logger.getLogger( RgcWiSequenceSaTestSuite.class );

}
