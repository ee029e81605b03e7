package com.talbero.control.business.agv;

import com.talbero.control.portal.optimization.agv.model.IAhtControlAction;

import org.jetbrains.annotations.NotNull;

/**
 * Tells whether an AGV transfer is needed between the positions of two control actions.
 */
public interface IAgvTransferHelper {
    /** @return whether it is agv transfer required between positions */
    boolean isAgvTransferRequiredBetweenPositions(@NotNull IAhtControlAction inAction1, @NotNull IAhtControlAction inAction2);
}
