package com.talbero.control.business.taskhandlers;

import com.talbero.argo.business.model.LocPosition;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds the work instructions that task delegates work on.
 */
public interface ITaskDelegateHelper {
    /** Finds the incomplete wis planned to location not linked to wa. */
    List<WorkInstruction> findIncompleteWisPlannedToLocationNotLinkedToWa(@Nullable UnitYardVisit inUyv, @NotNull List<Long> inGkeyList, @Nullable LocPosition inLocPosition);

    /** Finds the incomplete wis planned from location. */
    List<WorkInstruction> findIncompleteWisPlannedFromLocation(@Nullable UnitYardVisit inUyv, @Nullable LocPosition inLocPosition);
}
