package com.talbero.yard.business.stow2.model;

import java.io.Serializable;
import java.util.Collection;

/** Stand-in for the host platform's stack of a stow request: only what this module calls. */
public interface IStowStack {

    /** @return the key of the stack */
    Serializable getStackGkey();

    /** @return the lowest tier of the stack */
    int getMinTier();

    /** @return the units at the tier */
    Collection<IStowUnit> getOccupantsAtTier(int inTier);

    /** @return the name of the stack's bin */
    String getBinName();
}
