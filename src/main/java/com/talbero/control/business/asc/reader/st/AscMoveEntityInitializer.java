/*
 * Reader step that records the gkeys of the moves the context's move provider reports as visible
 * into the shared model, then asks that provider to clean duplicate and expired moves.
 */
package com.talbero.control.business.asc.reader.st;

import com.talbero.control.business.asc.AscMove;
import com.talbero.control.business.asc.reader.AbstractAscModelReaderComponent;
import com.talbero.control.business.asc.reader.IAscModelReaderContext;
import com.talbero.control.business.asc.reader.IAscMoveEntityProvider;
import com.talbero.framework.util.BizViolation;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class AscMoveEntityInitializer extends AbstractAscModelReaderComponent {

    private static final Logger LOGGER = Logger.getLogger(AscMoveEntityInitializer.class);

    @Override
    protected void doRun(final IAscModelReaderContext inContext) throws BizViolation {
        // Recording runs first, so the saved gkeys reflect the visible moves as they stand before
        // cleanup.
        recordQueriedAscMoveGkeys();
        cleanDuplicateAndExpiredMoves();
    }

    protected void recordQueriedAscMoveGkeys(){
        // A set, so a gkey seen twice among visible moves is stored once.
        Set<Long> gkeys = new HashSet<Long>();
        IAscMoveEntityProvider moveEntityProvider = getContext().getAscMoveEntityProvider();
        for (AscMove m : moveEntityProvider.findVisibleMoves())
            gkeys.add(m.getAscmoveGkey());

        // Stored on the model as an optional property under this key, where other users of the
        // same model can read it.
        getContext().getModel().setOptionalProperty("QUERIED_ASC_MOVE_GKEYS", gkeys);
    }

    protected void cleanDuplicateAndExpiredMoves(){
        getContext().getAscMoveEntityProvider().cleanDuplicateAndExpiredMoves();
    }

    @Override
    protected Logger getLogger() {
        return LOGGER;
    }
}
