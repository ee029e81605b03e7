/*
 * Runs the CARMG scheduler agent against world models built by AutomationModelFactory, either
 * every CARMG model or one model read from a spreadsheet, with no live simulation. Each model gets
 * a fresh EasyMock controller that serves the model, a frozen clock and the four helper agents the
 * scheduler looks up by service name. runSchedulerOnModel caps the model's scheduler configuration
 * at one run, calls schedule and only logs what comes back, so a test fails only when an exception
 * escapes.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.event.SimEventTypeCheTypeFilter;
import com.talbero.control.simulation.automation.model.AutomationModelFactory;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimCarmgSchedulerConfiguration;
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
 * Production simulator unit testing
 */

public class CarmgSchedulerServiceAgentSaTestSuite {


    /**
     * Loads the needed native libraries
     */
    @BeforeClass
    public static void setUp() {
        // The native solver libraries must be loaded once before any test builds a solver.
        CplexTestUtil.loadNeededLibraries();
        // DEBUG on the agent's logger lets its scheduling detail show alongside the timer and
        // assignment lines logged here.
        Logger.getLogger(CarmgSchedulerServiceAgent.class.getName()).setLevel(Level.DEBUG);
    }

    @Test
    public void testRunScheduler() {
        // One agent is reused for every model; setController runs before each model so the agent
        // reads that model through its own mock.
        CarmgSchedulerServiceAgent agent = new CarmgSchedulerServiceAgent();
        try {
            List<AutomationWorldModel> models = AutomationModelFactory.buildAllCarmgModels();
            for (AutomationWorldModel model : models) {
                agent.setController(getMockController(model));
                runSchedulerOnModel(agent, model);
            }
        } catch (Exception ex) {
            // Any exception, from model loading as well as scheduling, becomes a failure carrying
            // only its message.
            Assert.fail(ex.getMessage());
        }
    }

    @Test
    public void testRunAlphaModelScheduler() {
        CarmgSchedulerServiceAgent agent = new CarmgSchedulerServiceAgent();
        try {
            AutomationWorldModel model = AutomationModelFactory.buildWorldModelFromFile("AlphaModel", "testdata/simulation/3C Alpha AutomationModel.xlsx");
            agent.setController(getMockController(model));
            runSchedulerOnModel(agent, model);
        } catch (Exception ex) {
            Assert.fail(ex.getMessage());
        }
    }

    private static void runSchedulerOnModel(ISchedulerServiceAgent inAgent, AutomationWorldModel inModel) {
        SimCarmgSchedulerConfiguration config = getSchedulerConfig(inModel);
        // config is null when the model holds no scheduler configuration, and then the run limit
        // stays as the model sets it.
        if (config != null) {
            //limit the scheduler to a single run
            config.setSchedulerRunLimit(1L);
        }
        String modelName = inModel.getModelName();
        // The timer starts right before schedule, so the reported interval covers scheduling
        // alone.
        CodeTimer ct = new CodeTimer(LOGGER, Level.DEBUG);
        List<SimAssignment> assignments = inAgent.schedule();
        ct.reportTotalInterval("Finished Scheduling for " + modelName);
        for (SimAssignment assignment : assignments) {
            LOGGER.debug("Assignments created for model " + modelName + " assignment=" + assignment.getId());
        }
        // An empty result is logged separately so a model that yields no assignments still leaves
        // a trace.
        if (assignments.isEmpty()) {
            LOGGER.debug("No assignments created for model " + modelName);
        }
    }

    @Nullable
    private static SimCarmgSchedulerConfiguration getSchedulerConfig(AutomationWorldModel inModel) {
        // The scan does not stop at a match, so with several scheduler configurations the last one
        // wins; null when there is none.
        SimCarmgSchedulerConfiguration config = null;
        for (SimObject object : inModel.getConfigs()) {
            if (object instanceof SimCarmgSchedulerConfiguration) {
                config = (SimCarmgSchedulerConfiguration) object;
            }
        }
        return config;
    }

    private static final Logger LOGGER = Logger.getLogger(CarmgSchedulerServiceAgentSaTestSuite.class);

    private static ISimulationController getMockController(AutomationWorldModel inWorldModel) {

        // Start time and relative time share this one Date and simulation time is fixed at 0, so
        // every agent sees the same frozen clock.
        Date timeNow = new Date();
        ISimulationController mock = EasyMock.createMock(ISimulationController.class);

        //agents served by the mock controller
        CarmgJobStepServiceAgent jobStepServiceAgent = new CarmgJobStepServiceAgent();
        // Each helper agent points back at the same mock, so their own controller calls get the
        // same stubbed answers.
        jobStepServiceAgent.setController(mock);

        RehandleDeckerServiceAgent rehandleDeckerServiceAgent = new RehandleDeckerServiceAgent();
        rehandleDeckerServiceAgent.setController(mock);

        IntraBlockDeckerServiceAgent intraBlockDeckerServiceAgent = new IntraBlockDeckerServiceAgent();
        intraBlockDeckerServiceAgent.setController(mock);

        ZoneUsePlannerServiceAgent zoneUsePlannerServiceAgent = new ZoneUsePlannerServiceAgent();
        zoneUsePlannerServiceAgent.setController(mock);

        // anyTimes lets each stubbed call be made any number of times, zero included.
        EasyMock.expect(mock.getWorldModel()).andReturn(inWorldModel).anyTimes();
        EasyMock.expect(mock.getSimulationStartTime()).andReturn(timeNow).anyTimes();
        EasyMock.expect(mock.getSimulationTime()).andReturn(0L).anyTimes();
        EasyMock.expect(mock.getSimulationRelativeTime()).andReturn(timeNow).anyTimes();

        //cancelEvent always returns an empty list
        List<SimulationEvent> canceledEvents = new ArrayList<SimulationEvent>();
        // The matcher accepts any filter argument, so every cancelEvent call gets the same empty
        // list.
        EasyMock.expect(mock.cancelEvent((SimEventTypeCheTypeFilter) EasyMock.anyObject())).andReturn(canceledEvents).anyTimes();

        // Only these four exact service names are stubbed for getAgent.
        EasyMock.expect(mock.getAgent("CARMG_JOB_STEP_SERVICE")).andReturn(jobStepServiceAgent).anyTimes();
        EasyMock.expect(mock.getAgent("REHANDLE_DECKER_SERVICE")).andReturn(rehandleDeckerServiceAgent).anyTimes();
        EasyMock.expect(mock.getAgent("INTRABLOCK_DECKER_SERVICE")).andReturn(intraBlockDeckerServiceAgent).anyTimes();
        EasyMock.expect(mock.getAgent("ZONE_USE_PLANNER_SERVICE")).andReturn(zoneUsePlannerServiceAgent).anyTimes();

        // replay ends the recording phase; before it, calls on the mock would be recorded as
        // expectations instead of answered.
        EasyMock.replay(mock);
        return mock;
    }
}
