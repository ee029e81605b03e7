package com.talbero.control.portal.optimization.agv.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Looks up horizontal transport workers and moves by gkey.
 */
public interface IAhtFinder {

    /**
     * @param inGkey the worker's key
     * @return the worker, or null if there is none with that key
     */
    @Nullable
    IAhtWorker findWorker(@NotNull Serializable inGkey);

    /**
     * @param inGkey the move's key
     * @return the move, or null if there is none with that key
     */
    @Nullable
    IAhtMove findMove(@NotNull Serializable inGkey);
}
