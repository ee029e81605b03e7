package com.talbero.control.portal.optimization.agv.util;

import com.talbero.control.portal.optimization.agv.snapshot.AhtProblemSnapshot;
import com.talbero.control.portal.solver.events.DefaultAgvSolveCompletionEvent;

/**
 * This solve completion event also reports the expected value (defined in the Excel test spreadsheet) and the actual
 * value (calculated in the optimization).
 *
 * It also reports the snapshot for which the metric values are calculated/reported.
 */
public class AgvExcelTestObjectiveSolveCompletionEvent extends DefaultAgvSolveCompletionEvent {
    private final double _expectedValue;
    private final double _actualValue;
    /**
     * Not final and not set by the constructor, so it stays null until setSnapshot is called.
     */
    private AhtProblemSnapshot _snapshot;

    /**
     * Constructor.
     *
     * @param inExpectedValue the expected value of the solve, as given in the test spreadsheet
     * @param inActualValue   the actual value of the solve (calculated during optimization)
     */
    public AgvExcelTestObjectiveSolveCompletionEvent(double inExpectedValue, double inActualValue) {
        _expectedValue = inExpectedValue;
        _actualValue = inActualValue;
    }

    /**
     * Get expected value of the solve, as given in the test spreadsheet.
     */
    public double getExpectedValue() {
        return _expectedValue;
    }

    /**
     * Get actual value of the solve (calculated during optimization).
     */
    public double getActualValue() {
        return _actualValue;
    }

    /**
     * Can be called at any time after construction, replacing any earlier snapshot.
     */
    public void setSnapshot(AhtProblemSnapshot inSnapshot) {
        _snapshot = inSnapshot;
    }

    /**
     * Returns null if setSnapshot was never called.
     */
    public AhtProblemSnapshot getSnapshot() {
        return _snapshot;
    }
}
