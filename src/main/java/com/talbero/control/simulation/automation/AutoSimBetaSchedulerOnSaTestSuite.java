/*
 * Runs short simulations of the small Beta workbook and checks completed-move counts. The first
 * test builds the model with no agents; the second adds the ASC ST and LT scheduler agents under
 * ASC_SCHEDULER_SERVICE. Both run to 3000 with an AGV interval of 90 and an ASC interval of 180,
 * and both expect 50 units and 4 long shuffles. That gives exactly 50 QC moves, exactly 54 AGV
 * moves and at least 58 ASC moves.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.service.AscLTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSTSchedulerServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * This test suite will run AutomationWorldModel simulations with service agents on the small Beta model workbook.
 */

public class AutoSimBetaSchedulerOnSaTestSuite extends AutoSimBetaBaseTestCase {

    @Test
    public void testBetaSimulationSmall() {
        AutomationWorldModel worldModel =
                AutomationModelFactory.buildWorldModelFromFile("BetaSmallModel", "testdata/simulation/3C Beta AutomationModel Small.xlsx");

        int agvInterval = 90;
        int ascInterval = 180;
        int simulationEnd = 3000;

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaSmallSimulation", worldModel, agvInterval, ascInterval, simulationEnd);

        // Long shuffles raise the AGV and ASC targets but not the QC target: 50 + 4 = 54 AGV
        // moves, and 50 + 4 * 2 + 0 = 58 as the ASC floor.
        int numUnits = 50;
        int longShuffle = 4;
        int rehandle = 0;

        // Drops the local model reference once the metrics map is returned; only the map is read
        // afterward.
        worldModel = null;

        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        // The ASC check is a lower bound, so a run that completes more than 58 ASC moves still
        // passes.
        Assert.assertTrue("ASC move count ",
                (numUnits + longShuffle * 2 + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Same workbook, timings and targets as the test above, with the two ASC scheduler agents
     * attached by class name.
     */
    @Test
    public void testBetaLTSimulationSmall() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "BetaSmallLTModel", "testdata/simulation/3C Beta AutomationModel Small.xlsx", Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName()),
                Arrays.asList("ASC_SCHEDULER_SERVICE"));
        int agvInterval = 90;
        int ascInterval = 180;
        int simulationEnd = 3000;

        // The label differs from the model name "BetaSmallLTModel" passed to the factory; each is
        // used in its own place.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaSmallLTSimulation", worldModel, agvInterval, ascInterval, simulationEnd);

        int numUnits = 50;
        int longShuffle = 4;
        int rehandle = 0;

        worldModel = null;

        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ",
                (numUnits + longShuffle * 2 + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Used only for the expected and actual ASC debug lines.
     */
    private static final Logger LOGGER = Logger.getLogger(AutoSimBetaSchedulerOnSaTestSuite.class);
}
