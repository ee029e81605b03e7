/*
 * Runs the standard move validation with its three move blocking checks turned into no-ops. It
 * then deletes accepted candidate moves whose ASC move entity is read-only and has no assigned
 * crane. GrandModelInitializationComponent clears cranes only on writable moves, so a read-only
 * move that arrives here without a crane is dropped.
 */
package com.talbero.control.business.asc.reader.gm;

import com.google.common.base.Predicates;
import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.candidate.CandidateMoveState;
import com.talbero.control.business.asc.candidate.ICandidateMove;
import com.talbero.control.business.asc.reader.AscMoveValidationComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Move validation for the GrandModel.
 * Skips the move blocking checks and deletes moves managed by the imminent scheduler that have no assigned crane.
 * 
 *
 */
public class GrandModelMoveValidationComponent extends AscMoveValidationComponent {

    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        // The parent's checks run first, and the deletion pass then works on whichever candidates
        // are still accepted.
        super.doRun(inContext);
        
        findAndIgnoreUnassignedImminentMoves();
    }
    
    //#########################################################################
    //#                            MOVE BLOCKING                              #
    //#########################################################################

    @Override
    protected void findAndBlockMovesInMenWorkingZones() {
        //no-op
    }

    @Override
    protected void findAndBlockMovesWithDisabledAht() {
        //no-op
    }

    @Override
    protected void findAndBlockMovesWithBadStatus() {
        //no-op
    }
    
    protected void findAndIgnoreUnassignedImminentMoves() {
        
        // Only accepted candidates with an ASC move entity are examined, so getAscMoveEntity below
        // always has an entity to return.
        for(ICandidateMove m : _candidateMoves.filter(Predicates.and(CandidateMoveState.ACCEPTED, ICandidateMove.HAS_ASC_MOVE_ENTITY))) {
            AscMove moveEntity = m.getAscMoveEntity();
            // Writable moves, and read-only moves that still have a crane, are kept. Any other
            // move is marked deleted rather than just ignored, and a warning is logged.
            if(moveEntity.isReadOnly() && !moveEntity.isAssigned()) {
                m.setStateDeleted("move is managed by the imminent scheduler but does not have an assigned crane");
                LOGGER.warn("move is managed by the imminent scheduler but does not have an assigned crane: " + m);
            }
        }
    }
    
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(GrandModelMoveValidationComponent.class);
}
