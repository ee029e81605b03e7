/*
 * Runs the advanced ASH scheduler once on a vessel-load model from the model factory.
 * runSchedulerOnModel builds an EasyMock controller that serves the model, one shared timestamp
 * and the given AHT job step agent under its service name. It sets that controller on both the
 * scheduler and the job step agent, then calls schedule() and logs each assignment id, or that
 * none were created. No exception is caught, so a failure during scheduling fails the test; the
 * assignments themselves are not asserted.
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

public class AshAdvancedSchedulerServiceAgentSaTestSuite extends BaseTestCase {

    public AshAdvancedSchedulerServiceAgentSaTestSuite(String inS) {
        super(inS);
    }

    @Override
    public void setUp() {
        // The flag is set only after the load returns, so a throw during loading leaves it false.
        if ( !_testEnvInitialized ) {
            CplexTestUtil.loadNeededLibraries();
            _testEnvInitialized = true;
        }
    }

    /**
     * Largely a ensuring that no exceptions occur.
     * @throws com.talbero.optimization.portal.solver.util.AssertionCollectorException
     */
    public void testRunScheduler() throws AssertionCollectorException {
            // The job step agent is created here so that this same instance gets the mock
            // controller and is returned by the mock's getAgent lookup.
            AshAdvancedSchedulerServiceAgent agent = new AshAdvancedSchedulerServiceAgent();
            AhtJobStepServiceAgent serviceAgent = new AhtJobStepServiceAgent();
            // build the model
            AutomationWorldModel model = AutomationModelFactory.buildVesselLoadGroundedOneQcNoPendingModel();
            runSchedulerOnModel(agent, serviceAgent, model);
    }

    /**
     * Runs one iteration of the passed scheduler agent on the model. No try catch block, so failures are reported.
     *
     * @param inAgent A fully loaded AshAdvancedSchedulerServiceAgent
     */
    private static void runSchedulerOnModel(final AshAdvancedSchedulerServiceAgent inAgent,
                                            final AhtJobStepServiceAgent inServiceAgent, final AutomationWorldModel inModel) {
        // Both agents get the same controller, so the scheduler and the job step agent see the
        // same model and times.
        ISimulationController controller = getMockController(inModel, inServiceAgent);
        inAgent.setController(controller);
        inServiceAgent.setController(controller);
        // Not wrapped in try/catch as in the ASC suite, so any exception propagates with its stack
        // trace.
        List<SimAssignment> assignments = inAgent.schedule();
        if (!assignments.isEmpty()) {
            for (SimAssignment assignment : assignments) {
                LOGGER.debug("Assignments created for model " + inModel.getModelName()
                        + " assignment=" + assignment.getId());
            }
        } else {
            LOGGER.debug("No assignments created for model " + inModel.getModelName());
        }
    }


    /**
     * Returns mocked controller.
     */
    private static ISimulationController getMockController(AutomationWorldModel inWorldModel, AhtJobStepServiceAgent inAgent) {
        // A single timestamp for start and relative time, plus a simulation time of 0, places the
        // run at the simulation start.
        Date timeNow = new Date();
        ISimulationController mock = EasyMock.createMock(ISimulationController.class);
        // inWorldModel is used as the return value from controller.getWorldModel()
        // timeNow - used to return the value from both controller.getSimulationStartTime()
        // and controller.getSimulationRelativeTime()
        EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
        EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
        EasyMock.expect(mock.getSimulationTime()).andReturn(0L).anyTimes();
        EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();
        // return the passed AHT_JOB_STEP_SERVICE agent when the Scheduler asks for the AHT_JOB_STEP_SERVICE in the simulation
        EasyMock.expect(mock.getAgent("AHT_JOB_STEP_SERVICE")).andReturn(inAgent).anyTimes();

        List<SimulationEvent> canceledEvents = new ArrayList<>();
        // Any cancel request with a SimEventTypeCheTypeFilter returns the empty list, so nothing
        // is reported as cancelled.
        EasyMock.expect(mock.cancelEvent(EasyMock.anyObject(SimEventTypeCheTypeFilter.class))).andReturn(canceledEvents).anyTimes();
        // After replay only the calls expected above are answered; any other controller call
        // throws.
        EasyMock.replay(mock);
        return mock;
    }

    private static final Logger LOGGER = Logger.getLogger(AshAdvancedSchedulerServiceAgentSaTestSuite.class);

    static {
        // Enables DEBUG on this logger so the assignment messages of runSchedulerOnModel pass the
        // level check.
        LOGGER.setLevel(Level.DEBUG);
    }

    /**
     * Defaults to false, so setUp loads the libraries on its first call for this instance.
     */
    private boolean _testEnvInitialized;

}
