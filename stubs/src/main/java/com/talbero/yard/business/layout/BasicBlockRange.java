package com.talbero.yard.business.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

/** Stand-in for the host platform's plain block range: only what this module calls. */
public class BasicBlockRange implements IBlockRange {

    private final String _blockName;
    private final int _firstBay;
    private final int _lastBay;
    private final int _firstCell;
    private final int _lastCell;
    private final int _firstTier;
    private final int _lastTier;
    private final TZBlockAssociationEnum _tzAssociation;

    /** Creates the range of the named block with the given bounds (included) and transfer-zone association. */
    public BasicBlockRange(final String inBlockName, final long inFirstBay, final long inLastBay, final long inFirstCell, final long inLastCell,
                           final long inFirstTier, final long inLastTier, final TZBlockAssociationEnum inTzAssociation) {
        _blockName = inBlockName;
        _firstBay = Math.toIntExact(inFirstBay);
        _lastBay = Math.toIntExact(inLastBay);
        _firstCell = Math.toIntExact(inFirstCell);
        _lastCell = Math.toIntExact(inLastCell);
        _firstTier = Math.toIntExact(inFirstTier);
        _lastTier = Math.toIntExact(inLastTier);
        _tzAssociation = inTzAssociation;
    }

    /** Creates a copy of the range. */
    public BasicBlockRange(final IBlockRange inRange) {
        this(inRange.getBlockName(), inRange.getFirstBayIndex(), inRange.getLastBayIndex(), inRange.getFirstCellIndex(),
             inRange.getLastCellIndex(), inRange.getFirstTierIndex(), inRange.getLastTierIndex(), inRange.getTzAssociation());
    }

    @Override
    public String getBlockName() {
        return _blockName;
    }

    @Override
    public int getFirstBayIndex() {
        return _firstBay;
    }

    @Override
    public int getLastBayIndex() {
        return _lastBay;
    }

    @Override
    public int getFirstCellIndex() {
        return _firstCell;
    }

    @Override
    public int getLastCellIndex() {
        return _lastCell;
    }

    @Override
    public int getFirstTierIndex() {
        return _firstTier;
    }

    @Override
    public int getLastTierIndex() {
        return _lastTier;
    }

    @Override
    public TZBlockAssociationEnum getTzAssociation() {
        return _tzAssociation;
    }

    @Override
    public boolean equals(final Object inOther) {
        return inOther instanceof IBlockRange && isSameRange((IBlockRange) inOther)
               && java.util.Objects.equals(_tzAssociation, ((IBlockRange) inOther).getTzAssociation());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(_blockName, _firstBay, _lastBay, _firstCell, _lastCell, _firstTier, _lastTier);
    }

    @Override
    public String toString() {
        return _blockName + "[" + _firstBay + "-" + _lastBay + "," + _firstCell + "-" + _lastCell + "," + _firstTier + "-" + _lastTier + ']';
    }
}
