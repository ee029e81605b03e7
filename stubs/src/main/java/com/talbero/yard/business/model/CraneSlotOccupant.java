package com.talbero.yard.business.model;

import com.talbero.argo.business.model.Yard;
import com.talbero.yard.business.atoms.CraneSlotTypeEnum;

/** Stand-in for the host platform's crane slot occupant (what occupies a slot of a quay crane): only what this module calls. */
public class CraneSlotOccupant extends CraneSlotOccupantHbr {

    /** For persistence. */
    public CraneSlotOccupant() {
    }

    /** Creates an empty slot of the crane's point of work. */
    public CraneSlotOccupant(final String inOperationalPosId, final Yard inYard, final Long inPowGkey, final CraneSlotTypeEnum inSlotType,
                             final String inLinkedPositions) {
        setCsoOperationalPosId(inOperationalPosId);
        setCsoYard(inYard);
        setCsoPowGkey(inPowGkey);
        setCsoSlotType(inSlotType);
        setCsoLinkedPositions(inLinkedPositions);
    }

    /** Sets the occupant. */
    public void updateOccupant(final Long inUfvGkey, final String inUnitId, final String inUnitReference) {
        setCsoUfvGkey(inUfvGkey);
        setCsoUnitId(inUnitId);
        setCsoUnitReference(inUnitReference);
    }

    /** Empties the slot. */
    public void clearOccupant() {
        updateOccupant(null, null, null);
    }

    /** Sets the key of the occupying unit facility visit. */
    public void updateUfvGkey(final Long inUfvGkey) {
        setCsoUfvGkey(inUfvGkey);
    }

    /** Sets the id of the occupying unit. */
    public void updateUnitId(final String inUnitId) {
        setCsoUnitId(inUnitId);
    }

    /** Sets the reference of the occupying unit. */
    public void updateUnitReference(final String inUnitReference) {
        setCsoUnitReference(inUnitReference);
    }

    /** Sets the key of the position's bin. */
    public void updatePosBinGkey(final Long inBinGkey) {
        setCsoPositionBin(inBinGkey);
    }
}
