package com.talbero.rail.external.rail;

import com.talbero.inventory.business.moves.WorkInstruction;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * Stand-in for the host platform's rail work instruction API: only what this module calls. Planning a load makes a work
 * instruction, which needs the host platform.
 */
public class BaseWorkInstructionApi {

    /** Plans the to-be-determined unit with the given key onto the railcar at the position; returns the planned work instruction. */
    @NotNull
    public WorkInstruction createRailLoadPlanForTbd(@NotNull final String inRailcarId, @NotNull final String inPositionOnCar, @Nullable final String inTier,
                                                    @NotNull final Serializable inTbdUnitGkey, @Nullable final String inWorkQueueName) {
        throw new UnsupportedOperationException("planning a rail load for railcar " + inRailcarId + " needs the host platform");
    }
}
