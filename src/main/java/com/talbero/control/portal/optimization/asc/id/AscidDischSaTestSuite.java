/*
 * Scheduler scenarios read from spreadsheet files, in which discharges and intrastack moves share
 * the block's cranes. Each test reads the file into a model and writes it to the database, which
 * returns the block gkey. It then reads the block back and either runs the scheduler and checks
 * which worker received which move in which order, or, in testSim11, checks the read-back move
 * directly. The unit ids and worker name keys held in the static fields must match the values in
 * the spreadsheets.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Test cases for input data where discharges and intrastacks must be sequence together by the scheduler.
 *
 */
public class AscidDischSaTestSuite extends BaseAscDataTestCase {

    private static final Logger LOGGER = Logger.getLogger(AscidLoadsSaTestSuite.class);

    public AscidDischSaTestSuite(String inS) {
        super(inS);
    }

    public void test21() throws Exception {

        String filePath = "testdata/ascdata/id/singleTestCases/DischSaTestSuite.test21.xlsx";

        // The decking penalties are set up in their own session, which is ended before the model
        // is read and written.
        startHibernateWithUser(getUserContext());
        ControlTestUtils.setupDeckingPenalties();
        endHibernate();


        IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(model);

        AscTestUtils.printMoves(model);
        AscTestUtils.printCheRanges(model);

        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        // Exactly two moves must exist for the discharge unit; after scheduling, the loop below
        // expects one of them on each of the two workers.
        List<IAscMove> theMoves = AscSnapshotTestUtils.findAllMovesByUnitId(dbModel, _dischargeMove1UnitID);
        assertTrue(theMoves.size() == 2);

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        testResults.assertSuccess();

        IAscModel resultsModel = testResults.getResultsModel();

        IndexSet<IAscWorker> workers = resultsModel.getWorkers();

        // Only the two workers named by the key fields are checked; any other worker in the
        // results is ignored.
        for (IAscWorker worker : workers) {
        if (HS_ASC_KEY.equals(worker.getNameKey())) {
            // The high-side worker must hold exactly the discharge unit's TRANSFER_IN move.
            assertTrue(worker.getAssignedMoves().size() == 1);
            IAscMove move = worker.getAssignedMoves().get(0);
            assertTrue(WaMovePurposeEnum.TRANSFER_IN.equals(move.getMovePurpose()));
            assertTrue(_dischargeMove1UnitID.equals(move.getUnit().getUnitId()));
        } else if (LS_ASC_KEY.equals(worker.getNameKey())) {
            assertTrue(worker.getAssignedMoves().size() == 1);
            IAscMove move = worker.getAssignedMoves().get(0);
            // The low-side worker must hold the same unit's SPLIT_INTRASTACK move.
            assertTrue(WaMovePurposeEnum.SPLIT_INTRASTACK.equals(move.getMovePurpose()));
            assertTrue(_dischargeMove1UnitID.equals(move.getUnit().getUnitId()));        }
        }
    }

    /**
     * TODO extend this test case to compare the original sequencing with the final sequencing
     * @throws Exception
     */
    public void test31() throws Exception {

        String filePath = "testdata/ascdata/id/singleTestCases/DischSaTestSuite.test31.xlsx";

        startHibernateWithUser(getUserContext());
        ControlTestUtils.setupDeckingPenalties();
        endHibernate();


        IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(model);

        AscTestUtils.printMoves(model);
        AscTestUtils.printCheRanges(model);

        // The model read back here is discarded; unlike test21, no move count is checked before
        // scheduling.
        readAscidModelFromDatabase(blockGkey);

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        testResults.assertSuccess();

        IAscModel resultsModel = testResults.getResultsModel();

        IndexSet<IAscWorker> workers = resultsModel.getWorkers();

        for (IAscWorker worker : workers) {
        if (HS_ASC_KEY.equals(worker.getNameKey())) {
            // The order of the list is asserted: the intrastack of the intrastack unit comes at
            // index 0, ahead of the discharge transfer at index 1.
            assertTrue(worker.getAssignedMoves().size() == 2);

            IAscMove move = worker.getAssignedMoves().get(0);
            assertTrue(WaMovePurposeEnum.INTRASTACK.equals(move.getMovePurpose()));
            assertTrue(_intraMove1UnitID.equals(move.getUnit().getUnitId()));

            move = worker.getAssignedMoves().get(1);
            assertTrue(WaMovePurposeEnum.TRANSFER_IN.equals(move.getMovePurpose()));
            assertTrue(_dischargeMove1UnitID.equals(move.getUnit().getUnitId()));

        } else if (LS_ASC_KEY.equals(worker.getNameKey())) {
            // All the work lands on the high-side worker, so the low-side worker must end with no
            // moves.
            assertTrue(worker.getAssignedMoves().isEmpty());
        }
        }
    }


    /**
     * This test case is designed to test the capabilities of the sim model. In particular, the solution returned
     * by the sim model must not contain any moves are outside of the che's working range.
     * 
     * @throws Exception
     */
    public void testSim11() throws Exception {

        String filePath = "testdata/ascdata/id/singleTestCases/DischSaTestSuite.testSim11.xlsx";
        IAscModel model = AscTestUtils.readImminentDispatchModel(filePath);
        Serializable blockGkey = writeModelToDatabase(model);

        // From and to are the same row and tier, so the status applies to the single stack at row
        // 4, tier 1.
        long stackRow = 4;
        long stackTier = 1;
        startHibernateWithAscUser();
        try {
            // The block is loaded inside the try so that the session is always ended, even when
            // the stack status setup throws.
            StackBlock block = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);

        String stackStatusReeferSTR = "  5   ";
        YardTestUtils.findOrCreateStackStatusForRange(block,
                stackRow, stackRow, stackTier, stackTier, stackStatusReeferSTR);
        }   finally {
            endHibernate();
        }

        // The block is read back only after the stack status change, so the move's end waypoint
        // reflects that status; the scheduler is not run in this test.
        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        IndexSet<IAscMove> ascMoves = dbModel.getMoves();
        assertEquals("unexpected number of moves", 1, ascMoves.size());
        for (IAscMove move : ascMoves) {
            int bayIndex = move.getEndWaypoint().getCoordinates().getBayIndex();
            // The range is inclusive on both ends, so bays 5 and 40 pass and bays 4 and 41 fail.
            assertTrue("move should be decked in che range intersection", (5 <= bayIndex && bayIndex <= 40));
        }
    }

    private static String _dischargeMove1UnitID = "01XYDSCH01";
    private static String _intraMove1UnitID = "01XYINTR02";


    /**
     * These keys are compared with each worker's getNameKey in the scheduling tests.
     */
    private static String HS_ASC_KEY = "01XYHW";
    private static String LS_ASC_KEY = "01XYLW";

}
