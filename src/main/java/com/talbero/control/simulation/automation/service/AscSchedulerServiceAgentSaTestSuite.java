/*
 * Runs the ASC scheduler agents once against world models from the model factory, and fails only
 * if building or scheduling throws an Exception. Each test creates an agent and sets on it an
 * EasyMock controller. The controller serves the model, one fixed timestamp and four helper
 * service agents by name. The test then hands the agent to runSchedulerOnModel. That helper caps
 * the run limit at 1 when the model carries an ASC scheduler configuration, times schedule() and
 * only logs the assignment ids; nothing asserts their content.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.event.SimEventTypeCheTypeFilter;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAscSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimObject;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationController;
import com.talbero.optimization.portal.solver.ilog.CplexTestUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.easymock.EasyMock;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *  Tests ASC Scheduler.
 */
public class AscSchedulerServiceAgentSaTestSuite {

    /**
     * Runs once before any test in this class, so the libraries are loaded before any agent starts
     * solving.
     */
    @BeforeClass
    public static void setUp() {
        CplexTestUtil.loadNeededLibraries();
    }

    /**
     * Largely a ensuring that no exceptions occur.
     */
    @Test
    public void testRunScheduler() {
        // One agent instance serves every model; setController is called again for each model so
        // that the mock it reads returns the current model.
        AscSchedulerServiceAgent agent = new AscSchedulerServiceAgent();
        try {
            // An exception while building the models also lands in the catch below, before any
            // model has run.
            List<AutomationWorldModel> models = AutomationModelFactory.buildAllModels();
            for (AutomationWorldModel model : models) {
                agent.setController(getMockController(model));
                runSchedulerOnModel(agent, model);
            }
        } catch (Exception ex) {
            // Turns any Exception into a test failure that carries only its message; the stack
            // trace is not passed on.
            Assert.fail(ex.getMessage());
        }
    }

    @Test
    public void testRunAlphaModelScheduler() {
        AscSchedulerServiceAgent agent = new AscSchedulerServiceAgent();
        try {
            AutomationWorldModel model = AutomationModelFactory.buildWorldModelFromFile("AlphaModel", "testdata/simulation/3C Alpha AutomationModel.xlsx");
            agent.setController(getMockController(model));
            runSchedulerOnModel(agent, model);
        } catch (Exception ex) {
            Assert.fail(ex.getMessage());
        }
    }

    /**
     * Tests the ASC ST Scheduler
     */
    @Test
    public void testRunSTScheduler() {
        // Same flow as the ASC test but with the ST agent and the small Beta workbook;
        // runSchedulerOnModel accepts it through the ISchedulerServiceAgent interface.
        AscSTSchedulerServiceAgent agent = new AscSTSchedulerServiceAgent();
        try {
            AutomationWorldModel model = AutomationModelFactory.buildWorldModelFromFile("BetaSmall", "testdata/simulation/3C Beta AutomationModel Small.xlsx");
            agent.setController(getMockController(model));
            runSchedulerOnModel(agent, model);
        } catch (Exception ex) {
            Assert.fail(ex.getMessage());
        }
    }

    /**
     * Runs one schedule() pass and logs the outcome without asserting anything, so only an
     * exception from the agent makes the calling test fail. The limit is set on the configuration
     * object held by the model itself, the same model the mock controller returns.
     */
    private static void runSchedulerOnModel(final ISchedulerServiceAgent inAgent, final AutomationWorldModel inModel) {
        SimAscSchedulerConfiguration config = getSchedulerConfig(inModel);
        // Models without an ASC scheduler configuration run with no limit set here.
        if (config != null) {
            // limit the scheduler run
            config.setSchedulerRunLimit(1L);
        }
        String modelName = inModel.getModelName();
        // The timer reports at DEBUG, so the elapsed time appears only when this logger is enabled
        // for DEBUG.
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        List<SimAssignment> assignments = inAgent.schedule();
        ct.reportTotalInterval("Finished Scheduling for " + modelName);
        for (SimAssignment assignment : assignments) {
            LOGGER.debug("Assignments created for model " + modelName + " assignment=" + assignment.getId());
        }
        // An empty list is a valid outcome and is only logged, not treated as a failure.
        if (assignments.isEmpty()) {
            LOGGER.debug("No assignments created for model " + modelName);
        }
    }

    /**
     * gets the scheduler configuration object from the world model
     */
    @Nullable
    private static SimAscSchedulerConfiguration getSchedulerConfig(final AutomationWorldModel inModel) {
        // Scans every config and keeps the last match, so if a model holds several ASC scheduler
        // configurations the later one wins; null means none was found.
        SimAscSchedulerConfiguration config = null;
        for (SimObject object : inModel.getConfigs()) {
            if (object instanceof SimAscSchedulerConfiguration) {
                config = (SimAscSchedulerConfiguration) object;
            }
        }
        return config;
    }

    /**
     * Returns mocked controller.
     */
    private static ISimulationController getMockController(AutomationWorldModel inWorldModel) {
        // One timestamp serves as both the start time and the relative time, so the run sits at
        // the simulation start; getSimulationTime reports 0 to match.
        Date timeNow = new Date();
        // createMock builds a strict-by-default mock: any call not expected below throws, so a
        // scheduler that asks the controller for anything else fails the test.
        ISimulationController mock = EasyMock.createMock(ISimulationController.class);
        // The helper agents share the same mock, so when they call back into the controller they
        // see the same model and times as the scheduler.
        AscJobStepServiceAgent jobStepServiceAgent = new AscJobStepServiceAgent();
        jobStepServiceAgent.setController(mock);
        RehandleDeckerServiceAgent rehandleDeckerServiceAgent = new RehandleDeckerServiceAgent();
        rehandleDeckerServiceAgent.setController(mock);
        IntraBlockDeckerServiceAgent intraBlockDeckerServiceAgent = new IntraBlockDeckerServiceAgent();
        intraBlockDeckerServiceAgent.setController(mock);
        ZoneUsePlannerServiceAgent zoneUsePlannerServiceAgent = new ZoneUsePlannerServiceAgent();
        zoneUsePlannerServiceAgent.setController(mock);
        // inWorldModel is used as the return value from controller.getWorldModel()
        // timeNow - used to return the value from both controller.getSimulationStartTime()
        // and controller.getSimulationRelativeTime()
        EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
        EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
        EasyMock.expect(mock.getSimulationTime()).andReturn(0L).anyTimes();
        EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();
        // Cancelling with any SimEventTypeCheTypeFilter returns this empty list, so the scheduler
        // sees that nothing was cancelled.
        List<SimulationEvent> canceledEvents = new ArrayList<>();
        EasyMock.expect(mock.cancelEvent(EasyMock.anyObject(SimEventTypeCheTypeFilter.class))).andReturn(canceledEvents).anyTimes();
        // return the service agents when the Scheduler asks for them in the simulation
        EasyMock.expect(mock.getAgent("ASC_JOB_STEP_SERVICE")).andReturn(jobStepServiceAgent).anyTimes();
        EasyMock.expect(mock.getAgent("REHANDLE_DECKER_SERVICE")).andReturn(rehandleDeckerServiceAgent).anyTimes();
        EasyMock.expect(mock.getAgent("INTRABLOCK_DECKER_SERVICE")).andReturn(intraBlockDeckerServiceAgent).anyTimes();
        EasyMock.expect(mock.getAgent("ZONE_USE_PLANNER_SERVICE")).andReturn(zoneUsePlannerServiceAgent).anyTimes();
        // replay switches the mock from recording to answering; it must follow every expect call,
        // and no expectations can be added after it.
        EasyMock.replay(mock);
        return mock;
    }

    private static final Logger LOGGER = Logger.getLogger(AscSchedulerServiceAgentSaTestSuite.class);
}
