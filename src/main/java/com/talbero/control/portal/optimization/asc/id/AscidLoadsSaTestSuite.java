/*
 * Tests of how the ASC scheduler assigns load moves between the HS_ASC_KEY and LS_ASC_KEY workers.
 * Each test reads an imminent-dispatch model from a spreadsheet and writes it to the database,
 * which yields the key of a StackBlock. Some tests then set decking penalties and clear or rewrite
 * the block's stack status. Each test reads the model back from the database, runs the scheduler
 * on that block key, and checks which worker received moves for which unit by matching worker name
 * keys and unit IDs. Database work always sits between startHibernateWithUser and endHibernate,
 * because _hibernateApi.load needs an open session.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.control.portal.optimization.asc.util.AscSnapshotTestUtils;
import com.talbero.inventory.business.units.UnitFacilityVisit;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.yard.business.YardTestUtils;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ASC tests with IDs for load moves
 */
public class AscidLoadsSaTestSuite extends BaseAscDataTestCase {
    private static final Logger LOGGER = Logger.getLogger(AscidLoadsSaTestSuite.class);

    /**
     * Expects two moves for the second unit, both scheduled: the HS_ASC_KEY worker takes one move
     * per unit and the LS_ASC_KEY worker takes the remaining move for the second unit.
     */
    public void test120() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/LoadSaTestSuite.test120.xlsx";

        // The session is opened only to set decking penalties, and it is closed before the model
        // is written.
        startHibernateWithUser(getUserContext());
        ControlTestUtils.setupDeckingPenalties();

        endHibernate();
        //read the model to the db
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        // The returned key is later loaded as a StackBlock, so it identifies the block that the
        // model was written into.
        Serializable blockGkey = writeModelToDatabase(excelModel);

        //clear the status
        startHibernateWithUser(getUserContext());
        StackBlock curBlock = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
        // Purges status over the block's full extent, from the minimum to the maximum row and
        // column, so no stack status entry in the block restricts the scheduler.
        YardTestUtils.purgeStackStatusForRange(curBlock, curBlock.getMinRow(), curBlock.getMaxRow(), curBlock.getMinColumn(), curBlock.getMaxColumn());
        endHibernate();

        AscTestUtils.printMoves(excelModel);
        AscTestUtils.printCheRanges(excelModel);

        // The model is read after the purge, so it reflects the cleared status.
        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        dbModel.findFirstMoveForUnit(_loadMove1UnitID);
        // This list is taken from the input model before scheduling, so the bay checks below test
        // the moves as read from the database, not the scheduled results.
        List<IAscMove> theMove2List = AscSnapshotTestUtils.findAllMovesByUnitId(dbModel, _loadMove2UnitID);
        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        testResults.assertSuccess();

        assertTrue(theMove2List.size() == 2);
        // A move passes if either end lies in bays 5 to 45 inclusive. For example, start 3 and end
        // 10 passes because of the end, while start 2 and end 47 fails.
        for (IAscMove ascMove : theMove2List) {
            //each move should start or end between bays 5 and 45
            assertTrue((ascMove.getStartWaypoint().getCoordinates().getBayIndex() >= 5 && ascMove.getStartWaypoint().getCoordinates().getBayIndex() <= 45) ||
                    (ascMove.getEndWaypoint().getCoordinates().getBayIndex() >= 5 && ascMove.getEndWaypoint().getCoordinates().getBayIndex() <= 45));
        }

        IAscModel resultsModel = testResults.getResultsModel();
        IndexSet<IAscWorker> workers = resultsModel.getWorkers();
        // Workers whose name key matches neither constant are not checked.
        for (IAscWorker worker : workers) {
            List<IAscMove> assigned = worker.getAssignedMoves();
            if (HS_ASC_KEY.equals(worker.getNameKey())) {
                assertTrue("worker must have two moves: " + worker, assigned.size() == 2);

                Collection<String> servicedUnits = new HashSet<String>();
                for (IAscMove move : assigned) {
                    // HashSet.add returns false for a unit already seen, so this fails if both
                    // assigned moves belong to the same unit. Together with the two contains
                    // checks, the two moves must cover exactly the two units.
                    assertTrue(servicedUnits.add(move.getUnit().getUnitId()));
                }

                assertTrue(servicedUnits.contains(_loadMove1UnitID));
                assertTrue(servicedUnits.contains(_loadMove2UnitID));
            } else if (LS_ASC_KEY.equals(worker.getNameKey())) {
                // The second unit has two moves and the HS_ASC_KEY worker already holds one of
                // them, so this worker must hold the other one.
                assertTrue(assigned.size() == 1);
                IAscMove move = assigned.get(0);
                assertTrue(_loadMove2UnitID.equals(move.getUnit().getUnitId()));
            }
        }



    }

    /**
     * Has two phases. First the whole block is covered with a status and only a few ranges are
     * freed, and under that status the second unit must produce no move. Then all status is purged
     * and the same expectations as in test120 must hold.
     */
    public void test121() throws Exception {
        String filepath = "testdata/ascdata/id/singleTestCases/LoadSaTestSuite.test121.xlsx";

        //read the model to the db
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        // Here the model is written first, and then penalties and the full purge share one
        // session.
        startHibernateWithUser(getUserContext());
        ControlTestUtils.setupDeckingPenalties();

        //clear the status
        StackBlock curBlock = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
        YardTestUtils.purgeStackStatusForRange(curBlock, curBlock.getMinRow(), curBlock.getMaxRow(), curBlock.getMinColumn(), curBlock.getMaxColumn());
        endHibernate();

        AscTestUtils.printMoves(excelModel);
        AscTestUtils.printCheRanges(excelModel);


        //block the whole block, then free a few ranges again
        startHibernateWithUser(getUserContext());
        curBlock = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
        // Sets the given status string on every row and column of the block.
        YardTestUtils.findOrCreateStackStatusForRange(curBlock, curBlock.getMinRow(), curBlock.getMaxRow(), curBlock.getMinColumn(), curBlock.getMaxColumn(), "X     ");

        int lowrowTempBlockStatus = 23;
        int highrowTempBlockStatus = 23;
        int lowcolTempBlockStatus = 1;
        int highcolTempBlockStatus = 9;

        // Frees only row 23 across columns 1 to 9. The two calls below free the single positions
        // at row 43, column 1 and at row 2, column 1, and everything else stays covered.
        YardTestUtils.purgeStackStatusForRange(curBlock,lowrowTempBlockStatus, highrowTempBlockStatus, lowcolTempBlockStatus, highcolTempBlockStatus);
        YardTestUtils.purgeStackStatusForRange(curBlock, 43, 43, 1, 1);
        YardTestUtils.purgeStackStatusForRange(curBlock, 2, 2, 1, 1);
        endHibernate();


        //read the model off the db
        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        AscTestUtils.printMoves(dbModel);

        // The first unit's move is needed for its unit facility visit key. A null result here
        // would stop the test with an exception at the load below.
        IAscMove theMove1 = dbModel.findFirstMoveForUnit(_loadMove1UnitID);
        IAscMove theMove2 = dbModel.findFirstMoveForUnit(_loadMove2UnitID);

        startHibernateWithUser(getUserContext());

        //check move length

        UnitFacilityVisit ufv1 = (UnitFacilityVisit) _hibernateApi.load(UnitFacilityVisit.class, theMove1.getUnit().getUfvGkey());
        // The basic length is read while the session is still open, and it is compared only after
        // the session ends.
        EquipBasicLengthEnum length1 = ufv1.getBasicLength();
        endHibernate();

        assertTrue(EquipBasicLengthEnum.BASIC20.equals(length1));

        // Under the covering status, the model read from the database must contain no move for the
        // second unit.
        assertNull(theMove2);


        //run the scheduler

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);

        // The worker checks in this block run only when a move for the second unit was found.
        if (theMove2 != null) {
            testResults.assertSuccess();
            IAscModel resultsModel = testResults.getResultsModel();
            IndexSet<IAscWorker> workers = resultsModel.getWorkers();
            for (IAscWorker worker : workers) {
                if (HS_ASC_KEY.equals(worker.getNameKey())) {
                    assertTrue(worker.getAssignedMoves().size() == 1);
                    IAscMove move = worker.getAssignedMoves().get(0);
                    assertTrue(_loadMove1UnitID.equals(move.getUnit().getUnitId()));
                } else if (LS_ASC_KEY.equals(worker.getNameKey())) {
                    assertTrue(worker.getAssignedMoves().size() == 1);
                    IAscMove move = worker.getAssignedMoves().get(0);
                    assertTrue(_loadMove2UnitID.equals(move.getUnit().getUnitId()));
                }
            }
        }


        // Second phase: remove all status again so the model read next reflects an unblocked
        // block.
        startHibernateWithUser(getUserContext());
        curBlock = (StackBlock) _hibernateApi.load(StackBlock.class, blockGkey);
        YardTestUtils.purgeStackStatusForRange(curBlock, curBlock.getMinRow(), curBlock.getMaxRow(), curBlock.getMinColumn(), curBlock.getMaxColumn());
        endHibernate();

        // The model must be read again, because the earlier model was built under the covering
        // status.
        dbModel = readAscidModelFromDatabase(blockGkey);
        List<IAscMove> theMove2List = AscSnapshotTestUtils.findAllMovesByUnitId(dbModel, _loadMove2UnitID);

        // The earlier results are replaced, and only this run's results are checked from here on.
        testResults = runAscidScheduler(blockGkey);

        testResults.assertSuccess();

        assertTrue(theMove2List.size() == 2);
        for (IAscMove ascMove : theMove2List) {
            //each move should start or end between bays 5 and 45
            assertTrue((ascMove.getStartWaypoint().getCoordinates().getBayIndex() >= 5 && ascMove.getStartWaypoint().getCoordinates().getBayIndex() <= 45) ||
                    (ascMove.getEndWaypoint().getCoordinates().getBayIndex() >= 5 && ascMove.getEndWaypoint().getCoordinates().getBayIndex() <= 45));
        }

        IAscModel resultsModel = testResults.getResultsModel();
        IndexSet<IAscWorker> workers = resultsModel.getWorkers();
        for (IAscWorker worker : workers) {
            List<IAscMove> assigned = worker.getAssignedMoves();
            if (HS_ASC_KEY.equals(worker.getNameKey())) {
                assertTrue("worker must have two moves: " + worker, assigned.size() == 2);

                Collection<String> servicedUnits = new HashSet<String>();
                for (IAscMove move : assigned) {
                    assertTrue(servicedUnits.add(move.getUnit().getUnitId()));
                }

                assertTrue(servicedUnits.contains(_loadMove1UnitID));
                assertTrue(servicedUnits.contains(_loadMove2UnitID));
            } else if (LS_ASC_KEY.equals(worker.getNameKey())) {
                assertTrue(assigned.size() == 1);
                IAscMove move = assigned.get(0);
                assertTrue(_loadMove2UnitID.equals(move.getUnit().getUnitId()));
            }
        }
    }


    //both moves should be assigned to the High Stack
    public void test12() throws Exception {
        // No stack status is purged in this test, so the status comes only from the written model.
        String filepath = "testdata/ascdata/id/singleTestCases/LoadSaTestSuite.test12.xlsx";

        startHibernateWithUser(getUserContext());
        ControlTestUtils.setupDeckingPenalties();
        endHibernate();
        //read the model to the db
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AscTestUtils.printMoves(excelModel);
        AscTestUtils.printCheRanges(excelModel);

        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        // Only the first-unit move of each unit is looked up, and neither result is kept.
        dbModel.findFirstMoveForUnit(_loadMove1UnitID);
        dbModel.findFirstMoveForUnit(_loadMove2UnitID);

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        IndexSet<IAscWorker> workers = resultsModel.getWorkers();
        for (IAscWorker worker : workers) {
            if (HS_ASC_KEY.equals(worker.getNameKey())) {
                // The HS_ASC_KEY worker must hold exactly two moves, and the checks below require
                // one move for each unit.
                assertTrue(worker.getAssignedMoves().size() == 2);
                IAscMove move1 = worker.getAssignedMoves().get(0);
                IAscMove move2 = worker.getAssignedMoves().get(1);
                // The two moves must belong to different units, so the two checks that follow
                // cannot both pass on the same move.
                assertTrue(!move1.getUnit().getUnitId().equals(move2.getUnit().getUnitId()));
                assertTrue(_loadMove1UnitID.equals(move1.getUnit().getUnitId()) || _loadMove1UnitID.equals(move2.getUnit().getUnitId()));
                assertTrue(_loadMove2UnitID.equals(move1.getUnit().getUnitId()) || _loadMove2UnitID.equals(move2.getUnit().getUnitId()));
            } else if (LS_ASC_KEY.equals(worker.getNameKey())) {
                // The LS_ASC_KEY worker must receive nothing, which differs from test120, where it
                // receives one move.
                assertTrue(worker.getAssignedMoves().size() == 0);
            }
        }
    }


    //both moves should be assigned to the High Stack
    public void test13e() throws Exception {
        // Has the same setup and expectations as test12, but reads its own spreadsheet.
        String filepath = "testdata/ascdata/id/singleTestCases/LoadSaTestSuite.test13e.xlsx";

        startHibernateWithUser(getUserContext());
        ControlTestUtils.setupDeckingPenalties();
        endHibernate();

        //read the model to the db
        IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        Serializable blockGkey = writeModelToDatabase(excelModel);

        AscTestUtils.printMoves(excelModel);
        AscTestUtils.printCheRanges(excelModel);

        IAscModel dbModel = readAscidModelFromDatabase(blockGkey);
        dbModel.findFirstMoveForUnit(_loadMove1UnitID);
        dbModel.findFirstMoveForUnit(_loadMove2UnitID);

        AscSchedulerTestResults testResults = runAscidScheduler(blockGkey);
        testResults.assertSuccess();
        IAscModel resultsModel = testResults.getResultsModel();
        IndexSet<IAscWorker> workers = resultsModel.getWorkers();
        for (IAscWorker worker : workers) {
            if (HS_ASC_KEY.equals(worker.getNameKey())) {
                // Exactly two moves are required here, so get(0) and get(1) below are within
                // bounds.
                assertTrue(worker.getAssignedMoves().size() == 2);
                IAscMove move1 = worker.getAssignedMoves().get(0);
                IAscMove move2 = worker.getAssignedMoves().get(1);
                assertTrue(!move1.getUnit().getUnitId().equals(move2.getUnit().getUnitId()));
                assertTrue(_loadMove1UnitID.equals(move1.getUnit().getUnitId()) || _loadMove1UnitID.equals(move2.getUnit().getUnitId()));
                assertTrue(_loadMove2UnitID.equals(move1.getUnit().getUnitId()) || _loadMove2UnitID.equals(move2.getUnit().getUnitId()));
            } else if (LS_ASC_KEY.equals(worker.getNameKey())) {
                // The LS_ASC_KEY worker must end with an empty assignment list.
                assertTrue(worker.getAssignedMoves().size() == 0);
            }
        }
    }

    /**
     * Passes the test name to the base test case.
     */
    public AscidLoadsSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Unit IDs compared against getUnit().getUnitId() in every test. These static fields are
     * shared by all instances.
     */
    private static String _loadMove1UnitID = "01XYLOAD01";
    private static String _loadMove2UnitID = "01XYLOAD02";

    /**
     * Compared against worker.getNameKey() to pick out which worker's assignments are checked.
     */
    private static String HS_ASC_KEY = "01XYHW";
    private static String LS_ASC_KEY = "01XYLW";

}
