/*
 * Checks that the rehandle agent adds one yard-shift plan for each of the 20 planned works in a
 * one-crane vessel-load model. runSchedulerOnModel starts each AGV's first pending vessel-load
 * assignment against a mocked controller and groups the started works by the block their first
 * unit sits in. It then calls findRehandles once per block, and testLoad compares plan counts
 * before and after.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimJobStep;
import com.talbero.control.simulation.automation.model.SimUnit;
import com.talbero.control.simulation.automation.model.SimWork;
import com.talbero.optimization.portal.simulation.api.ISimulationController;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

@SuppressWarnings({"unchecked", "unused"})
public class RehandleDeckerServiceAgentSaTestSuite {

  @Test
  public void testLoad() {
    AutomationWorldModel model = AutomationModelFactory.buildVesselLoadOneQcRehandleModel();
    int workCount = 0;
    for (SimUnit unit : model.getUnits()) {
      workCount += unit.getPlans().size();
    }
    // The factory model must start with 20 plans, and the later assertion expects the total to
    // double to 40.
    Assert.assertEquals("planned work should be 20 ", 20L, workCount);
    runSchedulerOnModel(model);
    workCount = 0;
    for (SimUnit unit : model.getUnits()) {
      workCount += unit.getPlans().size();
    }
    // On a mismatch every plan id is logged at debug level before the assertion fails.
    if (workCount != 40) {
      for (SimUnit unit : model.getUnits()) {
        for (Iterator it = unit.getPlans().iterator(); it.hasNext(); ) {
          SimWork work = (SimWork) it.next();
          LOGGER.debug(work.getId());
        }
      }
    }
    Assert.assertEquals("20 rehandle work should be added to planned work ", 40L, workCount);
  }

  private static void runSchedulerOnModel(AutomationWorldModel inModel) {
    RehandleDeckerServiceAgent agent = new RehandleDeckerServiceAgent();
    AhtJobStepServiceAgent agvAgent = new AhtJobStepServiceAgent();
    ISimulationController controller = getMockController(inModel);
    agent.setController(controller);
    agvAgent.setController(controller);
    Map<SimBin, List<SimWork>> workByBlock = new HashMap<SimBin, List<SimWork>>();
    // Start times are staggered by 10 in CHE order, giving 5, 15, 25 and so on.
    long startTime = 5L;
    for (SimChe che : inModel.getChes()) {
      // poll takes the next pending assignment off every CHE, whether or not it is an AGV.
      SimAssignment assignment = che.getPendingAssignments().poll();
      if (che.isAgv() && !assignment.getAssignedWork().isEmpty() &&
          WiMoveKindEnum.VeslLoad.equals(assignment.getAssignedWork().get(0).getAttribute("workMoveKind"))) {
        assignment.setStartTime(startTime);
        che.setCurrentAssignment(assignment);
        assignment.getProjectedSteps().addAll(agvAgent.getJobSteps(assignment, startTime));
        // This gives the assignment a current step, which is the condition findRehandle tests on a
        // work's transport and CHE assignments.
        assignment.setCurrentStep(assignment.getProjectedSteps().get(0));
        startTime += 10L;
        // Grouping by the first unit's block gives each block one findRehandles call and one
        // solve.
        SimBin origin = assignment.getAssignedUnits().get(0).getLocation().getBlock();
        List<SimWork> works = workByBlock.get(origin);
        if (works == null) {
          works = new ArrayList<SimWork>(assignment.getAssignedWork());
          workByBlock.put(origin, works);
        } else {
          works.addAll(assignment.getAssignedWork());
        }
      }
    }
    for (Map.Entry<SimBin, List<SimWork>> workToFindRehandle : workByBlock.entrySet()) {
      // The returned works are not used here; testLoad counts plans on the model's units instead.
      agent.findRehandles(workToFindRehandle.getKey(), workToFindRehandle.getValue());
    }
  }

  // Each stubbed method may be called any number of times, and getSimulationRelativeTime returns
  // the same Date as the start time. replay has to run before the mock is handed to the agents.
  private static ISimulationController getMockController(AutomationWorldModel inWorldModel) {
    final Date timeNow = new Date();
    ISimulationController mock = EasyMock.createMock(ISimulationController.class);
    EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
    EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
    EasyMock.expect(mock.getSimulationTime()).andReturn(0L).anyTimes();
    EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();
    EasyMock.replay(mock);
    return mock;
  }

  private static final Logger LOGGER = Logger.getLogger(RehandleDeckerServiceAgentSaTestSuite.class);

}
