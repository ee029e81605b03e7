/*
 * Runs seven simulation scenarios with AshAdvancedSchedulerServiceAgent and
 * AshSchedulerServiceAgent and checks the QC, ASH and ASC move counts the runs report. Every test
 * loads its own spreadsheet through the factory overload that also takes
 * AutomationModelFactory.ASH_AGENTS, runs it through the inherited runSimulationWithModel, and
 * reads counts from the map keyed by SimulationMetricType names. Expectations come from three
 * locals per test: ASH must equal numUnits + longShuffle, and ASC must reach numUnits + 2 *
 * longShuffle + rehandle. QC must equal numUnits, except in the yard test, where it must be 0.
 */
package com.talbero.control.simulation.automation.endurance;

import com.talbero.control.simulation.automation.AutoSimBetaBaseTestCase;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.service.AshAdvancedSchedulerServiceAgent;
import com.talbero.control.simulation.automation.service.AshSchedulerServiceAgent;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class AutoSimAdvancedAshSchedulerSaTestSuite extends AutoSimBetaBaseTestCase {

    /**
     * Load scenario: 50 units with no long shuffles or rehandles, so QC and ASH must each be
     * exactly 50 and ASC at least 50.
     */
    @Test
    public void testVesselLoadMovesSimulation() {

        // Every test in this class passes ASH_AGENTS as the trailing argument; the two lists name
        // the advanced and base ASH scheduler agents by class name.
        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAshVesselLoadModel", "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockLoad.xlsx",
                Arrays.asList(AshAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AshSchedulerServiceAgent.class.getName()),
                AutomationModelFactory.ASH_AGENTS);

        // The run label is a literal string rather than the method name, so renaming the method
        // leaves it unchanged.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAshVesselLoadMovesSimulation",
                worldModel, 90, 180, 3600);

        int numUnits = 50;
        int longShuffle = 0;
        int rehandle = 0;

        // The counts are logged before the assertions, so the actual values are still recorded
        // when a check fails.
        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        // Logs the ASC lower bound next to the actual count; with these values it is 50 + 0 * 2 +
        // 0 = 50.
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        // The QC and ASH checks are exact, while the ASC check only requires the count to reach
        // the bound, so additional ASC moves pass.
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("ASH move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Discharge scenario with the same runner arguments and expected counts as the load test; only
     * the spreadsheet and the names change.
     */
    @Test
    public void testVesselDischargeMovesSimulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAshVesselDischargeModel", "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockDischarge.xlsx",
                Arrays.asList(AshAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AshSchedulerServiceAgent.class.getName()),
                AutomationModelFactory.ASH_AGENTS);

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAshVesselDischargeMovesSimulation",
                worldModel, 90, 180, 3600);

        int numUnits = 50;
        int longShuffle = 0;
        int rehandle = 0;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("ASH move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Yard-only scenario: 50 units are still expected for ASH and ASC, but the QC count is
     * asserted to be exactly 0 rather than numUnits.
     */
    @Test
    public void testYardMovesSimulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAshYardMovesModel", "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlockYard.xlsx",
                Arrays.asList(AshAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AshSchedulerServiceAgent.class.getName()),
                AutomationModelFactory.ASH_AGENTS);

        // The last runner argument is 5400 here, against 3600 in the load and discharge tests.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAshYardMovesSimulation",
                worldModel, 90, 180, 5400);

        int numUnits = 50;
        int longShuffle = 0;
        int rehandle = 0;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        // Literal 0 instead of numUnits, so any reported QC move fails this test.
        Assert.assertEquals("QC move count ", 0,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("ASH move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * This combined scenario is the only test here with a nonzero longShuffle. numUnits 100 and
     * longShuffle 50 give an exact ASH count of 150 and an ASC lower bound of 100 + 50 * 2 + 0 =
     * 200.
     */
    @Test
    public void testVesselLoadDischargeAndYardMovesSimulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAshLoadDischargeAndYardMovesModel",
                "testdata/simulation/AshSimulationTest-testMultiVesselMultiBlock.xlsx",
                Arrays.asList(AshAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AshSchedulerServiceAgent.class.getName()),
                AutomationModelFactory.ASH_AGENTS);

        // The last argument is 18000, larger than in the three single-kind scenarios above.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(
                "testAdvancedAshLoadDischargeAndYardMovesSimulation",
                worldModel, 90, 180, 18000);

        int numUnits = 100;
        int longShuffle = 50;
        int rehandle = 0;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("ASH move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Larger workbook: 600 units with no shuffles, so QC and ASH must be exactly 600 and ASC at
     * least 600.
     */
    @Test
    public void testAdvancedAshBetaSimulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAshBetaModel", "testdata/simulation/3C LT ASH AutomationModel.xlsx",
                Arrays.asList(AshAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AshSchedulerServiceAgent.class.getName()),
                AutomationModelFactory.ASH_AGENTS);

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAshBetaSimulation",
                worldModel, 90, 180, 27000);

        int numUnits = 600;
        int longShuffle = 0;
        int rehandle = 0;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("ASH move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Same 600-unit expectations as the previous test on the Twin workbook, with 18000 instead of
     * 27000 as the last runner argument.
     */
    @Test
    public void testAdvancedAshBetaTwinSimulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAshBetaTwinModel", "testdata/simulation/3C LT ASH AutomationModel Twin.xlsx",
                Arrays.asList(AshAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AshSchedulerServiceAgent.class.getName()),
                AutomationModelFactory.ASH_AGENTS);

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAshBetaTwinSimulation",
                worldModel, 90, 180, 18000);

        int numUnits = 600;
        int longShuffle = 0;
        int rehandle = 0;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("ASH move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    @Test
    public void noTestAdvancedAsh2400Simulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAsh2400BetaModel", "testdata/simulation/3C LT ASH AutomationModel-2400-4QC.xlsx",
                Arrays.asList(AshAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AshSchedulerServiceAgent.class.getName()),
                AutomationModelFactory.ASH_AGENTS);

        // This and the next test are the only ones passing 120 rather than 90 as the first runner
        // argument; the last argument is 50000.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAsh2400BetaSimulation",
                worldModel, 120, 180, 50000);

        // 2400 units with no shuffles: QC and ASH must be exactly 2400 and ASC at least 2400.
        int numUnits = 2400;
        int longShuffle = 0;
        int rehandle = 0;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("ASH move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    @Test
    public void noTestAdvancedAsh2400_10QCSimulation() {

        AutomationWorldModel worldModel = AutomationModelFactory.buildWorldModelFromFileWithAgents(
                "AdvancedAsh2400-10QCBetaModel", "testdata/simulation/3C LT ASH AutomationModel-2400-10QC.xlsx",
                Arrays.asList(AshAdvancedSchedulerServiceAgent.class.getName()),
                Arrays.asList(AshSchedulerServiceAgent.class.getName()),
                AutomationModelFactory.ASH_AGENTS);

        // First argument 120 as in the previous test, but the last is 26000 instead of 50000.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel("testAdvancedAsh2400-10QCBetaSimulation",
                worldModel, 120, 180, 26000);

        int numUnits = 2400;
        int longShuffle = 0;
        int rehandle = 0;

        LOGGER.debug("Actual QC move " + metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Actual ASH move " + metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        LOGGER.debug("Expected ASC move " + (numUnits + longShuffle * 2 + rehandle));
        LOGGER.debug("Actual ASC move " + metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("QC move count ", numUnits,
                metricsMap.get(SimulationMetricType.QC_MOVES_COMPLETED.name()).getValue());
        Assert.assertEquals("ASH move count ", numUnits + longShuffle,
                metricsMap.get(SimulationMetricType.ASH_MOVES_COMPLETED.name()).getValue());
        Assert.assertTrue("ASC move count ", (numUnits + longShuffle * 2 + rehandle) <=
                metricsMap.get(SimulationMetricType.ASC_MOVES_COMPLETED.name()).getValue());
    }

    /**
     * Declared after the tests, but as a static field it is set when the class loads, before any
     * test method uses it.
     */
    private static final Logger LOGGER = Logger.getLogger(AutoSimAdvancedAshSchedulerSaTestSuite.class);
}
