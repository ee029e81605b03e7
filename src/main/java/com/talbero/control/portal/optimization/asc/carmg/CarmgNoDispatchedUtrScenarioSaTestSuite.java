/*
 * Runs end-to-end checks of the CARMG scheduling run over block data loaded from spreadsheet
 * workbooks. Every test keeps the same fixed order: read a model from its workbook, write it to
 * the database to get a block key, confirm work instructions exist, run the scheduler on that key,
 * then inspect the results model and the original snapshot's precedence tree. Moves are found by
 * unit id. Their precedence links are checked pairwise, their start times are compared against a
 * clock reading taken after the run, and their assigned worker name keys are compared with
 * expected strings. One test changes move kinds in the database between the write and the run, and
 * assertMoveStartsSoon is the shared start-time check that most tests use.
 */
package com.talbero.control.portal.optimization.asc.carmg;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.IPrecedenceTree;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.AscMovePrecedenceTree;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Tests for the CARMG scheduler. This set of test cases does not have dispatched UTR.
 */
public class CarmgNoDispatchedUtrScenarioSaTestSuite extends BaseAscDataTestCase {
    /**
     * Passes the given string unchanged to the base test case constructor; the suite keeps no
     * instance state of its own.
     */
    public CarmgNoDispatchedUtrScenarioSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Adds nothing to the inherited setup and only delegates, so removing this override would not
     * change behaviour; any suite-specific setup added here should follow the super call.
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * Likewise only delegates to the inherited teardown, so any cleanup of what the tests wrote is
     * left entirely to the base class.
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Test Objective: one row, one load bay, seven transfer-out moves chained by precedence
     * <p/>
     * Expected Result: the first move starts soon and is assigned to C06XYE
     *
     * @throws Exception
     */
    public void testCarmgOneRowOneLoadBayServicedByOneWorker() throws Exception {
        // The path is relative and must name an existing workbook, so the expected move counts,
        // unit ids and worker names below all depend on that file's contents.
        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgNoDispatchedUtrScenarioSaTestSuite.testCarmgOneRowOneLoadBay.xlsx";

        // This model is the one that gets persisted, while the assertions further down read the
        // scheduler's results model instead.
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // The block key comes back as a Serializable, and both the scheduler call and the database
        // counts need this same key; the (Long) cast at the scheduler call throws
        // ClassCastException if the key has another type.
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        // Runs before the scheduler, so a failure here points at the loaded data rather than at
        // the scheduling run.
        assertWorkInstructionWrittenForEachMove(excelModel);

        // The scheduler receives only the block key just written, not the in-memory model, so it
        // works from what was persisted.
        AscSchedulerTestResults testResults = runCarmgSchedulerFor60Seconds((Long) blockGkey);
        // Success is checked before any result is read, so a failed run stops the test here
        // instead of failing later on the results model.
        testResults.assertSuccess();

        final IAscModel resultsModel = testResults.getResultsModel();
        // Guards every findFirstMoveForUnit call below, which would otherwise throw
        // NullPointerException on a missing results model.
        assertNotNull(resultsModel);

        // Exactly 7 moves with purpose TRANSFER_OUT are expected under this block key, matching
        // the seven units looked up below.
        assertAscMoveCountInDatabase(7, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        // The reference time is taken only after the run and the database count, so the 15-second
        // window is measured from this moment; a start time already before it gives a negative
        // difference and still passes.
        Date now = new Date();
        // The tree is fetched by IPrecedenceTree.NAME_KEY from the original snapshot's calculators
        // and cast to AscMovePrecedenceTree; if a different implementation were registered under
        // that key, the cast would throw ClassCastException.
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)
                testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        // Each unit id is resolved to a move in the results model, and these same move objects go
        // to the snapshot's precedence tree and to the start-time and worker checks.
        final IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        final IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        final IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        final IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        final IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        final IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        final IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

        // The null checks come first, so a unit missing from the results model fails with its id
        // in the message rather than with a NullPointerException inside a later check.
        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);

        // Each adjacent pair is checked with the earlier move as the first argument, so the six
        // assertions together cover the chain 06XY000001 through 06XY000007; only direct
        // neighbours are tested, not longer spans such as 1 to 3.
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000002));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000003));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000004));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000006, move000007));

        // Only the chain head is time-checked. The truncated whole-second difference from now must
        // be below 15, so a start 14.9 seconds after now passes and one 15.0 seconds after fails.
        assertMoveStartsSoon(move000001, now, 15);

        // The literal is the receiver of equals, so a null name key yields false rather than an
        // exception; a move with no assigned worker still throws NullPointerException from
        // getAssignedWorker(). Only the first move's worker is checked in this scenario.
        assertTrue("C06XYE".equals(move000001.getAssignedWorker().getNameKey()));
    }

    /**
     * Test Objective: one row, one load bay, seven transfer-out moves chained by precedence, workers C06XYE and C06XYW
     * <p/>
     * Expected Result: the first move starts soon and all seven moves are assigned to C06XYW
     *
     * @throws Exception
     */
    public void testCarmgOneRowOneLoadBayServicedByTwoWorkers() throws Exception {
        // Follows the same sequence as the previous test against a different workbook; only the
        // worker expectations at the end differ.
        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgNoDispatchedUtrScenarioSaTestSuite.testCarmgOneRowOneLoadBayServicedByTwoWorkers.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults testResults = runCarmgSchedulerFor60Seconds((Long) blockGkey);
        testResults.assertSuccess();

        final IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        assertAscMoveCountInDatabase(7, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        Date now = new Date();
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)
                testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        final IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        final IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        final IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        final IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        final IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        final IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        final IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);

        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000002));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000003));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000004));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000006, move000007));

        assertMoveStartsSoon(move000001, now, 15);

        // Unlike the previous test, every move in the chain is checked and each must carry C06XYW,
        // so splitting the chain across workers fails the test.
        assertTrue("C06XYW".equals(move000001.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000002.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000003.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000004.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000005.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000006.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000007.getAssignedWorker().getNameKey()));
    }

    /**
     * Test Objective: one row, two piles.  Ten transfer-out moves are scheduled with
     * (partial) precedence relationships as follows:
     *
     *      06XY000001 -> 06XY000002 -> 06XY000003
     *      06XY000004 -> 06XY000005 -> 06XY000006
     *      06XY000007 -> 06XY000008 -> 06XY000009
     *      06XY000010
     *
     * <p/>
     * Expected Result: either 06XY000001 or 06XY000004 starts soon, both are assigned to C06XYE
     *
     * @throws Exception
     */
    public void testCarmgOneRowTwoPow() throws Exception {
        // Each test reads its own workbook, so changing this scenario means editing that file and
        // the expected values below together.
        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgNoDispatchedUtrScenarioSaTestSuite.testCarmgOneRowTwoPow.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults testResults = runCarmgSchedulerFor60Seconds((Long) blockGkey);
        testResults.assertSuccess();

        final IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        // Ten TRANSFER_OUT moves are expected here, matching units 06XY000001 to 06XY000010
        // fetched below.
        assertAscMoveCountInDatabase(10, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        Date now = new Date();
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)
                testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        final IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        final IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        final IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        final IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        final IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        final IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        final IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");
        final IAscMove move000008 = resultsModel.findFirstMoveForUnit("06XY000008");
        final IAscMove move000009 = resultsModel.findFirstMoveForUnit("06XY000009");
        final IAscMove move000010 = resultsModel.findFirstMoveForUnit("06XY000010");

        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);
        assertNotNull("cannot locate move 06XY000008", move000008);
        assertNotNull("cannot locate move 06XY000009", move000009);
        assertNotNull("cannot locate move 06XY000010", move000010);

        // The assertFalse checks at the boundaries 3 to 4, 6 to 7 and 9 to 10 split the moves into
        // three chains of three plus the lone 06XY000010; without them, a single long chain would
        // also pass.
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000002));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000003));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000003, move000004));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000006, move000007));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000007, move000008));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000008, move000009));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000009, move000010));

        // 06XY000001 and 06XY000004 head independent chains, so either may be scheduled first; the
        // check is handed both moves with the same now and 15-second limit instead of requiring
        // one particular move.
        assertEitherMoveStartsWithinThreshold(move000001, move000004, now, 15);

        // Both chain heads must go to C06XYE. The head of the third chain, 06XY000007, and the
        // singleton 06XY000010 are not checked for a worker.
        assertTrue("C06XYE".equals(move000001.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000004.getAssignedWorker().getNameKey()));
    }

    /**
     * Test Objective: multi row, one load bay, moves processed by workers "C06XYE" and "C06XYW"
     *                  (to distribute workload)
     *
     *      06XY000001 -> 06XY000002 -> 06XY000003 -> 06XY000004 -> 06XY000005 -> 06XY000006 -> 06XY000007
     * two workers, "C06XYE" and "C06XYW"
     *
     * <p/>
     * Expected Result: the first move starts soon and the moves alternate between C06XYW and C06XYE.
     *
     * @throws Exception
     */
    public void testCarmgMultiRowOneLoadBay() throws Exception {
        // Uses the same single-chain precedence shape as the first two tests, but with its own
        // workbook.
        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgNoDispatchedUtrScenarioSaTestSuite.testCarmgMultiRowOneLoadBay.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults testResults = runCarmgSchedulerFor60Seconds((Long) blockGkey);
        testResults.assertSuccess();

        final IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        // Seven TRANSFER_OUT moves, one for each unit in the single chain checked below.
        assertAscMoveCountInDatabase(7, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        Date now = new Date();
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)
                testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        final IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        final IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        final IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        final IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        final IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        final IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        final IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);

        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000002));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000003));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000004));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000005));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000006));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000006, move000007));

        assertMoveStartsSoon(move000001, now, 15);

        // these are starting time dependent

        assertTrue("C06XYW".equals(move000001.getAssignedWorker().getNameKey()));
        // Together with the line above, odd-numbered units go to C06XYW and even ones to C06XYE,
        // so consecutive moves of the one chain switch worker at every step; 06XY000007 is fetched
        // and null-checked, but its worker is not asserted.
        assertTrue("C06XYE".equals(move000002.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000003.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000004.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000005.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));
    }

    /**
     * Test Objective: multi row, two piles, moves processed by workers "C06XYE" and "C06XYW"
     *                  (to distribute workload)
     *
     *      06XY000001 -> 06XY000003 -> 06XY000005 -> 06XY000007
     *      06XY000002 -> 06XY000004 -> 06XY000006
     * two workers, "C06XYE" and "C06XYW"
     *
     * <p/>
     * Expected Result: the first two moves start soon and the moves alternate between C06XYW and C06XYE.
     *
     * @throws Exception
     */
    public void testCarmgMultiRowTwoPow() throws Exception {
        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgNoDispatchedUtrScenarioSaTestSuite.testCarmgMultiRowTwoPow.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults testResults = runCarmgSchedulerFor60Seconds((Long) blockGkey);
        testResults.assertSuccess();

        final IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        // Ten TRANSFER_OUT moves are counted in the database, although only the seven units
        // 06XY000001 to 06XY000007 are looked up and checked below.
        assertAscMoveCountInDatabase(10, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);

        Date now = new Date();
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)
                testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        final IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        final IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        final IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        final IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        final IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        final IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        final IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");

        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);

        // 06XY000001 and 06XY000002 each head a chain and have no predecessor among the checked
        // moves, so each is required on its own to start within 15 seconds of now.
        assertMoveStartsSoon(move000001, now, 15);
        assertMoveStartsSoon(move000002, now, 15);

        // these are starting time dependent

        assertTrue("C06XYW".equals(move000001.getAssignedWorker().getNameKey()));
        // Assignment follows unit parity: the odd chain 1, 3, 5, 7 goes to C06XYW and the even
        // chain 2, 4, 6 to C06XYE, so each chain stays with one worker while successive unit
        // numbers alternate.
        assertTrue("C06XYE".equals(move000002.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000003.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000004.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000005.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000007.getAssignedWorker().getNameKey()));


        // Here precedence is checked after the worker assertions, so a wrong worker fails the test
        // before any precedence problem is reported. Each unit must precede the one two higher,
        // and each pair of neighbouring numbers, such as 1 and 2, must be unrelated.
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000001, move000002));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000003));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000002, move000003));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000004));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000003, move000004));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000005));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000004, move000005));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000006));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000005, move000006));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000007));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000006, move000007));
    }

    /**
     * Test Objective: multi row, two piles, moves processed by workers "C06XYE" and "C06XYW"
     *                  (to distribute workload) with three waiting vessel discharge moves.
     *
     *      06XY000001 -> 06XY000003 -> 06XY000005 -> 06XY000007
     *      06XY000002 -> 06XY000004 -> 06XY000006
     *      06XY000011, 06XY000012, 06XY000013 are changed to vessel discharges
     *
     * two workers, "C06XYE" and "C06XYW"
     *
     * <p/>
     * Expected Result: 06XY000011 and 06XY000001 start soon; the discharges and the even moves are assigned to
     *      C06XYE, the odd moves to C06XYW.
     *
     * @throws Exception
     */
    public void testCarmgMultiRowTwoPowWaitingDischUtr() throws Exception {
        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgNoDispatchedUtrScenarioSaTestSuite.testCarmgMultiRowTwoPowWaitingDischUtr.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        // The key is cast to Long at once because it goes to updateWorkInstructionMoveKind as well
        // as to the scheduler; a key of another type throws ClassCastException here, before any
        // update.
        final Long blockGkey = (Long) writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        // The kinds are changed after the model is written and before the scheduler runs, so the
        // run, which gets only the block key, follows these three VeslDisch updates rather than
        // the workbook's original kinds.
        updateWorkInstructionMoveKind("06XY000011", blockGkey, WiMoveKindEnum.VeslDisch);
        updateWorkInstructionMoveKind("06XY000012", blockGkey, WiMoveKindEnum.VeslDisch);
        updateWorkInstructionMoveKind("06XY000013", blockGkey, WiMoveKindEnum.VeslDisch);

        AscSchedulerTestResults testResults = runCarmgSchedulerFor60Seconds(blockGkey);
        testResults.assertSuccess();

        final IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        assertAscMoveCountInDatabase(7, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        // Ten moves are expected, split into 7 TRANSFER_OUT and 3 TRANSFER_IN; the three incoming
        // moves match in number the three units switched to VeslDisch above.
        assertAscMoveCountInDatabase(3, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

        Date now = new Date();
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)
                testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        final IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        final IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        final IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        final IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        final IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        final IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        final IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");
        final IAscMove move000011 = resultsModel.findFirstMoveForUnit("06XY000011");
        final IAscMove move000012 = resultsModel.findFirstMoveForUnit("06XY000012");
        final IAscMove move000013 = resultsModel.findFirstMoveForUnit("06XY000013");

        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);
        assertNotNull("cannot locate move 06XY000011", move000011);
        assertNotNull("cannot locate move 06XY000012", move000012);
        assertNotNull("cannot locate move 06XY000013", move000013);

        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000001, move000002));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000003));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000002, move000003));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000004));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000003, move000004));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000005));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000004, move000005));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000006));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000005, move000006));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000007));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000006, move000007));

        // Uses assertMoveStartsWithinThreshold instead of assertMoveStartsSoon, applied separately
        // to discharge 06XY000011 and chain head 06XY000001 with the same now and 15-second limit.
        assertMoveStartsWithinThreshold(move000011, now, 15);
        assertMoveStartsWithinThreshold(move000001, now, 15);

        // Even units and all three discharges are expected on C06XYE, and odd units on C06XYW;
        // 06XY000002 is not time-checked here even though it heads the even chain.
        assertTrue("C06XYE".equals(move000002.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000004.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));

        assertTrue("C06XYE".equals(move000011.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000012.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000013.getAssignedWorker().getNameKey()));

        assertTrue("C06XYW".equals(move000001.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000003.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000005.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000007.getAssignedWorker().getNameKey()));
    }

    /**
     * Test Objective: multi row, two piles, moves processed by workers "C06XYE" and "C06XYW"
     *                  (to distribute workload) with waiting road moves.
     *
     *      06XY000001 -> 06XY000003 -> 06XY000005 -> 06XY000007
     *      06XY000002 -> 06XY000004 -> 06XY000006
     *      06XY000011 -> 06XY000012
     *
     * two workers, "C06XYE" and "C06XYW"
     *
     * <p/>
     * Expected Result: the first two moves start soon and the moves alternate between C06XYW and C06XYE.
     *
     * @throws Exception
     */
    public void testCarmgMultiRowTwoPowWaitingRoadMoves() throws Exception {
        // No move kinds are changed in this test, so every move purpose comes from the workbook as
        // written.
        final String filePath = "testdata/ascdata/carmg/singleTestCases/CarmgNoDispatchedUtrScenarioSaTestSuite.testCarmgMultiRowTwoPowWaitingRoadMoves.xlsx";

        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        assertWorkInstructionWrittenForEachMove(excelModel);

        AscSchedulerTestResults testResults = runCarmgSchedulerFor60Seconds((Long) blockGkey);
        testResults.assertSuccess();

        final IAscModel resultsModel = testResults.getResultsModel();
        assertNotNull(resultsModel);

        // Ten moves are expected in all: 8 TRANSFER_OUT and 2 TRANSFER_IN, both counted against
        // the same block key.
        assertAscMoveCountInDatabase(8, WaMovePurposeEnum.TRANSFER_OUT, blockGkey);
        assertAscMoveCountInDatabase(2, WaMovePurposeEnum.TRANSFER_IN, blockGkey);

        Date now = new Date();
        AscMovePrecedenceTree pTree = (AscMovePrecedenceTree)
                testResults.getOriginalSnapshot().getCalculators().getByName(IPrecedenceTree.NAME_KEY);

        final IAscMove move000001 = resultsModel.findFirstMoveForUnit("06XY000001");
        final IAscMove move000002 = resultsModel.findFirstMoveForUnit("06XY000002");
        final IAscMove move000003 = resultsModel.findFirstMoveForUnit("06XY000003");
        final IAscMove move000004 = resultsModel.findFirstMoveForUnit("06XY000004");
        final IAscMove move000005 = resultsModel.findFirstMoveForUnit("06XY000005");
        final IAscMove move000006 = resultsModel.findFirstMoveForUnit("06XY000006");
        final IAscMove move000007 = resultsModel.findFirstMoveForUnit("06XY000007");
        final IAscMove move000011 = resultsModel.findFirstMoveForUnit("06XY000011");
        final IAscMove move000012 = resultsModel.findFirstMoveForUnit("06XY000012");
        // 06XY000013 must be present in the results model, but apart from its null check no
        // assertion uses it.
        final IAscMove move000013 = resultsModel.findFirstMoveForUnit("06XY000013");

        assertNotNull("cannot locate move 06XY000001", move000001);
        assertNotNull("cannot locate move 06XY000002", move000002);
        assertNotNull("cannot locate move 06XY000003", move000003);
        assertNotNull("cannot locate move 06XY000004", move000004);
        assertNotNull("cannot locate move 06XY000005", move000005);
        assertNotNull("cannot locate move 06XY000006", move000006);
        assertNotNull("cannot locate move 06XY000007", move000007);
        assertNotNull("cannot locate move 06XY000011", move000011);
        assertNotNull("cannot locate move 06XY000012", move000012);
        assertNotNull("cannot locate move 06XY000013", move000013);

        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000001, move000002));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000001, move000003));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000002, move000003));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000002, move000004));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000003, move000004));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000003, move000005));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000004, move000005));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000004, move000006));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000005, move000006));
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000005, move000007));
        assertFalse("precedence constraint should NOT exist", pTree.hasPrecedenceRelation(move000006, move000007));

        // Both chain heads get their own check against the same now, so each must start within the
        // 15-second window independently.
        assertMoveStartsSoon(move000001, now, 15);
        assertMoveStartsSoon(move000002, now, 15);

        assertTrue("C06XYW".equals(move000001.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000002.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000003.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000004.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000005.getAssignedWorker().getNameKey()));
        assertTrue("C06XYE".equals(move000006.getAssignedWorker().getNameKey()));
        assertTrue("C06XYW".equals(move000007.getAssignedWorker().getNameKey()));

        // This is the only check on the extra units: 06XY000011 must precede 06XY000012, and their
        // workers and start times are not asserted.
        assertTrue("precedence constraint should exist", pTree.hasPrecedenceRelation(move000011, move000012));
    }

    /**
     * Asserts that the move starts within the specified amount of time (seconds) from "now".
     *
     * @param inTimeLimit in seconds
     */
    protected void assertMoveStartsSoon(@NotNull IAscMove inMove, @NotNull Date inNow, int inTimeLimit) {


        // The difference is the move's start minus the reference, in milliseconds. The start time
        // must be non-null, or getTime() throws NullPointerException, because @NotNull covers only
        // the parameters.
        long diffInMillis = inMove.getStartTime().getTime() - inNow.getTime();

        // The conversion truncates toward zero: 14,999 ms becomes 14 s and passes a limit of 15,
        // 15,000 ms becomes 15 and fails, and -1,500 ms becomes -1, which also passes because only
        // an upper bound is checked.
        long diffInSeconds = TimeUnit.SECONDS.convert(diffInMillis, TimeUnit.MILLISECONDS);

        // The comparison is strict, so inTimeLimit is an exclusive bound in whole seconds. A limit
        // of 0 would pass only starts at least 1,000 ms before now, since -999 ms truncates to 0.
        assertTrue("The start time [" + inMove.getStartTime() + "] for " + inMove +
                " doesn't begin within " + inTimeLimit + " seconds from " + inNow, diffInSeconds < inTimeLimit);

    }

    private static final Logger LOGGER = Logger.getLogger(CarmgNoDispatchedUtrScenarioSaTestSuite.class);

}
