package com.talbero.inventory.business.bento;

import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's unit of a reservationless decking request: the unit and its twin, where there is one. */
public class RdsUnit {

    private final String _unitId;
    private final String _twinUnitId;

    /** Creates the request unit of a single unit. */
    public RdsUnit(final String inUnitId) {
        this(inUnitId, null);
    }

    /** Creates the request unit of a unit and its twin. */
    public RdsUnit(final String inUnitId, @Nullable final String inTwinUnitId) {
        _unitId = inUnitId;
        _twinUnitId = inTwinUnitId;
    }

    /** @return the unit id */
    public String getUnitId() {
        return _unitId;
    }

    /** @return the twin's unit id, or null */
    @Nullable
    public String getTwinUnitId() {
        return _twinUnitId;
    }
}
