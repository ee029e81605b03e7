package com.talbero.control.portal.optimization.agv.ridingghost1.sprint3;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.jsm.AhtJobStepPlanner;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.rules.AgendaKnowledgeHelper;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.OptimizationBaseTestCase;
import com.talbero.optimization.portal.api.ilog.IIlogSnapshot;
import com.talbero.optimization.portal.solver.ProblemSolverClient;
import com.talbero.optimization.portal.solver.events.IProblemSolverEvent;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;
import com.talbero.optimization.portal.solver.events.ProblemSolverStatusEventListener;
import com.talbero.workflow.util.WorkflowTestUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Loads the AGV input calculator problem type, solves it and checks that
 * every resulting control action is assigned.
 *  <p>
 *  The problem type definition scripts are located in
 *  <p>testdata/groovy/agv/sprint3</p>
 */

public class AgvParamsSaTestSuite extends OptimizationBaseTestCase
{
	private static final String PROBLEM_TYPE_ID = "AGV_INPUT_CALCULATOR";

	private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
	private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsDataProvider.groovy";
	private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";

	public AgvParamsSaTestSuite(String inS)
	{
		super(inS);
		Logger.getLogger(AhtJobStepPlanner.class).setLevel(Level.DEBUG);

    /*load the system provided workflows*/
		WorkflowTestUtils.loadSystemProvidedWorkflows();

		Logger.getLogger(AgendaKnowledgeHelper.class).setLevel(Level.DEBUG);
	}

	/**
	 * Load problem, solve and check that the completion event carries only assigned control actions.
	 *
	 * @throws InterruptedException
	 * @throws BizViolation
	 */
	public void testAgvParams() throws InterruptedException, BizViolation
	{
		try
		{

			// One-element arrays let the anonymous listeners below hand results back to this
			// method, since captured locals must be effectively final. Element 0 stays null until
			// the matching event arrives.
			final IAgvSchedulerSolveCompletionEvent[] solveCompletionEventArray = new IAgvSchedulerSolveCompletionEvent[]{null};
			final IIlogSnapshot[] snapshot = new IIlogSnapshot[]{null};

			// The problem type must be registered before a client is created for PROBLEM_TYPE_ID.
			// The finally block deletes it again, so the id is free for the next run.
			getExtensionManager().loadProblemDefinition(
					new File(SOLVE_STRATEGY_FILE),
					new File(DATA_PROVIDER_FILE),
					new File(CONFIG_PROVIDER_FILE),
					PROBLEM_TYPE_ID,
					getTestAgvProblemTypeSolutionClassPath(),
					getTestProblemTypeContextClassPath());

			// Instantiate a client to submit a problem to the solver. We describe the problem type with
			// an additional Listener that will process the result of the solve operation. This listener
			// will capture the hooks fired during the Solve operation
			ProblemSolverClient client = new ProblemSolverClient(getUserContext(), PROBLEM_TYPE_ID);

			try
			{
				//Add event listener
				final ProblemSolverEventListener<ISolveCompletionEvent> extensionEventListener =
						new ProblemSolverEventListener<ISolveCompletionEvent>(false)
						{
							@Override
							public void onEvent(ISolveCompletionEvent inEvent)
							{
								IAgvSchedulerSolveCompletionEvent solveCompletionEvent =
										(IAgvSchedulerSolveCompletionEvent) inEvent;
								solveCompletionEventArray[0] = solveCompletionEvent;
							}
						};
				client.addEventListener(extensionEventListener);

				ProblemSolverEventListener<IProblemSolverEvent> ilogCompletionEventListener =
						new ProblemSolverEventListener<IProblemSolverEvent>(false)
						{
							@Override
							public void onEvent(IProblemSolverEvent event)
							{
								try
								{
									// Only snapshot events are kept here. Any other event fails
									// the cast and is ignored, so snapshot[0] may stay null.
									snapshot[0] = (IIlogSnapshot)event;
								}
								catch (ClassCastException e)
								{
									//do nothing here
								}
							}
						};
				client.addEventListener(ilogCompletionEventListener);

				ProblemSolverStatusEventListener solverStatusEventListener =
						new ProblemSolverStatusEventListener(false)
						{
							@Override
							public void onEvent(ISolveStatusEvent event)
							{
								if (!ISolveStatusEvent.SolveStatusCode.SUCCESS.equals(
										event.getSolveStatusCode()))
								{
									// Any status other than SUCCESS fails the test from inside the
									// listener, and the solver messages go into the failure text.
									Assert.fail("Solve Method failed: " + event.getMessages());
								}
							}
						};

				DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
				// Every suite in this package passes the same model spreadsheet under this key.
				solveContext.setProperty(
						"EXCEL_SOURCE_FILE",
						AgvTestUtils.getAgvModelSpreadsheetName());

				// The capture listeners are added before this call, so they are already in place
				// for events fired during the solve. The status listener is handed to solve
				// directly.
				client.solve(solverStatusEventListener, solveContext);

				try
				{
					// Waits at most 1200 seconds (20 minutes). A timeout or any other exception
					// from get fails the test.
					client.get(1200, TimeUnit.SECONDS);
				} catch (Exception e) {
					fail("Exception during solve:" + e.getMessage());
				}

			} catch (BizViolation bv)
			{
				fail(bv.getMessage());
			}

			// This is read only after get has returned. If no completion event reached the
			// listener, the element is still null and the assertNotNull below fails.
			IAgvSchedulerSolveCompletionEvent solveCompletionEvent = solveCompletionEventArray[0];
			assertNotNull( "Solve Completion Event should not be null", solveCompletionEvent );
			// An empty action list fails here, so the loop below cannot pass on zero actions.
			assertFalse(solveCompletionEvent.getControlActions().isEmpty());
			for (IAhtControlAction action : solveCompletionEvent.getControlActions()) {
				assertTrue(action.isAssigned());
			}

		} finally
		{
			assertTrue(true);
			// This runs even when an assertion fails, so the problem definition never outlives
			// this test.
			getExtensionManager().deleteProblemDefinition(PROBLEM_TYPE_ID);
		}
	}

		/**
		 * Get the fully qualified class path for the solution to be passed to the solve function
		 * @return
		 */
	private String getTestAgvProblemTypeSolutionClassPath(){
		// This is registered as the solution class, and the completion listener casts to the same
		// type.
		return IAgvSchedulerSolveCompletionEvent.class.getName();
	}

	/**
	 * Get the fully qualified class path for the solver context to be passed to the solve function
	 * @return
	 */
	private String getTestProblemTypeContextClassPath(){
		return DefaultAgvSolveContext.class.getName();
	}
}
