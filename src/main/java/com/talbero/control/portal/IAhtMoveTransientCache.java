package com.talbero.control.portal;

import com.talbero.control.portal.optimization.agv.model.IAhtMove;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * Cache of AHT moves by work-instruction gkey, kept between solves until cleared.
 */
public interface IAhtMoveTransientCache {

    /**
     * @return the move
     */
    IAhtMove getMove(@NotNull Serializable inWiGkey);

    /**
     * Adds move to cache.
     */
    void addMoveToCache(@NotNull Serializable inWiGkey, @NotNull IAhtMove inMove);

    /**
     * Clears moves.
     */
    void clearMoves();

}
