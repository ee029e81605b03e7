/*
 * Runs a zone use planner solve against the live simulation and keeps the resulting model.
 * schedule builds a solve context and runs it through the scheduler. On success it stores the
 * completion event's results model, which getResultModel then returns. schedule produces no
 * assignments of its own and returns an empty list.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.portal.optimization.zup.ZoneUsePlannerSolveCompletionEvent;
import com.talbero.control.portal.optimization.zup.model.BasicZupModel;
import com.talbero.control.portal.optimization.zup.model.IZupModel;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.BaseSolveContext;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.solver.events.DefaultSolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ZoneUsePlannerServiceAgent extends AbstractSimulationAgent implements IZupSchedulerServiceAgent {

	public ZoneUsePlannerServiceAgent() {
		super(SERVICE_NAME);
	}

	@Override
	public List<SimAssignment> schedule() {
		try {
			// Reset before solving, so a failed or rejected solve leaves an empty model instead of
			// the previous run's result.
			_resultModel = new BasicZupModel();
			ISolveContext solveContext = createSolveContext();
			ISolveStatusEvent statusEvent = SimulationTestUtils.runScheduler(solveContext);
			if (statusEvent.isSuccess()) {
				// Expects the completion event to be the zone use planner type; its results model
				// replaces the empty one.
				ZoneUsePlannerSolveCompletionEvent event = (ZoneUsePlannerSolveCompletionEvent)statusEvent.getCompletionEvent();
				_resultModel = event.getResultsModel();
			}
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation.getMessage(), inBizViolation);
		}
		return Collections.<SimAssignment>emptyList();
	}

	@Override
	public IZupModel getResultModel() {
		return _resultModel;
	}

	@Override
	public long getRunInterval() {
		return 60L;
	}

	@NotNull
	private ISolveContext createSolveContext() {
		BaseSolveContext solveContext = new BaseSolveContext();
		solveContext.setProperty("SOLVE_STRATEGY", SOLVE_STRATEGY);
		solveContext.setProperty("CONFIG_PROVIDER", CONFIG_PROVIDER);
		solveContext.setProperty("DATA_PROVIDER", DATA_PROVIDER);
		solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());
		solveContext.setProperty("PROBLEM_TO_SOLVE", PROBLEM_TO_SOLVE);
		solveContext.setProperty("PROBLEM_SOLUTION", DefaultSolveCompletionEvent.class.getName());
		solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", getController().getWorldModel());
		solveContext.setProperty("OPTIONAL_SIM_START", getController().getSimulationStartTime());
		solveContext.setProperty("OPTIONAL_SIM_TIME", getController().getSimulationRelativeTime());
		return solveContext;
	}

	private IZupModel _resultModel = new BasicZupModel();
	public static final String SERVICE_NAME = "ZONE_USE_PLANNER_SERVICE";
	public static final String SOLVE_STRATEGY = "/extension/system/zup/ZoneUsePlannerSolveStrategy.groovy";
	public static final String DATA_PROVIDER = "/testdata/groovy/zoneuseplanner/ZoneUsePlannerSimulationDataProvider.groovy";
	public static final String CONFIG_PROVIDER = "/testdata/groovy/zoneuseplanner/ZoneUsePlannerSimulationConfigProvider.groovy";
	private static final String PROBLEM_TO_SOLVE = "ZONE_USE_PLANNER";
	private static final Logger LOGGER = Logger.getLogger(ZoneUsePlannerServiceAgent.class);
}
