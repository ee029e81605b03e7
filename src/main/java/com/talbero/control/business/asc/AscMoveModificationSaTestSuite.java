/*
 * Tests that an AscMove marked read-only cannot have its changes, save, deletion or crane
 * reassignment committed inside a PersistenceTemplate transaction. Each test makes the forbidden
 * change in a CarinaPersistenceCallback and expects the returned MessageCollector to hold an
 * error. Setup moves are saved first in a separate session, opened by startHibernateWithAscUser
 * and closed by endHibernate, and the transaction then reloads them by gkey.
 */
package com.talbero.control.business.asc;

import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.util.message.MessageCollector;

import java.io.Serializable;
import java.util.List;

import junit.framework.TestCase;

public class AscMoveModificationSaTestSuite extends BaseAscDataTestCase {
    public AscMoveModificationSaTestSuite(String inS) {
        super(inS);
    }

    public void testModifyPersistedMove() {
        startHibernateWithAscUser();
        Serializable moveGkey;

        try {
            AscMove move = AscTestUtils.createGarbageMove();
            // UNKNOWN is stored so the final check can tell whether the INTRASTACK change reached
            // the database.
            move.setAscmovePurpose(WaMovePurposeEnum.UNKNOWN);
            _hibernateApi.save(move);
            moveGkey = move.getAscmoveGkey();
        } finally {
            // Ending the session before the transaction starts makes the transaction load the move
            // by gkey.
            endHibernate();
        }

        PersistenceTemplate pt = new PersistenceTemplate(getUserContext());

        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                AscMove move = AscMove.get(moveGkey);
                // The move is made read-only before the purpose change, so that change must be
                // rejected.
                move.setReadOnly(true);
                move.setAscmovePurpose(WaMovePurposeEnum.INTRASTACK);
            }
        });

        assertTrue("message collector should have an error", mc.hasError());

        startHibernateWithAscUser();
        try {
            AscMove move = AscMove.get(moveGkey);
            // The database still holds UNKNOWN, which shows the rejected change was never written.
            assertTrue("move purpose should not be changed", (WaMovePurposeEnum.UNKNOWN).equals(move.getAscmovePurpose()));
        } finally {
            endHibernate();
        }
    }


    public void testSaveTrasientMove() {
        // Block gkey 1 is also passed to the count check at the end.
        final Long blockGkey = 1L;
        PersistenceTemplate pt = new PersistenceTemplate(getUserContext());

        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                AscMove move = AscTestUtils.createGarbageMove();
                move.setAscmoveBlockGkey(blockGkey);
                move.setReadOnly(true);
                // The new move is read-only and was never persisted, so saving it must fail.
                _hibernateApi.save(move);
            }
        });

        assertTrue("message collector should have an error", mc.hasError());

        // Counts the moves stored for block 1 and expects none, which shows the rejected save left
        // nothing behind.
        assertAscMoveCountInDatabase(0, 1L);
    }


    public void testDeletePersistedMove() {
        startHibernateWithAscUser();
        final Serializable moveGkey;

        try {
            AscMove move = AscTestUtils.createGarbageMove();
            _hibernateApi.save(move);
            moveGkey = move.getAscmoveGkey();
        } finally {
            endHibernate();
        }

        PersistenceTemplate pt = new PersistenceTemplate(getUserContext());

        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                AscMove move = AscMove.get(moveGkey);
                move.setReadOnly(true);
                // Deleting a read-only move must produce an error. The test checks only the error,
                // not whether the row remains.
                _hibernateApi.delete(move);
            }
        });

        assertTrue("message collector should have an error", mc.hasError());
    }


    public void testMultipleQueries() {
        // Ensure that queries do not cause a flush that results in a read only error.
        final Long blockGkey = 1L;

        startHibernateWithAscUser();
        final Serializable moveGkey;
        try {
            AscMove move = AscTestUtils.createGarbageMove();
            move.setAscmoveBlockGkey(blockGkey);
            // The move is stored as initiated so that the in-memory change to FALSE can be told
            // apart from the database value.
            move.setAscmoveIsInitiated(Boolean.TRUE);
            _hibernateApi.save(move);
            moveGkey = move.getAscmoveGkey();
        } finally {
            endHibernate();
        }

        PersistenceTemplate pt = new PersistenceTemplate(getUserContext());

        MessageCollector mc = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                AscMove move = AscMove.get(moveGkey);
                move.setReadOnly(true);
                move.setAscmoveIsInitiated(Boolean.FALSE);
                List<AscMove> moves = getAscMoveManager().findMoves(blockGkey);
                // The query returns the single move saved for block 1.
                TestCase.assertEquals("unexpected number of moves", 1, moves.size());

                AscMove otherMove = moves.get(0);
                TestCase.assertTrue("move should be marked read only", otherMove.isReadOnly());
                // The query hands back the session's instance with the unflushed FALSE and raises
                // no read-only error, so the query did not flush the change.
                TestCase.assertFalse("move should not be marked as an initiated move", otherMove.isInitiated());

                // Refreshing reloads the row from the database, replacing the in-memory FALSE with
                // the stored TRUE.
                HibernateApi.getInstance().refresh(otherMove);
                TestCase.assertTrue("move should be marked as an initiated move", otherMove.isInitiated());

                // This reassignment is the change that the transaction must reject, which gives
                // the error asserted below.
                otherMove.setAssignedCrane(1L, 1L);
            }
        });
        assertTrue("message collector should have an error", mc.hasError());
    }
}
