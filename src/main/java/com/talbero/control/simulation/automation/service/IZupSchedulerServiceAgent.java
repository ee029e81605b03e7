package com.talbero.control.simulation.automation.service;

import com.talbero.control.portal.optimization.zup.model.IZupModel;

/**
 * The simulation agent that runs the zone use planner.
 */
public interface IZupSchedulerServiceAgent extends ISchedulerServiceAgent {

    /**
     * @return the model the last run of the planner produced
     */
    IZupModel getResultModel();
}
