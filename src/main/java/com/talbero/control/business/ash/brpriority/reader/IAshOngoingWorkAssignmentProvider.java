package com.talbero.control.business.ash.brpriority.reader;

import com.talbero.argo.business.xps.model.Che;
import com.talbero.inventory.business.moves.WorkInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * Tells which ASHs are busy and with which work instruction.
 */
public interface IAshOngoingWorkAssignmentProvider {
    /** @return whether it is busy */
    boolean isBusy(@NotNull Che inChe);

    /** @return the ongoing work instruction */
    WorkInstruction getOngoingWorkInstruction(@NotNull Che inChe);
}
