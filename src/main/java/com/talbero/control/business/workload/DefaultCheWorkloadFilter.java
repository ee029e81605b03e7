/*
 * Provides a CHE workload filter that adds no unassigned workers for any candidate move, whatever
 * the solution or solver passed in.
 */
package com.talbero.control.business.workload;

import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class DefaultCheWorkloadFilter extends AbstractCheWorkloadFilter {
  /**
   * Returns the immutable empty set, so callers must not add to the result.
   */
  @NotNull
  @Override
  public Collection<IAscWorker> addUnassignedWorkers(ICandidateMove inMove, IAscSchedulerSolution inSolution, IProblemSolver inSolver) {
    return Collections.emptySet();
  }
}
