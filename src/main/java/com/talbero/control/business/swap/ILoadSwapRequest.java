package com.talbero.control.business.swap;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.inventory.business.moves.WorkInstruction;

/**
 * A request to swap a load work instruction.
 */
public interface ILoadSwapRequest {
    /** @return the swap initiator */
    LoadSwapInitiator getSwapInitiator();

    /** @return the primary wi */
    WorkInstruction getPrimaryWi();

    /** @return the qc che */
    Che getQcChe();

    /** Describe swap. */
    String describeSwap();
}
