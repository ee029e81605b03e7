package com.talbero.yard.business.stow2.model;

import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;

/** Stand-in for the host platform's unit of a stow request: only what this module calls. */
public interface IStowUnit {

    /** @return the key that identifies the unit */
    Serializable getIdentifierKey();

    /** @return the stacking factor of the unit facility visit */
    String getUfvStackingFactor();

    /** @return the basic length of the unit */
    EquipBasicLengthEnum getBasicLength();
}
