/*
 * Smoke tests that run the imminent-dispatch scheduler over whole spreadsheet models and require
 * each run to succeed. Two default models also need exactly 10 moves in the results, and one test
 * moves the snapshot time two hours into the past first.
 */
package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AscidRunSchedulerSaTestSuite  extends BaseAscDataTestCase {

    public AscidRunSchedulerSaTestSuite(String inS) {
        super(inS);
    }

    /**
     * Runs the scheduler once for each block returned by loadMultipleAscBlocks; the first failing
     * block stops the test.
     */
    public void testRunAllImminentDispatch() throws Exception {
        List<Serializable> blockGkeys = loadMultipleAscBlocks();
        for (Serializable gkey : blockGkeys) {
            runAscidScheduler(gkey).assertSuccess();
        }
    }
    
    public void testExpiredSnapshotTime() throws Exception {
        // Two hours is 7,200,000 milliseconds, subtracted from the current time to get the
        // snapshot time.
        long twoHoursMillis = TimeUnit.MILLISECONDS.convert(2, TimeUnit.HOURS);
        Date twoHoursAgo = new Date(System.currentTimeMillis() - twoHoursMillis);

        for (String filepath : AscTestUtils.getImminentDispatchFilepaths()) {
            // Every imminent-dispatch spreadsheet is read with the two-hours-old time, written to
            // the database as its own block, and scheduled separately.
            IAscModel model = AscTestUtils.readImminentDispatchModel(filepath, twoHoursAgo, true);
            Serializable blockGkey = writeModelToDatabase(model);
            runAscidScheduler(blockGkey).assertSuccess();
        }
    }

    /**
     * The returned results are not checked here; the test fails only if the call throws.
     */
    public void testRunDefaultModel01() throws Exception {
        String filepath = "testdata/ascdata/id/defaultModels/01XY default model.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testRunDefaultModel02() throws Exception {
        String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
        AscSchedulerTestResults testResults = runModelAndSaveResults(filepath);
        IAscModel resultsModel = testResults.getResultsModel();
        // Default model 02XY must produce exactly 10 moves; 04XY below has the same requirement.
        assertEquals("unexpected number of moves", 10, resultsModel.getMoves().size());
    }
    
    public void testRunDefaultModel03() throws Exception {
        String filepath = "testdata/ascdata/id/defaultModels/03XY default model.xlsx";
        runModelAndSaveResults(filepath);
    }

    public void testRunDefaultModel04() throws Exception {
        String filepath = "testdata/ascdata/id/defaultModels/04XY default model.xlsx";
        AscSchedulerTestResults testResults = runModelAndSaveResults(filepath);
        IAscModel resultsModel = testResults.getResultsModel();
        assertEquals("unexpected number of moves", 10, resultsModel.getMoves().size());
    }

    public void testSolveStatusHandler() throws Exception {
        String filePath = "testdata/ascdata/id/singleTestCases/AscSolveStatusHandler.test1.xlsx";
        runModelAndSaveResults(filePath);
    }
}
