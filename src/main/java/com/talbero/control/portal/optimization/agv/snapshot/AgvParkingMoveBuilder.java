/*
 * Builds the candidate AGV parking moves. Every parking instruction type is paired with every zone
 * that reports itself as an ASC zone, creating one AhtParkingMove per pair.
 */
package com.talbero.control.portal.optimization.agv.snapshot;

import com.talbero.control.portal.optimization.agv.model.IAhtInstructionType;
import com.talbero.control.portal.optimization.agv.model.IAhtMove;
import com.talbero.control.portal.optimization.agv.model.IAhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.layout.AhtZone;
import com.talbero.control.portal.optimization.agv.snapshot.move.AhtParkingMove;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class AgvParkingMoveBuilder implements IAgvParkingMoveBuilder {
    @Override
    public Collection<IAhtMove> buildAgvParkingMoves(@NotNull Collection<IAhtInstructionType> inParkingTypes,
                                                     @NotNull Collection<IAhtZone> inZones) {
        // The result holds types × ASC zones moves, grouped by type because types are the outer
        // loop. For example, 2 types and 3 zones of which 2 are ASC give 4 moves; empty input
        // gives an empty list.
        Collection<IAhtMove> parkingMoves = new ArrayList<>();
        for (IAhtInstructionType instructionType : inParkingTypes) {
            for (IAhtZone zone : inZones) {
                // The cast requires every zone to be an AhtZone; any other IAhtZone implementation
                // throws ClassCastException.
                if (((AhtZone) zone).isAscZone()) {
                    AhtParkingMove parkingMove = new AhtParkingMove(zone, instructionType);
                    parkingMoves.add(parkingMove);
                }
            }

        }

        return parkingMoves;
    }
}
