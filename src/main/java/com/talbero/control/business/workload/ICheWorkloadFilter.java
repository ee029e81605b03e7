package com.talbero.control.business.workload;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.util.Collection;

/**
 * Filters the candidate moves whose workload is counted for a CHE.
 */
public interface ICheWorkloadFilter {
    /** @return the filtered candidate moves */
    Collection<ICandidateMove> getFilteredCandidateMoves(IAscSchedulerSolution inSolution, IProblemSolver inSolver);

    /** @return whether to exclude move */
    boolean shouldExcludeMove(ICandidateMove inMove, IAscSchedulerSolution inSolution, IProblemSolver inSolver);

    /** @return the move impacted workers */
    Collection<IAscWorker> getMoveImpactedWorkers(ICandidateMove inMove, IAscSchedulerSolution inSolution, IProblemSolver inSolver);

    /** Adds the unassigned workers. */
    abstract Collection<IAscWorker> addUnassignedWorkers(ICandidateMove inMove, IAscSchedulerSolution inSolution, IProblemSolver inSolver);
}
