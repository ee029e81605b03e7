/*
 * JUnit tests that check the transfer zone slot search skips an occupied bin and never hands out
 * the same slot twice. Each test builds a one-QC discharge or load world model and parks a
 * blocking unit in the first bin of a transfer zone block. It then runs a small loop that drains
 * each AGV's pending assignments, projects job steps and asks the decker agent for a slot. Both
 * agents get EasyMock controllers that return the model and fixed times. Libraries are loaded once
 * through CplexTestUtil before any test.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransferZoneDeckerServiceAgentSaTestSuite {

    @BeforeClass
    public static void setUp() {
        CplexTestUtil.loadNeededLibraries();
    }

    @Test
    public void testDischarge() {
        TransferZoneDeckerServiceAgent agent = new TransferZoneDeckerServiceAgent();
        AutomationWorldModel model = AutomationModelFactory.buildVesselDischargeOneQcModel();
        SimBin tz2 = model.getBlock("TZ2");
        SimBin bin1 = tz2.getChild("TZ2.1.1.1");
        SimUnit unit = new SimUnit("Blocking TZ2.1.1.1");
        unit.setLocation(bin1);
        @SuppressWarnings("unchecked")
        Map<String, SimUnit> units = (Map<String, SimUnit>) model.get("UNIT");
        units.put(unit.getId(), unit);
        List<SimBin> bins = runSchedulerOnModel(agent, model);
        Assert.assertFalse(bins.contains(bin1));
        // Equal sizes of the list and its set mean no slot was returned twice.
        Set<SimBin> noDuplicate = new HashSet<SimBin>(bins);
        Assert.assertTrue(bins.size() == noDuplicate.size());
    }


    @Test
    public void testLoad() {
        TransferZoneDeckerServiceAgent agent = new TransferZoneDeckerServiceAgent();
        AutomationWorldModel model = AutomationModelFactory.buildVesselLoadOneQcModel();
        SimUnit unit = new SimUnit("Blocking TZ1.1.1.1");
        SimBin tz1 = model.getBlock("TZ1");
        // Same setup as the discharge test, but on block TZ1.
        SimBin bin1 = tz1.getChild("TZ1.1.1.1");
        unit.setLocation(bin1);
        @SuppressWarnings("unchecked")
        Map<String, SimUnit> units = (Map<String, SimUnit>) model.get("UNIT");
        units.put(unit.getId(), unit);
        List<SimBin> bins = runSchedulerOnModel(agent, model);
        Assert.assertFalse(bins.contains(bin1));
        Set<SimBin> noDuplicate = new HashSet<SimBin>(bins);
        Assert.assertTrue(bins.size() == noDuplicate.size());
    }


    private List<SimBin> runSchedulerOnModel(TransferZoneDeckerServiceAgent inAgent, AutomationWorldModel inModel) {
        List<SimBin> bins = new ArrayList<SimBin>();
        AhtJobStepServiceAgent agvAgent = new AhtJobStepServiceAgent();
        inAgent.setController(getMockController(inModel));
        agvAgent.setController(getMockController(inModel));
        // Every assignment gets the same start time of 5, both as its start and for step
        // projection.
        long startTime = 5;
        for (SimChe che : inModel.getChes()) {
            // Only ches whose isAgv attribute is exactly Boolean.TRUE are used; a missing or false
            // attribute skips the che.
            if (Boolean.TRUE.equals(che.getAttribute("isAgv"))) {
                // poll removes each assignment, so the loop ends when the queue is empty and the
                // model's pending queues are consumed.
                while (!che.getPendingAssignments().isEmpty()) {
                    SimAssignment assignment = che.getPendingAssignments().poll();
                    assignment.setStartTime(startTime);
                    che.setCurrentAssignment(assignment);
                    assignment.getProjectedSteps().addAll(agvAgent.getJobSteps(assignment, startTime));
                    // The first projected step becomes current before the slot search; an empty
                    // projection fails on get(0).
                    assignment.setCurrentStep(assignment.getProjectedSteps().get(0));
                    SimBin bin = inAgent.findTransferZoneSlot(assignment);
                    bins.add(bin);
                }
            }
        }
        return bins;
    }


    private ISimulationController getMockController(AutomationWorldModel inWorldModel) {
        Date timeNow = new Date();
        // A default EasyMock mock: calls not expected below fail. anyTimes allows repeated calls,
        // and replay must run before the agents use it.
        ISimulationController mock = EasyMock.createMock(ISimulationController.class);
        EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
        EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
        // Simulation time is fixed at 0 while start and relative time are the same wall-clock
        // Date.
        EasyMock.expect(mock.getSimulationTime()).andReturn(0L).anyTimes();
        EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();
        EasyMock.replay(mock);
        return mock;
    }

    private static final Logger LOGGER = Logger.getLogger(TransferZoneDeckerServiceAgentSaTestSuite.class);

    static {
        // Raises this class's logger to DEBUG when the class loads.
        LOGGER.setLevel(Level.DEBUG);
    }
}
