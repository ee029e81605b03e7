/*
 * Runs the basic AGV scheduler on every world model the factory builds, and on the Alpha model
 * read from a spreadsheet, inside a mocked simulation. For each model a fresh EasyMock controller
 * is set on the scheduler and on an AhtJobStepServiceAgent before schedule is called. The
 * assignments are then logged at debug level. CPLEX libraries are loaded once before scheduling.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.event.SimEventTypeCheTypeFilter;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.framework.test.BaseTestCase;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;
import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;

/**
 * Test the SchedulerServiceAgent
 *
 */

public class AgvSchedulerServiceAgentSaTestSuite extends BaseTestCase {

  public AgvSchedulerServiceAgentSaTestSuite(String inS) {
    super(inS);
  }

  @Override
  public void setUp() {
    // The flag is static, so the libraries load once per class load even though setUp runs before
    // each test.
    if (!_testEnvInitialized) {
      CplexTestUtil.loadNeededLibraries();
      _testEnvInitialized = true;
    }
  }

  public void testRunScheduler() throws AssertionCollectorException {
    AgvSchedulerServiceAgent agent = new AgvSchedulerServiceAgent();
    AhtJobStepServiceAgent serviceAgent = new AhtJobStepServiceAgent();
    List<AutomationWorldModel> models = AutomationModelFactory.buildAllModels();
    // The same agent pair is reused across models; runSchedulerOnModel replaces their controller
    // each time, so each model is scheduled against its own mock.
    for (AutomationWorldModel model : models) {
      runSchedulerOnModel(agent, serviceAgent, model);
    }
  }


  public void testRunAlphaModelScheduler() throws AssertionCollectorException {
    AgvSchedulerServiceAgent agent = new AgvSchedulerServiceAgent();
    AhtJobStepServiceAgent serviceAgent = new AhtJobStepServiceAgent();
    AutomationWorldModel model = AutomationModelFactory.buildWorldModelFromFile("AlphaModel", "testdata/simulation/3C Alpha AutomationModel.xlsx");
    runSchedulerOnModel(agent, serviceAgent, model);
  }

  private void runSchedulerOnModel(AgvSchedulerServiceAgent inAgent, AhtJobStepServiceAgent inServiceAgent, AutomationWorldModel inModel) {
    // Both agents need the controller before schedule, because the mock resolves
    // AHT_JOB_STEP_SERVICE to the job step agent passed in.
    ISimulationController controller = getMockController(inModel, inServiceAgent);
    inAgent.setController(controller);
    inServiceAgent.setController(controller);
    List<SimAssignment> assignments = inAgent.schedule();
    if (!assignments.isEmpty()) {
      for (SimAssignment assignment : assignments) {
        LOGGER.debug("Assignments created for model " + inModel.getModelName() + " assignment=" + assignment.getId());
      }
    } else {
      LOGGER.debug("No assignments created for model " + inModel.getModelName());
    }
  }

  private ISimulationController getMockController(AutomationWorldModel inWorldModel, AhtJobStepServiceAgent inAgent) {
    // Start time and relative time share this one Date and simulation time is 0, placing the run
    // at the simulation start.
    Date timeNow = new Date();
    ISimulationController mock = EasyMock.createMock(ISimulationController.class);
    EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
    EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
    EasyMock.expect(mock.getSimulationTime()).andReturn(0L).anyTimes();
    EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();
    EasyMock.expect(mock.getAgent("AHT_JOB_STEP_SERVICE")).andReturn(inAgent).anyTimes();
    List<SimulationEvent> canceledEvents = new ArrayList<SimulationEvent>();
    // cancelEvent yields an empty list for any filter; anyTimes lets each expected call occur any
    // number of times, including never.
    EasyMock.expect(mock.cancelEvent((SimEventTypeCheTypeFilter) EasyMock.anyObject())).andReturn(canceledEvents).anyTimes();
    // After replay, calls not set up above throw AssertionError.
    EasyMock.replay(mock);
    return mock;
  }

  private static boolean _testEnvInitialized = false;

  private static final Logger LOGGER = Logger.getLogger(AgvSchedulerServiceAgentSaTestSuite.class);

  static {
    // Sets this logger to DEBUG so the debug output passes its level check.
    LOGGER.setLevel(Level.DEBUG);
  }

}
