/*
 * Straddle variant of the yard candidate-move reader that narrows the not-yet-scheduled test.
 */
package com.talbero.control.business.htscheduler.itvstraddle.reader;

import com.talbero.control.business.htscheduler.reader.YardCandidateMovesComponent;
import com.talbero.control.portal.optimization.htscheduler.model.IHtCandidateMove;

import org.jetbrains.annotations.NotNull;

public class StraddleYardCandidateMovesComponent extends YardCandidateMovesComponent {

    @Override
    public boolean isMoveNotYetScheduled(@NotNull IHtCandidateMove inCandidateMove) {
        // Unscheduled means no scheduled ITV move and no active work assignment, without the
        // base's carry-underway or twin-pair tests.
        return !getModel().getScheduledItvMoves().containsKey(inCandidateMove.getWiGkey()) &&
                !moveHasActiveWorkAssignment(inCandidateMove);
    }
}
