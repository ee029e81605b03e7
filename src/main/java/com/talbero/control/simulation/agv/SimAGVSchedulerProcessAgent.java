/*
 * Runs the AGV scheduler once per call and turns its answer into a simulation event. It reuses the
 * solve context stored in the snapshot model agent, or a new default context, and sets the solver
 * class, spreadsheet, a mutated snapshot copy and the OPL data folder on it. The solve runs either
 * remotely through the Mule helper or locally. The resulting control actions are returned, keyed
 * by name key, in an "AGV_SCHEDULER_COMPLETE" event one time unit later. When the scheduler
 * returns no event, or anything throws, the call logs and returns null.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.control.simulation.mule.SimulationMuleHelper;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.simulation.SimulationEvent;
import com.talbero.optimization.portal.simulation.api.ISimulationWorldModel;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Simulation Process Agent for AGV Scheduler
 */
public class SimAGVSchedulerProcessAgent extends AbstractSimulationAgent {

    public SimAGVSchedulerProcessAgent(String inId) {
        super(inId);


    }

    public SimulationEvent callScheduler(long inEventTime, ISimulationWorldModel inWorldModel, SimAGVSnapshotModelAgent inSnapshotAgent) {
        try {
            //scheduler optimization context
            DefaultAgvSolveContext solveContext = (DefaultAgvSolveContext) inSnapshotAgent.getModelObject("AGVSchedulerSolveContext");
            if (solveContext == null) {
                solveContext = new DefaultAgvSolveContext();
            }
            solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());
            solveContext.setProperty("EXCEL_SOURCE_FILE", AgvTestUtils.getAgvModelSpreadsheetName());
            // The snapshot is a mutated copy taken at inEventTime, so the solver sees the world
            // model's state at that moment.
            solveContext.setProperty("PARAMETER_SNAPSHOT", inSnapshotAgent.getMutatedSnapshotCopy(inEventTime, inWorldModel));
            solveContext.setProperty("OPL_DATA_FOLDER", "build/testresults/opl");

            IAgvSchedulerSolveCompletionEvent completionEvent = null;

            // On the remote path the batch id returned by runAgvScheduler is also the key of its
            // completion event in the map fetched afterwards.
            if (SimulationMuleHelper.getInstance().isSolveRemotely()) {
                LOGGER.debug("Sending solve AGV Context");
                Serializable batch = SimulationMuleHelper.getInstance().runAgvScheduler(inEventTime, solveContext);
                Map<Serializable, ISolveCompletionEvent> solutionMap = SimulationMuleHelper.getInstance().getCompletionEvent(batch);
                completionEvent = (IAgvSchedulerSolveCompletionEvent) solutionMap.get(batch);
            } else {
                completionEvent = SimulationTestUtils.runAgvScheduler(solveContext);
            }

            if (completionEvent != null) {
                LOGGER.debug("Completion event received");
                Map<String, Object> dispatch = new HashMap<String, Object>();
                // Actions are keyed by name key, so two actions with the same name key leave only
                // the last one in the map.
                for (IAhtControlAction action : completionEvent.getControlActions()) {
                    dispatch.put(action.getNameKey(), action);
                }

                // The event is scheduled one unit after the request, e.g. a call at time 100
                // yields an event at 101.
                return new SimulationEvent(inEventTime + 1, "AGV_SCHEDULER_COMPLETE", dispatch);
            } else {
                LOGGER.debug("Scheduler did not return completion event");
            }

        } catch (Exception e) {
            // Any failure is logged and the call falls through to return null, so callers get no
            // event rather than an exception.
            LOGGER.error(e.getMessage(), e);
        }

        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(SimAGVSchedulerProcessAgent.class);
}
