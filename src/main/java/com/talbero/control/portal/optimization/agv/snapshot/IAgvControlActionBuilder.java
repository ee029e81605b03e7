package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the control actions of a type that are feasible for moves and workers.
 */
public interface IAgvControlActionBuilder {

    /**
     * @param inMoves all the moves of the problem
     * @param inWorkers all the workers of the problem
     * @param inActionType the type of action to build
     * @return the feasible actions of the type for the moves and workers
     */
    @NotNull
    Collection<IAhtControlAction> buildControlActions(@NotNull Collection<IAhtMove> inMoves, @NotNull Collection<IAhtWorker> inWorkers,
                                                      @NotNull IAhtControlActionType inActionType);

    /**
     * @param inMove the move to act on
     * @param inWorker the worker to act, if any
     * @param inMoves all the moves of the problem
     * @param inWorkers all the workers of the problem
     * @param inActionType the type of action to build
     * @return the action of the type for the move and worker, or null if it is not feasible
     */
    @Nullable
    IAhtControlAction buildControlAction(@NotNull IAhtMove inMove, @Nullable IAhtWorker inWorker, @NotNull Collection<IAhtMove> inMoves,
                                         @NotNull Collection<IAhtWorker> inWorkers, @NotNull IAhtControlActionType inActionType);

    /**
     * Sets the settings of dispatching busy workers. A builder that does not use them ignores them.
     */
    default void setDispatchToBusyConfiguration(final IAhtDispatchToBusyConfiguration inDispatchToBusyConfiguration) {
    }
}
