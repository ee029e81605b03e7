/*
 * Prepares stored ASC moves for a grand model run in two steps. The entity provider first cleans
 * up duplicate and expired moves, and then the crane assignment is cleared on each visible move
 * that is not read-only.
 */
package com.talbero.control.business.asc.reader.gm;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.asc.reader.IAscMoveEntityProvider;
import com.talbero.framework.util.BizViolation;

import org.apache.log4j.Logger;

/**
 * Deletes all obsolete moves and clears assigned moves
 * 
 *
 */
public class GrandModelInitializationComponent extends AbstractAscModelReaderComponent {
    
    @Override
    protected void doRun(IAscModelReaderContext inContext) throws BizViolation {
        
        cleanDuplicateAndExpiredMoves();
        
        clearAssignedMoves();
    }
    
    protected void cleanDuplicateAndExpiredMoves() {
        IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
        moveEntityProvider.cleanDuplicateAndExpiredMoves();
    }
    
    /**
     * Read-only moves keep their assigned crane. GrandModelMoveValidationComponent later deletes
     * accepted candidate moves whose read-only entity has no crane.
     */
    protected void clearAssignedMoves() {
        IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
        
        //find all moves and clear assigned crane so it can be reassigned in Grand Model
        for(AscMove move : moveEntityProvider.findVisibleMoves()) {
            if(!move.isReadOnly()) {
                // Both arguments are null, which removes the assignment so the crane can be chosen
                // again.
                move.setAssignedCrane(null, null);
            }
        }
    }
    
    @Override
    protected Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(GrandModelInitializationComponent.class);
}
