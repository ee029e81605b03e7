/*
 * Builds the scheduler solve result. It reads moves and workers from the data provider's model,
 * keeps only workers with at least one eligible move kind, and hands both to a new DTM-based
 * solver component. That solver is backed by a DTM-based HT assignment provider built from the
 * same model and config provider. The resulting assignments are wrapped, with the model and
 * config, in a completion event, and the elapsed time is logged.
 */
package com.talbero.control.business.htscheduler;

import com.talbero.control.business.ash.brpriority.DtmBasedSolverComponent;
import com.talbero.control.business.ash.brpriority.IDtmBasedAssignmentProviderComponent;
import com.talbero.control.business.ash.brpriority.IDtmBasedSolverComponent;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.autoshuttle.brpriority.IWorkerJobAssignment;
import com.talbero.external.optimization.AbstractSolveStrategy;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.time.CodeTimer;
import com.talbero.optimization.portal.solver.events.ISolveCompletionEvent;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class BaseHtSchedulerSolveStrategy extends AbstractSolveStrategy implements IHtSchedulerSolveStrategy {
    @Override
    public ISolveCompletionEvent executeStrategy() {
        CodeTimer ct = new CodeTimer(LOGGER);
        IHtSchedulerModel model = getSchedulerDataModel();
        // Moves are passed unfiltered, while workers go through the eligibility filter in
        // getEligibleWorkers.
        List<IWorkerJobAssignment> jobAssignments = getDtmBasedSolveComponent().produceOptimalAssignment(model.getAhtMovesForScheduling(), getEligibleWorkers());
        HtSchedulerSolveCompletionEvent completionEvent = new HtSchedulerSolveCompletionEvent(jobAssignments, model, getConfigProvider());
        // The logged interval covers the model fetch, worker filtering and the solve together.
        ct.reportInterval("Solve strategy execution time");
        return completionEvent;
    }

    protected List<IAhtWorker> getEligibleWorkers() {
        // For example, a worker whose eligible move kinds are empty is dropped, because it could
        // never take a move.
        List<IAhtWorker> workers =  getSchedulerDataModel().getAhtWorkersForScheduling().stream()
                .filter(worker -> !worker.getEligibleMoveKinds().isEmpty()).collect(Collectors.toList());
        // An empty list is still returned and passed to the solver; it is only logged.
        if (workers.isEmpty()) {
            LogUtils.forceLogAtDebug(LOGGER, "No eligible workers found!");
        }
        return workers;
    }

    protected IDtmBasedSolverComponent getDtmBasedSolveComponent() {
        // A new solver and provider pair is built on each call, so no state carries over between
        // solves.
        return new DtmBasedSolverComponent(getDtmBasedAssignmentProviderComponent());
    }

    protected IDtmBasedAssignmentProviderComponent getDtmBasedAssignmentProviderComponent() {
        // The provider reads the same model and config provider as the strategy, so its
        // assignments match the moves passed in.
        return new DtmBasedHtAssignmentProviderComponent(getSchedulerDataModel(), getConfigProvider());
    }

    protected IHtSchedulerDataProvider getDataProvider() {
        return (IHtSchedulerDataProvider) getProblemSolver().getDataProvider();
    }

    protected IHtSchedulerConfigProvider getConfigProvider() {
        return (IHtSchedulerConfigProvider) getProblemSolver().getConfigurationProvider();
    }

    protected IHtSchedulerModel getSchedulerDataModel() {
        return getDataProvider().getSchedulerModel();
    }


    private static final Logger LOGGER = Logger.getLogger(BaseHtSchedulerSolveStrategy.class);
}
