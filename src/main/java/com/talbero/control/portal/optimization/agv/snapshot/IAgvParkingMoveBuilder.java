package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the parking moves into zones.
 */
public interface IAgvParkingMoveBuilder {

    /**
     * @param inParkingTypes the parking types to build moves of
     * @param inZones the zones to park in
     * @return the parking moves
     */
    Collection<IAhtMove> buildAgvParkingMoves(@NotNull Collection<IAhtInstructionType> inParkingTypes, @NotNull Collection<IAhtZone> inZones);
}
