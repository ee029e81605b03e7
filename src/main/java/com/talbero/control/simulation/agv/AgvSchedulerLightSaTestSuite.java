/*
 * Runs the scheduler light solver once, with its data, strategy and config Groovy scripts and the
 * AGV model spreadsheet. It then checks that the completion event carries at least one control
 * action and that every action is marked assigned. Any exception, including a failed cast of the
 * completion event, is turned into a test failure with the exception text.
 */
package com.talbero.control.simulation.agv;

import com.talbero.control.BaseControlTestCase;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.solver.context.DefaultAgvSolveContext;
import com.talbero.control.portal.solver.events.IAgvSchedulerSolveCompletionEvent;
import com.talbero.control.simulation.combined.ISchedulerSolver;
import com.talbero.control.simulation.combined.SchedulerLightSolver;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AgvSchedulerLightSaTestSuite extends BaseControlTestCase {
    private static final String PROBLEM_TYPE_ID = "AGV_SCHEDULER_BASIC";
    private static final String SOLVE_STRATEGY_FILE = "testdata/groovy/agv/sprint3/AgvParamsSolveStrategy.groovy";
    private static final String DATA_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsDataProvider.groovy";
    private static final String CONFIG_PROVIDER_FILE = "testdata/groovy/agv/sprint3/AgvParamsConfigProvider.groovy";

    /**
     * The logger is set to INFO and the workflow rule artifacts are reset for each test instance,
     * before any test method runs.
     */
    public AgvSchedulerLightSaTestSuite(String inS) {
        super(inS);
        LOGGER.setLevel(Level.INFO);
        resetWorkflowRulesArtifacts();
    }

    public void testAgvScheduler() {
        try {
            ISchedulerSolver solver = new SchedulerLightSolver(DATA_PROVIDER_FILE, SOLVE_STRATEGY_FILE, CONFIG_PROVIDER_FILE, PROBLEM_TYPE_ID);

            DefaultAgvSolveContext solveContext = new DefaultAgvSolveContext();
            // The spreadsheet name is passed only through the solve context property, so the
            // solver reads it from there.
            solveContext.setProperty("EXCEL_SOURCE_FILE", AgvTestUtils.getAgvModelSpreadsheetName());
            ISolveStatusEvent status = solver.solve(solveContext);

            assertNotNull("Solve Completion Event should not be null", status);
            // The cast assumes the scheduler problem type produces a scheduler completion event;
            // any other type throws and ends in the catch below.
            IAgvSchedulerSolveCompletionEvent result =
                    (IAgvSchedulerSolveCompletionEvent) status.getCompletionEvent();
            assertFalse("Solve Completion Event should have some jobs to dispatch", result.getControlActions().isEmpty());
            for (IAhtControlAction action : result.getControlActions()) {
                assertTrue(action.isAssigned());
            }
        } catch (Exception e) {
            fail("Agv Scheduler failed: " + e);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AgvSchedulerLightSaTestSuite.class);
}
