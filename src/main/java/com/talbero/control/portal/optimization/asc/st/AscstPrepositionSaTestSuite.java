/*
 * Tests how ASCST handles preposition moves that ASCGM planned and promoted. Tests write a
 * spreadsheet model to the database, run ASCGM, and then mark every non-preposition AscMove
 * unpromoted so only the preposition stays promoted. ASCST is then run, usually twice, and the
 * results model and database counts are checked; a final ASCGM run confirms the block returns to
 * its full plan. A preposition that is dispatched and completed must not be planned again. Every
 * database access is bracketed by startHibernateWithAscUser and endHibernate, with endHibernate in
 * a finally block.
 */
package com.talbero.control.portal.optimization.asc.st;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WaStatusEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.taskhandlers.asc.AscTasks;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscPrepositionTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class AscstPrepositionSaTestSuite extends BaseAscPrepositionTestCase {

  public AscstPrepositionSaTestSuite(final String inS) {
    super(inS);
  }

  public void testPromotedPreposition() throws Exception {
    final String filePath = "testdata/ascdata/shortterm/AscstPrepositionSaTestSuite.testPromotedPreposition.xlsx";
    final IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);
    assertAscMoveCountInDatabase(0, blockGkey);

    //First Run as ASCGM
    final AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
    results.assertSuccess();
    assertTrue("scheduler should have run", results.isSchedulingRequired());
    final IAscModel resultsModel = results.getResultsModel();

    //run our test
    assertEquals("unexpected number of moves", 2, resultsModel.getMoves().size());
    assertEquals("unexpected number of prepositions", 1, countMoves(resultsModel, IAscMove.PREPOSITION_PREDICATE));
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(2, blockGkey);

    // This leaves only the preposition promoted before ASCST runs.
    unpromoteMovesThatAreNotPrepositions(blockGkey);

    //Then Run as ASCST 2 times
    for (int i = 0; i < 2; i++) {
      final AscSchedulerTestResults results1 = runAscstScheduler(blockGkey);
      results1.assertSuccess();
      assertTrue("scheduler should have run", results1.isSchedulingRequired());
      final IAscModel resultsModel1 = results1.getResultsModel();

      //run our test
      assertEquals("unexpected number of moves", 1, resultsModel1.getMoves().size());
      assertEquals("unexpected number of prepositions", 1, countMoves(resultsModel1, IAscMove.PREPOSITION_PREDICATE));
      assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
      assertAscMoveCountInDatabase(2, blockGkey);
    }

    //Then Run as ASCGM
    final AscSchedulerTestResults results1 = runAscgmScheduler(blockGkey);
    results1.assertSuccess();
    assertTrue("scheduler should have run", results1.isSchedulingRequired());
    final IAscModel resultsModel1 = results1.getResultsModel();

    //run our test
    assertEquals("unexpected number of moves", 2, resultsModel1.getMoves().size());
    assertEquals("unexpected number of prepositions", 1, countMoves(resultsModel1, IAscMove.PREPOSITION_PREDICATE));
    assertAscMoveCountInDatabase(1, WaMovePurposeEnum.PREPOSITION, blockGkey);
    assertAscMoveCountInDatabase(2, blockGkey);
  }

  /**
   * Without an ASCGM run there is no promoted preposition, and ASCST must report that no
   * scheduling is needed.
   */
  public void testDoNotDetectUnscheduledPreposition() throws Exception {
    final String filePath = "testdata/ascdata/shortterm/AscstPrepositionSaTestSuite.testPromotedPreposition.xlsx";
    final IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);

    //Then Run as ASCST
    final AscSchedulerTestResults results = runAscstScheduler(blockGkey);
    results.assertSuccess();

    assertFalse("scheduler should not have run", results.isSchedulingRequired());
  }

  public void testAscMoveIsReused() throws Exception {
    final String filePath = "testdata/ascdata/shortterm/AscstPrepositionSaTestSuite.testPromotedPreposition.xlsx";
    final IAscModel excelModel = AscTestUtils.readGrandModel(filePath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);

    runAscgmScheduler(blockGkey);
    unpromoteMovesThatAreNotPrepositions(blockGkey);


    Serializable ascMoveGkey;
    // The gkey of the first preposition AscMove is read inside its own session so it can be
    // compared after later runs open and close theirs.
    startHibernateWithAscUser();
    try {
      final AscMove ascMove = findAscMovesInDatabase(blockGkey, WaMovePurposeEnum.PREPOSITION).get(0);
      ascMoveGkey = ascMove.getAscmoveGkey();
    } finally {
      endHibernate();
    }

    //Then Run as ASCST
    for (int i = 0; i < 2; i++) {
      final AscSchedulerTestResults results = runAscstScheduler(blockGkey);
      results.assertSuccess();
      assertTrue("scheduler should have run", results.isSchedulingRequired());
      final IAscModel model = results.getResultsModel();

      // getOnlyElement throws unless the model holds exactly one move, so this also checks that
      // ASCST adds no extra move.
      final IAscMove move = Iterables.getOnlyElement(model.getMoves());
      assertEquals("unexpected AscMove: we should not create new preposition moves", ascMoveGkey, move.getMoveGkey());
    }

    //Then Run as ASCGM
    final AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
    results.assertSuccess();
    assertTrue("scheduler should have run", results.isSchedulingRequired());
    final IAscModel model = results.getResultsModel();

    // Iterables.find throws if no preposition exists; its gkey must equal the captured one, so
    // ASCGM reuses the row rather than creating a new one.
    final IAscMove preposition = Iterables.find(model.getMoves(), IAscMove.PREPOSITION_PREDICATE);
    assertEquals("unexpected AscMove gkey: we should not create new preposition moves", ascMoveGkey, preposition.getMoveGkey());
  }

  /**
   * Clears the promoted flag on every AscMove of the block whose purpose is not PREPOSITION,
   * working on entities loaded in a session that endHibernate closes even if the lookup throws.
   */
  protected void unpromoteMovesThatAreNotPrepositions(Serializable inBlockGkey) {
    startHibernateWithAscUser();
    try {
      for (AscMove m : getAscMoveManager().findMoves(inBlockGkey)) {
        if (!WaMovePurposeEnum.PREPOSITION.equals(m.getAscmovePurpose())) {
          m.setAscmovePromoted(Boolean.FALSE);
        }
      }

    } finally {
      endHibernate();
    }
  }

  /**
   * If we keep dispatching until the preposition work instruction goes to AREA then it should not repositioned
   * to elsewhere.
   */
  public void testPrepositionCompleteShouldNotReplannedToOtherTz() throws Exception {
    final String filePath = "testdata/ascdata/grandmodel/AscgmPrepositionSaTestSuite.testPrepositionCompleteShouldNotReplannedToOtherTz.xlsx";
    final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
    final Serializable blockGkey = writeModelToDatabase(excelModel);

    // This run goes through the inherited ascid scheduler with the ascid configuration, since this
    // class does not override those hooks; only the final run below uses ASCST.
    final AscSchedulerTestResults results = super.runAscidSchedulerWithSolveContext(createSolveContext(blockGkey, super.getAscidConfigProvider()));
    results.assertSuccess();
    final IAscModel resultsModel = results.getResultsModel();

    //ensure that the move is next in line to dispatch
    final IAscMove move = resultsModel.findFirstMoveForUnit("04XY000001");
    // The move must be assigned and first in sequence so the dispatcher run picks it up.
    assertTrue("move should be next in line to dispatch", move.isAssigned() && move.getAssignedSequence() == 1);
    final Serializable moveGkey = move.getMoveGkey();

    //now run the CheDispatcher periodic job
    runCheDispatcher();

    //and start dispatching the ASC MOVE in the database

    startHibernateWithAscUser();
    try {
      final AscMove moveEntity = AscMove.get(moveGkey);
      assertNotNull("cannot find asc move: " + moveGkey, moveEntity);
      final WorkAssignment wa = moveEntity.getAscmoveWorkAssignment();
      assertNotNull("cannot find work assignment on move entity: " + moveEntity, wa);

      //now assert that the move is dispatched before completing it

      assertEquals("unexpected move purpose after dispatch", WaMovePurposeEnum.PREPOSITION, wa.getWorkassignmentMovePurposeEnum());

      // After runCheDispatcher the work assignment keeps its PREPOSITION purpose, and its status
      // is expected to be UNKNOWN before the lift and landing events are applied.
      assertEquals("move was not dispatched", WaStatusEnum.UNKNOWN, wa.getWorkassignmentStatusEnum());

      // The lift event and then the landing event are applied in that order; the assignment is
      // reloaded by primary key to check it reached COMPLETED.
      new AscTasks().processAscMovingToLiftContainer(wa, new Date());

      Date setTime = Calendar.getInstance().getTime();
      new AscTasks().processAscContainerLanded(wa, null, setTime);

      final WorkAssignment dbWa = WorkAssignment.hydrate(wa.getPrimaryKey());
      assertEquals("move was not complete", WaStatusEnum.COMPLETED, dbWa.getWorkassignmentStatusEnum());

    } finally {
      endHibernate();
    }

    //now plan again and make sure that preposition has not been plan to an alternative tz
    final AscSchedulerTestResults results1 = runAscstScheduler(blockGkey);
    assertFalse("Scheduler should not run.", results1.isSchedulingRequired());
    final IAscModel model = results1.getOriginalModel();

    assertEquals("unexpected number of prepositions", 0, countPrepositions(model));
    assertAscMoveCountInDatabase(0, WaMovePurposeEnum.PREPOSITION, blockGkey);
  }

  public void testMoreTestsRequired() {
    fail("more tests required");
  }
}
