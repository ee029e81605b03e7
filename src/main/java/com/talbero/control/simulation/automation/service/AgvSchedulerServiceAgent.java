/*
 * Declares the basic AGV scheduler agent on BaseAhtSchedulerServiceAgent, fixing the scheduled
 * equipment type to AGV and the solve context type to DefaultAgvSolveContext. Its run interval
 * comes from the SimAgvSchedulerConfiguration found in the world model, or 60 when none exists.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.context.DefaultAhtSolveContext;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAgvSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimObject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Scheduler for AGV
 *
 */
public class AgvSchedulerServiceAgent extends BaseAhtSchedulerServiceAgent {

    public AgvSchedulerServiceAgent() {
        super(SERVICE_NAME);
    }

    @Override
    public long getRunInterval() {
        SimAgvSchedulerConfiguration config = getSchedulerConfig();
        return config != null ? config.getSchedulerRunInterval() : 60L;
    }

    @Override
    protected String getSchedulingCheType() {
        return "AGV";
    }

    @Override
    protected String getSchedulingCheIsType() {
        return "isAgv";
    }

    @Override
    protected DefaultAhtSolveContext getDefaultSolveContext() {
        return new DefaultAgvSolveContext();
    }

    /**
     * Keeps the last matching config in iteration order, since the loop does not break; returns
     * null if the world model has none.
     */
    @Override
    @Nullable
    protected SimAgvSchedulerConfiguration getSchedulerConfig() {
        SimAgvSchedulerConfiguration config = null;
        AutomationWorldModel worldModel = getWorldModel();
        for (SimObject object : worldModel.getConfigs()) {
            if (object instanceof SimAgvSchedulerConfiguration) {
                config = (SimAgvSchedulerConfiguration) object;
            }
        }
        return config;
    }

    private static final Logger LOGGER = Logger.getLogger(AgvSchedulerServiceAgent.class);

    /**
     * Service name passed to the base constructor.
     */
    public static final String SERVICE_NAME = "AGV_SCHEDULER_SERVICE";

}
