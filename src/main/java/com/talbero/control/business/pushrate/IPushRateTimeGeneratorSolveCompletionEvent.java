package com.talbero.control.business.pushrate;

import com.talbero.argo.business.xps.model.PointOfWork;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.Map;

/**
 * Result of a solve of the push rate time generator.
 */
public interface IPushRateTimeGeneratorSolveCompletionEvent extends ISolveCompletionEvent {
    /** @return the wi push rate offset */
    Map<WorkInstruction, Long> getWiPushRateOffset();

    /** @return the pow base push rate offset */
    Map<PointOfWork, Long> getPowBasePushRateOffset();
}
