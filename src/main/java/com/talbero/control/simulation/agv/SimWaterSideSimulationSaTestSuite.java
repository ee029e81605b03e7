/*
 * Smoke test that builds the AGV universe from the spreadsheet with no solve context and no date.
 * It checks nothing further once population returns.
 */
package com.talbero.control.simulation.agv;

import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.simulation.SimulationControllerImpl;

import org.apache.log4j.Logger;

public class SimWaterSideSimulationSaTestSuite extends OptimizationBaseTestCase {

    public SimWaterSideSimulationSaTestSuite(String inS) {
        super(inS);
    }


    public void testWorldModelGeneration() throws Exception {
        SimAGVMoveUniverseProcessAgent simAGVMoveUniverseProcessAgent = new SimAGVMoveUniverseProcessAgent(
                "AGVMoveUniverseAgent", "AgentMoveUniverseAgent");
        SimulationControllerImpl simController = new SimulationControllerImpl();
        try {
            // Null context and null date are passed, so population must cope without either for
            // this test to get past this call.
            simAGVMoveUniverseProcessAgent.populateAgentsAndDataFromExcelSheet(simController,null,null);
        } catch (Exception e) {
            // Only the message is logged, without the stack trace.
            LOGGER.debug(e.getMessage());

            assert(false);
        }


    }
    private static final Logger LOGGER = Logger.getLogger(SimWaterSideSimulationSaTestSuite.class);
}
