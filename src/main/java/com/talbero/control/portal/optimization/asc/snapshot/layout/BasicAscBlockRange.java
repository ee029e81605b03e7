/*
 * Fixed box of bay, cell and tier indices within one named block, tagged with that block's
 * transfer zone association. Each axis is an inclusive first..last interval, and callers must keep
 * first no greater than last, since this class does not check it. Membership, containment, span
 * and intersection are all answered from these fields alone. The same type serves as a whole-block
 * extent and, through the five-argument constructor, as a single slot.
 */
package com.talbero.control.portal.optimization.asc.snapshot.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A basic implementation for IAscBlockRange
 */
public class BasicAscBlockRange implements IAscBlockRange, Serializable
{

    public BasicAscBlockRange(@NotNull String inBlockName
            , int inFirstBayIndex
            , int inLastBayIndex
            , int inFirstCellIndex
            , int inLastCellIndex
            , int inFirstTierIndex
            , int inLastTierIndex
            , @NotNull TZBlockAssociationEnum inTzAssociation)
    {
        // A null name or association fails at once, so later equals and getName calls on these
        // fields never meet null.
        if(inBlockName == null || inTzAssociation == null)
        {
            throw new NullPointerException();
        }
        _blockName = inBlockName;
        _firstBayIndex = inFirstBayIndex;
        _lastBayIndex = inLastBayIndex;
        _firstCellIndex = inFirstCellIndex;
        _lastCellIndex = inLastCellIndex;
        _firstTierIndex = inFirstTierIndex;
        _lastTierIndex = inLastTierIndex;
        _tzAssociation = inTzAssociation;
    }

    public BasicAscBlockRange(@NotNull String inBlockName
            , @NotNull TZBlockAssociationEnum inTzAssociation
            , int inBayIndex
            , int inCellIndex
            , int inTierIndex)
    {
        // The association comes second here but last in the full constructor; each axis gets its
        // first index equal to its last.
        this(inBlockName, inBayIndex, inBayIndex, inCellIndex, inCellIndex, inTierIndex, inTierIndex, inTzAssociation);
    }


    @Override
    public int getFirstBayIndex()
    {
        return _firstBayIndex;
    }

    //Can be equal to first bay index
    @Override
    public int getLastBayIndex()
    {
        return _lastBayIndex;
    }

    @Override
    public int getFirstCellIndex()
    {
        return _firstCellIndex;
    }

    //Can be equal to first cell index
    @Override
    public int getLastCellIndex()
    {
        return _lastCellIndex;
    }

    @Override
    public int getFirstTierIndex()
    {
        return _firstTierIndex;
    }

    //Can be equal to first tier index
    @Override
    public int getLastTierIndex()
    {
        return _lastTierIndex;
    }

    @Override
    @NotNull
    public String getBlockName()
    {
        return _blockName;
    }

    @Override
    @NotNull
    public TZBlockAssociationEnum getTzAssociation()
    {
        return _tzAssociation;
    }


    @Override
    public boolean isTransferZone()
    {
        // Any association other than NONE counts as a transfer zone.
        return !TZBlockAssociationEnum.NONE.equals(_tzAssociation);
    }


    @Override
    public boolean isCantileverTransferZone()
    {
        // Only COLLOW and COLHIGH count as cantilever, and both also satisfy isTransferZone.
        return TZBlockAssociationEnum.COLLOW.equals(_tzAssociation) || TZBlockAssociationEnum.COLHIGH.equals(_tzAssociation);
    }

    public boolean isValidIndices(int inBayIndex, int inCellIndex, int inTierIndex)
    {
        // All bounds are inclusive: for bays 2..5, indices 2 and 5 pass and 6 fails. One axis out
        // of range makes the whole triple invalid.
        if(inBayIndex < _firstBayIndex || inBayIndex > _lastBayIndex)
        {
            return false;
        }
        if(inCellIndex < _firstCellIndex || inCellIndex > _lastCellIndex)
        {
            return false;
        }
        if(inTierIndex < _firstTierIndex || inTierIndex > _lastTierIndex)
        {
            return false;
        }

        return true;

    }

    @Override
    public boolean contains(final IAscBlockRange inRange)
    {
        // Needs the same block name and both corners of the other range inside this box; the
        // association is not compared.
        return getBlockName().equals(inRange.getBlockName())
                && isValidIndices(inRange.getFirstBayIndex(), inRange.getFirstCellIndex(), inRange.getFirstTierIndex())
                && isValidIndices(inRange.getLastBayIndex(), inRange.getLastCellIndex(), inRange.getLastTierIndex())
                ;
    }

    @Override
    public int getBayIndex()
    {
        // A range covering several slots reports its first index as its single coordinate on each
        // axis.
        return getFirstBayIndex();
    }

    @Override
    public boolean isSingleSlot()
    {
        // True only when first equals last on all three axes.
        return !spansMultipleBays() && !spansMultipleCells() && !spansMultipleTiers();
    }

    @Override
    public int getCellIndex()
    {
        return getFirstCellIndex();
    }

    @Override
    public int getTierIndex()
    {
        return getFirstTierIndex();
    }

    @Override
    public boolean spansMultipleBays()
    {
        return _firstBayIndex != _lastBayIndex;
    }

    @Override
    public boolean spansMultipleCells()
    {
        return _firstCellIndex != _lastCellIndex;
    }

    @Override
    public boolean spansMultipleTiers()
    {
        return _firstTierIndex != _lastTierIndex;
    }

    //Null if does not intersect
    @Override
    public IAscBlockRange createIntersectionMaybeNull(final IAscBlockRange inOther)
    {
        // Ranges in blocks with different names never intersect.
        if(!_blockName.equals(inOther.getBlockName()))
        {
            return null;
        }
        // Each axis intersects as [max of the firsts, min of the lasts]. For example, bays 2..5
        // and 4..8 give 4..5, while 2..3 and 4..8 give an empty interval and a null result.
        int minBayIndex = Math.max(_firstBayIndex, inOther.getFirstBayIndex());
        int maxBayIndex = Math.min(_lastBayIndex, inOther.getLastBayIndex());
        int minCellIndex = Math.max(_firstCellIndex, inOther.getFirstCellIndex());
        int maxCellIndex = Math.min(_lastCellIndex, inOther.getLastCellIndex());
        int minTierIndex = Math.max(_firstTierIndex, inOther.getFirstTierIndex());
        int maxTierIndex = Math.min(_lastTierIndex, inOther.getLastTierIndex());

        if(maxBayIndex < minBayIndex || maxCellIndex < minCellIndex || maxTierIndex < minTierIndex)
        {
            return null;
        }
        else
        {
            // The result takes this range's association, whatever association the other range
            // carries.
            return new BasicAscBlockRange(
                    _blockName
                    , minBayIndex
                    , maxBayIndex
                    , minCellIndex
                    , maxCellIndex
                    , minTierIndex
                    , maxTierIndex
                    , _tzAssociation
            );
        }
    }

    @Override
    public String toString()
    {
        return "BasicAscBlockRange{" +
                "_blockName='" + _blockName + '\'' +
                ", _firstBayIndex=" + _firstBayIndex +
                ", _lastBayIndex=" + _lastBayIndex +
                ", _firstCellIndex=" + _firstCellIndex +
                ", _lastCellIndex=" + _lastCellIndex +
                ", _firstTierIndex=" + _firstTierIndex +
                ", _lastTierIndex=" + _lastTierIndex +
                ", type=" + _tzAssociation.getName() +
                '}';
    }


    private final String _blockName; //can be multi-level if you want.

    private final int _firstBayIndex;

    private final int _lastBayIndex; //Inclusive - if equal to first bay index meaning it only occupies one row.

    private final int _firstCellIndex;

    private final int _lastCellIndex; //Inclusive - if equal to first cell index, meaning it is only in one cell.

    private final int _firstTierIndex;

    private final int _lastTierIndex; //Inclusive, if equal to first tier index, meaning it touches only one tier.

    private final TZBlockAssociationEnum _tzAssociation;

}
