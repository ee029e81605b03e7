package com.talbero.yard.business.stow;

import java.io.Serializable;

/** Stand-in for the host platform's unit to stow (what a stow validation is asked about): only what this module calls. */
public class StowUnit {

    private final Serializable _unitKey;
    private final String _unitId;
    private final String _stackingFactor;

    /** Creates the unit with its key, id and stacking factor. */
    public StowUnit(final Serializable inUnitKey, final String inUnitId, final String inStackingFactor) {
        _unitKey = inUnitKey;
        _unitId = inUnitId;
        _stackingFactor = inStackingFactor;
    }

    /** @return the id of the unit */
    public String getUnitId() {
        return _unitId;
    }
}
