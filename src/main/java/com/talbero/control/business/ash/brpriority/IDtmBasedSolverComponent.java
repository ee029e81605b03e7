package com.talbero.control.business.ash.brpriority;

import com.google.common.collect.Multimap;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Finds the best assignment of workers to moves by drive time.
 */
public interface IDtmBasedSolverComponent {
    /** Produces the optimal assignment. */
    List<IWorkerJobAssignment> produceOptimalAssignment(@NotNull Multimap<Long, IAhtMove> inMoveMap, @NotNull List<IAhtWorker> inWorkers);
}
