/*
 * Runs full-length simulations of the LT workbook and its twin-crane variant, first with models
 * built from the file alone and then with scheduler service agents attached, and checks
 * completed-move counts. Each test builds a world model and passes it to the inherited
 * runSimulationWithModel with an AGV interval of 90, an ASC interval of 180 and an end of 15000.
 * It then reads the returned metrics by SimulationMetricType name. QC and AGV counts must match
 * exactly, while the ASC count is only a lower bound. Every test expects 600 units with no long
 * shuffles or rehandles.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.service.AgvAdvancedSchedulerServiceAgent;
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
 * This test suite will run AutomationWorldModel simulations with service agents on the LT model workbooks.
 */

public class AutoSimBetaLongSaTestSuite extends AutoSimBetaBaseTestCase {

    /**
     * Baseline run. It uses buildWorldModelFromFile, so no agent class names or service names are
     * passed, unlike the LT and advanced tests below, which share the same 600-unit expectation.
     */
    @Test
    public void testBetaSimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaModel", "testdata/simulation/3C LT AutomationModel.xlsx");
        // All six tests use 90, 180 and 15000 for these values, so their runs differ only in the
        // workbook and the agents attached.
        int agvInterval = 90;
        int ascInterval = 180;
        int simulationEnd = 15000;

        // The first argument is the run label. The map is keyed by SimulationMetricType.name(), so
        // a metric the run did not record gives null from get, and the getValue call below then
        // throws instead of failing an assertion.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaSimulation", worldModel, agvInterval, ascInterval, simulationEnd);

        // With both extra counts at zero, the checks reduce to QC = 600, AGV = 600 and ASC >= 600.
        int numUnits = 600;
        int longShuffle = 0;
        int rehandle = 0;

        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        // Each long shuffle adds one AGV move but no QC move, so the AGV target is numUnits +
        // longShuffle.
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        // The ASC expectation counts each long shuffle twice and each rehandle once. For example,
        // 600 units with 2 shuffles and 1 rehandle would give 600 + 4 + 1 = 605.
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        // This uses <= rather than equality, so ASC moves beyond the computed minimum still pass.
        Assert.assertTrue("ASC move count ",
                (numUnits + longShuffle * 2 + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Same baseline checks as above, on the twin workbook, with no agents passed.
     */
    @Test
    public void testBetaTwinSimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFile("BetaTwinModel", "testdata/simulation/3C LT AutomationModel Twin.xlsx");
        int agvInterval = 90;
        int ascInterval = 180;
        int simulationEnd = 15000;

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaTwinSimulation", worldModel, agvInterval, ascInterval, simulationEnd);

        int numUnits = 600;
        int longShuffle = 0;
        int rehandle = 0;

        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ",
                (numUnits + longShuffle * 2 + rehandle) <=  metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Builds the LT workbook with two agent classes, the ASC ST and LT schedulers, named by their
     * class names, against the single service name ASC_SCHEDULER_SERVICE.
     */
    @Test
    public void testBetaLTSimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "LTModel", "testdata/simulation/3C LT AutomationModel.xlsx", Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName()),
                Arrays.asList("ASC_SCHEDULER_SERVICE"));
        int agvInterval = 90;
        int ascInterval = 180;
        int simulationEnd = 15000;

        // Counts are expected to match the agent-free baseline exactly, so these agents must not
        // change how many units the QCs and AGVs complete.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaLTSimulation", worldModel, agvInterval, ascInterval, simulationEnd);

        int numUnits = 600;
        int longShuffle = 0;
        int rehandle = 0;

        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ",
                (numUnits + longShuffle * 2 + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Same two ASC scheduler agents and service name as testBetaLTSimulation, applied to the twin
     * workbook.
     */
    @Test
    public void testBetaTwinLTSimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "LTTwinModel", "testdata/simulation/3C LT AutomationModel Twin.xlsx", Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName()),
                Arrays.asList("ASC_SCHEDULER_SERVICE"));
        int agvInterval = 90;
        int ascInterval = 180;
        int simulationEnd = 15000;

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testBetaTwinLTSimulation", worldModel, agvInterval, ascInterval, simulationEnd);


        // Same 600 / 0 / 0 targets as every other test in this suite.
        int numUnits = 600;
        int longShuffle = 0;
        int rehandle = 0;

        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ",
                (numUnits + longShuffle * 2 + rehandle) <=  metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Adds AgvAdvancedSchedulerServiceAgent to the two ASC agents, for three class names in all,
     * and registers both AGV_SCHEDULER_SERVICE and ASC_SCHEDULER_SERVICE.
     */
    @Test
    public void testAdvanceAGVLTSimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAGVLTModel", "testdata/simulation/3C LT AutomationModel.xlsx", Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName(), AgvAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList("AGV_SCHEDULER_SERVICE", "ASC_SCHEDULER_SERVICE"));
        int agvInterval = 90;
        int ascInterval = 180;
        int simulationEnd = 15000;

        // The label passed here is used only for the run, apart from the model name
        // "AdvancedAGVLTModel" given to the factory.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVLTSimulation", worldModel, agvInterval, ascInterval, simulationEnd);

        int numUnits = 600;
        int longShuffle = 0;
        int rehandle = 0;

        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ",
                (numUnits + longShuffle * 2 + rehandle) <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * All three scheduler agents and both service names, on the twin workbook.
     */
    @Test
    public void testAdvanceAGVLTTwinSimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAGVLTTwinModel", "testdata/simulation/3C LT AutomationModel Twin.xlsx", Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName(), AgvAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList("AGV_SCHEDULER_SERVICE", "ASC_SCHEDULER_SERVICE"));
        int agvInterval = 90;
        int ascInterval = 180;
        int simulationEnd = 15000;

        // Same interval and end values as the other tests, so a failure here points to the agent
        // combination or the twin layout rather than the timing.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvanceAGVLTTwinSimulation", worldModel, agvInterval, ascInterval, simulationEnd);

        int numUnits = 600;
        int longShuffle = 0;
        int rehandle = 0;

        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ",
                (numUnits + longShuffle * 2 + rehandle) <=  metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Used only for the debug lines that log the expected and actual ASC counts before the
     * lower-bound check.
     */
    private static final Logger LOGGER = Logger.getLogger(AutoSimBetaLongSaTestSuite.class);
}
