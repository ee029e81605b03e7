package com.talbero.control.portal.optimization.rgc.snapshot.unit;

import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.jetbrains.annotations.NotNull;

/**
 * An RGC unit that can be changed.
 */
public interface IRgcUnitMutator extends IRgcUnit {

    /**
     * Sets the last known waypoint.
     */
    void setLastKnownWaypoint(@NotNull IRgcWaypoint inWaypoint);

    /**
     * Sets the unit ID.
     */
    void setUnitId(String inUnitId);

    /**
     * Sets the unit length enum.
     */
    void setUnitLengthEnum(EquipBasicLengthEnum inLengthEnum);

    /**
     * Sets the unit length in millimeters.
     */
    void setUnitLengthInMillimeters(Long inLength);

    /**
     * Sets the unit height in millimeters.
     */
    void setUnitHeightInMillimeters(Long inHeight);

    /**
     * Sets the unit in transfer zone.
     */
    void setUnitInTransferZone();

}
