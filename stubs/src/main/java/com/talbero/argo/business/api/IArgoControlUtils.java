package com.talbero.argo.business.api;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.WorkAssignment;

import org.jetbrains.annotations.NotNull;

/** Stand-in for the host platform's control helper contract, which this module implements: only what it overrides. */
public interface IArgoControlUtils {
    /** Whether the sequencer's arrival is at the transfer zone. */
    boolean isTransferZoneArrivalEnabledForSequencer();

    /** Updates the move history distances of the work assignment's instructions. */
    void updateWiMoveHistoryDistances(@NotNull WorkAssignment inWorkAssignment, @NotNull Che inUtrChe);
}
