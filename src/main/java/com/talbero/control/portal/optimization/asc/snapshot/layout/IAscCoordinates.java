package com.talbero.control.portal.optimization.asc.snapshot.layout;

/**
 * The position of a slot or stack in an ASC block, by indexes and by coordinates.
 */
public interface IAscCoordinates extends IAscBlockRange {

    /**
     * Returns the bay coord.
     */
    double getBayCoord();

    /**
     * Returns the cell coord.
     */
    double getCellCoord();

    /**
     * Returns the tier coord.
     */
    double getTierCoord();

    /**
     * Returns true if fully is defined.
     */
    boolean isFullyDefined();

    /**
     * Returns true if the other coordinates are in the same cell.
     */
    boolean isInSameCell(IAscCoordinates inCoordinates);

    /**
     * Returns true if the other coordinates are in the same bay.
     */
    boolean isInSameBay(IAscCoordinates inCoordinates);

}
