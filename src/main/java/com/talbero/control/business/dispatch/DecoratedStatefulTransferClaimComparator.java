/*
 * A transfer claim comparator for a given stack and unit yard visit that finds any existing ITV
 * work instruction for a positionable through CompositeValidatorUtils, using the unit yard visit
 * resolved for it; the rest of the comparison comes from StatefulTransferClaimComparator.
 */
package com.talbero.control.business.dispatch;

import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.util.position.IPositionable;
import com.talbero.yard.business.StatefulTransferClaimComparator;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DecoratedStatefulTransferClaimComparator extends StatefulTransferClaimComparator {

    public DecoratedStatefulTransferClaimComparator(@NotNull Serializable inStackGkey, @NotNull Serializable
            inUyvGkey) {
        super(inStackGkey, inUyvGkey);
    }

    /**
     * May return null when the unit yard visit has no ITV work instruction, as the Nullable
     * annotation allows.
     */
    @Override
    @Nullable
    protected WorkInstruction findItvInstruction(@NotNull IPositionable inIPositionable) {
        // Get the ITV WI if there already is one.
        return CompositeValidatorUtils.findItvWorkInstructionIfAny(getUyvFor(inIPositionable));
    }
}
