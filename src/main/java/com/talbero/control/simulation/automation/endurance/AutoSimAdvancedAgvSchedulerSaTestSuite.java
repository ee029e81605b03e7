/*
 * Runs three simulation scenarios on one small workbook model and checks the move counts each run
 * reports. Each test builds an AutomationWorldModel from the spreadsheet with two lists of service
 * agent class names, then hands it to the inherited runSimulationWithModel. It then reads QC, AGV
 * and ASC counts from the returned map, which is keyed by SimulationMetricType names. The three
 * tests differ only in the agent classes listed and the model name.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.simulation.automation.AutoSimBetaBaseTestCase;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.monitor.ZupMonitorAgent;
import com.talbero.control.simulation.automation.service.AgvAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AgvSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscLTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSTSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AscSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.ZoneUsePlannerServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class AutoSimAdvancedAgvSchedulerSaTestSuite extends AutoSimBetaBaseTestCase {

    @Test
    public void testAdvancedAGVSmallSimulation() {
        // Called only in this test; the other two tests in this class do not call it.
        AgvTestUtils.setMoreVerboseLogging(false);

        // Agent classes are passed as fully qualified names through getName(); here the first list
        // holds only AgvAdvancedSchedulerServiceAgent and the second only
        // AgvSchedulerServiceAgent.
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAGVSmallModel", "testdata/simulation/3C Beta AutomationModel Small.xlsx",
                Arrays.asList(AgvAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AgvSchedulerServiceAgent.class.getName()));

        // All three tests in this class pass the same three numbers to the runner. The returned
        // map is keyed by SimulationMetricType.name(), so a metric the run did not record comes
        // back as null and the getValue calls below throw.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVSmallSimulation",
                worldModel, 90, 180, 3000);

        // Expected counts for this model: with 50 units and 4 long shuffles, the AGV check wants
        // exactly 50 + 4 = 54 moves and the ASC check wants at least 50 + 4 * 2 + 0 = 58.
        int numUnits = 50;
        int longShuffle = 4;
        int rehandle = 0;
        // Nothing below reads worldModel, so clearing it only drops this method's own reference to
        // the model.
        worldModel = null;

        // The actual counts are logged before any assertion, so they still reach the debug log
        // when a check fails.
        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        // QC and AGV counts must match exactly; only the ASC count is a lower bound, so ASC totals
        // above 58 still pass.
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Same workbook, runner arguments and expected counts as the first test. The first agent list
     * adds AscSTSchedulerServiceAgent and AscLTSchedulerServiceAgent, and the second adds
     * AscSchedulerServiceAgent.
     */
    @Test
    public void testAdvancedAGVSmallLTSimulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAGVSmallLTModel", "testdata/simulation/3C Beta AutomationModel Small.xlsx",
                Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName(), AgvAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AscSchedulerServiceAgent.class.getName(), AgvSchedulerServiceAgent.class.getName()));

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVSmallLTSimulation",
                worldModel, 90, 180, 3000);

        int numUnits = 50;
        int longShuffle = 4;
        int rehandle = 0;
        worldModel = null;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Keeps the previous test's second list, workbook and expected counts, and extends the first
     * list with ZoneUsePlannerServiceAgent and ZupMonitorAgent; the model name here equals the
     * method name.
     */
    @Test
    public void testAdvancedAGVSmallLTZupSimulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "testAdvancedAGVSmallLTZupSimulation", "testdata/simulation/3C Beta AutomationModel Small.xlsx",
                Arrays.asList(AscSTSchedulerServiceAgent.class.getName(), AscLTSchedulerServiceAgent.class.getName(), AgvAdvancedSchedulerServiceAgent.class.getName(), ZoneUsePlannerServiceAgent.class.getName(), ZupMonitorAgent.class.getName()),
                Arrays.asList(AscSchedulerServiceAgent.class.getName(), AgvSchedulerServiceAgent.class.getName()));

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAGVSmallLTZupSimulation",
                worldModel, 90, 180, 3000);

        int numUnits = 50;
        int longShuffle = 4;
        int rehandle = 0;
        worldModel = null;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual AGV move " + metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("AGV move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.AGV_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Declared last, but as a static field it is initialised when the class loads, before any test
     * method runs.
     */
    private static final Logger LOGGER = Logger.getLogger(AutoSimAdvancedAgvSchedulerSaTestSuite.class);
}
