/*
 * Turns a snapshot of moves, workers and one control action type into candidate control actions,
 * each pairing one move with one worker. Seven action categories (dispatch to idle, dispatch to
 * busy, busy second cycle, twin to idle, twin to busy, keep, cancel) each have an action-type
 * test, a worker test and a move test; an action is attempted only when all three pass for the
 * pair. getControlAction builds every action, attaches the job step model found by the
 * configurator made in the constructor, validates it and returns null on any failure. The bulk
 * path runs every category and also records the action type on each move that got an action, while
 * the single-pair path tries the categories in the same fixed order and returns the first success.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.business.atoms.ControlHorizTransferTypeEnum;
import com.talbero.control.portal.dtm.waypoints.AhtWaypointTypeEnum;
import com.talbero.control.portal.optimization.agv.jsm.estimators.AhtJobStepTypeAdapter;
import com.talbero.control.portal.optimization.agv.model.AhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;
import com.talbero.control.portal.optimization.agv.model.IAhtModel;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtWorker;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtDriveStage;
import com.talbero.control.portal.optimization.agv.snapshot.move.ControlActionTypeCategory;
import com.talbero.control.portal.optimization.agv.snapshot.move.IAhtControlActionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Protected predicates decide eligibility, so subclasses can narrow or widen any category by
 * overriding one test without touching the generator loops.
 */
public class AgvControlActionBuilder implements IAgvControlActionBuilder, Serializable {
    /**
     * The job step configurator is built once from the model's job step models and reused for
     * every action this builder creates.
     */
    public AgvControlActionBuilder(@NotNull final IAhtModel inModel) {
        _model = inModel;
        _jobStepConfig = new ControlActionJobStepModelConfigurator(_model.getJobStepModels());
    }


    /**
     * Every category generator runs on every call; a generator whose type test fails returns an
     * empty list, so only the categories the action type matches contribute. Because null or ANY
     * in STATUS or ORDER acts as a wildcard, one type with ACTION=Dispatch and both fields ANY
     * yields both DispatchToIdle and DispatchToBusy single actions. Generators also mutate the
     * moves by calling addToAllowableControlActions for each action built.
     */
    @Override
    @NotNull
    public Collection<IAhtControlAction> buildControlActions(@NotNull final Collection<IAhtMove> inMoves,
                                                             @NotNull final Collection<IAhtWorker> inWorkers,
                                                             @NotNull final IAhtControlActionType inActionType) {
        // Results are appended category by category in the order below, so the returned list is
        // grouped by category.
        Collection<IAhtControlAction> controlActions = new ArrayList<>();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Creating control actions ...");
        }

        // DispatchToIdle (single) actions:
        controlActions.addAll(createDispatchToIdleSingleActions(inMoves, inWorkers, inActionType));

        // DispatchToBusy (single) actions:
        controlActions.addAll(createDispatchToBusySingleActions(inMoves, inWorkers, inActionType));

        // DispatchToBusy (second cycle) actions:
        controlActions.addAll(createDispatchToBusySecondCycleActions(inMoves, inWorkers, inActionType));

        // DispatchTwinToIdle actions:
        controlActions.addAll(createDispatchTwinToIdleActions(inMoves, inWorkers, inActionType));

        // DispatchTwinToBusy actions:
        controlActions.addAll(createDispatchTwinToBusyActions(inMoves, inWorkers, inActionType));

        // Keep actions:
        controlActions.addAll(createKeepActions(inMoves, inWorkers, inActionType));

        // Cancel actions:
        controlActions.addAll(createCancelActions(inMoves, inWorkers, inActionType));

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created " + controlActions.size() + " control actions.");
        }

        return controlActions;
    }

    /**
     * Unlike the bulk path, this stops at the first category that produces an action, so when a
     * wildcard type matches several categories the earlier one wins. Example: a Dispatch type with
     * STATUS ANY for a busy worker fails the idle worker test first, then is tried as a busy
     * single action. Returns null if no category produces a valid action.
     */
    @Override
    public IAhtControlAction buildControlAction(@NotNull final IAhtMove inMove,
                                                @NotNull final IAhtWorker inWorker,
                                                @NotNull final Collection<IAhtMove> inMoves,
                                                @NotNull final Collection<IAhtWorker> inWorkers,
                                                @NotNull final IAhtControlActionType inActionType) {
        IAhtControlAction action;

        action = createDispatchToIdleSingleAction(inMove, inWorker, inActionType);
        if (action != null) {
            return action;
        }

        action = createDispatchToBusySingleAction(inMove, inWorker, inActionType);
        if (action != null) {
            return action;
        }

        action = createDispatchToBusySecondCycleAction(inMove, inWorker, inActionType);
        if (action != null) {
            return action;
        }

        // The twin variants need the full move and worker collections, because a move's
        // eligibility depends on its twin among the moves and on no worker already holding it.
        action = createDispatchTwinToIdleAction(inMove, inWorker, inMoves, inWorkers, inActionType);
        if (action != null) {
            return action;
        }

        action = createDispatchTwinToBusyAction(inMove, inWorker, inMoves, inWorkers, inActionType);
        if (action != null) {
            return action;
        }

        // Keep and Cancel are tried last; both need a move that already has a job key, so they
        // never compete with the dispatch categories, which need an unassigned move (the twin ones
        // check a null job key directly).
        action = createKeepAction(inMove, inWorker, inActionType);
        if (action != null) {
            return action;
        }

        action = createCancelAction(inMove, inWorker, inActionType);
        return action != null ? action : null;
    }


    /**
     * Single point where actions are built and checked; every category goes through here. A return
     * of null means the action could not be built or failed validation, and callers treat null as
     * "not allowed" without further handling.
     */
    protected IAhtControlAction getControlAction(@NotNull final IAhtMove inMove,
                                                 @NotNull final IAhtWorker inWorker,
                                                 @NotNull final IAhtControlActionType inActionType,
                                                 final boolean inMarkAssigned) {
        try {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(inActionType.getNameKey() + " action check for move [" +
                        inMove.getNameKey() + "] and worker [" + inWorker.getNameKey() + "]");
            }

            // The action type is stored with the pair, so the same move and worker can give
            // different actions for different types.
            IAhtControlAction controlAction = new AhtControlAction(inWorker, inMove, inActionType);
            // The job step model must be set before validate runs, since validation happens on the
            // fully configured action.
            controlAction.setJobStepModelContext(_jobStepConfig.findJobStepModel(controlAction));

            // Only Keep and Cancel pass true, because those actions concern a move the worker
            // already holds.
            if (inMarkAssigned) { //assign the move before the action is validated
                controlAction.markAssigned();
            }
            // Validation reports failure by throwing; the catch below turns that into a null
            // return.
            controlAction.validate();

            return controlAction;

        } catch (Exception e) {
            // Control action could not be built or failed validation
            if (LOGGER.isTraceEnabled()) {
                // The name is synthesized from the inputs because the action object may never have
                // been created when construction itself threw.
                LOGGER.trace("Control action[" + AhtControlAction.synthesizeName(inWorker, inMove, inActionType) +
                        "] is not created: " + e);
            }
        }
        return null;
    }


    /**
     * Outer loop over workers, inner over moves, so the cost is workers times moves per call; the
     * cheap worker test is checked first to skip the inner loop for ineligible workers.
     */
    protected Collection<? extends IAhtControlAction> createDispatchToIdleSingleActions(final Collection<IAhtMove> inMoves,
                                                                                        final Collection<IAhtWorker> inWorkers,
                                                                                        final IAhtControlActionType inActionType) {
        Collection<IAhtControlAction> actions = new ArrayList<>();
        if (isActionForDispatchToIdleSingleAction(inActionType)) {
            for (IAhtWorker worker : inWorkers) {
                if (!isWorkerForDispatchToIdleSingleAction(worker)) {
                    continue;
                }
                for (IAhtMove move : inMoves) {
                    if (!isMoveForDispatchToIdleSingleAction(move)) {
                        continue;
                    }
                    IAhtControlAction action = getControlAction(move, worker, inActionType, false);
                    if (action != null) {
                        // Records on the move that this action type was found feasible for it;
                        // this happens only in the bulk generators, not in the single-pair create
                        // methods.
                        move.addToAllowableControlActions(inActionType);
                        actions.add(action);
                    }
                }
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created " + actions.size() + " DispatchToIdleSingle actions");
        }

        return actions;
    }

    /**
     * Same three tests as the bulk generator but for one pair, and without recording the type on
     * the move.
     */
    protected IAhtControlAction createDispatchToIdleSingleAction(final IAhtMove inMove,
                                                                 final IAhtWorker inWorker,
                                                                 final IAhtControlActionType inActionType) {
        if (!isActionForDispatchToIdleSingleAction(inActionType)) {
            return null;
        }
        if (!isWorkerForDispatchToIdleSingleAction(inWorker)) {
            return null;
        }
        if (!isMoveForDispatchToIdleSingleAction(inMove)) {
            return null;
        }
        return getControlAction(inMove, inWorker, inActionType, false);
    }

    /**
     * Idle means a LiftAGV-type worker that is auto dispatched and not busy; the worker-type name
     * must match exactly.
     */
    protected boolean isWorkerForDispatchToIdleSingleAction(IAhtWorker inWorker) {
        return "LiftAGV".equals(inWorker.getWorkerType().getNameKey())
                && inWorker.isAutoDispacthed() && !inWorker.isBusy();
    }

    /**
     * A single dispatch needs a move with no related move keys, so moves that belong to a twin
     * pair are left to the twin categories.
     */
    protected boolean isMoveForDispatchToIdleSingleAction(IAhtMove inMove) {
        return inMove.isDispatchable()
                && inMove.getRelatedMoveKeys().isEmpty()
                && !inMove.isCarried()
                && !inMove.isBlocked()
                && !inMove.isAbandoned();
    }

    /**
     * STATUS and ORDER accept null or ANY as a wildcard, but ACTION must be exactly Dispatch.
     * Example: STATUS=Idle, ORDER=null matches; STATUS=Busy does not; ORDER=SecondCycle does not.
     */
    protected boolean isActionForDispatchToIdleSingleAction(IAhtControlActionType inActionType) {
        Map<ControlActionTypeCategory, String> actionRep = inActionType.getStructuredRepresentation();
        String action = actionRep.get(ControlActionTypeCategory.ACTION);
        String status = actionRep.get(ControlActionTypeCategory.STATUS);
        String order = actionRep.get(ControlActionTypeCategory.ORDER);

        return "Dispatch".equals(action)
                && (status == null || IAhtControlActionType.ANY.equals(status) || "Idle".equals(status))
                && (order == null || IAhtControlActionType.ANY.equals(order) || "Single".equals(order));
    }


    /**
     * Returns an empty list at once when dispatch to busy is turned off, so no busy actions are
     * created at all.
     */
    protected Collection<? extends IAhtControlAction> createDispatchToBusySingleActions(final Collection<IAhtMove> inMoves,
                                                                                    final Collection<IAhtWorker> inWorkers,
                                                                                    final IAhtControlActionType inActionType) {
        Collection<IAhtControlAction> actions = new ArrayList<>();
        // The worker test is checked before the move test in the loop, which matters because the
        // move test reads the worker's first assigned move.
        if (!isDispatchToBusyEnabled()) {
            return actions;
        }

        if (isActionForDispatchToBusySingleAction(inActionType)) {
            for (IAhtWorker worker : inWorkers) {
                if (!isWorkerForDispatchToBusySingleAction(worker)) {
                    continue;
                }

                for (IAhtMove move : inMoves) {
                    if (!isMoveForDispatchToBusySingleAction(move, worker, inActionType)) {
                        continue;
                    }
                    IAhtControlAction action = getControlAction(move, worker, inActionType, false);
                    if (action != null) {
                        move.addToAllowableControlActions(inActionType);
                        actions.add(action);
                    }
                }
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created " + actions.size() + " DispatchToBusySingle actions");
        }

        return actions;
    }

    /**
     * Test order is significant: the worker test guarantees exactly one assigned move, so the move
     * test's get(0) is only reached for such workers.
     */
    protected IAhtControlAction createDispatchToBusySingleAction(final IAhtMove inMove,
                                                                 final IAhtWorker inWorker,
                                                                 final IAhtControlActionType inActionType) {
        if (!isDispatchToBusyEnabled()) {
            return null;
        }
        if (!isActionForDispatchToBusySingleAction(inActionType)) {
            return null;
        }
        if (!isWorkerForDispatchToBusySingleAction(inWorker)) {
            return null;
        }
        if (!isMoveForDispatchToBusySingleAction(inMove, inWorker, inActionType)) {
            return null;
        }
        return getControlAction(inMove, inWorker, inActionType, false);
    }

    /**
     * Returns true here; a subclass may override it to turn off all three busy categories (single,
     * second cycle, twin to busy) at once.
     */
    protected boolean isDispatchToBusyEnabled() {
        return true; // default behavior
    }

    /**
     * Matches Dispatch types whose STATUS is Busy, null or ANY and whose ORDER is Single, null or
     * ANY.
     */
    protected boolean isActionForDispatchToBusySingleAction(IAhtControlActionType inActionType) {
        Map<ControlActionTypeCategory, String> actionRep = inActionType.getStructuredRepresentation();
        String action = actionRep.get(ControlActionTypeCategory.ACTION);
        String status = actionRep.get(ControlActionTypeCategory.STATUS);
        String order = actionRep.get(ControlActionTypeCategory.ORDER);
        return "Dispatch".equals(action)
                && (status == null || IAhtControlActionType.ANY.equals(status) || "Busy".equals(status))
                && (order == null || IAhtControlActionType.ANY.equals(order) || "Single".equals(order));
    }

    /**
     * Beyond the single-move basics, the candidate must not precede the worker's current move at
     * the deliver stage, and must not precede it at the receive stage unless the transfer type at
     * the move's origin is ASYNC_FETCH_SOFT. Example: a candidate that comes before the current
     * move at receive but has an ASYNC_FETCH_SOFT origin still passes if it does not precede at
     * deliver.
     */
    protected boolean isMoveForDispatchToBusySingleAction(IAhtMove inMove,
                                                          IAhtWorker inWorker,
                                                          IAhtControlActionType inActionType) {
        return inMove.isDispatchable()
                && inMove.getRelatedMoveKeys().isEmpty()
                && !inMove.isCarried()
                && !inMove.isBlocked()
                && !inMove.isAbandoned()
                && (
                !inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.RECEIVE_STAGE) ||
                        ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(
                                AhtControlAction.getTransferTypeAtOrigin(inMove, inActionType)))
                && !inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.DELIVER_STAGE);
    }

    /**
     * Delegates to the shared busy-worker rule also used by twin to busy, so both categories
     * accept the same workers.
     */
    protected boolean isWorkerForDispatchToBusySingleAction(IAhtWorker inWorker) {
        return isWorkerEligibleForD2B(inWorker);
    }

    /**
     * Second-cycle actions add a move after a worker's existing assigned moves; like the other
     * busy categories it is skipped entirely when dispatch to busy is turned off.
     */
    protected Collection<? extends IAhtControlAction> createDispatchToBusySecondCycleActions(final Collection<IAhtMove> inMoves,
                                                                                       final Collection<IAhtWorker> inWorkers,
                                                                                       final IAhtControlActionType inActionType) {
        Collection<IAhtControlAction> actions = new ArrayList<>();
        if (!isDispatchToBusyEnabled()) {
            return actions;
        }

        if (isActionForDispatchToBusySecondCycleAction(inActionType)) {
            for (IAhtWorker worker : inWorkers) {
                if (!isWorkerForDispatchToBusySecondCycleAction(worker)) {
                    continue;
                }

                for (IAhtMove move : inMoves) {
                    if (!isMoveForDispatchToBusySecondCycleAction(move, worker, inActionType)) {
                        continue;
                    }
                    IAhtControlAction action = getControlAction(move, worker, inActionType, false);
                    if (action != null) {
                        move.addToAllowableControlActions(inActionType);
                        actions.add(action);
                    }
                }
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created " + actions.size() + " DispatchToBusySecondCycle actions");
        }

        return actions;
    }

    /**
     * Same gate order as the bulk generator: switch, type, worker, then move.
     */
    protected IAhtControlAction createDispatchToBusySecondCycleAction(final IAhtMove inMove,
                                                                 final IAhtWorker inWorker,
                                                                 final IAhtControlActionType inActionType) {
        if (!isDispatchToBusyEnabled()) {
            return null;
        }
        if (!isActionForDispatchToBusySecondCycleAction(inActionType)) {
            return null;
        }
        if (!isWorkerForDispatchToBusySecondCycleAction(inWorker)) {
            return null;
        }
        if (!isMoveForDispatchToBusySecondCycleAction(inMove, inWorker, inActionType)) {
            return null;
        }
        return getControlAction(inMove, inWorker, inActionType, false);
    }

    /**
     * A worker with exactly one assigned move skips both precedence checks, while a worker with
     * more must have the candidate not precede its first move at deliver, and not at receive
     * unless the origin transfer is ASYNC_FETCH_SOFT. The candidate must also not be swappable at
     * the receive stage with the worker's last assigned move and must not already be one of its
     * moves.
     */
    protected boolean isMoveForDispatchToBusySecondCycleAction(IAhtMove inMove,
                                                               IAhtWorker inWorker,
                                                               IAhtControlActionType inActionType) {
        return inMove.isDispatchable()
                && inMove.getRelatedMoveKeys().isEmpty()
                && !inMove.isCarried()
                && !inMove.isBlocked()
                && !inMove.isAbandoned()
                && !inWorker.getAssignedMoves().contains(inMove) // cannot be a move already assigned to this worker
                && (
                !inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.RECEIVE_STAGE)
                        || ControlHorizTransferTypeEnum.ASYNC_FETCH_SOFT.equals(
                        AhtControlAction.getTransferTypeAtOrigin(inMove, inActionType))
                        || inWorker.getAssignedMoves().size() == 1)
                && (
                !inMove.isPreceeding(inWorker.getAssignedMoves().get(0), AhtDriveStage.DELIVER_STAGE)
                        || inWorker.getAssignedMoves().size() == 1)
                && !inMove.isSwappableWith(inWorker.getAssignedMoves().get(inWorker.getAssignedMoves().size() - 1), AhtDriveStage.RECEIVE_STAGE);
    }

    /**
     * Unlike the single busy rule, this does not require the worker to be busy or auto dispatched;
     * it only asks that the worker be eligible for cancel and not stuck with its current move.
     */
    protected boolean isWorkerForDispatchToBusySecondCycleAction(IAhtWorker inWorker) {
        return inWorker.isEligibleForCancel() && !inWorker.isStuckWithCurrentMove();
    }

    /**
     * Public and static so other code can classify a type as second cycle without a builder; ORDER
     * must be exactly SecondCycle, with no wildcard.
     */
    public static boolean isActionForDispatchToBusySecondCycleAction(IAhtControlActionType inActionType) {
        Map<ControlActionTypeCategory, String> actionRep = inActionType.getStructuredRepresentation();
        String action = actionRep.get(ControlActionTypeCategory.ACTION);
        String status = actionRep.get(ControlActionTypeCategory.STATUS);
        String order = actionRep.get(ControlActionTypeCategory.ORDER);
        return "Dispatch".equals(action)
                && (status == null || IAhtControlActionType.ANY.equals(status) || "Busy".equals(status))
                && "SecondCycle".equals(order);
    }


    /**
     * Three nested loops: twin candidates, then moves related to that twin, then idle workers, so
     * cost grows with moves squared times workers.
     */
    protected Collection<? extends IAhtControlAction> createDispatchTwinToIdleActions(final Collection<IAhtMove> inMoves,
                                                                                      final Collection<IAhtWorker> inWorkers,
                                                                                      final IAhtControlActionType inActionType) {
        Collection<IAhtControlAction> actions = new ArrayList<>();
        if (isActionForDispatchTwinToIdleAction(inActionType)) {
            // The twin only gates eligibility; the built action holds just the move and worker,
            // and the pair is tried again for every other qualifying twin the move lists.
            for (IAhtMove twinMove : inMoves) {
                if (!isTwinMoveForDispatchTwinToIdleAction(twinMove)) {
                    continue;
                }

                for (IAhtMove move : inMoves) {

                    // Skips pairing a move with itself as its own twin.
                    if (move == twinMove) {
                        continue;
                    }
                    if (!isMoveForDispatchTwinToIdleAction(move, twinMove, inWorkers)) {
                        continue;
                    }

                    for (IAhtWorker worker : inWorkers) {
                        if (!isWorkerForDispatchTwinToIdleAction(worker)) {
                            continue;
                        }
                        IAhtControlAction action = getControlAction(move, worker, inActionType, false);
                        if (action != null) {
                            move.addToAllowableControlActions(inActionType);
                            actions.add(action);
                        }
                    }
                }
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created " + actions.size() + " DispatchTwinToIdle actions");
        }

        return actions;
    }

    /**
     * Searches for any qualifying twin of the given move and builds the action on the first one
     * found; returns null if no twin qualifies or the worker is not idle.
     */
    protected IAhtControlAction createDispatchTwinToIdleAction(final IAhtMove inMove,
                                                                 final IAhtWorker inWorker,
                                                                 final Collection<IAhtMove> inMoves,
                                                                 final Collection<IAhtWorker> inWorkers,
                                                                 final IAhtControlActionType inActionType) {
        if (!isActionForDispatchTwinToIdleAction(inActionType)) {
            return null;
        }
        if (!isWorkerForDispatchTwinToIdleAction(inWorker)) {
            return null;
        }
        for (IAhtMove twinMove : inMoves) {
            if (!isTwinMoveForDispatchTwinToIdleAction(twinMove)) {
                continue;
            }

            if (!isMoveForDispatchTwinToIdleAction(inMove, twinMove, inWorkers)) {
                continue;
            }

            return getControlAction(inMove, inWorker, inActionType, false);
        }
        return null;
    }

    /**
     * A twin must be dispatchable, not yet in a job, not abandoned and related to at least one
     * other move.
     */
    protected boolean isTwinMoveForDispatchTwinToIdleAction(IAhtMove inTwinMove) {
        return inTwinMove.isDispatchable()
                && inTwinMove.getJobGKey() == null
                && !inTwinMove.isAbandoned()
                && !inTwinMove.getRelatedMoveKeys().isEmpty();
    }

    /**
     * A move already held by any worker is rejected first, so a twin dispatch only picks up
     * unassigned moves.
     */
    protected boolean isMoveForDispatchTwinToIdleAction(IAhtMove inMove,
                                                        IAhtMove inTwinMove,
                                                        Collection<IAhtWorker> inWorkers) {
        for (IAhtWorker worker : inWorkers) {
            if (worker.getAssignedMoves().contains(inMove)) {
                return false;
            }
        }
        // The move must list the twin's gkey among its related keys; the relation is read from the
        // move's side only.
        return inMove.isDispatchable()
                && inMove.getJobGKey() == null
                && !inMove.isAbandoned()
                && inMove.getRelatedMoveKeys().contains(inTwinMove.getGkey());
    }

    /**
     * Same idle worker rule as the single dispatch to idle category.
     */
    protected boolean isWorkerForDispatchTwinToIdleAction(IAhtWorker inWorker) {
        return "LiftAGV".equals(inWorker.getWorkerType().getNameKey())
                && inWorker.isAutoDispacthed()
                && !inWorker.isBusy();
    }

    /**
     * ORDER must be exactly FirstTwin or SecondTwin, so a wildcard order never yields twin
     * actions, while STATUS still accepts null or ANY as well as Idle.
     */
    protected boolean isActionForDispatchTwinToIdleAction(IAhtControlActionType inActionType) {
        Map<ControlActionTypeCategory, String> actionRep = inActionType.getStructuredRepresentation();
        String action = actionRep.get(ControlActionTypeCategory.ACTION);
        String status = actionRep.get(ControlActionTypeCategory.STATUS);
        String order = actionRep.get(ControlActionTypeCategory.ORDER);
        return "Dispatch".equals(action)
                && (status == null || IAhtControlActionType.ANY.equals(status) || "Idle".equals(status))
                && order != null && ("FirstTwin".equals(order) || "SecondTwin".equals(order));
    }

    /**
     * Workers are the outer loop here so the busy-worker test, which fixes the worker's single
     * assigned move, runs before any move check reads that move.
     */
    protected Collection<? extends IAhtControlAction> createDispatchTwinToBusyActions(final Collection<IAhtMove> inMoves,
                                                                                      final Collection<IAhtWorker> inWorkers,
                                                                                      final IAhtControlActionType inActionType) {
        Collection<IAhtControlAction> actions = new ArrayList<>();
        if (!isDispatchToBusyEnabled()) {
            return actions;
        }

        if (isActionForDispatchTwinToBusyAction(inActionType)) {
            for (IAhtWorker worker : inWorkers) {
                if (!isWorkerForDispatchTwinToBusyAction(worker)) {
                    continue;
                }

                // For each worker every twin and move pair is tried, giving workers times moves
                // squared checks.
                for (IAhtMove twinMove : inMoves) {
                    if (!isTwinMoveForDispatchTwinToBusyAction(twinMove)) {
                        continue;
                    }

                    for (IAhtMove move : inMoves) {
                        if (move == twinMove) {
                            continue;
                        }
                        if (!isMoveForDispatchTwinToBusyAction(move, twinMove, worker, inWorkers)) {
                            continue;
                        }

                        IAhtControlAction action = getControlAction(move, worker, inActionType, false);
                        if (action != null) {
                            move.addToAllowableControlActions(inActionType);
                            actions.add(action);
                        }
                    }
                }
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created " + actions.size() + " DispatchTwinToBusy actions");
        }

        return actions;
    }

    /**
     * The worker test runs before the twin search, so the get(0) inside the move test only sees
     * workers with exactly one assigned move.
     */
    protected IAhtControlAction createDispatchTwinToBusyAction(final IAhtMove inMove,
                                                               final IAhtWorker inWorker,
                                                               final Collection<IAhtMove> inMoves,
                                                               final Collection<IAhtWorker> inWorkers,
                                                               final IAhtControlActionType inActionType) {
        if (!isDispatchToBusyEnabled()) {
            return null;
        }
        if (!isActionForDispatchTwinToBusyAction(inActionType)) {
            return null;
        }
        if (!isWorkerForDispatchTwinToBusyAction(inWorker)) {
            return null;
        }
        for (IAhtMove twinMove : inMoves) {
            if (!isTwinMoveForDispatchTwinToBusyAction(twinMove)) {
                continue;
            }

            if (!isMoveForDispatchTwinToBusyAction(inMove, twinMove, inWorker, inWorkers)) {
                continue;
            }

            return getControlAction(inMove, inWorker, inActionType, false);
        }
        return null;
    }

    /**
     * Same twin rule as for twin to idle.
     */
    protected boolean isTwinMoveForDispatchTwinToBusyAction(IAhtMove inTwinMove) {
        return inTwinMove.isDispatchable()
                && inTwinMove.getJobGKey() == null
                && !inTwinMove.isAbandoned()
                && !inTwinMove.getRelatedMoveKeys().isEmpty();
    }

    /**
     * As for twin to idle, plus the move must not precede the worker's current move; this uses the
     * precedence check without a drive stage.
     */
    protected boolean isMoveForDispatchTwinToBusyAction(IAhtMove inMove,
                                                        IAhtMove inTwinMove,
                                                        IAhtWorker inWorker,
                                                        Collection<IAhtWorker> inWorkers) {
        for (IAhtWorker worker : inWorkers) {
            if (worker.getAssignedMoves().contains(inMove)) {
                return false;
            }
        }
        return inMove.isDispatchable()
                && inMove.getJobGKey() == null
                && !inMove.isAbandoned()
                && inMove.getRelatedMoveKeys().contains(inTwinMove.getGkey())
                && !inMove.isPreceeding(inWorker.getAssignedMoves().get(0));
    }

    /**
     * Shares the busy-worker rule with dispatch to busy single.
     */
    protected boolean isWorkerForDispatchTwinToBusyAction(IAhtWorker inWorker) {
        return isWorkerEligibleForD2B(inWorker);
    }

    /**
     * Short-circuit order matters: the common conditions require exactly one assigned move, so
     * get(0) in the Park branch never runs on other workers. Passes a worker that is laden on its
     * way to or at its destination, or whose single move is a Park instruction. Example: a busy,
     * auto-dispatched, not stuck worker with one move of instruction Park qualifies even when not
     * laden.
     */
    protected boolean isWorkerEligibleForD2B(IAhtWorker inWorker) {
        return isCommonD2BWorkerConditionsSatisfied(inWorker) &&
                ((inWorker.isLaden() && isLadenToOrAtDestination(inWorker)) ||
                        "Park".equals(inWorker.getAssignedMoves().get(0).getInstructionType().getNameKey()));
    }

    /**
     * The worker's job step type is mapped through the adapter and compared with the two
     * laden-to/at-destination steps.
     */
    protected boolean isLadenToOrAtDestination(IAhtWorker inWorker) {
        AhtJobStepTypeAdapter jobStep = AhtJobStepTypeAdapter.getAdapter(inWorker.getJobStepType());
        return AhtJobStepTypeAdapter.LadenToDest.equals(jobStep) || AhtJobStepTypeAdapter.LadenAtDest.equals(jobStep);
    }

    /**
     * Busy counterpart of the twin to idle type test: STATUS Busy, null or ANY, and ORDER exactly
     * FirstTwin or SecondTwin.
     */
    protected boolean isActionForDispatchTwinToBusyAction(IAhtControlActionType inActionType) {
        Map<ControlActionTypeCategory, String> actionRep = inActionType.getStructuredRepresentation();
        String action = actionRep.get(ControlActionTypeCategory.ACTION);
        String status = actionRep.get(ControlActionTypeCategory.STATUS);
        String order = actionRep.get(ControlActionTypeCategory.ORDER);
        return "Dispatch".equals(action)
                && (status == null || IAhtControlActionType.ANY.equals(status) || "Busy".equals(status))
                && order != null && ("FirstTwin".equals(order) || "SecondTwin".equals(order));
    }


    /**
     * Moves are the outer loop; only moves already in a job reach the worker loop, and only the
     * workers holding that move pass.
     */
    protected Collection<? extends IAhtControlAction> createKeepActions(final Collection<IAhtMove> inMoves,
                                                                        final Collection<IAhtWorker> inWorkers,
                                                                        final IAhtControlActionType inActionType) {
        Collection<IAhtControlAction> actions = new ArrayList<>();
        if (isActionForKeepAction(inActionType)) {
            for (IAhtMove move : inMoves) {
                if (!isMoveForKeepAction(move)) {
                    continue;
                }
                for (IAhtWorker worker : inWorkers) {
                    if (!isWorkerForKeepAction(worker, move)) {
                        continue;
                    }
                    // Passes true so the action is marked assigned before validation.
                    IAhtControlAction action = getControlAction(move, worker, inActionType, true);
                    if (action != null) {
                        move.addToAllowableControlActions(inActionType);
                        actions.add(action);
                    }
                }
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created " + actions.size() + " Keep actions");
        }

        return actions;
    }

    /**
     * Checks the move before the worker, matching the bulk generator.
     */
    protected IAhtControlAction createKeepAction(final IAhtMove inMove,
                                                   final IAhtWorker inWorker,
                                                   final IAhtControlActionType inActionType) {
        if (!isActionForKeepAction(inActionType)) {
            return null;
        }
        if (!isMoveForKeepAction(inMove)) {
            return null;
        }
        if (!isWorkerForKeepAction(inWorker, inMove)) {
            return null;
        }
        return getControlAction(inMove, inWorker, inActionType, true);
    }

    /**
     * A worker that cannot cancel the move always gets a Keep. A worker that can cancel it gets
     * one too, except when it holds exactly two moves and is stuck with its current move. Example:
     * two moves, stuck, and the move is its last one with cancel eligibility, so no Keep is built
     * and only Cancel remains.
     */
    protected boolean isWorkerForKeepAction(IAhtWorker inWorker, IAhtMove inMove) {
        if (!inWorker.getAssignedMoves().contains(inMove)) {
            return false;
        }
        if (!isWorkerForCancelAction(inWorker, inMove)) {
            return true;
        }
        // don't generate a Keep action if inWorker has 2 assigned moves and it's stuck with the current move
        if (inWorker.getAssignedMoves().size() == 2 && inWorker.isStuckWithCurrentMove()) {
            return false;
        }
        return true;
    }

    /**
     * A move counts as kept only when it already belongs to a job.
     */
    protected boolean isMoveForKeepAction(IAhtMove inMove) {
        return inMove.getJobGKey() != null;
    }

    /**
     * Only ACTION is read; STATUS and ORDER are ignored for Keep.
     */
    protected boolean isActionForKeepAction(IAhtControlActionType inActionType) {
        Map<ControlActionTypeCategory, String> actionRep = inActionType.getStructuredRepresentation();
        String action = actionRep.get(ControlActionTypeCategory.ACTION);
        return "Keep".equals(action);
    }


    /**
     * Same loop shape as Keep, with the cancel worker test instead.
     */
    protected Collection<? extends IAhtControlAction> createCancelActions(final Collection<IAhtMove> inMoves,
                                                                          final Collection<IAhtWorker> inWorkers,
                                                                          final IAhtControlActionType inActionType) {
        Collection<IAhtControlAction> actions = new ArrayList<>();
        if (isActionForCancelAction(inActionType)) {
            for (IAhtMove move : inMoves) {
                if (!isMoveForCancelAction(move)) {
                    continue;
                }
                for (IAhtWorker worker : inWorkers) {
                    if (!isWorkerForCancelAction(worker, move)) {
                        continue;
                    }
                    // Passes true like Keep, so the move is marked assigned before validation.
                    IAhtControlAction action = getControlAction(move, worker, inActionType, true);
                    if (action != null) {
                        move.addToAllowableControlActions(inActionType);
                        actions.add(action);
                    }
                }
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Created " + actions.size() + " Cancel actions");
        }

        return actions;
    }

    /**
     * Same gate order as the bulk cancel generator: type, move, worker.
     */
    protected IAhtControlAction createCancelAction(final IAhtMove inMove,
                                                 final IAhtWorker inWorker,
                                                 final IAhtControlActionType inActionType) {
        if (!isActionForCancelAction(inActionType)) {
            return null;
        }
        if (!isMoveForCancelAction(inMove)) {
            return null;
        }
        if (!isWorkerForCancelAction(inWorker, inMove)) {
            return null;
        }
        return getControlAction(inMove, inWorker, inActionType, true);
    }

    /**
     * Public because the Keep rule also depends on it. Only the worker's last assigned move can be
     * cancelled: with two moves, the move at index 1 passes since lastIndexOf is 1 and size minus
     * one is 1, while the move at index 0 gives 0 against 1 and fails.
     */
    public boolean isWorkerForCancelAction(IAhtWorker inWorker, IAhtMove inMove) {
        return inWorker.isEligibleForCancel()
                && inWorker.getAssignedMoves().lastIndexOf(inMove) == inWorker.getAssignedMoves().size() - 1
                && isAhtMoveCancelableForAhtWorker(inMove, inWorker);
    }

    /**
     * Same test as for Keep: the move must already belong to a job.
     */
    protected boolean isMoveForCancelAction(IAhtMove inMove) {
        return inMove.getJobGKey() != null;
    }

    /**
     * ACTION must be Cancel; STATUS accepts Busy or a wildcard and ORDER accepts FirstCycle or a
     * wildcard.
     */
    protected boolean isActionForCancelAction(IAhtControlActionType inActionType) {
        Map<ControlActionTypeCategory, String> actionRep = inActionType.getStructuredRepresentation();
        String action = actionRep.get(ControlActionTypeCategory.ACTION);
        String status = actionRep.get(ControlActionTypeCategory.STATUS);
        String order = actionRep.get(ControlActionTypeCategory.ORDER);
        return "Cancel".equals(action)
                && (status == null || IAhtControlActionType.ANY.equals(status) || "Busy".equals(status))
                && (order == null || IAhtControlActionType.ANY.equals(order) || "FirstCycle".equals(order));
    }

    /**
     * Returns true for every pair, so isWorkerForCancelAction currently depends only on cancel
     * eligibility and the last-move position.
     */
    protected boolean isAhtMoveCancelableForAhtWorker(IAhtMove inAhtMove, IAhtWorker inAhtWorker) {
        //-- TODO Add Cancelability check here per AHT characteristics
        return true;
    }

    /**
     * True when the worker's job step enum is ATROWTOCOLLECTCNTR or ATSHIPTOCOLLECTCNTR.
     */
    protected boolean isAhtWorkerJobStepAtToCollect(IAhtWorker inAhtWorker) {
        return CheJobStepStateEnum.ATROWTOCOLLECTCNTR.equals(inAhtWorker.getJobStepType().getEnum()) || CheJobStepStateEnum.ATSHIPTOCOLLECTCNTR.equals(inAhtWorker.getJobStepType().getEnum());
    }

    /**
     * True only when the job step name key is TOSHIPTOCOLLECTCNTR and the last known waypoint is
     * of type QC_BUFFER; both must hold.
     */
    protected boolean isWorkerTooLateToCancel(IAhtWorker inAhtWorker) {
        return "TOSHIPTOCOLLECTCNTR".equals(inAhtWorker.getJobStepType().getNameKey()) &&
                AhtWaypointTypeEnum.QC_BUFFER.equals(inAhtWorker.getLastKnownWaypoint().getAgvWaypointType());
    }

    /**
     * Requires a busy, auto-dispatched worker that is not stuck and holds exactly one assigned
     * move, which is what makes get(0) valid in the busy rules.
     */
    protected boolean isCommonD2BWorkerConditionsSatisfied(IAhtWorker inWorker) {
        return inWorker.isBusy()
                && inWorker.getAssignedMoves().size() == 1
                && inWorker.isAutoDispacthed()
                && !inWorker.isStuckWithCurrentMove();
    }

    /**
     * Every trace message in this class is guarded by isTraceEnabled, so message strings are only
     * concatenated when tracing is on.
     */
    private static final Logger LOGGER = LogManager.getLogger(AgvControlActionBuilder.class);

    /**
     * Kept for subclasses; the code here reads it only in the constructor.
     */
    protected final IAhtModel _model;
    /**
     * Shared by every action built here to look up its job step model context.
     */
    protected final ControlActionJobStepModelConfigurator _jobStepConfig;
}
