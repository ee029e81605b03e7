package com.talbero.control.business.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.snapshot.IAhtProblemSnapshot;

/**
 * Finds a move that can be carried as a twin with a candidate move.
 */
public interface IAgvOpportunisticTwinCarryMoveFinder {
    /** Identifies the opportunistic twin. */
    IAhtMove identifyOpportunisticTwin(IAhtMove inCandidateMove, IAhtProblemSnapshot inAgvProblemSnapshot);
}
