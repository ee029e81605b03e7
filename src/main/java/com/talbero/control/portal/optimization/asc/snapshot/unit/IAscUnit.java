package com.talbero.control.portal.optimization.asc.snapshot.unit;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;
import com.talbero.control.portal.optimization.asc.snapshot.waypoint.IAscWaypoint;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;

import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A unit of an ASC model together with the moves that handle it, in order.
 */
public interface IAscUnit extends IIndexableObject, IOptionalProperties {

    /**
     * Returns the gkey of the unit's facility visit.
     */
    Serializable getUfvGkey();

    /**
     * Returns the unit id.
     */
    String getUnitId();

    /**
     * Returns true if the unit is a reefer.
     */
    boolean isReefer();

    /**
     * Returns the moves of the unit, in order.
     */
    @NotNull
    List<IAscMove> getMoves();

    /**
     * Returns the first move of the unit, or null if it has none.
     */
    @Nullable
    IAscMove getFirstMove();

    /**
     * Returns the last move of the unit, or null if it has none.
     */
    @Nullable
    IAscMove getLastMove();

    /**
     * Returns the waypoint where the unit was last known to be.
     */
    @NotNull
    IAscWaypoint getLastKnownWaypoint();

    /**
     * Returns the mutator of this unit.
     */
    IAscUnitMutator getMutator();

}
