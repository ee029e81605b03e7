package com.talbero.control.portal.optimization.asc.id;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.ControlPropertyKeys;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.optimization.asc.AscSchedulerTestResults;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.config.AscTestConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * Tests for configuration-related failures in the ASC module.
 *
 */
public class AscidConfigurationExceptionSaTestSuite extends BaseAscDataTestCase {

    public AscidConfigurationExceptionSaTestSuite(String inS) {
        super(inS);
    }

    ///////////////////////////
    // CONFIGURATION ERRORS //
    ///////////////////////////

    /**
     * Test that failure occurs when no move category definitions are configured.
     */
    public void testNoMoveCategoriesConfigured() throws Exception {
        // All three tests load this same workbook, so each failure comes from the one
        // configuration value that its test empties.
        final String filepath = "testdata/ascdata/id/singleTestCases/AscConfigurationExceptionSaTestSuite.xlsx";

        // Read the excel model
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        // Insert the model in the database
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        // Get the ASC ID configuration provider
        final AscTestConfigurationProvider configProvider = getAscidConfigProvider();

        // Override the move category definition and run the scheduler
        configProvider.setMoveCategoryDefinitions(new LinkedList<>());
        // The provider is passed to the run so that the empty category list replaces the
        // configured one for this scheduler run.
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);

        // Checks on results
        final ISolveStatusEvent solveStatusEvent = results.getSolveStatusEvent();
        assertTrue("expecting failure", solveStatusEvent.isFailure());
        assertTrue("expecting specific error",
                solveStatusEvent.getMessages().containsMessage(ControlPropertyKeys.ASC_SCHEDULER__NO_MOVE_CATEGORIES_CONFIGURED));
        // Exactly two messages are expected: the missing-categories error and one other. Any added
        // or removed validation message changes this count.
        assertEquals("unexpected number of errors", 2, solveStatusEvent.getMessages().getMessages().size());
    }

    /**
     * Checks that the scheduler fails when the lateness penalty table is empty. Only failure is
     * checked, not which message is reported.
     */
    public void testNoLatenessPenaltyMatrixConfigured() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscConfigurationExceptionSaTestSuite.xlsx";

        // Read the excel model
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        // Insert the model in the database
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        // Get the ASC ID configuration provider
        final AscTestConfigurationProvider configProvider = getAscidConfigProvider();

        // Override the lateness penalty matrix and run the scheduler
        final Table<String, ControlHorizTransferTypeEnum, Number> emptyLatenessPriorityMatrix = HashBasedTable.create();
        // The table is empty rather than null, so this test covers a matrix that is set but holds
        // no entries.
        configProvider.setLatenessPenalties(emptyLatenessPriorityMatrix);
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);

        // Checks on results
        final ISolveStatusEvent solveStatusEvent = results.getSolveStatusEvent();
        assertTrue("The scheduler should not have run with no move category definitions (failure)", solveStatusEvent.isFailure());
    }

    /**
     * Checks that the scheduler fails when the timing penalty table is empty. As with lateness, no
     * specific message is asserted.
     */
    public void testNoTimingPenaltyMatrixConfigured() throws Exception {
        final String filepath = "testdata/ascdata/id/singleTestCases/AscConfigurationExceptionSaTestSuite.xlsx";

        // Read the excel model
        final IAscModel excelModel = AscTestUtils.readImminentDispatchModel(filepath);
        // Insert the model in the database
        final Serializable blockGkey = writeModelToDatabase(excelModel);
        // Get the ASC ID configuration provider
        final AscTestConfigurationProvider configProvider = getAscidConfigProvider();

        // Override the timing penalty matrix and run the scheduler
        final Table<String, String, Number> emptyTimingPenaltyMatrix = HashBasedTable.create();
        configProvider.setTimingPenalties(emptyTimingPenaltyMatrix);
        final AscSchedulerTestResults results = runAscidScheduler(blockGkey, configProvider);

        // Checks on results
        final ISolveStatusEvent solveStatusEvent = results.getSolveStatusEvent();
        assertTrue("The scheduler should not have run with no move category definitions (failure)", solveStatusEvent.isFailure());
    }
}
