/*
 * The test saves three QcMoves for one work queue through HibernateApi, one of them without a
 * scheduled sequence. It then asks QcMoveManagerPea for the move of given sequences, checking that
 * an exact match returns that very move and that a sequence with no move returns null.
 */
package com.talbero.control.business.qc;

import com.talbero.control.business.model.QcMove;
import com.talbero.framework.persistence.HibernateApi;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * The QC move finder that the advanced load-plan swap strategy asks, sequence by sequence, for the move of a work
 * queue with a given scheduled sequence.
 */
public class QcMoveManagerPeaTest {

    /** Only the move with the very sequence is found; a move not yet sequenced is passed over, a missing sequence finds none. */
    @Test
    public void findsTheMoveOfTheSequenceOnly() {
        Long wqGkey = 9060001L;
        // This unsequenced move has the earliest start. A lookup that went by start order, or
        // matched moves without a sequence, would return it instead of move eight.
        saveMove(wqGkey, null, 1000L);
        QcMove eight = saveMove(wqGkey, 8L, 2000L);
        saveMove(wqGkey, 12L, 3000L);

        QcMoveManagerPea manager = new QcMoveManagerPea();
        assertSame(eight, manager.findQcMoveByWqAndScheduledSeq(wqGkey, 8L));
        // 10 lies between the saved 8 and 12, yet nothing is found: there is no nearest-sequence
        // fallback.
        assertNull(manager.findQcMoveByWqAndScheduledSeq(wqGkey, 10L));
    }

    private static QcMove saveMove(final Long inWqGkey, final Long inScheduledSeq, final long inStart) {
        QcMove move = new QcMove();
        move.setQcmoveWorkQueueGkey(inWqGkey);
        move.setQcmoveScheduledSequence(inScheduledSeq);
        move.setQcmoveEstStartTime(new Date(inStart));
        HibernateApi.getInstance().save(move);
        return move;
    }
}
