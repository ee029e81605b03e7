/*
 * Runs after the other reader components and turns every candidate move still EXCLUDED or INCLUDED
 * into DELETED, then gathers the AscMove gkeys to delete. The set starts from the gkeys the entity
 * provider already marks for deletion. It gains the gkey of each DELETED candidate that has an
 * AscMove entity, and is stored on the model as the DELETED_ASCMOVE_GKEYS_PROPERTY optional
 * property.
 */
package com.talbero.control.business.asc.reader;

import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.candidate.ICandidateMoveCollection;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.framework.util.BizViolation;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Marks leftover EXCLUDED and INCLUDED candidate moves as deleted and records on the model
 * the gkeys of the AscMove entities to delete.
 */
public class DeletedCandidateMoveComponent extends AbstractAscModelReaderComponent {
  @Override
  protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
    ICandidateMoveCollection candidateMoves = inContext.getCandidateMoves();
    IAscModel model = inContext.getModel();
    Set<Serializable> deletedMoveGkeys = new HashSet<Serializable>();
    deletedMoveGkeys.addAll(getContext().getAscMoveEntityProvider().getGkeysForDeletion());

    // transition any leftover EXCLUDED moves
    for (ICandidateMove candidateMove : candidateMoves.filter(CandidateMoveState.EXCLUDED)) {
      candidateMove.setStateDeleted(Level.TRACE, "all components have run, any EXCLUDED moves will not be scheduled");
    }
    // transition any leftover INCLUDED moves
    for (ICandidateMove candidateMove : candidateMoves.filter(CandidateMoveState.INCLUDED)) {
      candidateMove.setStateDeleted(Level.TRACE, "all components have run, any moves that are INCLUDED but not ACCEPTED will not be scheduled");
    }

    // This loop must follow the two transitions so that the moves just deleted are collected too.
    for (ICandidateMove deletedCandidate : candidateMoves.filter(CandidateMoveState.DELETED)) {
      if (deletedCandidate.hasAscMoveEntity()) {
        LOGGER.info("marking asc move for deletion: " + deletedCandidate);
        // see if we are already doing this
        Serializable gkey = deletedCandidate.getAscMoveGkey();

        // A gkey already in the set, whether from the provider or from an earlier candidate, is
        // logged as an error and kept only once.
        if (!deletedMoveGkeys.add(gkey)) {
          LOGGER.error("two candidate moves attempted to delete AscMove: " + gkey + ", " + deletedCandidate);
        }
      }
    }

    model.setOptionalProperty("DELETED_ASCMOVE_GKEYS_PROPERTY", deletedMoveGkeys);
  }

  @Override
  protected Logger getLogger() {
    return LOGGER;
  }

  private static final Logger LOGGER = Logger.getLogger(DeletedCandidateMoveComponent.class);
}
