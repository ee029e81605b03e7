package com.talbero.control.portal.optimization.asc.id;

import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;

import java.io.Serializable;

/**
 *
 * Sa tests related to the scenario when the ASC module generates a move that cannot be physically completed in the yard.
 * 
 *
 */
public class AscidBlockedMoveSaTestSuite extends BaseAscDataTestCase {

    public AscidBlockedMoveSaTestSuite(String inS) {
        super(inS);
    }


    /**
     * Test for when we have a block of work with the following conditions:
     *
     *  - There is no work which can be used to block the move downstairs.
     *  - (And so now, the move cannot be done.)
     *  - The rule for interfering containers is enabled.
     *  - There is a container which, if direct serviced, will interfere with the yard move.
     *
     * No moves are expected to be found when the model is read, and the scheduler is expected to succeed.
     */
    public void testMoveBelowBlockedMove() throws Exception {
        final String filePath = "testdata/ascdata/id/singleTestCases/AscBlockedMoveSaTestSuite.testMoveBelowBlockedMove.xlsx";

        // Read the excel model
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // Insert the model in the database
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        //
        // Validate the input model
        //
        // Read the model from the database
        for (int i = 0; i < 2; i++) {
            // The block is read twice and both reads must find no moves, so the empty result has
            // to hold on a repeated read, not just the first.
            final IAscModel dbAscModel = readAscidModelFromDatabase(blockGkey);
            assertEquals("should not have found any moves", 0, dbAscModel.getMoves().size());
        }

        //
        // Run the scheduler over the model
        //
        final AscSchedulerTestResults schedulerResults = runAscidScheduler(blockGkey);
        // An empty move list is not a failure here: the scheduler must still report success for
        // this block.
        schedulerResults.assertSuccess();
    }

    /*
     * Checks that the scheduler succeeds on a model with a blocked move component.
     */
    public void testNpeForBlockedMoveComponent() throws Exception {
        final String filePath = "testdata/ascdata/id/singleTestCases/AscBlockedMoveSaTestSuite.testNullPointerExceptionForBlockedMove.xlsx";

        // Read the excel model
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filePath);

        // Insert the model in the database
        final Serializable blockGkey = writeModelToDatabase(excelModel);

        //
        // Run the scheduler over the model
        //
        final AscSchedulerTestResults schedulerResults = runAscidScheduler(blockGkey);
        // Success is the only check in this test; it fails if the scheduler does not finish
        // successfully on this model.
        schedulerResults.assertSuccess();


    }
}
