/*
 * Writes a tab-separated dump of every move in an RTG model to a given logger at a given level.
 * printModel first logs one header row, then one row per move: first the moves of all assignments
 * of each crane, then the moves of each crane's current assignment. The header list and the field
 * list in printFormattedMoveString are matched by position, so both must change together.
 * Coordinates are turned into text by coordToString, which prints "null" for a missing coordinate.
 */
package com.talbero.control.portal.optimization.rtg.model;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.talbero.yard.business.layout.ICoordinate;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RtgModelPrinter {
    private final Logger _logger;
    private final Level _level;

    public RtgModelPrinter(final Logger inLogger, final Level inLevel) {
        _logger = inLogger;
        _level = inLevel;
    }

    public void printModel(IRtgModel inModel) {
        // Checked once up front so that no strings are built or joined when the level is disabled.
        if(_logger.isEnabledFor(_level)) {
            printMoveFieldNames();
            // Flattens cranes into assignments and assignments into moves, so every move gets its
            // own row.
            inModel.getCranes().stream()
                    .map(IRtgCrane::getAssignments)
                    .flatMap(Collection::stream)
                    .map(IRtgAssignment::getMoves)
                    .flatMap(Collection::stream)
                    .forEach(this::printFormattedMoveString);
            // A second pass over the same cranes for their current assignments; cranes without one
            // return null and are filtered out before their moves are read.
            inModel.getCranes().stream()
                    .map(IRtgCrane::getCurrentAssignment)
                    .filter(Objects::nonNull)
                    .map(IRtgAssignment::getMoves)
                    .flatMap(Collection::stream)
                    .forEach(this::printFormattedMoveString);
        }
    }

    void printMoveFieldNames() {
        // 28 column names whose order must match the 28 values in printFormattedMoveString;
        // inserting or moving one here without the other shifts every later column.
        List<String> headerList = Lists.newArrayList(
                "Seq",
                "TimeSlot",
                "Gkey",
                "Crane Name",
                "Container",
                "CarryWiGkey",
                "LiftWiGkey",
                "UfvGkey",
                "IsMarkedForPriorityLift",
                "WaMovePurpose",
                "StartCoordinate",
                "EndCoordinate",
                "TruckName",
                "TruckReadyForTransfer",
                "TruckArrivalStage",
                "TruckTPArrivalTime",
                "TruckTZArrivalTime",
                "TruckInTransit",
                "TruckDispatched",
                "TruckTwinCarry",
                "TruckPosition",
                "PowJobListPriority",
                "WiWqOrder",
                "WiMoveKind",
                "EstimatedMoveTime",
                "CarryCheDispatchTime",
                "WiActualSequence",
                "WiSequence"
        );

        _logger.log(_level, Joiner.on('\t').join(headerList));
    }

    void printFormattedMoveString(final IRtgMove inMove) {
        // String.valueOf writes "null" for missing object values, but the purpose key and the
        // truck arrival stage name are called directly, so both must be non-null on every move.
        List<String> fieldList = Lists.newArrayList(
                String.valueOf(inMove.getAssignment().getSequence()),
                String.valueOf(inMove.getAssignment().getTimeSlot()),
                String.valueOf(inMove.getRtgMoveGkey()),
                String.valueOf(inMove.getAssignment().getCrane().getCheName()),
                String.valueOf(inMove.getContainerId()),
                String.valueOf(inMove.getCarryWiGkey()),
                String.valueOf(inMove.getLiftWiGkey()),
                String.valueOf(inMove.getUfvGkey()),
                String.valueOf(inMove.isMarkedForPriority()),
                String.valueOf(inMove.getWaMovePurpose().getKey()),
                coordToString(inMove.getStartCoordinate()),
                coordToString(inMove.getEndCoordinate()),
                String.valueOf(inMove.getTruckName()),
                String.valueOf(inMove.isTruckReadyForTransfer()),
                inMove.getTruckArrivalStage().name(),
                String.valueOf(inMove.getTruckTpArrivalTime()),
                String.valueOf(inMove.getTruckTzArrivalTime()),
                String.valueOf(inMove.isTruckArrivalStageTransit()),
                String.valueOf(inMove.isTruckDispatched()),
                String.valueOf(inMove.isTruckTwinCarry()),
                coordToString(inMove.getTruckPosition()),
                String.valueOf(inMove.getPowJobListPriority()),
                String.valueOf(inMove.getWiWqOrder()),
                String.valueOf(inMove.getWiMoveKind()),
                String.valueOf(inMove.getEstimatedMoveTime()),
                String.valueOf(inMove.getCarryCheDispatchTime()),
                String.valueOf(inMove.getWiActualSequence()),
                String.valueOf(inMove.getWiSequence())
        );
        // Joined with tabs like the header, so the rows line up under the header columns when read
        // as a table.
        _logger.log(_level, Joiner.on('\t').join(fieldList));
    }

    /**
     * Formats a coordinate range on one line, for example block B1, bin 5, bays 1 to 3, cell 2 and
     * tiers 0 to 4 give "blockName=B1,binGkey=5,bays=[1->3],cells[2->2],tiers[0->4]".
     */
    static String coordToString(final ICoordinate inRange) {
        if (inRange == null) {
            return "null";
        }
        // 90 is only the starting capacity; the builder grows if the text is longer.
        StringBuilder sb = new StringBuilder(90);
        sb.append("blockName=").append(inRange.getBlockName());
        sb.append(",binGkey=").append(inRange.getBinGkey());
        sb.append(",bays=[").append(inRange.getFirstBayIndex()).append("->")
                .append(inRange.getLastBayIndex());
        sb.append("],cells[").append(inRange.getFirstCellIndex()).append("->")
                .append(inRange.getLastCellIndex());
        sb.append("],tiers[").append(inRange.getFirstTierIndex()).append("->")
                .append(inRange.getLastTierIndex()).append(']');
        return sb.toString();
    }
}
