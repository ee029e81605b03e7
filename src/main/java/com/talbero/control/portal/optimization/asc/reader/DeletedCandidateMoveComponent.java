/*
 * Runs the final cleanup of the candidate moves. It first turns every move still EXCLUDED into
 * DELETED. Then, for each deleted move backed by a persisted AscMove, it deletes that entity
 * through HibernateApi. Entities with a null key or a read-only flag are skipped, and each key is
 * deleted at most once. The deleted keys are stored on the model, and the session is flushed.
 */
package com.talbero.control.portal.optimization.asc.reader;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.CandidateMoveState;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Looks through the candidate moves and deletes anything that was not eligible for optimization
 */
public class DeletedCandidateMoveComponent extends AbstractAscModelReaderComponent {


    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {

        ICandidateMoveCollection candidateMoves = inContext.getCandidateMoves();
        IAscModel model = inContext.getModel();

        // This must run before the DELETED loop below so that moves still excluded at this point
        // also lose their entities.
        for (ICandidateMove candidateMove : candidateMoves.filter(CandidateMoveState.EXCLUDED)) {
            candidateMove.setStateDeleted("all components have run, any excluded moves will now " +
                    "be deleted by default");
        }


        HibernateApi hapi = HibernateApi.getInstance();

        Set<Serializable> deletedMoveGkeys = new HashSet<>();

        for (ICandidateMove deletedCandidate : candidateMoves.filter(CandidateMoveState.DELETED)) {
            LOGGER.info("deleting candidate move: " + deletedCandidate);

            if (deletedCandidate.hasAscMoveEntity()) {
                AscMove toDelete = deletedCandidate.getAscMoveEntity();
                Serializable gkey = toDelete.getAscmoveGkey();
                // An entity without a gkey is skipped and is not added to the recorded key set.
                if (gkey == null) {
                    continue;
                }
                if (toDelete.isReadOnly()) {
                    LOGGER.warn("an attempt was made to delete a read only move, this move will not " +
                            "be deleted: " + toDelete);
                    continue;
                }
                // add returns false for a key already seen, so a second candidate pointing at the
                // same entity does not delete it twice.
                if (deletedMoveGkeys.add(gkey)) {
                    hapi.delete(toDelete, true);

                } else {
                    LOGGER.error("two candidate moves attempted to delete: " + toDelete);
                }
            }
        }
        // The set of deleted keys is stored on the model even when it is empty.
        model.setOptionalProperty("DELETED_ASCMOVE_GKEYS_PROPERTY", deletedMoveGkeys);
        // The flush pushes the queued deletes to the database before the run returns.
        hapi.flush();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(DeletedCandidateMoveComponent.class);
}
