package com.talbero.control.business.api;

import com.talbero.argo.business.api.IJobStepModelInstruction;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.AscMoveStep;
import com.talbero.control.portal.optimization.IControlAction;
import com.talbero.framework.portal.FieldChanges;
import com.talbero.framework.portal.query.PredicateIntf;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates, finds, assigns and deletes the moves of the automated stacking cranes and their steps.
 */
public interface IAscMoveManager {

    /** Finds move by work assignment. */
    @Nullable AscMove findMoveByWorkAssignment(@NotNull Serializable inWaGkey);

    /** Finds move by work instruction. */
    @Nullable AscMove findMoveByWorkInstruction(@NotNull Serializable inWiGkey);

    /** Deletes moves. */
    void deleteMoves();

    /** Deletes moves. */
    void deleteMoves(Serializable inBlockGkey);

    /** Deletes moves. */
    void deleteMoves(@NotNull Serializable inBlockGkey, @NotNull PredicateIntf inPredicate);

    /** Deletes move. */
    void deleteMove(@NotNull AscMove inMove);

    /** Unassigns move. */
    void unassignMove(@NotNull AscMove inAscMove);

    /** Unassigns che. */
    void unassignChe(@NotNull Serializable inCheGkey);

    /** Deletes move steps by move. */
    void deleteMoveStepsByMove(@NotNull Serializable inMoveGkey);

    /** Creates move. */
    AscMove createMove(@NotNull FieldChanges inChanges);

    /** Creates move step. */
    AscMoveStep createMoveStep(@NotNull FieldChanges inChanges);

    /** Finds moves. */
    List<AscMove> findMoves(@NotNull Serializable inBlockGkey);

    /** Finds moves by asc. */
    Collection<AscMove> findMovesByAsc(@NotNull Long inCheGkey);

    /** Finds move gkeys. */
    List<Serializable> findMoveGkeys(@NotNull Serializable inBlockGkey);

    /** Finds move steps. */
    Collection<AscMoveStep> findMoveSteps(@NotNull Serializable inAscMoveGkey);

    /** Creates control action. */
    IControlAction createControlAction(@NotNull Serializable inAscMoveGkey);

    /** Creates control action. */
    IControlAction createControlAction(@NotNull IJobStepModelInstruction inAscJobStepModelInstruction);

    /** Creates control action. */
    IControlAction createControlAction(@NotNull WorkAssignment inWorkAssignment);

    /** Finds asc move. */
    AscMove findAscMove(@NotNull Serializable inUfvGkey, @NotNull WaMovePurposeEnum inMovePurpose);
}
