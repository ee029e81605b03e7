/*
 * Extends the scheduler agent contract with a solver run over pools, calculator resources for the
 * input and for the current solution, and removal of pending assignments with stale move times,
 * returning a list of CHEs.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimChe;
import com.talbero.control.simulation.automation.model.SimPool;
import com.talbero.workflow.business.api.IResources;

import java.util.Collection;
import java.util.List;

public interface IAhtSchedulerServiceAgent extends ISchedulerServiceAgent {


    Collection<SimAssignment> runSolver(Collection<SimPool> inPools);

    IResources getInputCalculatorResources();

    //reflects current solution
    IResources getSolutionCalculatorResources();

    List<SimChe> removePendingAssignmentsWithStaleMoveTimes();

}
