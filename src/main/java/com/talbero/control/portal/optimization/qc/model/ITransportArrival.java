/*
 * A transport's arrival for a move: its time, its state relative to the transfer zone and an
 * optional gkey, reached from IQcMove.getTransportArrival.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.IIndexableObject;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITransportArrival extends IIndexableObject {

    @NotNull
    Date getArrivalTime();

    void setArrivalTime(Date inArrivalTime);

    @NotNull
    ArrivalState getArrivalState();

    void setArrivalState(@NotNull ArrivalState inArrivalState);

    @Nullable
    Long getArrivalWaGkey();

    void setArrivalWaGkey(Long inArrivalWaGkey);

    /**
     * Whatever the state, getArrivalTime is annotated never to return null.
     */
    public enum ArrivalState {
        IN_TRANSFER_ZONE,
        DEPARTED_TRANSFER_ZONE,
        HAS_NOT_ARRIVED_YET
    }
}
