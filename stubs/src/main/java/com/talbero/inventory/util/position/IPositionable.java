package com.talbero.inventory.util.position;

import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.framework.util.ValueObject;

import java.io.Serializable;

/** Stand-in for the host platform's thing that has a position (a unit visit or a work instruction): only what this module calls. */
public interface IPositionable extends Comparable<IPositionable> {

    /** The kinds of positionable things. */
    enum PositionType {
        /** A unit facility visit. */
        UNIT_FACILITY_VISIT,
        /** A work instruction. */
        WORK_INSTRUCTION,
        /** A unit yet to be determined. */
        TBD_UNIT
    }

    /** @return the values of the thing */
    ValueObject getValueObject();

    /** @return the values of the given fields of the thing */
    ValueObject getValueObject(MetafieldIdList inFields);

    /** @return the key of the thing */
    Serializable getKey();

    /** @return the kind of the thing */
    PositionType getType();

    /** @return the slot of the position */
    String getPosSlot();

    /** @return the name of the bin of the position */
    String getPosBinName();

    /** @return whether the thing is a work instruction */
    boolean isWorkInstruction();

    /** @return whether the thing is a unit facility visit */
    boolean isUfv();

    /** @return the gkey of the unit facility visit */
    Serializable getUfvGkey();
}
