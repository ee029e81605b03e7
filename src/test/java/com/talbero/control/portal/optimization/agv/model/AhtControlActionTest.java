/*
 * Builds control actions directly on a worker and a move, with no job step model, and checks two
 * estimate getters: completion time, and the start position of a pair of cancels linked to each
 * other.
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.agv.snapshot.move.AhtControlActionType;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtMove;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Estimates of a control action that has no job step model or is one of two related cancels.
 */
public class AhtControlActionTest {

    /**
     * JUnit makes a new test instance per method, so the move assigned in one test is not seen by
     * the other.
     */
    private final AhtWorker _worker = new AhtWorker(1L, "AGV01");

    /**
     * An action built without a job step model context has no completion time, as it has no start time.
     */
    @Test
    public void completionTimeWithoutJobStepModelIsNull() {
        // No job step model is involved, so there is no start time and hence no completion time to
        // derive.
        AhtControlAction action = new AhtControlAction(_worker, new AhtMove("M1", "M1"), new AhtControlActionType("Keep"));

        assertNull(action.getEstimatedCompletionTime());
    }

    /**
     * Two related cancels of moves that the busy worker does not carry yet start where its last assigned move ends.
     */
    @Test
    public void relatedCancelsStartAtEndOfLastAssignedMove() {
        AhtMove assigned = new AhtMove("M0", "M0");
        // This is the worker's only assigned move; the cancels' moves M1 and M2 are not among
        // them.
        _worker.addNextAssignedMove(assigned, false);
        AhtControlAction cancel1 = new AhtControlAction(_worker, new AhtMove("M1", "M1"), new AhtControlActionType("Cancel"));
        AhtControlAction cancel2 = new AhtControlAction(_worker, new AhtMove("M2", "M2"), new AhtControlActionType("Cancel"));
        // The link is set both ways, though the assertion only asks cancel1.
        cancel1.setRelatedAction(cancel2);
        cancel2.setRelatedAction(cancel1);

        // assertSame requires the very waypoint object of the assigned move, not an equal copy.
        assertSame(assigned.getEndWaypoint(), cancel1.getEstimatedStartPosition());
    }
}
