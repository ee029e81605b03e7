package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.IRgcSchedulerMoveMatrix;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Aligns the moves of a track plan along the rail: rows, their extents and the move matrix built from them.
 */
public interface IRailAlignmentCalculator extends IRgcCalculator {

    /**
     * Evaluates to "IRailAlignmentCalculator", the simple name of this interface.
     */
    static final String NAME_KEY = IRailAlignmentCalculator.class.getSimpleName();

    /**
     * Returns where the given row ends along the rail.
     */
    double determineEndExtentForRow(int inRow);

    /**
     * Returns where the given row starts along the rail.
     */
    double determineStartExtentForRow(int inRow);

    /**
     * Returns the move matrix.
     */
    @NotNull
    IRgcSchedulerMoveMatrix getMoveMatrix();

    /**
     * Returns the first and last move in row.
     */
    @NotNull
    List<ArrayList<ArrayList<RgcCompositeMoveData>>> getFirstAndLastMoveInRow();

    /**
     * Returns the TZ to row map.
     */
    Map<IRgcWaypoint, Set<Integer>> getTzToRowMap();

    /**
     * Returns the move span in centimeters.
     */
    double getMoveSpanInCentimeters();

    /**
     * Returns the moves for rail car platform ID.
     */
    List<IRgcMove> getMovesForRailCarPlatformId(String inRailCarId, Long inPlatformId);

    /**
     * Returns the actual row index.
     */
    int getActualRowIndex(int inCompressedRowIndex);

    /**
     * Returns the width of the bounding box, in centimeters.
     */
    double getBoundingBoxWidthCM();

}
