package com.talbero.control.portal.ec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A job that moves one piece of equipment from a position to another.
 */
public interface IEcJob {

    /**
     * @return the id of the equipment moved
     */
    @NotNull
    String getEquipmentId();

    /**
     * @return the type of the equipment moved
     */
    @NotNull
    String getEquipmentType();

    /**
     * @return the length of the equipment moved, as text
     */
    @NotNull
    String getEquipmentLength();

    /**
     * @return the position the job starts at
     */
    @NotNull
    IEcJobPosition getFromPosition();

    /**
     * @return the position the job ends at, or null when it has none
     */
    @Nullable
    IEcJobPosition getToPosition();
}
