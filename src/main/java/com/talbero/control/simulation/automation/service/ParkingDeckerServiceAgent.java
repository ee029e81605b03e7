/*
 * Finds a parking bin for a CHE's repositioning by running the scheduler once on the current
 * simulation snapshot. findParkingSpot looks up the AHT job-step agent on the controller and
 * passes it with the assignment to createSolveContext. That method packs the Groovy script paths,
 * solver class, world model and simulation times into a ParkingDeckerSolveContext. The scheduler
 * then runs and its ParkingSpotCompletionEvent is read back; the chosen bin goes onto the
 * assignment's first reposition and the chosen spot value is returned as the completion time.
 */
package com.talbero.control.simulation.automation.service;

import com.talbero.control.portal.optimization.parking.ParkingDeckerSolveContext;
import com.talbero.control.portal.optimization.parking.ParkingSpotCompletionEvent;
import com.talbero.control.simulation.SimulationTestUtils;
import com.talbero.control.simulation.automation.model.AutomationWorldModel;
import com.talbero.control.simulation.automation.model.SimAssignment;
import com.talbero.control.simulation.automation.model.SimBin;
import com.talbero.control.simulation.automation.model.SimReposition;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.simulation.AbstractSimulationAgent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Parking Decker Simulation Agent
 *
 */
public class ParkingDeckerServiceAgent extends AbstractSimulationAgent {

	public static final String SERVICE_NAME = "PARKING_DECKER_SERVICE";

	/**
	 * Resource paths of the Groovy scripts that the solve context names as its strategy,
	 * configuration provider and data provider; createSolveContext copies them in unchanged.
	 */
	public static final String SOLVE_STRATEGY = "/extension/system/parking/ParkingDeckerSolveStrategy.groovy";
	public static final String CONFIG_PROVIDER = "/extension/system/parking/ParkingDeckerConfigurationProvider.groovy";
	public static final String DATA_PROVIDER = "/testdata/groovy/tzdecker/ParkingDeckerSimulationDataProvider.groovy";

	private static final String PROBLEM_TO_SOLVE = "PARKING_DECKER";

	public ParkingDeckerServiceAgent() {
		super(SERVICE_NAME);
	}

	public Long findParkingSpot(SimAssignment inAssignment) {
		CodeTimer codeTimer = new CodeTimer(LOGGER);
		AhtJobStepServiceAgent jobStepAgent;
		// The controller must hold an agent registered under this name, and it must be an
		// AhtJobStepServiceAgent or the cast fails; its job step planner is handed to the solver.
		jobStepAgent = (AhtJobStepServiceAgent) getController().getAgent("AHT_JOB_STEP_SERVICE");

		ISolveContext solveContext = createSolveContext(inAssignment, jobStepAgent);

		try {
			Long completionTime;

			ISolveStatusEvent statusEvent = SimulationTestUtils.runScheduler(solveContext);
			// A failed solve, or a completion event of any other type, yields null instead of a
			// time, and the reposition keeps its old location.
			if (!statusEvent.isSuccess() || !(statusEvent.getCompletionEvent() instanceof ParkingSpotCompletionEvent)) {
				return null;
			}

			ParkingSpotCompletionEvent event = (ParkingSpotCompletionEvent)statusEvent.getCompletionEvent();
			String binGkey = null;
			// The solver's bin is used only when it reports the current position as not OK and
			// decking did not fail; in both other cases the CHE's own current location id becomes
			// the target, so it stays put.
			if (!event.isCurrentPositionOK() && !event.isFailedToDeck()) {
				binGkey = (String)event.getBinGkey();
			} else {
				binGkey = inAssignment.getChe().getLocation().getId();
			}

			codeTimer.report("Bin Chosen by Parking Decker is " +  binGkey + " Best Time " + event.getChosenSpotValue());

			AutomationWorldModel worldModel = (AutomationWorldModel)getController().getWorldModel();
			SimBin bin = (worldModel.getBlock(binGkey));

			// Precondition: the assignment has at least one reposition, and only the first one
			// receives the chosen bin.
			SimReposition repo = inAssignment.getAssignedRepositions().get(0);
			repo.setLocation(bin);
			// The chosen spot value passes through Integer before widening, so a value of 42 is
			// returned as 42L.
			completionTime = Integer.valueOf(event.getChosenSpotValue()).longValue();
			return completionTime;
		} catch (BizViolation inBizViolation) {
			LOGGER.error(inBizViolation.getMessage(), inBizViolation);
			return null;
		}
	}

	@NotNull
	private ISolveContext createSolveContext(SimAssignment inAssignment, AhtJobStepServiceAgent inJobStepAgent) {
		// Candidate ids come from the assignment's repositionTzList attribute, which the caller
		// must set before findParkingSpot; the CHE id and this list seed the context.
		List<Serializable> tzList = (List<Serializable>) inAssignment.getAttribute("repositionTzList");
		ParkingDeckerSolveContext solveContext = new ParkingDeckerSolveContext(inAssignment.getChe().getId(), tzList);
		solveContext.setProperty("SOLVE_STRATEGY", SOLVE_STRATEGY);
		solveContext.setProperty("CONFIG_PROVIDER", CONFIG_PROVIDER);
		solveContext.setProperty("DATA_PROVIDER", DATA_PROVIDER);
		solveContext.setProperty("SOLVER", SchedulerLightSolver.class.getName());
		solveContext.setProperty("PROBLEM_TO_SOLVE", PROBLEM_TO_SOLVE);
		solveContext.setProperty("PROBLEM_SOLUTION", ParkingSpotCompletionEvent.class.getName());
		// The live world model is passed as the snapshot, so the solver sees CHE locations as they
		// stand at the moment of the call.
		solveContext.setProperty("OPTIONAL_SNAPSHOT_PROPERTY", getController().getWorldModel());
		solveContext.setProperty("OPTIONAL_JOB_STEP_PLANNER", inJobStepAgent.getJobStepPlanner(null));
		solveContext.setProperty("OPTIONAL_SIM_START", getController().getSimulationStartTime());
		solveContext.setProperty("OPTIONAL_SIM_TIME", getController().getSimulationRelativeTime());
		return solveContext;
	}

	private static final Logger LOGGER = Logger.getLogger(ParkingDeckerServiceAgent.class);

}
