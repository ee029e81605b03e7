package com.talbero.control.business.api;

import org.jetbrains.annotations.Nullable;

/**
 * Where a work queue lies along its berth: the vessel bay it names and the bollard nearest to it.
 */
public interface IWqBerthDetails {

    /**
     * @return the identifier of the vessel bay of the work queue
     */
    @Nullable
    String getBayIdentifier();

    /**
     * @return the name of the bollard nearest to the work queue
     */
    @Nullable
    String getBollardName();

    /**
     * @return the 1D offset of that bollard along the quay, in centimetres
     */
    @Nullable
    Long getBollard1dOffsetCm();
}
