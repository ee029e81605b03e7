package com.talbero.control.business.api;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.inventory.business.moves.WorkInstruction;

/**
 * The data an ASC move request is validated with.
 */
public interface IAscMoveRequestDataProvider {

    /** Returns work instruction. */
    WorkInstruction getWorkInstruction();

    /** Tells whether position in transfer zone of stowage block. */
    boolean isPositionInTransferZoneOfStowageBlock(LocPosition inPosition);
}
