/*
 * Road truck receival, delivery and two-way simulations run with the default intervals from
 * AutoSimBetaBaseTestCase. Each test builds a fixed world model from AutomationModelFactory and
 * runs it to the default end. It then checks that OTR_MOVES_COMPLETED equals the expected
 * receivals plus deliveries. The three expected totals are 20 + 0 = 20, 0 + 20 = 20 and 20 + 20 =
 * 40.
 */
package com.talbero.control.simulation.automation;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.combined.SimulationMetricType;
import com.talbero.optimization.portal.simulation.api.ISimulationMetrics;

import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

public class AutoSimBetaSchedulerOffSaTestSuite extends AutoSimBetaBaseTestCase {

    @Test
    public void testRoadTruckReceivalSimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildRoadTruckReceivalModel();

        // The two-argument overload applies the base defaults of 90, 180 and 2000.
        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(
                "testRoadTruckReceivalSimulation", worldModel);
        worldModel = null;

        int receivalCount = 20;
        int deliveryCount = 0;

        // If the run produced no OTR_MOVES_COMPLETED metric, get returns null and the test stops
        // with a NullPointerException instead of a clean assertion failure.
        Assert.assertEquals("Truck Completed Count ", receivalCount + deliveryCount, metricsMap.get(
                SimulationMetricType.OTR_MOVES_COMPLETED.name()).getValue());
    }

    @Test
    public void testRoadTruckDeliverySimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildRoadTruckDeliveryModel();

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(
                "testRoadTruckDeliverySimulation", worldModel);
        worldModel = null;

        int receivalCount = 0;
        int deliveryCount = 20;

        Assert.assertEquals("Truck Completed Count ", receivalCount + deliveryCount, metricsMap.get(
                SimulationMetricType.OTR_MOVES_COMPLETED.name()).getValue());
    }

    @Test
    public void testRoadTruckDeliveryAndReceivalSimulation() {
        AutomationWorldModel worldModel = AutomationModelFactory.buildRoadTruckBothWayModel();

        Map<String, ISimulationMetrics> metricsMap = runSimulationWithModel(
                "testRoadTruckDeliveryAndReceivalSimulation", worldModel);
        worldModel = null;

        int receivalCount = 20;
        int deliveryCount = 20;

        // Both directions count toward the same completed moves metric, so the expected value is
        // 40.
        Assert.assertEquals("Truck Completed Count ", receivalCount + deliveryCount, metricsMap.get(
                SimulationMetricType.OTR_MOVES_COMPLETED.name()).getValue());
    }

    private static final Logger LOGGER = Logger.getLogger(AutoSimBetaSchedulerOffSaTestSuite.class);

}
