/*
 * Describes one axis of an ASC block: the direction its indexes run, its position count, its first
 * and last index, its total length and the coordinate of each index.
 */
package com.talbero.control.portal.optimization.asc.snapshot.layout;

/**
 * One axis of an ASC block (bays, cells or tiers), mapping each index to a coordinate.
 */
public interface IAscBlockAxis {

    /**
     * The direction in which the indexes of an axis run.
     */
    enum IndexDirection {
        BAY_LEFT_TO_RIGHT,
        BAY_RIGHT_TO_LEFT,
        CELL_BOTTOM_TO_TOP,
        CELL_TOP_TO_BOTTOM,
        /**
         * Tiers have a single direction value, while bays and cells each have two.
         */
        TIER_DIRECTION
    }

    /**
     * Returns the index direction.
     */
    IndexDirection getIndexDirection();

    /**
     * Returns the nbr positions.
     */
    int getNbrPositions();

    /**
     * Returns the first index.
     */
    int getFirstIndex();

    /**
     * Returns the coordinate of the given index along the axis.
     */
    double getLocalCoordinateFor(int inIndex);

    /**
     * Returns the total length.
     */
    double getTotalLength();

    /**
     * Returns the last index.
     */
    int getLastIndex();

}
