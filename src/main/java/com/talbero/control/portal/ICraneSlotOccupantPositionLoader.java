package com.talbero.control.portal;

import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.message.MessageCollector;

import java.util.concurrent.CompletableFuture;

/**
 * Loads the positions of the crane slot occupants of the active yards.
 */
public interface ICraneSlotOccupantPositionLoader {

    /**
     * Loads the crane positions of all active yards in parallel.
     *
     * @return a future that completes when every yard is done
     */
    CompletableFuture<Void> loadCranePositionsForAllActiveYards(UserContext inUserContext, MessageCollector inMessageCollector);

    /**
     * @return whether the crane slot occupant positions were loaded already
     */
    boolean areCraneSlotOccupantPositionsLoaded(UserContext inUserContext, MessageCollector inMessageCollector);

}
