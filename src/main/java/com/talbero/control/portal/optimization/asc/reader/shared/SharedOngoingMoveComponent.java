package com.talbero.control.portal.optimization.asc.reader.shared;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.portal.optimization.asc.ICandidateMove;
import com.talbero.control.portal.optimization.asc.reader.AscOngoingMoveComponent;
import com.talbero.control.portal.optimization.asc.util.IAscMoveEntityProvider;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * Ongoing move component that links each ongoing move to the visible ASC move of its work instruction,
 * or to a newly created ASC move when there is none.
 *
 */
public class SharedOngoingMoveComponent extends AscOngoingMoveComponent {

    /**
     * Links the ongoing move to a visible ASC move with the same work instruction gkey, or to a
     * new ASC move when there is none.
     */
    @Override
    protected void findOrCreateOngoingAscMove(ICandidateMove inOngoingMove) {
        Serializable wiGkey = inOngoingMove.getWorkInstruction().getWiGkey();
        IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
        AscMove moveEntity = null;
        // This is a linear scan, and the first matching visible move wins if more than one shares
        // the gkey.
        for (AscMove m : moveEntityProvider.findVisibleMoves()) {
            if (wiGkey.equals(m.getAscmoveWorkInstructionGkey())) {
                moveEntity = m;
                break;
            }
        }
        if (moveEntity == null) {
            // No visible ASC move for this work instruction: create a brand new AscMove
            moveEntity = moveEntityProvider.createAscMove();
            // Only a newly created move gets this component id; a reused visible move keeps its
            // own.
            moveEntity.setAscmoveComponentId("ONGOING_MOVE_COMPONENT_ID");
        }
        inOngoingMove.setAscMoveEntity(moveEntity);
    }

    @Override
    protected void updateAscMoveFieldsForOngoingMove(ICandidateMove inMove) {
        AscMove move = inMove.getAscMoveEntity();
        // Read-only ASC moves are linked but never updated; only writable ones get their fields
        // refreshed.
        if (!move.isReadOnly()) {
            super.updateAscMoveFieldsForOngoingMove(inMove);
        }
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(SharedOngoingMoveComponent.class);
}
