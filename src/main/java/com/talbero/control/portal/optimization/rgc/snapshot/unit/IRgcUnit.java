package com.talbero.control.portal.optimization.rgc.snapshot.unit;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.jetbrains.annotations.NotNull;

/**
 * A unit that an RGC move carries.
 */
public interface IRgcUnit extends IIndexableObject {

    /**
     * Returns the UFV gkey.
     */
    @NotNull
    Long getUfvGkey();

    /**
     * Returns the unit ID.
     */
    @NotNull
    String getUnitId();

    /**
     * Returns the unit length enum.
     */
    EquipBasicLengthEnum getUnitLengthEnum();

    /**
     * Returns the unit length in millimeters.
     */
    Long getUnitLengthInMillimeters();

    /**
     * Returns the unit height in millimeters.
     */
    Long getUnitHeightInMillimeters();

    /**
     * Returns the last known waypoint.
     */
    @NotNull
    IRgcWaypoint getLastKnownWaypoint();

    /**
     * Returns the unit in transfer zone flag.
     */
    boolean isUnitInTransferZone();

    /**
     * Returns the mutator.
     */
    IRgcUnitMutator getMutator();

}
