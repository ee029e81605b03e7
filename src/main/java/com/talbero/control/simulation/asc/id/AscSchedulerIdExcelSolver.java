/*
 * Runs the inherited scheduler solve with a completion listener that does nothing, and offers
 * helpers that turn lists of integers into Object[][] matrices. solve replaces the listener before
 * it delegates, so the superclass solve runs with the do-nothing listener in place. The matrix
 * helpers keep no state and can be called in any order.
 */
package com.talbero.control.simulation.asc.id;

import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.simulation.combined.SchedulerSolver;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.ISolveContext;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.talbero.optimization.portal.solver.events.ProblemSolverEventListener;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class AscSchedulerIdExcelSolver extends SchedulerSolver {


    public AscSchedulerIdExcelSolver(){}

    public AscSchedulerIdExcelSolver(UserContext inUserContext, String inProblemToSolve) {
        super(inUserContext, inProblemToSolve);
    }

    @Override
    public ISolveStatusEvent solve(ISolveContext inSolveContext) throws BizViolation {
        String problemFile = (String) inSolveContext.getProperty("EXCEL_FILE");
        // completion events are ignored
        _solveSolutionEventListener = new ProblemSolverEventListener<AscSolveCompletionEvent>(false) {

			@Override
			public void onEvent(AscSolveCompletionEvent inEvent) {
			}
        };
        // Delegation comes last so that the superclass solve sees the listener just installed.
        return super.solve(inSolveContext);
    }


    /**
     * Create a 2-D java array from a list of integer arrays.  No fill value.
     *
     * @param inData rows of integers
     */
    protected Object[][] get2dMatrix(List<List<Integer>> inData) {
        // Passing -1 turns padding off, so each row keeps its own length: [[1,2],[3]] becomes rows
        // of length 2 and 1.
        return get2dMatrix(inData, -1);
    }

    /**
     * Create a 2-D java array from a list of integer arrays, padding each row with zeros up to the given length
     * @param inData rows of integers
     * @param inBackfill length of each row; used only when greater than zero.
     */
    protected Object[][] get2dMatrix(List<List<Integer>> inData, int inBackfill) {
        Integer[][] objectMatrix = new Integer[inData.size()][];
        for (int idx = 0; idx < inData.size(); idx++) {
            List<Integer> integerData = inData.get(idx);
            int innerSize = integerData.size();
            // Padding assumes no row is longer than inBackfill; a longer row makes the copy loop
            // below throw ArrayIndexOutOfBoundsException.
            if (inBackfill > 0) {
                innerSize = inBackfill;
            }
            objectMatrix[idx] = new Integer[innerSize];
            // The zero fill runs before the copy so that slots past the copied values stay 0: with
            // inBackfill 4, the row [3] becomes [3,0,0,0].
            Arrays.fill(objectMatrix[idx], 0);
            for (int i = 0; i < integerData.size(); i++) {
                objectMatrix[idx][i] = integerData.get(i);
            }
        }
        return objectMatrix;
    }


    protected Object[][] getMatrix(List<Integer> inData) {
        // Returns a one-row matrix whose only row holds the list's elements in list order; an
        // empty list gives one empty row.
        return new Object[][]{inData.toArray()};
    }




    private static final Logger LOGGER = Logger.getLogger(AscSchedulerIdExcelSolver.class);

    private static final String RESULT_WORKSHEET = "SOLVER_RESULT";
    private static final String WORK_START_TIMES = "DISPATCH_OUTPUT_WORK_MIN";
    private static final String WORK_COMPLETE_TIMES = "DISPATCH_OUTPUT_WORK_MAX";
    private static final String WORK_BY_CRANE_START_TIMES = "DISPATCH_OUTPUT_CRANEWORK_MIN";
    private static final String WORK_BY_CRANE_COMPLETE_TIMES = "DISPATCH_OUTPUT_CRANEWORK_MAX";
    private static final String WORK_BY_CRANE_SEQUENCE = "DISPATCH_OUTPUT_CRANERANK";
    private static final String WORK_DETAIL_BY_CRANE_START_TIMES = "DISPATCH_OUTPUT_CRANEMOVES_MIN";
    private static final String WORK_DETAIL_BY_CRANE_COMPLETE_TIMES = "DISPATCH_OUTPUT_CRANEMOVES_MAX";
}
