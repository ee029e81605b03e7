package com.talbero.control.business.api;

import com.talbero.control.business.model.QcMove;
import com.talbero.inventory.business.moves.WorkInstruction;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Finds and keeps the quay crane moves of the work queues.
 */
public interface IQcMoveManager {

    /** Finds qc moves by queue and che. */
    List<QcMove> findQcMovesByQueueAndChe(Long inQcCheGkey, Long inWqGkey);

    /** Finds qc moves by che. */
    List<QcMove> findQcMovesByChe(Long inQcCheGkey);

    /** Finds qc move by wq and scheduled seq. */
    QcMove findQcMoveByWqAndScheduledSeq(Long inWqGkey, Long inScheduledSeq);

    /** Finds qc move by wq and planned ctr. */
    QcMove findQcMoveByWqAndPlannedCtr(Long inWqGkey, String inPlannedCtrId);

    /** Finds qc move by work instruction. */
    QcMove findQcMoveByWorkInstruction(Long inWiGkey);

    /** Finds qc move by work assignment. */
    QcMove findQcMoveByWorkAssignment(@NotNull Long inWaGkey);

    /** Purges all moves. */
    void purgeAllMoves();

    /** Finds related qc move. */
    QcMove findRelatedQcMove(@NotNull WorkInstruction inWorkInstruction);

    /** Returns validated estimated move time projection. */
    Date getValidatedEstimatedMoveTimeProjection(@NotNull WorkInstruction inWorkInstruction);
}
