/*
 * Holds AHT moves keyed by work-instruction gkey in a single static map, so every instance reads
 * and writes the same entries until clearMoves empties them for all of them.
 */
package com.talbero.control.business;

import com.talbero.control.portal.IAhtMoveTransientCache;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.framework.util.LogUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AhtMoveTransientCache implements IAhtMoveTransientCache {
    /**
     * Adding a move under an existing key replaces the earlier move; getMove returns null for keys
     * that were never added or that have been cleared.
     */
    private final static Map<Serializable, IAhtMove> AHT_MOVE_MAP = new HashMap<Serializable, IAhtMove>();

    @Override
    public IAhtMove getMove(@NotNull Serializable inWiGkey) {
        return AHT_MOVE_MAP.get(inWiGkey);
    }

    @Override
    public void addMoveToCache(@NotNull Serializable inWiGkey, @NotNull IAhtMove inMove) {
        AHT_MOVE_MAP.put(inWiGkey, inMove);
    }

    @Override
    public void clearMoves() {
        LogUtils.forceLogAtDebug(LOGGER, "Clearing AhtMove cache...");
        AHT_MOVE_MAP.clear();
    }

    private static final Logger LOGGER = Logger.getLogger(AhtMoveTransientCache.class);
}
