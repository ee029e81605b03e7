package com.talbero.control.portal.optimization.agv.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface that exposes access to AGV objects already stored in the database by their identifier.
 */
public interface IAgvFinder {

    /**
     * Find a worker by its database gkey.
     *
     * @param inGkey worker gkey
     * @return worker if found, null if not found
     */
    @Nullable
    IAgvWorker findWorker(@NotNull Serializable inGkey);

    /**
     * Find a move by its database identifier.
     *
     * @param inGkey move gkey
     * @return move if found, null if not found
     */
    @Nullable
    IAgvMove findMove(@NotNull Serializable inGkey);
}
