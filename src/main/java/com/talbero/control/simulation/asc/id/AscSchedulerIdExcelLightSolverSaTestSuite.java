package com.talbero.control.simulation.asc.id;

import com.talbero.control.simulation.combined.ISchedulerSolver;
import com.talbero.control.simulation.combined.SchedulerExcelLightSolver;

import org.apache.log4j.Logger;

/**
 *  Calculates the schedule solution from the model file with the Excel light solver and asserts we get some assignments
 */
public class AscSchedulerIdExcelLightSolverSaTestSuite extends AscSchedulerIdSnapshotLightSolverSaTestSuite {

    public AscSchedulerIdExcelLightSolverSaTestSuite(final String inS) {
        super(inS);
    }

    @Override
    public void setUp() throws Exception {
        super.setUp();
    }



    /**
     * Test that the scheduler runs on the model read from the file.
     */
    @Override
    public void testImminentDispatchLightSolver() throws Exception {
        // Reruns the parent's iterative light-solver test. It uses the solver from getSolver and
        // the model from getFileName, both overridden here.
        assertNotNull(getFileName());
        LOGGER.debug("running test");
        super.testImminentDispatchLightSolver();
    }



    @Override
    protected ISchedulerSolver getSolver() {
        // Replaces the parent's SchedulerLightSolver, so the same three-round loop runs against
        // the Excel light solver.
        return new SchedulerExcelLightSolver();
    }




    @Override
    protected String getFileName() {
        // The parent reads the 01XY model, so this suite runs the loop on a second model.
        return "testdata/ascdata/id/simulation/02XY simulation model.xlsx";
    }

    private static final Logger LOGGER = Logger.getLogger(AscSchedulerIdExcelLightSolverSaTestSuite.class);
}
