package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveStep;

import java.io.Serializable;
import java.util.Collection;

/**
 * A move proposed for a worker by the heuristic scheduler, with its timing.
 */
public interface IProposedAssignment {

    /**
     * Returns the proposed worker.
     */
    ISimWorker getProposedWorker();

    /**
     * Returns the proposed move.
     */
    IAscMove getProposedMove();

    /**
     * Returns the worker gkey.
     */
    Serializable getWorkerGkey();

    /**
     * Returns the move gkey.
     */
    Serializable getMoveGkey();

    /**
     * Returns the preceding moves.
     */
    Collection<IAscMove> getPrecedingMoves();

    /**
     * Returns the dependent moves.
     */
    Collection<IAscMove> getDependentMoves();

    /**
     * Returns the move step.
     */
    IAscMoveStep getMoveStep(String inOperationType);

    /**
     * Returns the idle duration before start.
     */
    int getIdleDurationBeforeStart();

}
