/*
 * Counts, per ASC worker, the candidate moves a workload filter selects, then writes each count
 * onto the matching Che entity. updateCheWorkload asks the subclass for the filter, runs its move
 * selection, tallies each impacted worker's gkey in a shared multiset, and then calls
 * updateEntities, which reads those tallies for every worker of the solution's original model.
 */
package com.talbero.control.business.workload;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;
import com.talbero.optimization.portal.solver.IProblemSolver;

import java.io.Serializable;
import java.util.Collection;

import org.apache.log4j.Logger;

public abstract class AbstractCheWorkloadCalculator implements ICheWorkloadCalculator {
    private static final Logger LOGGER = Logger.getLogger(AbstractCheWorkloadCalculator.class);

    private final Multiset<Serializable> _countsByAsc;
    private final IAscSchedulerSolution _solution;
    private final IProblemSolver _problemSolver;

    public AbstractCheWorkloadCalculator(IAscSchedulerSolution inSolution, IProblemSolver inProblemSolver) {
        _countsByAsc = HashMultiset.create();
        _solution = inSolution;
        _problemSolver = inProblemSolver;
    }

    /**
     * Gets the extension to apply to determine which moves add to worker load
     */
    @Override
    public abstract Object getWorkloadFilter();

    @Override
    public void updateCheWorkload() {
        ICheWorkloadFilter workloadFilter = (ICheWorkloadFilter) getWorkloadFilter();

        // getWorkloadFilter may return null, so a DefaultCheWorkloadFilter stands in and the
        // counting still runs.
        if (workloadFilter == null) {
            workloadFilter = new DefaultCheWorkloadFilter();
            LOGGER.warn("No CHE Workload filter found. Using default");
        }

        final Collection<ICandidateMove> filteredMoves =
                workloadFilter.getFilteredCandidateMoves(_solution, _problemSolver);
        for (ICandidateMove m : filteredMoves) {
            Collection<IAscWorker> workers = workloadFilter.getMoveImpactedWorkers(m, _solution, _problemSolver);
            // A move counts once per impacted worker: a move that loads two cranes adds one to
            // each crane's gkey tally.
            for (IAscWorker worker : workers) {
                LOGGER.debug("counting move " + m + " for crane " + worker);
                _countsByAsc.add(worker.getGkey());
            }
        }

        updateEntities();
    }

    private void updateEntities() {
        for (IAscWorker worker : _solution.getOriginalModel().getWorkers()) {
            Che che = (Che) getEntity(Che.class, worker.getGkey());
            // Multiset.count returns 0 for a gkey that was never added, so a worker with no
            // filtered moves gets workload 0 instead of keeping its previous value.
            long workload = _countsByAsc.count(worker.getGkey());
            che.setCheWorkLoad(workload);
            LOGGER.debug("setting workload for " + che + " = " + workload);
        }

    }
}
