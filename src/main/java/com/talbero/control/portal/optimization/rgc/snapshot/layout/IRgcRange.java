package com.talbero.control.portal.optimization.rgc.snapshot.layout;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A range of yard slots in one block, from a first to a last bay, cell and tier.
 */
public interface IRgcRange {

    /**
     * Returns the centroids.
     */
    List<Point> getCentroids();

    /**
     * Returns the stack polygons.
     */
    List<Geometry> getStackPolygons();

    /**
     * Returns the block name.
     */
    @NotNull
    String getBlockName();

    /**
     * Returns the first bay index.
     */
    int getFirstBayIndex();

    /**
     * Returns the last bay index.
     */
    int getLastBayIndex();

    /**
     * Returns the first cell index.
     */
    int getFirstCellIndex();

    /**
     * Returns the last cell index.
     */
    int getLastCellIndex();

    /**
     * Returns the first tier index.
     */
    int getFirstTierIndex();

    /**
     * Returns the last tier index.
     */
    int getLastTierIndex();

    /**
     * Returns the first stack gkey.
     */
    Long getFirstStackGkey();

    /**
     * Returns the last stack gkey.
     */
    Long getLastStackGkey();

    /**
     * Returns whether this range contains the other.
     */
    boolean contains(IRgcRange inRange);

    /**
     * Returns the bay index.
     */
    int getBayIndex();

    /**
     * Returns the single slot flag.
     */
    boolean isSingleSlot();

    /**
     * Returns the cell index.
     */
    int getCellIndex();

    /**
     * Returns the tier index.
     */
    int getTierIndex();

    /**
     * Returns whether the range spans more than one bay.
     */
    boolean spansMultipleBays();

    /**
     * Returns whether the range spans more than one cell.
     */
    boolean spansMultipleCells();

    /**
     * Returns whether the range spans more than one tier.
     */
    boolean spansMultipleTiers();

    /**
     * Returns the intersection of this range and the other, or null when they do not meet.
     */
    IRgcRange createIntersectionMaybeNull(IRgcRange inOther);

}
