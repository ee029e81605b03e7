package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import org.jetbrains.annotations.NotNull;

/**
 * A range of bays, cells and tiers of an ASC block.
 */
public interface IAscBlockRange {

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
     * Returns the block name.
     */
    @NotNull
    String getBlockName();

    /**
     * Returns the tz association.
     */
    @NotNull
    TZBlockAssociationEnum getTzAssociation();

    /**
     * Returns true if this is a transfer zone.
     */
    boolean isTransferZone();

    /**
     * Returns true if this is a cantilever transfer zone.
     */
    boolean isCantileverTransferZone();

    /**
     * Returns true if the given range lies within this one.
     */
    boolean contains(IAscBlockRange inRange);

    /**
     * Returns the bay index.
     */
    int getBayIndex();

    /**
     * Returns true if the range is a single slot.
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
     * Returns true if the range spans more than one bay.
     */
    boolean spansMultipleBays();

    /**
     * Returns true if the range spans more than one cell.
     */
    boolean spansMultipleCells();

    /**
     * Returns true if the range spans more than one tier.
     */
    boolean spansMultipleTiers();

    /**
     * Returns the intersection of this range and the other, or null if they do not meet.
     */
    IAscBlockRange createIntersectionMaybeNull(IAscBlockRange inOther);

}
