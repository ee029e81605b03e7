package com.talbero.control.portal.ec;

import org.jetbrains.annotations.NotNull;

/**
 * Position at one end of a job.
 */
public interface IEcJobPosition {

    /**
     * @return the position's id
     */
    @NotNull
    String getPositionId();

    /**
     * @return the position's reference id
     */
    @NotNull
    String getPositionRefId();

    /**
     * @return the position's qualifier
     */
    @NotNull
    String getPositionQualifier();

    /**
     * @return the slot on the carriage, as text
     */
    @NotNull
    String getLocSlotOnCarriage();
}
