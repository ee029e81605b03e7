/*
 * Schedules ASH equipment with the base AHT scheduler and supplies only three things: the ASH type
 * strings, its service name, and a run interval. The run interval comes from the world model's ASH
 * scheduler configuration and falls back to DEFAULT_RUN_INTERVAL when none exists.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAshSchedulerConfiguration;
import com.talbero.control.simulation.automation.model.SimObject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 *  continuously runs a scheduler for ASH equipment
 */
public class AshSchedulerServiceAgent extends BaseAhtSchedulerServiceAgent {

    public AshSchedulerServiceAgent() {
        super(SERVICE_NAME);
    }

    @Override
    public long getRunInterval() {
        SimAshSchedulerConfiguration config = getSchedulerConfig();
        return config != null ? config.getSchedulerRunInterval() : DEFAULT_RUN_INTERVAL;
    }

    @Override
    protected String getSchedulingCheType() {
        return "ASH";
    }

    @Override
    protected String getSchedulingCheIsType() {
        // Same type and flag strings as the advanced ASH agent, so both agents select the same
        // equipment.
        return "isAsh";
    }

    @Nullable
    @Override
    protected SimAshSchedulerConfiguration getSchedulerConfig() {
        // Scans all configs on each call and keeps the last ASH scheduler configuration found, so
        // the later one wins among several; returns null when the model has none.
        SimAshSchedulerConfiguration config = null;
        AutomationWorldModel worldModel = getWorldModel();
        for (SimObject object : worldModel.getConfigs()) {
            if (object instanceof SimAshSchedulerConfiguration) {
                config = (SimAshSchedulerConfiguration)object;
            }
        }
        return config;
    }

    public static final String SERVICE_NAME = "ASH_SCHEDULER_SERVICE";
    private static final Logger LOGGER = Logger.getLogger(AshSchedulerServiceAgent.class);

}
