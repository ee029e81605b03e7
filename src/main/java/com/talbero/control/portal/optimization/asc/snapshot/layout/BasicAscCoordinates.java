/*
 * Pairs a block range with three real-valued local coordinates, one per axis. All index,
 * containment, transfer zone and intersection queries go to the wrapped range, so the coordinates
 * report whatever extent that range has, and the doubles are only stored and returned. Fully
 * defined means the range is a single slot. The same-cell and same-bay tests compare this object's
 * index with another coordinates object's index.
 */
package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A basic implementation of IAscCoordinates
 * Marks a fully defined point within block and coordinate position
 */
public class BasicAscCoordinates implements IAscCoordinates, Serializable
{
    public BasicAscCoordinates(@NotNull IAscBlockRange inBlockRange, double inBayCoord, double inCellCoord, double inTierCoord)
    {
    _blockRange = inBlockRange;
    _bayCoord = inBayCoord;
    _cellCoord = inCellCoord;
    _tierCoord = inTierCoord;

    }

    /**
     * A block with coordinate on the corner, which can be used to show lower corner of the block and attach coordinates later
     * @param inBlockRange
     */
    public BasicAscCoordinates(@NotNull IAscBlockRange inBlockRange)
    {
        // Same as coordinates 0,0,0 on the given range; isFullyDefined stays false unless that
        // range is a single slot.
        this(inBlockRange, 0,0,0);
    }

    @Override
    public double getBayCoord()
    {
        return _bayCoord;
    }

    @Override
    public double getCellCoord()
    {
        return _cellCoord;
    }

    @Override
    public double getTierCoord()
    {
        return _tierCoord;
    }


    @Override
    @NotNull
    public TZBlockAssociationEnum getTzAssociation()
    {
        return _blockRange.getTzAssociation();
    }

    @Override
    public boolean isTransferZone()
    {
        return _blockRange.isTransferZone();
    }

    @Override
    public boolean isCantileverTransferZone()
    {
        return _blockRange.isCantileverTransferZone();
    }

    @Override
    @NotNull
    public String getBlockName()
    {
        return _blockRange.getBlockName();
    }

    @Override
    public int getBayIndex()
    {
        return _blockRange.getBayIndex();
    }

    @Override
    public int getCellIndex()
    {
        return _blockRange.getCellIndex();
    }

    @Override
    public int getTierIndex()
    {
        return _blockRange.getTierIndex();
    }

    @Override
    public int getFirstBayIndex()
    {
        return _blockRange.getFirstBayIndex();
    }

    @Override
    public int getLastBayIndex()
    {
        return _blockRange.getLastBayIndex();
    }

    @Override
    public int getFirstCellIndex()
    {
        return _blockRange.getFirstCellIndex();
    }

    @Override
    public int getLastCellIndex()
    {
        return _blockRange.getLastCellIndex();
    }

    @Override
    public int getFirstTierIndex()
    {
        return _blockRange.getFirstTierIndex();
    }

    @Override
    public int getLastTierIndex()
    {
        return _blockRange.getLastTierIndex();
    }

    @Override
    public boolean contains(final IAscBlockRange inOtherRange)
    {
        return _blockRange.contains(inOtherRange);
    }

    @Override
    public boolean spansMultipleBays()
    {
        return _blockRange.spansMultipleBays();
    }

    @Override
    public boolean spansMultipleCells()
    {
        return _blockRange.spansMultipleCells();
    }

    @Override
    public boolean spansMultipleTiers()
    {
        return _blockRange.spansMultipleTiers();
    }

    @Override
    public boolean isSingleSlot()
    {
        return _blockRange.isSingleSlot();
    }

    @Override
    public boolean isFullyDefined()
    {
        // Coordinates count as fully defined only when the range pins down one bay, one cell and
        // one tier; the stored doubles play no part.
        return _blockRange.isSingleSlot();
    }

    @Override
    public IAscBlockRange createIntersectionMaybeNull(final IAscBlockRange inOther)
    {
        return _blockRange.createIntersectionMaybeNull(inOther);
    }

    @Override
    public boolean isInSameCell(IAscCoordinates inCoordinates) {
        // False whenever this range spans several cells; otherwise it compares this cell index
        // with the other's getCellIndex. Block names are not compared here, and
        // getWaypointsInSameExchangeLane checks the block before calling this.
        return spansMultipleCells() ? false : getCellIndex() == inCoordinates.getCellIndex();
    }

    @Override
    public boolean isInSameBay(IAscCoordinates inCoordinates) {
        // The same rule along the bay axis: coordinates in bay 4 that do not span several bays
        // match any other coordinates whose getBayIndex is 4.
        return spansMultipleBays() ? false : getBayIndex() == inCoordinates.getBayIndex();
    }

    @Override
    public String toString()
    {
        return "BasicAscCoordinates{" +
                "_range=" + _blockRange +
                ", _bayCoord=" + _bayCoord +
                ", _cellCoord=" + _cellCoord +
                ", _tierCoord=" + _tierCoord +
                '}';
    }


    /**
     * The reference passed in is kept as is, and every index query reads from it.
     */
    private final IAscBlockRange _blockRange;

    private final double _bayCoord;

    private final double _cellCoord;

    private final double _tierCoord;

}
