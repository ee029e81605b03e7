package com.talbero.control.business.rtg;

import com.talbero.optimization.portal.api.ISolveStrategy;

/**
 * Solve strategy of the RTG sequencer.
 */
public interface IRtgSequencerSolveStrategy extends ISolveStrategy {
    /** Executes the strategy. */
    IRtgSolveCompletionEvent executeStrategy();
}
