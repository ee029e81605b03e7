package com.talbero.yard.business.craneinventory;

import com.talbero.yard.business.api.ICranePositionOccupant;

import java.util.List;

/** Stand-in for the host platform's data access of crane slot occupants: only what this module calls. */
public interface ICraneSlotOccupantDataAccessor {

    /** @return the occupants of the crane slots of the bin with the given key */
    List<ICranePositionOccupant> findOccupantsByBin(Long inBinGkey);
}
