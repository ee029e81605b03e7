package com.talbero.yard.business;

import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.inventory.business.units.UnitYardVisit;
import com.talbero.inventory.util.position.IPositionable;

import java.io.Serializable;

/** Stand-in for the host platform's helpers of transfer claims: only what this module calls. They read the host's inventory and fail with UnsupportedOperationException. */
public class TransferClaimHelper {

    /** @return the key of the bin of the positionable's unit facility visit */
    public static Serializable getPositionableUfvPosBinGkey(final IPositionable inPositionable) {
        throw new UnsupportedOperationException("getPositionableUfvPosBinGkey needs the host platform's services");
    }

    /** @return the ITV work instruction of the unit yard visit, or null */
    public static WorkInstruction findItvWorkInstructionIfAny(final UnitYardVisit inUyv) {
        throw new UnsupportedOperationException("findItvWorkInstructionIfAny needs the host platform's services");
    }
}
