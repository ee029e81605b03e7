/*
 * Exercises the scheduler's preposition planning against yard models defined in spreadsheets. Each
 * test reads a model with AscTestUtils.readImminentDispatchModel and writes it to the database,
 * which returns the block gkey that every later call is keyed on. The test may then adjust an
 * AscTestConfigurationProvider and either runs the scheduler or only reads the model back,
 * checking preposition and other move counts in the result model and in the database. Several
 * tests also dispatch with runCheDispatcher, drive the work assignment through the shared AscTasks
 * instance, and rerun the scheduler to see how ongoing, completed or stale prepositions are
 * treated. Direct entity access is wrapped in startHibernateWithAscUser/endHibernate pairs or in
 * yard sessions.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.ControlUtils;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscSchedulerUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscPrepositionTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.unit.IAscUnit;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.DateUtil;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.moves.WorkQueue;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.atoms.YardBlockPurposeEnum;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Each public no-argument method whose name starts with "test" is a separate case, and each builds
 * its own block from its own data file. The helpers that run the scheduler, read models and count
 * moves come from BaseAscPrepositionTestCase.
 */
public class AscidPrepositionSaTestSuite extends BaseAscPrepositionTestCase {
  /**
   * Passes the name supplied by the test runner unchanged to the base case.
   */
  public AscidPrepositionSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Raised after the base setup so the debug lines written by testWithRehandlesThenReverted
    // appear in the output. The level is set on this class's own logger only.
    LOGGER.setLevel(Level.DEBUG);
  }

  public void testDetectSingleMove() throws Exception {
    // a simple preposition test. unit should be detected for preposition
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
    // The single-move spreadsheet is the baseline for several tests below. With the default
    // configuration it yields one preposition, so any test using it and expecting zero differs
    // from this one only in the setting or unit attribute it changes.
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    // Runs with the default configuration, so the expected count of one reflects the standard
    // preposition settings.
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Checked before the model is read so that a failed solve is reported as a failure rather than
    // as a wrong preposition count.
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    // The helper receives both the result model and the block gkey, so the count is checked
    // against the block as well as the returned model.
    assertPrepositionCount(1, resultModel, blockGkey);
  }

  public void testDisablePreposition() throws Exception {
    // with preposition disabled no preposition should be planned
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    // The data file is the same as in testDetectSingleMove, so switching the enabled flag off is
    // the only reason the expected count drops from one to zero.
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setPrepositionEnabled(false);
    // The modified configuration is passed through an explicit solve context built for this block,
    // not through the runAscidScheduler(blockGkey, config) overload.
    AscSchedulerTestResults results = runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, testConfig));
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    assertPrepositionCount(0, resultModel, blockGkey);
  }

  public void testClosestTransferPoint() throws Exception {
    // simple case for preposition candidate, validation selection of correct transfer point
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testClosestTransferPoint.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    // Both bay thresholds are set to 1 so that neither limit rules the candidate out, which leaves
    // the choice of transfer point as the only thing under test.
    testConfig.setPrepositionEndBaysForDecking(1);
    testConfig.setPrepositionMinimumBaysForMove(1);
    IAscModel resultModel = runAscidScheduler(blockGkey, testConfig).getResultsModel();
    assertPrepositionCount(1, resultModel, blockGkey);
    // The first move of unit 04XY000001 is the planned preposition. Its end waypoint must start
    // below bay index 7, which places the unit at the transfer point nearer the low bay end.
    IAscMove transferMove = resultModel.findFirstMoveForUnit("04XY000001");
    assertTrue("unit was prepositioned into an unexpected location",
               transferMove.getEndWaypoint().getCoordinates().getFirstBayIndex() < 7);
  }


  public void testMinimumBayMoveRequirementRowHigh() throws Exception {
    // a preposition is only planned when its bay distance meets the configured minimum bays for move
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    // First run: with 5 decking end bays and a 38-bay minimum, one preposition is planned and it
    // spans at least 38 bays.
    testConfig.setPrepositionEndBaysForDecking(5);
    testConfig.setPrepositionMinimumBaysForMove(38);
    IAscModel resultModel = runAscidScheduler(blockGkey, testConfig).getOriginalModel();
    assertPrepositionCount(1, resultModel, blockGkey);
    IAscMove transferMove = resultModel.findFirstMoveForUnit("04XY000001");
    assertTrue("preposition move should cross more bays", getBayDiff(transferMove) >= 38);

    // Second run: raising the minimum to 39 while keeping 5 decking end bays removes the
    // preposition. This shows that the longest move available under these settings spans exactly
    // 38 bays.
    testConfig = getAscidConfigProvider();
    testConfig.setPrepositionEndBaysForDecking(5);
    testConfig.setPrepositionMinimumBaysForMove(39);
    resultModel = runAscidScheduler(blockGkey, testConfig).getOriginalModel();
    assertPrepositionCount(0, resultModel, blockGkey);

    // Third run: the minimum stays at 39 but the decking end bays drop from 5 to 4. That gives one
    // more bay of travel (38 to 39), so a preposition is planned again.
    testConfig = getAscidConfigProvider();
    testConfig.setPrepositionMinimumBaysForMove(39);
    testConfig.setPrepositionEndBaysForDecking(4);
    resultModel = runAscidScheduler(blockGkey, testConfig).getOriginalModel();
    assertPrepositionCount(1, resultModel, blockGkey);

    // Confirms that the preposition planned in the third run reaches the new 39-bay minimum.
    transferMove = resultModel.findFirstMoveForUnit("04XY000001");
    assertTrue("preposition move should cross more bays", getBayDiff(transferMove) >= 39);
  }

  public void testMinimumBayMoveRequirementRowLow() throws Exception {
    // Repeats the 38/39 bay boundary and the 5-to-4 decking change from the row-high test on a
    // different data file, so both layouts must show the same limits.
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testMinimumBayRequirementRowLow.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setPrepositionEndBaysForDecking(5);
    testConfig.setPrepositionMinimumBaysForMove(38);
    IAscModel resultModel = runAscidScheduler(blockGkey, testConfig).getOriginalModel();
    assertPrepositionCount(1, resultModel, blockGkey);
    IAscMove transferMove = resultModel.findFirstMoveForUnit("04XY000001");
    assertTrue("preposition move should cross more bays", getBayDiff(transferMove) >= 38);

    testConfig = getAscidConfigProvider();
    testConfig.setPrepositionEndBaysForDecking(5);
    testConfig.setPrepositionMinimumBaysForMove(39);
    // With 5 decking end bays a 39-bay minimum again leaves no qualifying move.
    resultModel = runAscidScheduler(blockGkey, testConfig).getOriginalModel();
    assertPrepositionCount(0, resultModel, blockGkey);


    testConfig = getAscidConfigProvider();
    testConfig.setPrepositionEndBaysForDecking(4);
    testConfig.setPrepositionMinimumBaysForMove(39);
    // Dropping to 4 decking end bays restores one preposition of at least 39 bays, as in the
    // row-high case.
    resultModel = runAscidScheduler(blockGkey, testConfig).getOriginalModel();
    assertPrepositionCount(1, resultModel, blockGkey);
    transferMove = resultModel.findFirstMoveForUnit("04XY000001");
    assertTrue("preposition move should cross more bays", getBayDiff(transferMove) >= 39);
  }

  public void testExistingPrepositionsArePreserved() throws Exception {
    // if prepositions already exist in the db they should not be displaced by the scheduler
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    // First run plans the preposition and stores it as an ASC move for the block.
    IAscModel resultModel1 = runAscidScheduler(blockGkey).getResultsModel();
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    // Second run on unchanged data must still find exactly one preposition in the database.
    IAscModel resultModel2 = runAscidScheduler(blockGkey).getResultsModel();
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    IAscMove move1 = resultModel1.findFirstMoveForUnit("04XY000001");
    IAscMove move2 = resultModel2.findFirstMoveForUnit("04XY000001");

    // Equal move gkeys show that the second run reused the stored move. Deleting it and creating a
    // new one would keep the count at one but change the gkey.
    assertEquals("move gkey for prepositions should be preserved", move1.getMoveGkey(), move2.getMoveGkey());
  }

  public void testDeleteStalePreposition() throws Exception {
    // an existing preposition that can no longer be scheduled should be deleted
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    // The first run with default settings stores one preposition.
    runAscidScheduler(blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    // A window of 30 to 40 minutes (1800 to 2400 seconds) admits no preposition for this data, as
    // testEarlyTimeWindow shows. The rerun must therefore remove the move it stored earlier rather
    // than only decline to plan a new one.
    testConfig.setPrepositionTimeFrameStart((int) TimeUnit.MINUTES.toSeconds(30));
    testConfig.setPrepositionTimeFrameEnd((int) TimeUnit.MINUTES.toSeconds(40));
    // The count is read from the run's original model and the block, so the stored move must be
    // gone and not merely absent from the new plan.
    IAscModel resultModel = runAscidScheduler(blockGkey, testConfig).getOriginalModel();
    assertPrepositionCount(0, resultModel, blockGkey);
  }


  public void testFailToDeck() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testFailToDeck.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setPrepositionMinimumBaysForMove(2);
    testConfig.setPrepositionEndBaysForDecking(1);
    // No scheduler run happens here. The model is only read back under the given configuration,
    // and that read must already show no preposition.
    IAscModel resultModel = readAscidModelFromDatabase(blockGkey, testConfig);
    assertPrepositionCount(0, resultModel, blockGkey);
  }

  public void testWithRehandles() throws Exception {
    // two rehandles moves prepositioning should still work
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testWithRehandles.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    // Four stored moves in total: two rehandles, one preposition and one other move (4 - 2 - 1 =
    // 1).
    assertAscMoveCountInDatabase(4, blockGkey);
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
    assertPrepositionCount(1, resultModel, blockGkey);
  }

/**
 * Deletes the work instruction of the unit's first move, runs the dispatcher and then reruns the scheduler,
 * logging which work assignments remain.
 */
  public void testWithRehandlesThenReverted() throws Exception {
    // two rehandles moves prepositioning should still work
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testWithRehandles.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
    assertPrepositionCount(1, resultModel, blockGkey);

    // Collects the gkeys of the ASC moves found before the deletion so that the final loop can
    // look the same moves up again after the rerun.
    ArrayList<Serializable> gkeyList = new ArrayList<Serializable>();
    for (IAscMove move : results.getResultsModel().getMoves()) {
      LOGGER.debug("Move: " + move.getNameKey() + "; WI gkey: " +
          move.getWiGkey() + " assigned ASC" + move.getAssignedWorker().getNameKey());
      // Each lookup opens its own session and closes it in finally, so a failing lookup does not
      // leave a session open for the next iteration.
      startHibernateWithAscUser();
      try {
        AscMove ascm = AscMove.get(move.getMoveGkey());
        // Moves in the result model may have no stored ASC move; those are skipped and not
        // recorded in gkeyList.
        if (ascm != null) {
          gkeyList.add(ascm.getAscmoveGkey());
          LOGGER.debug(" AscMove " + ascm.getAscmoveGkey() + "; related WI: " +
              ascm.getAscmoveRelatedWiGkey());

          WorkAssignment wa = ascm.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug("Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
          } else {
            LOGGER.debug("No WorkAssignment found");
          }
        }
      } finally {
        endHibernate();
      }
    }

    IAscUnit unit04XY000001 = results.getResultsModel().getUnits().findByNameKey("04XY000001");
    // Takes the first move of unit 04XY000001 from the result model; this is the move whose work
    // instruction is deleted below.
    IAscMove move2 = unit04XY000001.getMoves().get(0);
    assertNotNull(move2);
    startHibernateWithAscUser();

    try {
      Serializable relatedWiGkey = null;
      // Prefers the related work instruction gkey when the move carries it as a Long, and
      // otherwise falls back to the move's own WI gkey. Either way a gkey must be found before
      // hydrating.
      if (move2.containsOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY", Long.class)) {
        relatedWiGkey = (Serializable) move2.getOptionalProperty("RELATED_WORK_INSTRUCTION_GKEY");
      } else {
        relatedWiGkey = move2.getWiGkey();
      }
      assertNotNull(relatedWiGkey);
      WorkInstruction wi = WorkInstruction.hydrate(relatedWiGkey);
      assertNotNull("work instruction cannot be null", wi);
      LOGGER.debug("WI move stage: "+wi.getWiMoveStage() );
      // Deletes the work instruction inside the open session, so that the following dispatch runs
      // without it.
      ArgoUtils.carefulDelete(wi);
    } finally {
      endHibernate();
    }

    // Dispatching after the deletion is what the status check below observes.
    runCheDispatcher();
    //Get status of WA primary move of combination
    for (IAscMove move : results.getResultsModel().getMoves()) {
      LOGGER.debug("Move: " + move.getNameKey() + "; WI gkey: " +
          move.getWiGkey() + " assigned ASC" + move.getAssignedWorker().getNameKey());
      startHibernateWithAscUser();

      try {
        AscMove ascm = AscMove.get(move.getMoveGkey());
        if (ascm != null) {
          LOGGER.debug(" AscMove " + ascm.getAscmoveGkey() + "; related WI: " +
              ascm.getAscmoveRelatedWiGkey());

          WorkAssignment wa = ascm.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug("Found WorkAssignment; status: " + wa.getWorkassignmentStatusEnum());
          } else {
            LOGGER.debug("No WorkAssignment found");
          }
        }
      } finally {
        endHibernate();
      }
      // Checks move2's work assignment, not the loop's current move, so the same gkey is checked
      // on every iteration and must be PENDING_DISPATCH after the dispatch.
      assertWaStatusForAscMove(move2.getMoveGkey(), WaStatusEnum.PENDING_DISPATCH);
    }

    // Reruns the scheduler with the work instruction gone, then reports for each move collected
    // before the deletion whether it still has a work assignment.
    runAscidScheduler(blockGkey);
    startHibernateWithAscUser();
    try {
      for (Serializable asscmGkey : gkeyList) {
        AscMove ascm = AscMove.get(asscmGkey);
        // A move that can no longer be found is logged as deleted. A move found without a work
        // assignment produces no log line.
        if (ascm != null) {
          WorkAssignment wa = ascm.getAscmoveWorkAssignment();
          if (wa != null) {
            LOGGER.debug("WorkAssignment still exists: " + asscmGkey);
          }
        } else{
          LOGGER.debug("WorkAssignment " + asscmGkey + " deleted");
        }
      }

    } finally {
      endHibernate();
    }
  }

  public void testPrepositionAboveRehandles() throws Exception {
    // two rehandles moves and an intrastack move
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testPrepositionAboveRehandles.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    // The first move planned for 04XY000001 must be the preposition even though the unit sits
    // above the rehandled units.
    assertEquals("unexpected move purpose",
        WaMovePurposeEnum.PREPOSITION, resultModel.findFirstMoveForUnit("04XY000001").getMovePurpose());
    // Expected stored moves: two rehandles, one preposition and one intrastack move for the block.
    assertAscMoveCountInDatabase(2, WaMovePurposeEnum.REHANDLE, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }

  public void testNoPrepositionBecauseOnlyCraneCheRangeDoesNotIntersectsProvisionalDeckingRange() throws Exception {
    // there is only one crane, a preposition would be needed to deck it.
    // but it is not done because the deck range for the unit does not intersect with the che bounds
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testNoPrepositionBecauseOnlyCraneCheRangeDoesNotIntersectsProvisionalDeckingRange.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // The unit keeps a single INTRASTACK move. Neither a preposition nor a split intrastack is
    // stored, so the only crane must handle the move without a decking step.
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }


  public void testNoPrepositionTwoCranesNoValidIntersections() throws Exception {
    // there are two cranes, a preposition *IS POSSIBLE*.
    // but it is not done because the deck range for the unit does not intersect with the deck range for the transfer
    // part 2, no valid intersections
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testNoPrepositionTwoCranesNoValidIntersections.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // Same expected counts as the single-crane case. A second crane makes a preposition possible,
    // yet the data file leaves no valid intersection, so only the intrastack move is stored.
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }


  public void testMoveSplitAvoidedBecauseCraneCoveringOriginIntersectsProvisionalDeckingRange() throws Exception {
    // Since there are only 2 cranes, a preposition will be needed to deck the second crane (because it the deck range for the unit
    // intersects with the deck range for one transfer, this will be the origin crane)
    // so a split will not be needed

    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testMoveSplitAvoidedBecauseCraneCoveringOriginIntersectsProvisionalDeckingRange.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // Here the unit's decking range meets the transfer range of the crane covering the origin. A
    // preposition plus an intrastack move is stored, and no split.
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }


  public void testWhenTwoCraneCanAccessOriginUsesProvisionalDeckingRange() throws Exception {
    // there are two cranes, a preposition *IS POSSIBLE*.
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testWhenTwoCraneCanAccessOriginUsesProvisionalDeckingRange.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // When two cranes can reach the origin, no preposition or split is stored; only the intrastack
    // move remains.
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }


  public void testWhenTwoCraneCanAccessOriginUsesProvisionalDeckingRangeNoSplit() throws Exception {
    // two cranes, Split not possible because of provisionalDeckingRange constraint.
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testWhenTwoCraneCanAccessOriginUsesProvisionalDeckingRangeNoSplit.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // Compared with the previous test, this data file leaves no room for a split, so one
    // preposition is stored next to the intrastack move.
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }

  public void testOnlyOneCranesAccessOriginButNoIntersectionWithProvisionalDeckingRangIntersectionOfTwoChesUsedForDecking() throws Exception {
    // two cranes intersect for both cranes, side by side. Only One of the cranes can reach the original position
    // Perform preposition on crane that cannot reach original position
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testOnlyOneCranesAccessOriginButNoIntersectionWithProvisionalDeckingRangIntersectionOfTwoChesUsedForDecking.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // The preposition is expected for the crane that cannot reach the origin, with one intrastack
    // and no split.
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.SPLIT_INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
  }

  public void testPrepositionWithReefer() throws Exception {
    // reefer units cannot be prepositioned
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testWithReefer.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable modelGkey = writeModelToDatabase(inputModel);
    // Checks the test's precondition: the unit behind the stored work instruction must be a
    // reefer. If the data file changes, the assertion message says so instead of the later count
    // passing for the wrong reason.
    startHibernateWithAscUser();
    try {
      IAscMove preposition = inputModel.findFirstMoveForUnit("04XY000001");
      // The gkey was stored as an optional property when the model was written to the database,
      // and it links the model move to its work instruction entity.
      Serializable wiGkey = (Serializable) preposition.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
      WorkInstruction prepositionWi = WorkInstruction.hydrate(wiGkey);
      UnitFacilityVisit prepositionUfv = prepositionWi.getWiUfv();

      assertTrue("this test requires a reefer: " + prepositionUfv, AscSchedulerUtils
          .isReefer(prepositionUfv));

    } finally {
      endHibernate();
    }

    // No scheduler run: reading the model back must already exclude the reefer as a preposition
    // candidate.
    IAscModel resultModel = readAscidModelFromDatabase(modelGkey);
    assertPrepositionCount(0, resultModel, modelGkey);

  }

  public void testPrepositionWithHazmat() throws Exception {
    // hazardous units cannot be prepositioned
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable modelGkey = writeModelToDatabase(inputModel);
    startHibernateWithAscUser();
    try {
      IAscUnit prepositionUnit = inputModel.getUnits().findByNameKey("04XY000001");
      // The unit's facility visit is found by the gkey stored as an optional property when the
      // model was written, and then loaded directly through HibernateApi.
      Serializable ufvGkey = (Serializable) prepositionUnit.getOptionalProperty("NEW_UFV_GKEY_PROPERTY");
      UnitFacilityVisit prepositionUfv = (UnitFacilityVisit) HibernateApi.getInstance()
          .get(UnitFacilityVisit.class, ufvGkey);
      assertNotNull("Ufv does not exist", prepositionUfv);
      // Attaching the hazards inside the open session changes the stored unit before the model is
      // read back.
      ControlTestUtils.attachHazardsToUnit(prepositionUfv, "4.1", "1567");
    } finally {
      endHibernate();
    }

    IAscModel resultModel = readAscidModelFromDatabase(modelGkey);
    assertPrepositionCount(0, resultModel, modelGkey);
  }

  public void testPrepositionInsteadOfHousekeeping() throws Exception {
    // a preposition should be planned instead of housekeeping moves
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testPrepositionInsteadOfHousekeeping.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    IAscModel resultModel = runAscidScheduler(blockGkey).getResultsModel();
    assertPrepositionCount(1, resultModel, blockGkey);
    // Housekeeping moves are counted in the result model, while preposition and intrastack moves
    // are counted in the database. The total of 2 equals 1 preposition plus 1 intrastack, so
    // nothing else is stored.
    assertEquals("unexpected number of housekeeping moves", 0,
                 countMoves(resultModel, WaMovePurposeEnum.HOUSEKEEPING));
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.INTRASTACK, blockGkey);
    assertAscMoveCountInDatabase(2, blockGkey);
  }

  public void testUnitNotSuitableForRacks() throws Exception {
    // units that are not rack suitable cannot be prepositioned
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testUnitNotSuitableForRacks.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable modelGkey = writeModelToDatabase(inputModel);
    startHibernateWithAscUser();
    try {
      IAscMove preposition = inputModel.findFirstMoveForUnit("04XY000001");
      Serializable wiGkey = (Serializable) preposition.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");
      WorkInstruction prepositionWi = WorkInstruction.hydrate(wiGkey);
      UnitFacilityVisit prepositionUfv = prepositionWi.getWiUfv();

      // Checks the precondition that the unit is not rack suitable; the second argument is passed
      // as null.
      assertFalse("this test requires a unit that is not rack suitable", getUnitManager()
          .isUnitRackSuitable(prepositionUfv, null));

    } finally {
      endHibernate();
    }

    IAscModel resultModel = readAscidModelFromDatabase(modelGkey);
    assertPrepositionCount(0, resultModel, modelGkey);
  }

  public void testNoTransferPointsWithAllowedMoveKind() throws Exception {
    // without a transfer point allowing the move kind, no preposition can be planned
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testNoTransferPointsWithAllowedMoveKind.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    // Only reads the model back; without a transfer point that allows the move kind, no candidate
    // exists to plan.
    IAscModel resultModel = readAscidModelFromDatabase(blockGkey);
    assertPrepositionCount(0, resultModel, blockGkey);
  }


  public void testEarlyTimeWindow() throws Exception {
    // no possible preposition moves can be made within the configured time frame
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    // The window runs from 30 to 40 minutes (1800 to 2400 seconds). The default settings yield one
    // preposition for this data, so the narrowed window alone produces the zero.
    testConfig.setPrepositionTimeFrameStart((int) TimeUnit.MINUTES.toSeconds(30));
    testConfig.setPrepositionTimeFrameEnd((int) TimeUnit.MINUTES.toSeconds(40));
    AscSchedulerTestResults results = runAscidScheduler(blockGkey, testConfig);
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    assertPrepositionCount(0, resultModel, blockGkey);
  }

  public void testLateTimeWindow() throws Exception {
    // no possible preposition moves can be made within the configured time frame
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    // Same data and check as testEarlyTimeWindow, with the window moved to 60 to 70 minutes (3600
    // to 4200 seconds); it must also exclude the unit.
    testConfig.setPrepositionTimeFrameStart((int) TimeUnit.MINUTES.toSeconds(60));
    testConfig.setPrepositionTimeFrameEnd((int) TimeUnit.MINUTES.toSeconds(70));
    AscSchedulerTestResults results = runAscidScheduler(blockGkey, testConfig);
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    assertPrepositionCount(0, resultModel, blockGkey);
  }

  public void testMultiplePrepositions() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testMultiplePrepositions.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    // Removes the block's allocation ranges in a yard session before scheduling.
    startHibernateAtYard1111();
    YardTestUtils.removeAllAllocationRangesForBlock(blockGkey);
    endHibernate();
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setPrepositionMinimumBaysForMove(5);
    // With at most 5 opportunistic moves, 5 moves are stored, of which 4 are prepositions; the
    // remaining one is not a preposition.
    testConfig.setMaximumOpportunisticMoveCount(5);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey, testConfig);
    results.assertSuccess();
    assertAscMoveCountInDatabase(5, blockGkey);
    assertPrepositionCount(4, results.getResultsModel(), blockGkey);
  }

  public void testMaxIncludedPrepositions() throws Exception {
    // do not add prepositions when limit is set to zero
    // prepositions should always be scheduled with imminent dispatch moves, set some numeric value > 0 when configuring this test
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testMultiplePrepositions.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    // A limit of 0 must add no preposition; the model is only read back, without a scheduler run.
    testConfig.setMaximumOpportunisticMoveCount(0);
    testConfig.setPrepositionMinimumBaysForMove(5);
    IAscModel resultModel = readAscidModelFromDatabase(blockGkey, testConfig);
    assertPrepositionCount(0, resultModel, blockGkey);

    // same as above
    testConfig = getAscidConfigProvider();
    // A limit of 1 read back the same way also shows no preposition.
    testConfig.setMaximumOpportunisticMoveCount(1);
    testConfig.setPrepositionMinimumBaysForMove(5);
    resultModel = readAscidModelFromDatabase(blockGkey, testConfig);
    assertPrepositionCount(0, resultModel, blockGkey);

    testConfig = getAscidConfigProvider();
    // Raising the limit to 15 and running the scheduler gives 10 prepositions and 11 stored moves,
    // compared with 4 and 5 when testPrepositionSortOrder allows 5.
    testConfig.setMaximumOpportunisticMoveCount(15);
    testConfig.setPrepositionMinimumBaysForMove(5);
    resultModel = runAscidScheduler(blockGkey, testConfig).getResultsModel();
    assertPrepositionCount(10, resultModel, blockGkey);
    assertAscMoveCountInDatabase(11, blockGkey);
  }

  public void testPrepositionSortOrder() throws Exception {
    // verify only 4 spots are selected, and the expected spots are selected
    // choose the spots are closest to active dispatch moves
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testMultiplePrepositions.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscTestConfigurationProvider testConfig = getAscidConfigProvider();
    testConfig.setMaximumOpportunisticMoveCount(5);
    testConfig.setPrepositionMinimumBaysForMove(5);
    // Same data and limits as testMaxIncludedPrepositions but with the scheduler run, giving 4
    // prepositions.
    IAscModel resultModel = runAscidScheduler(blockGkey, testConfig).getResultsModel();
    assertPrepositionCount(4, resultModel, blockGkey);
    // The selection is checked only by finding each of the four expected units in the result
    // model's units.
    assertNotNull("must select prepositions with the closest wi estimated move time",
                  resultModel.getUnits().findByNameKey("04XY000001"));
    assertNotNull("must select prepositions with the closest wi estimated move time",
                  resultModel.getUnits().findByNameKey("04XY000010"));
    assertNotNull("must select prepositions with the closest wi estimated move time",
                  resultModel.getUnits().findByNameKey("04XY000009"));
    assertNotNull("must select prepositions with the closest wi estimated move time",
                  resultModel.getUnits().findByNameKey("04XY000002"));
  }

  public void testPrepositionOngoingMoveAfterDispatch() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testPrepositionOngoingMoveAfterDispatch.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    IAscMove move = resultModel.findFirstMoveForUnit("04XY000001");
    // Sequence 1 on an assigned move makes it the first job its crane will dispatch, which the
    // dispatcher run below relies on.
    assertTrue("move should be next in line to dispatch",
               move.isAssigned() && move.getAssignedSequence() == 1);
    Serializable moveGkey = move.getMoveGkey();
    // Dispatches the planned moves; the move is then inspected through its stored work assignment.
    runCheDispatcher();
    startHibernateWithAscUser();
    try {
      AscMove prepositionMove = AscMove.get(moveGkey);
      assertNotNull("cannot find asc move: " + moveGkey, prepositionMove);
      WorkAssignment wa = prepositionMove.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + prepositionMove, wa);
      assertEquals("unexpected move purpose after dispatch",
                   WaMovePurposeEnum.PREPOSITION, wa.getWorkassignmentMovePurposeEnum());
      // The purpose stays PREPOSITION through dispatch, and every associated work instruction must
      // sit in the background work queue.
      assertEquals("move was not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
      List<WorkInstruction> associatedWis = WorkInstruction.findAssociatedWorkInstruction(wa.getWorkassignmentGkey());
      for (WorkInstruction wi : associatedWis) {
        String wqName = wi.getWiWorkQueue().getWqName();
        assertEquals("expecting preposition queue " + WorkQueue.getBackgroundWqName(),
                     WorkQueue.getBackgroundWqName(), wqName);
      }
      // Signals that the crane is moving to lift the container, so the move counts as started when
      // the scheduler reads the block again.
      _ascTasks.processAscMovingToLiftContainer(wa, new Date());
    } finally {
      endHibernate();
    }

    // Rerun after the lift event: the block holds only the ongoing move, so no scheduling is
    // required. The original model must show it in progress, still as a preposition, and as the
    // only stored move.
    AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
    assertFalse("only ongoing moves were detected, scheduler should not run", results2.isSchedulingRequired());
    IAscModel reloadedModel = results2.getOriginalModel();
    IAscMove ongoingMove = reloadedModel.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be ongoing", ongoingMove.isMoveInProgress());
    assertEquals("move type for ongoing move should be PREPOSITION", WaMovePurposeEnum.PREPOSITION,
                 ongoingMove.getMovePurpose());
    assertPrepositionCount(1, reloadedModel, blockGkey);
    assertAscMoveCountInDatabase(1, blockGkey);
  }

  public void testPrepositionDispatchBeforeAccept() throws Exception {
    String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testPrepositionOngoingMoveAfterDispatch.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    results.assertSuccess();
    // Unlike the previous test, the dispatch is not followed by a lift event.
    runCheDispatcher();
    Serializable moveGkey = results.getResultsModel().findFirstMoveForUnit("04XY000001").getMoveGkey();
    // The status after dispatch is the same UNKNOWN checked in
    // testPrepositionOngoingMoveAfterDispatch.
    assertWaStatusForAscMove(moveGkey, WaStatusEnum.UNKNOWN);
    AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
    results2.assertSuccess();
    // Dispatch alone is enough for the rerun to treat the preposition as ongoing and skip
    // scheduling.
    assertFalse("only ongoing moves were detected, scheduler should not run", results2.isSchedulingRequired());
    IAscModel originalModel = results2.getOriginalModel();
    IAscMove move2 = originalModel.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be ongoing", move2.isMoveInProgress());
    assertEquals("unexpected move purpose", WaMovePurposeEnum.PREPOSITION, move2.getMovePurpose());
    assertPrepositionCount(1, originalModel, blockGkey);
  }

  public void testPrepositionCompleteShouldNotReplannedToOtherTz() throws Exception {
    String filePath =
        "testdata/ascdata/grandmodel/AscgmPrepositionSaTestSuite.testPrepositionCompleteShouldNotReplannedToOtherTz.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    // The base class helpers are called through super explicitly; the solve context uses the
    // default Ascid configuration.
    AscSchedulerTestResults results = super.runAscidSchedulerWithSolveContext(
        createSolveContext(blockGkey, super.getAscidConfigProvider()));
    results.assertSuccess();
    IAscModel resultModel = results.getResultsModel();
    IAscMove move = resultModel.findFirstMoveForUnit("04XY000001");
    assertTrue("move should be next in line to dispatch",
               move.isAssigned() && move.getAssignedSequence() == 1);
    Serializable moveGkey = move.getMoveGkey();
    runCheDispatcher();
    startHibernateWithAscUser();
    try {
      AscMove prepositionMove = AscMove.get(moveGkey);
      assertNotNull("cannot find asc move: " + moveGkey, prepositionMove);
      WorkAssignment wa = prepositionMove.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + prepositionMove, wa);
      assertEquals("unexpected move purpose after dispatch",
                   WaMovePurposeEnum.PREPOSITION, wa.getWorkassignmentMovePurposeEnum());
      assertEquals("move was not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());
      // Drives the full lifecycle on the dispatched assignment: moving to lift, container landed
      // and order completed. The landed and completed events share one timestamp, and null is
      // passed as the landed call's second argument.
      _ascTasks.processAscMovingToLiftContainer(wa, new Date());
      Date completeTime = Calendar.getInstance().getTime();
      _ascTasks.processAscContainerLanded(wa, null, completeTime);
      _ascTasks.processAscOrderCompleted(wa, completeTime);
      // The assignment is hydrated again by primary key so that the status checked is the one
      // after the completion events, not the state held by the earlier reference.
      WorkAssignment thisWa = WorkAssignment.hydrate(wa.getPrimaryKey());
      assertEquals("move was not complete", WaStatusEnum.COMPLETED, thisWa.getWorkassignmentStatusEnum());

    } finally {
      endHibernate();
    }

    // After completion the rerun needs no scheduling, and neither the model nor the database may
    // hold a preposition. The completed move must not be planned again to another transfer zone.
    AscSchedulerTestResults results2 = runAscidScheduler(blockGkey);
    assertFalse("Scheduler should not run.", results2.isSchedulingRequired());
    IAscModel reloadedModel = results2.getOriginalModel();
    int prepositionCount = countPrepositions(reloadedModel);
    assertEquals("unexpected number of prepositions", 0, prepositionCount);
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.PREPOSITION, blockGkey);
  }

  public void testPrepositionShouldBePlannedForDirectTransferZone() throws Exception {
    String filePath =
        "testdata/ascdata/grandmodel/AscgmPrepositionSaTestSuite.testPrepositionShouldBePlannedForDirectTransferZone.xlsx";
    IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
    Serializable blockGkey = writeModelToDatabase(inputModel);
    AscSchedulerTestResults results = runAscidScheduler(blockGkey);
    // Scheduling is required here, yet the preposition read from the original model and the single
    // stored move show that it was planned before this run.
    assertTrue("Scheduler should run as there should be one transfer out move too. ",
               results.isSchedulingRequired());
    IAscModel originalModel = results.getOriginalModel();
    assertEquals("unexpected number of prepositions", 1, countPrepositions(originalModel));
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(1, blockGkey);
    List<IAscMove> unitMoves = originalModel.getUnits().findByNameKey("04XY000001").getMoves();
    // Guava's Iterables.find throws when no move matches, so a missing preposition fails the test
    // at this line.
    IAscMove preposition = Iterables.find(unitMoves, IAscMove.PREPOSITION_PREDICATE);
    int prepositionBayIndex = preposition.getEndWaypoint().getCoordinates().getBayIndex();
    // A bay index below 38 places the preposition near the direct interchange transfer point.
    assertTrue("Preposition should be planned near by direct interchange transfer point", prepositionBayIndex < 38);
  }


    public void testPrepositionUnderInitiatedTransferOut() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscidPrepositionSaTestSuite.testPrepositionUnderInitiatedTransferOut.xlsx";
        IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(inputModel);
        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        // Prepositions are enabled explicitly, with a 5-bay minimum and 2 decking end bays, before
        // the run.
        configProvider.setPrepositionEnabled(true);
        configProvider.setPrepositionMinimumBaysForMove(5);
        configProvider.setPrepositionEndBaysForDecking(2);
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);
        results.assertSuccess();
        assertTrue("scheduler should have run", results.isSchedulingRequired());
        IAscModel resultModel = results.getResultsModel();
        // The two moves in the result model are the transfer out stored for the block and one
        // preposition.
        assertEquals("unexpected number of moves", 2, resultModel.getMoves().size());
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertPrepositionCount(1, resultModel, blockGkey);
    }

    /*
     * Make sure preposition moves doesn't include FDEC containers from future
     * time window and doesn't actually execute the preposition as it will be out of its time window
     * range.
     */
    public void testPrepositionToExcludePlansToFdec() throws Exception {
        //GIVEN
        String filePath = "testdata/ascdata/id/singleTestCases/AscPrepositionSaTestSuite.testSingleMove.xlsx";
        IAscModel inputModel = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(inputModel);

        IAscMove prepositionMove = inputModel.findFirstMoveForUnit("04XY000001");
        assertNotNull("An AscMove should exist for unit ", prepositionMove);

        Serializable wiGkey = (Serializable) prepositionMove.getOptionalProperty("NEW_WORK_INSTRUCTION_GKEY_PROPERTY");

        // Ensures a logical FDEC block exists in a yard session; throwIfError rethrows any failure
        // from the runnable.
        sessionForYard1111().invokeRunnable(
                () -> YardTestUtils.findOrCreateLogicalBlock("FDEC", YardBlockPurposeEnum.FDEC))
                            .throwIfError();

        // Moves the unit's work instruction to the FDEC logical block position and sets its
        // estimated move time one hour ahead. Both changes are made before the scheduler runs, so
        // it reads the updated instruction.
        sessionForYard1111().invokeRunnable(() -> {
            WorkInstruction wi = WorkInstruction.hydrate(wiGkey);
            assertNotNull(wi);

            LocPosition fdecPos = ControlUtils.getLocPosForLogicalBlock(YardBlockPurposeEnum.FDEC);
            wi.updateWiPosition(fdecPos);
            wi.setEstimatedMoveTime(DateUtil.getDateSecondsFromNow(TimeUnit.HOURS.toSeconds(1)));
        }).throwIfError();

        AscTestConfigurationProvider configProvider = getAscidConfigProvider();
        configProvider.setPrepositionEnabled(true);
        configProvider.setPrepositionMinimumBaysForMove(5);
        configProvider.setPrepositionEndBaysForDecking(2);

        //WHEN
        AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider).assertSuccess();
        assertTrue("scheduler should have run", results.isSchedulingRequired());
        // The candidate move is looked up by the work instruction gkey, cast to Long. It must lack
        // the eligibility flag, which shows that the scheduler excluded it before planning rather
        // than planning and dropping it.
        ICandidateMove candidateMove = results.getCandidateMoveForWi((Long) wiGkey);
        assertFalse(candidateMove.containsOptionalProperty("ELIGIBLE_PREPOSITION_MOVE_FLAG", Boolean.class));
        IAscModel resultModel = results.getResultsModel();
        //THEN
        assertPrepositionCount(0, resultModel, blockGkey);
    }

  /**
   * Shared by the dispatch tests to raise lift, landing and completion events on work assignments;
   * each call is made inside an open session.
   */
  private final AscTasks _ascTasks = new AscTasks();

  /**
   * Writes the debug trail of testWithRehandlesThenReverted; its level is raised in setUp.
   */
  private static final Logger LOGGER = Logger.getLogger(AscidPrepositionSaTestSuite.class);
}
