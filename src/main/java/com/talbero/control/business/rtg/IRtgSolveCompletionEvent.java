package com.talbero.control.business.rtg;

import com.talbero.control.portal.optimization.rtg.model.IRtgModel;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

/**
 * Result of a solve of the RTG sequencer.
 */
public interface IRtgSolveCompletionEvent extends ISolveCompletionEvent {
	/** @return the model */
	IRtgModel getModel();
}
