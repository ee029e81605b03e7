/*
 * Integration tests for how rehandle moves come out when the ASCGM scheduler runs, alone or after
 * another scheduler. Each test reads a spreadsheet model, writes it to the database to get a block
 * key, then runs one or two schedulers against that block. It checks move counts, purposes,
 * sequences and waypoints in the returned models and in the database. Runs made one after another
 * share state only through the moves persisted for that block, so a later run starts from what the
 * earlier one wrote.
 */
package com.talbero.control.portal.optimization.asc.gm;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.bucket.BucketAssignment;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class AscgmRehandleSaTestSuite extends BaseAscDataTestCase {



    /**
     * Forwards the test name unchanged to BaseAscDataTestCase.
     */
    public AscgmRehandleSaTestSuite(String name) {
        super(name);
    }



    public void testImminentRehandleAlreadyScheduled() throws Exception {
        //There is one imminent rehandle, it has already been scheduled.

        String filepath = "testdata/ascdata/id/singleTestCases/AscRehandleSaTestSuite.test1.xlsx";
        // The spreadsheet is the whole starting state; the test's expected counts depend on its
        // contents.
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        // The returned key identifies the persisted block, and every scheduler run and database
        // assertion below is scoped to it.
        Serializable blockGkey = writeModelToDatabase(excelModel);


        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        // The total of 2 equals 1 rehandle plus 1 transfer out, so no move of any other purpose
        // exists after the first run.
        assertAscMoveCountInDatabase(2, blockGkey);


        // The second run reads back the moves the first run persisted for the same block.
        results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        // The flag is false here, so the checks below read the original model rather than a
        // results model.
        assertFalse("scheduler should not run", results.isSchedulingRequired());
        IAscModel inputModel = results.getOriginalModel();
        assertEquals("unexpected number of moves",           2, inputModel.getMoves().size());
        assertEquals("unexpected number of rehandles",       1, countMoves(inputModel, WaMovePurposeEnum.REHANDLE));
        assertEquals("unexpected number of transfer out",    1, countMoves(inputModel, WaMovePurposeEnum.TRANSFER_OUT));
        // Database counts identical to those before the second run show it neither added nor
        // removed moves.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(2, blockGkey);

    }





    /**
     * Unlike the imminent case, the existing rehandle here is created by runAscstScheduler rather
     * than runAscidScheduler.
     */
    public void testIdRehandleAlreadyScheduledWithNewCandidateMove() throws Exception {
        //There is one id rehandle. It has already been scheduled.
        //In the background, a new move is proposed.

        String filepath = "testdata/ascdata/grandmodel/AscgmRehandleSaTestSuite.testIdRehandleAlreadyScheduledWithNewCandidateMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);


        AscSchedulerTestResults results = runAscstScheduler(blockGkey);
        results.assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(2, blockGkey);


        results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        // Despite its name, this variable holds the results model of the ASCGM run, not its input.
        IAscModel inputModel = results.getResultsModel();
        // 3 moves = 1 rehandle + 2 transfer out: the extra move is a second TRANSFER_OUT, while
        // the rehandle count stays at 1, so the scheduled rehandle is not duplicated.
        assertEquals("unexpected number of moves",           3, inputModel.getMoves().size());
        assertEquals("unexpected number of rehandles",       1, countMoves(inputModel, WaMovePurposeEnum.REHANDLE));
        assertEquals("unexpected number of transfer out",    2, countMoves(inputModel, WaMovePurposeEnum.TRANSFER_OUT));

        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(3, blockGkey);

    }








    public void testIdRehandleAlreadyScheduledOverNewCandidateMove() throws Exception {
        //There is one id rehandle. It has already been scheduled.
        //In the background, a new move is proposed. The rehandle should end up in a different stack.

        String filepath = "testdata/ascdata/grandmodel/AscgmRehandleSaTestSuite.testIdRehandleAlreadyScheduledOverNewCandidateMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // These checks run before any scheduler, so they confirm the spreadsheet itself already
        // holds 2 moves, one of them a rehandle.
        assertAscMoveCountInDatabase(2, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        // Stays null until the first run's move for unit 01XY000001 is found; the final comparison
        // needs it set.
        IAscWaypoint oldEndPoint = null;

        // ---- schedule ----
        AscSchedulerTestResults results = runAscstScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of rehandles",       1, countMoves(resultsModel, WaMovePurposeEnum.REHANDLE));
        IAscMove move = resultsModel.findFirstMoveForUnit("01XY000001");
        // The null check must come before getEndWaypoint, which would otherwise fail with a
        // NullPointerException.
        assertNotNull("There should be a move for unit 01XY000001. ", move);
        oldEndPoint = move.getEndWaypoint();


        // ---- Now add a new candidate move: ---------

        results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        // The rehandle count stays 1 after the second run, so the stack change below comes from
        // rescheduling the same rehandle rather than adding another.
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        IAscModel resultsModel2 = results.getResultsModel();
        IAscMove move2 = resultsModel2.findFirstMoveForUnit("01XY000001");
        assertNotNull("There should be a move for unit 01XY000001. ", move2);
        IAscWaypoint newEndPoint = move2.getEndWaypoint();
        // isSameStack compares only stacks, so the test passes on any other stack, whatever the
        // exact waypoint.
        assertFalse("The rehandle should now be scheduled with a different stack for unit 01XY000001. ",
                newEndPoint.isSameStack(oldEndPoint));

    }









    public void testImminentRehandleWithCandidateMove() throws Exception {
        //There is one id rehandle and one STM move.

        String filepath = "testdata/ascdata/grandmodel/AscgmRehandleSaTestSuite.testImminentRehandleWithCandidateMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);


        AscSchedulerTestResults results = runAscidScheduler(blockGkey);
        results.assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(2, blockGkey);


        results = runAscgmScheduler(blockGkey);
        // The flag is checked before assertSuccess, so a run that skips scheduling fails on this
        // message first.
        assertTrue("scheduler should run", results.isSchedulingRequired());
        results.assertSuccess();


        IAscModel inputModel = results.getOriginalModel();
        // Sequence 1 is checked in both the original and the results model, so the rehandle for
        // 01XY000002 comes first both before and after the ASCGM run.
        assertEquals("unexpected move sequence, rehandle comes first", 1,
                inputModel.findFirstMoveForUnit("01XY000002").getAssignedSequence());
        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected move sequence, rehandle comes first", 1,
                resultsModel.findFirstMoveForUnit("01XY000002").getAssignedSequence());
        // 3 moves = 1 rehandle + 2 transfer out, matching the database totals checked next.
        assertEquals("unexpected number of moves",           3, resultsModel.getMoves().size());
        assertEquals("unexpected number of rehandles",       1, countMoves(resultsModel, WaMovePurposeEnum.REHANDLE));
        assertEquals("unexpected number of transfer out",    2, countMoves(resultsModel, WaMovePurposeEnum.TRANSFER_OUT));

        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(3, blockGkey);

    }







    /**
     * Only runAscgmScheduler runs, straight on the spreadsheet data, so it alone must produce the
     * one rehandle and one transfer out.
     */
    public void testSingleRehandleOnCandidateMove() throws Exception {
        //There is one id rehandle and one STM move.

        String filepath = "testdata/ascdata/grandmodel/AscgmRehandleSaTestSuite.testSingleRehandleOnCandidateMove.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);




        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(2, blockGkey);


    }






    /**
     * Three moves are expected in total: 2 transfer out and 1 rehandle.
     */
    public void testTwoCandidateMovesSameStack() throws Exception {
        //Two STM moves in the same stack. One rehandle must sequence first.

        String filepath = "testdata/ascdata/grandmodel/AscgmRehandleSaTestSuite.testTwoCandidateMovesSameStack.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();
        assertEquals("unexpected number of transfer out",    2, countMoves(resultsModel, WaMovePurposeEnum.TRANSFER_OUT));
        assertEquals("unexpected number of rehandles",       1, countMoves(resultsModel, WaMovePurposeEnum.REHANDLE));
        // The first move found for unit 01XY000002 must have REHANDLE purpose, not just any move
        // on that unit.
        assertEquals("first move must be a rehandle", WaMovePurposeEnum.REHANDLE,
                resultsModel.findFirstMoveForUnit("01XY000002").getMovePurpose());
        assertAscMoveCountInDatabase(1, WaMovePurposeEnum.REHANDLE, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(3, blockGkey);



        // Rerun the scheduler: should not need to sequence again
        results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        assertFalse("scheduler should not run", results.isSchedulingRequired());


    }








    /**
     * Checks that ASCGM promotes moves into an imminent bucket and that a later runAscstScheduler
     * run reuses them instead of creating new ones.
     */
    public void testSimplePromotion() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmRehandleSaTestSuite.testSimplePromotion.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);



        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel = results.getResultsModel();

        assertEquals("unexpected number of moves",                   2, resultsModel.getMoves().size());
        assertEquals("unexpected number of rehandles",              1, countMoves(resultsModel, WaMovePurposeEnum.REHANDLE));
        assertEquals("unexpected number of transfer out moves",     1, countMoves(resultsModel, WaMovePurposeEnum.TRANSFER_OUT));
        IAscMove rehandleMove = resultsModel.findFirstMoveForUnit("01XY000002");
        assertEquals("expected a rehandle", WaMovePurposeEnum.REHANDLE, rehandleMove.getMovePurpose());
        // The gkey is kept so the second run can be checked for reusing this exact move.
        Serializable ascMoveRehandleGkey = rehandleMove.getMoveGkey();
        // Every move, rehandle and transfer out alike, must carry a promotion assignment whose new
        // bucket is imminent.
        for ( IAscMove m : resultsModel.getMoves() ) {
            BucketAssignment b = m.getBucketAssignment();
            assertTrue(b.isPromotion());
            assertTrue(b.getNewBucket().isImminent());
        }


        // Rerun with the short-term scheduler. Should re-use the old moves.

        results = runAscstScheduler(blockGkey);
        results.assertSuccess();
        IAscModel resultsModel2 = results.getResultsModel();

        // Same counts as after the ASCGM run: 2 moves, 1 rehandle, 1 transfer out.
        assertEquals("unexpected number of moves",                   2, resultsModel2.getMoves().size());
        assertEquals("unexpected number of rehandles",              1, countMoves(resultsModel2, WaMovePurposeEnum.REHANDLE));
        assertEquals("unexpected number of transfer out moves",     1, countMoves(resultsModel2, WaMovePurposeEnum.TRANSFER_OUT));
        IAscMove rehandleMove2 = resultsModel2.findFirstMoveForUnit("01XY000002");
        assertEquals("expected a rehandle", WaMovePurposeEnum.REHANDLE, rehandleMove2.getMovePurpose());
        // An equal gkey shows the short-term run kept the persisted rehandle rather than deleting
        // it and creating a new one.
        assertEquals("AscMove gkey should not change, moves are re-used", ascMoveRehandleGkey,
                rehandleMove2.getMoveGkey());

    }





    /**
     * Only checks that the ASCGM run succeeds on this data; no ordering is asserted.
     */
    public void testImminentMoveComesBeforeRehandles() throws Exception {
        String filepath = "testdata/ascdata/grandmodel/AscgmRehandleSaTestSuite.testImminentMoveComesBeforeRehandles.xlsx";
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);


        // assertSuccess is the only check, so a failing run is the only way this test fails.
        AscSchedulerTestResults results = runAscgmScheduler(blockGkey);
        results.assertSuccess();

    }





    /**
     * Static log4j logger keyed by this class, created once when the class loads.
     */
    private static final Logger LOGGER = Logger.getLogger( com.talbero.control.portal.optimization.asc.gm.AscgmRehandleSaTestSuite.class);
}
