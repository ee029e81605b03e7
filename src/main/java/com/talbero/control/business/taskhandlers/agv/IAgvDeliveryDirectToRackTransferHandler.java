package com.talbero.control.business.taskhandlers.agv;

import com.talbero.argo.business.xps.model.WorkAssignment;

import org.jetbrains.annotations.NotNull;

/**
 * Turns an AGV delivery with a direct transfer into a transfer at a rack where needed.
 */
public interface IAgvDeliveryDirectToRackTransferHandler {
	/** Converts to rack if necessary. */
	boolean convertToRackIfNecessary(@NotNull WorkAssignment inWorkAssignment);
}
