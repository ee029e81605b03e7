/*
 * Exercises IntraBlockDeckerServiceAgent in two passes on the model from
 * buildIntraBlockDeckerModel. It first checks that plans on isAsc bins sit on parentless bins. It
 * then runs the agent over the works of every automatic RMG's pending assignments and checks that
 * those plans now sit on bins with a parent. Next it queues, on the same CHE, a discharge work for
 * a fresh unit aimed at each such bin, and runs the agent on one assignment per RMG. The final
 * check compares the number of distinct isAsc plan locations with the number of units in the UNIT
 * map.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimInstruction;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.control.simulation.automation.model.SimWorkQueue;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Test;

public class IntraBlockDeckerServiceAgentSaTestSuite {

    /**
     * Holds the transfer works made in the second pass; a new queue is built for each test
     * instance.
     */
    private SimWorkQueue transferQueue = new SimWorkQueue("Transfer");

    private static final Logger LOGGER = Logger.getLogger(IntraBlockDeckerServiceAgentSaTestSuite.class);

    @Test
    public void testPlanToBlock() {

        IntraBlockDeckerServiceAgent agent = new IntraBlockDeckerServiceAgent();
        AutomationWorldModel model = AutomationModelFactory.buildIntraBlockDeckerModel();

        // Verify that Plan locations are already set to main blocks in beginning
        // Since the purpose of this scheduler is to pick up assignments and change their plan location to intrablock
        // and new unit
        for (SimUnit unit : model.getUnits()) {
            for (SimWork work : unit.getPlans()) {
                SimBin bin = work.getLocation();
                // Boolean.TRUE.equals skips bins whose isAsc attribute is absent or false without
                // a separate null check.
                if (Boolean.TRUE.equals(bin.getAttribute("isAsc"))) {
                    LOGGER.debug("Plan location before intraBlock decker " + work.getLocation().getId());
                    Assert.assertNull("Plan location before should be a main block ", work.getLocation().getParent());
                }
            }
        }
        // Both agents get the same mock controller, so they read the same world model.
        AscJobStepServiceAgent ascAgent = new AscJobStepServiceAgent();
        ISimulationController controller = getMockController(model);
        agent.setController(controller);
        ascAgent.setController(controller);
        runSchedulerWithWorks(agent, model);

        List<SimWork> plans = new ArrayList<SimWork>();
        // Verify that plan locations are moved to intraBlock
        for (SimUnit unit : model.getUnits()) {
            for (SimWork work : unit.getPlans()) {
                SimBin bin = work.getLocation();
                if (Boolean.TRUE.equals(bin.getAttribute("isAsc"))) {
                    plans.add(work);
                    LOGGER.debug("Plan location after intraBlock decker " + bin.getId());
                    Assert.assertNotNull("Plan location after should not be a main block ", bin.getParent());
                }
            }
        }

        // now add assignments of new work to an rmg that moves containers to same bin and different unit
        int i = 0;
        // This is the model's own unit map, so new units put into it are counted by the final
        // assertion.
        Map<String, SimUnit> modelMap = (Map) model.get("UNIT");
        for (SimWork work : plans) {
            // work will have the same bin as destination
            SimUnit unit = work.getUnit();
            SimBin bin = work.getLocation();
            LOGGER.debug("plan new work to same bin with work " + bin.getId());
            // Pre-increment numbers the units from 1 (New Unit 1, New Unit 2, ...), keeping their
            // ids distinct in the map.
            SimUnit newUnit = AutomationModelFactory.getUnit("New Unit " + ++i, unit.getLocation());
            modelMap.put(newUnit.getId(), newUnit);
            SimWork transferWi = AutomationModelFactory.getWork(transferQueue, work.getLocation(), newUnit,
                    WiMoveKindEnum.VeslDisch);
            // The new assignment goes to the CHE that already carries the plan, so both units aim
            // at one bin on one RMG.
            SimChe che = work.getCheAssignment().getChe();
            SimAssignment newAssignment = new SimAssignment(che, Arrays.asList(new SimInstruction[]{transferWi}));
            che.getPendingAssignments().add(newAssignment);
            LOGGER.debug("Adding assignment " + newAssignment.getId() + " to " + che.getId());
        }
        // run scheduler with assignments and not works this time
        runSchedulerWithAssignment(agent, model);

        Set<SimBin> destinationSet = new HashSet<SimBin>(plans.size());

        // verify after scheduler
        for (SimUnit unit : modelMap.values()) {
            for (SimWork work : unit.getPlans()) {
                if (Boolean.TRUE.equals(work.getLocation().getAttribute("isAsc"))) {
                    destinationSet.add(work.getLocation());
                }
            }
        }

        // Passes only if the isAsc plan locations across original and new units are as many as the
        // units in the map; e.g. 3 original units plus 3 new ones need 6 different bins.
        Assert.assertEquals("# of work instruction destination should be " + modelMap.size(),
                modelMap.size(),
                destinationSet.size());
    }

    /**
     * Collects the works of every automatic RMG's pending assignments and passes them all in one
     * call. The assignments are removed from their queues.
     */
    private static void runSchedulerWithWorks(IntraBlockDeckerServiceAgent inAgent, AutomationWorldModel inModel) {
        List<SimAssignment> assignments = new ArrayList<SimAssignment>();
        for (SimChe che : inModel.getChes()) {
            if (che.isAutamaticRMG()) {
                assignments.addAll(che.getPendingAssignments());
                // Emptying the queues means the later runSchedulerWithAssignment sees only the
                // assignments added in the second pass.
                che.getPendingAssignments().clear();
            }
        }

        List<SimWork> works = new ArrayList<SimWork>();
        for (SimAssignment assignment : assignments) {
            works.addAll(assignment.getAssignedWork());
        }

        // All collected works go in a single call, with an empty second list.
        inAgent.findValidBinForInBoundMove(works, new ArrayList());
    }

    private static void runSchedulerWithAssignment(IntraBlockDeckerServiceAgent inAgent, AutomationWorldModel inModel) {
        for (SimChe che : inModel.getChes()) {
            if (che.isAutamaticRMG()) {
                // Only the head of each RMG's queue is taken, so each call handles one assignment
                // per RMG.
                inAgent.findValidBinForInBoundMove(che.getPendingAssignments().poll());
            }
        }
    }

    private static ISimulationController getMockController(AutomationWorldModel inWorldModel) {
        Date timeNow = new Date();
        ISimulationController mock = EasyMock.createMock(ISimulationController.class);
        // anyTimes lets the agents call these getters any number of times.
        EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
        EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
        // Simulation time is pinned at 0, and both date getters return the same instant.
        EasyMock.expect(mock.getSimulationTime()).andReturn(0L).anyTimes();
        EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();
        // Replay switches the mock from recording expectations to answering calls; without it the
        // stubbed values are not returned.
        EasyMock.replay(mock);
        return mock;
    }

}
