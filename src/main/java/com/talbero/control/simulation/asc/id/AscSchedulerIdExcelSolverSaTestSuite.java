package com.talbero.control.simulation.asc.id;

import com.talbero.control.simulation.combined.ISchedulerSolver;

import org.apache.log4j.Logger;

/**
 *  Calculates the schedule solution from the model file with the Excel data file set on the solve context.
 *
 */
public class AscSchedulerIdExcelSolverSaTestSuite extends AscSchedulerIdSnapshotSolverSaTestSuite {

    public AscSchedulerIdExcelSolverSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }

    /**
     * Test that the scheduler runs on the model read from the file, with the Excel data file set.
     */
    @Override
    public void testImminentDispatchSolver() throws Exception {
        assertNotNull(getFileName());
        assertNotNull(getDataFileName());
        // EXCEL_FILE goes on the shared context before the parent's loop runs, so every solve
        // round sees it.
        _solveContext.setProperty("EXCEL_FILE", getDataFileName());
        LOGGER.debug("Excel file is " + getDataFileName());
        super.testImminentDispatchSolver();
    }

    @Override
    protected String getFileName() {
        // Overrides the parent's 02XY model, so this suite runs the 01XY model.
        return "testdata/ascdata/id/simulation/01XY simulation model.xlsx";
    }

    @Override
    protected ISchedulerSolver getSolver() {
        // The user context and problem type are passed through, matching what the parent's solver
        // receives.
        return new AscSchedulerIdExcelSolver(getUserContext(), getProblemTypeString());
    }


    private static final Logger LOGGER = Logger.getLogger(AscSchedulerIdExcelSolverSaTestSuite.class);
}
