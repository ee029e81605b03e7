package com.talbero.control.business.dispatch;

import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * Turns an ASC delivery to a rack into a direct transfer where needed.
 */
public interface IAscDeliveryRackToDirectTransferHandler {
    /** Converts to direct transfer if necessary. */
    boolean convertToDirectTransferIfNecessary(@NotNull WorkInstruction inAscTransferWi, boolean inEtaCheckPasses);
}
