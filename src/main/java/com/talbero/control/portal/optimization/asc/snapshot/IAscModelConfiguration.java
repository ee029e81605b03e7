/*
 * Supplies an ASC model with its configured transfer types, operation types, workflows, move
 * categories and per-worker kinematic constants, on top of the scheduler settings it inherits. Its
 * one coded method, assignWorkflow, matches a move against the workflow predicates and writes the
 * chosen workflow back through the move's mutator, so it changes the move it is given.
 */
package com.talbero.control.portal.optimization.asc.snapshot;

import com.google.common.base.Predicate;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.asc.config.IAscConfigurationProvider;
import com.talbero.control.portal.optimization.asc.snapshot.layout.IAscLayout;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMoveCategory;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscOperationType;
import com.talbero.control.portal.optimization.asc.snapshot.move.IMoveWorkflow;
import com.talbero.control.portal.optimization.asc.snapshot.move.ITransferType;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscKinematicConstants;
import com.talbero.control.portal.optimization.asc.snapshot.worker.IAscWorker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration of an ASC model: its transfer types, operation types, workflows, move categories and crane kinematics.
 */
public interface IAscModelConfiguration extends IAscConfigurationProvider {

    /**
     * Returns the transfer types.
     */
    IndexSet<ITransferType> getTransferTypes();

    /**
     * Returns the operation types.
     */
    IndexSet<IAscOperationType> getOperationTypes();

    /**
     * Returns the workflows.
     */
    IndexSet<IMoveWorkflow> getWorkflows();

    /**
     * Returns the move categories.
     */
    IndexSet<IAscMoveCategory> getMoveCategories();

    /**
     * Returns the kinematic constants.
     */
    IAscKinematicConstants getKinematicConstants(IAscWorker inWorker, IAscLayout inLayout);

    /**
     * Returns the workflow predicates.
     */
    LinkedHashMap<IMoveWorkflow, Predicate> getWorkflowPredicates();

    /**
     * Gives the move the first workflow, in the order of {@link #getWorkflowPredicates()}, whose predicate
     * accepts it. The workflows are loaded first, since the predicates are filled as they are created.
     *
     * @throws IllegalStateException when no predicate accepts the move
     */
    default void assignWorkflow(IAscMove inAscMove) {
        // The return value is discarded because the call is made only for its side effect; without
        // it the predicate map may still be empty and every move would fall through to the
        // exception.
        getWorkflows();
        // The map is a LinkedHashMap, so entries come back in insertion order; if workflows A then
        // B both accept a move, A is chosen and B is never tested.
        for (Map.Entry<IMoveWorkflow, Predicate> e : getWorkflowPredicates().entrySet()) {
            if (e.getValue().apply(inAscMove)) {
                // Return right after setting, so a later matching workflow never overwrites the
                // first one and each move gets exactly one workflow.
                inAscMove.getMutator().setMoveWorkflow(e.getKey());
                return;
            }
        }
        // Also reached when the predicate map is empty, not only when every predicate rejects the
        // move.
        throw new IllegalStateException("cannot locate workflow for move: " + inAscMove);
    }
}
