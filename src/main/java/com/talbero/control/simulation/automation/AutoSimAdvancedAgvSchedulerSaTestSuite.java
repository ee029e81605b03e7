/*
 * Runs two small automation simulations from one spreadsheet model and checks the completed-move
 * counts in the simulation metrics. Each test builds a world model from agent class names and
 * service names, runs it through the base class with fixed numeric arguments, then asserts exact
 * QC and AGV move counts and a lower bound on ASC moves. The second test adds short-term and
 * long-term ASC scheduler agents next to the advanced AGV scheduler, and its last run argument is
 * 4000 instead of 3000.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.business.agv.AgvTestUtils;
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

public class AutoSimAdvancedAgvSchedulerSaTestSuite extends AutoSimBetaBaseTestCase{

    private static final Logger LOGGER = Logger.getLogger(AutoSimAdvancedAgvSchedulerSaTestSuite.class);

    public void testDummy() {
        Assert.assertTrue(true);
    }

    @Test
    public void testAdvancedAGVSmallSimulation() {
        // Turns the extra AGV logging off for this run; the LT test does not call this and uses
        // whatever setting is already in effect.
        AgvTestUtils.setMoreVerboseLogging(false);
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAGVSmallModel", "testdata/simulation/3C Beta AutomationModel Small.xlsx",
                Arrays.asList(AgvAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList("AGV_SCHEDULER_SERVICE"));
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVSmallSimulation", worldModel, 90, 180, 3000);
        // Expected counts: QC moves = 50, AGV moves = 50 + 4 = 54, and at least 50 + 2×4 + 0 = 58
        // ASC moves. A long shuffle counts once for AGVs and twice for ASCs.
        int numUnits = 50;
        int longShuffle = 4;
        int rehandle = 0;
        worldModel = null;
        // A metric missing from the map gives null here, so the test ends with a
        // NullPointerException instead of an assertion message.
        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + (2*longShuffle) + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

        // Only a lower bound for ASC moves, so 58 or more passes while QC and AGV counts must
        // match exactly.
        Assert.assertTrue("ASC move count ", numUnits + (2*longShuffle) + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

    }

    @Test
    public void testAdvancedAGVSmallLTSimulation() {
        // Three agent class names are passed with two service names; the long-term and short-term
        // ASC agents are listed before the AGV agent.
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents("AdvancedAGVSmallLTModel", "testdata/simulation/3C Beta AutomationModel Small.xlsx",
                Arrays.asList(AscSTSchedulerServiceAgent.class.getName(),
                        AscLTSchedulerServiceAgent.class.getName(),
                        AgvAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList("ASC_SCHEDULER_SERVICE",
                       "AGV_SCHEDULER_SERVICE"));
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVSmallLTSimulation", worldModel, 90, 180, 4000);
        // Same expected figures as the first test: 50 QC, 54 AGV and at least 58 ASC moves.
        int numUnits = 50;
        int longShuffle = 4;
        int rehandle = 0;
        worldModel = null;
        Assert.assertEquals("QC move count ", numUnits, metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle, metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + (2*longShuffle) + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

        Assert.assertTrue("ASC move count ", numUnits + (2*longShuffle) + rehandle <= metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());

    }

}
