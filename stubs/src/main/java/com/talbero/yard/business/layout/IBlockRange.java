package com.talbero.yard.business.layout;

import com.talbero.yard.business.atoms.TZBlockAssociationEnum;

/**
 * Stand-in for the host platform's block range: a box of bays (rows), cells (columns) and tiers of one named block, with
 * the block's transfer-zone association. Only what this module calls.
 */
public interface IBlockRange {

    /** @return the name of the block */
    String getBlockName();

    /** @return the first bay (row) index */
    int getFirstBayIndex();

    /** @return the last bay (row) index */
    int getLastBayIndex();

    /** @return the first cell (column) index */
    int getFirstCellIndex();

    /** @return the last cell (column) index */
    int getLastCellIndex();

    /** @return the first tier index */
    int getFirstTierIndex();

    /** @return the last tier index */
    int getLastTierIndex();

    /** @return where the block lies as a transfer zone, or null or NONE for a stowage block */
    TZBlockAssociationEnum getTzAssociation();

    /** @return whether the range is in a transfer zone */
    default boolean isTransferZone() {
        TZBlockAssociationEnum tz = getTzAssociation();
        return tz != null && !TZBlockAssociationEnum.NONE.equals(tz);
    }

    /** @return whether the range is in a stowage block */
    default boolean isStowageBlock() {
        return !isTransferZone();
    }

    /** @return whether the range is in a transfer zone at the side of its block (a column association) */
    default boolean isSideTz() {
        return TZBlockAssociationEnum.COLLOW.equals(getTzAssociation()) || TZBlockAssociationEnum.COLHIGH.equals(getTzAssociation());
    }

    /** @return whether the range is in a transfer zone at the end of its block (a row association) */
    default boolean isEndTz() {
        return TZBlockAssociationEnum.ROWLOW.equals(getTzAssociation()) || TZBlockAssociationEnum.ROWHIGH.equals(getTzAssociation());
    }

    /** @return the number of bays */
    default int getBayCount() {
        return getLastBayIndex() - getFirstBayIndex() + 1;
    }

    /** @return whether the range spans a single tier */
    default boolean isSingleTier() {
        return getFirstTierIndex() == getLastTierIndex();
    }

    /** @return whether the other range is in the same block */
    default boolean isSameBlock(final IBlockRange inOther) {
        return inOther != null && java.util.Objects.equals(getBlockName(), inOther.getBlockName());
    }

    /** @return whether the other range covers exactly the same box of the same block */
    default boolean isSameRange(final IBlockRange inOther) {
        return isSameBlock(inOther)
               && getFirstBayIndex() == inOther.getFirstBayIndex() && getLastBayIndex() == inOther.getLastBayIndex()
               && getFirstCellIndex() == inOther.getFirstCellIndex() && getLastCellIndex() == inOther.getLastCellIndex()
               && getFirstTierIndex() == inOther.getFirstTierIndex() && getLastTierIndex() == inOther.getLastTierIndex();
    }

    /** @return whether the range holds the bay */
    default boolean containsRow(final int inBay) {
        return inBay >= getFirstBayIndex() && inBay <= getLastBayIndex();
    }

    /** @return whether the other range lies wholly within this one */
    default boolean contains(final IBlockRange inOther) {
        return isSameBlock(inOther)
               && inOther.getFirstBayIndex() >= getFirstBayIndex() && inOther.getLastBayIndex() <= getLastBayIndex()
               && inOther.getFirstCellIndex() >= getFirstCellIndex() && inOther.getLastCellIndex() <= getLastCellIndex()
               && inOther.getFirstTierIndex() >= getFirstTierIndex() && inOther.getLastTierIndex() <= getLastTierIndex();
    }

    /** @return whether the other range shares a bay and a cell with this one (tiers aside) */
    default boolean isOverlap2D(final IBlockRange inOther) {
        return isSameBlock(inOther)
               && inOther.getFirstBayIndex() <= getLastBayIndex() && inOther.getLastBayIndex() >= getFirstBayIndex()
               && inOther.getFirstCellIndex() <= getLastCellIndex() && inOther.getLastCellIndex() >= getFirstCellIndex();
    }

    /** @return the smallest range of this block that holds both ranges */
    default IBlockRange span(final IBlockRange inOther) {
        return new BasicBlockRange(getBlockName(),
                                   Math.min(getFirstBayIndex(), inOther.getFirstBayIndex()), Math.max(getLastBayIndex(), inOther.getLastBayIndex()),
                                   Math.min(getFirstCellIndex(), inOther.getFirstCellIndex()), Math.max(getLastCellIndex(), inOther.getLastCellIndex()),
                                   Math.min(getFirstTierIndex(), inOther.getFirstTierIndex()), Math.max(getLastTierIndex(), inOther.getLastTierIndex()),
                                   getTzAssociation());
    }

    /** @return the range of this block with the given bounds */
    default IBlockRange createSubRange(final int inFirstBay, final int inLastBay, final int inFirstCell, final int inLastCell,
                                       final int inFirstTier, final int inLastTier) {
        return new BasicBlockRange(getBlockName(), inFirstBay, inLastBay, inFirstCell, inLastCell, inFirstTier, inLastTier, getTzAssociation());
    }

    /** @return the part of the other range that lies within this one, or null when they share nothing */
    default IBlockRange createIntersectionMaybeNull(final IBlockRange inOther) {
        if (!isSameBlock(inOther)) {
            return null;
        }
        int firstBay = Math.max(getFirstBayIndex(), inOther.getFirstBayIndex());
        int lastBay = Math.min(getLastBayIndex(), inOther.getLastBayIndex());
        int firstCell = Math.max(getFirstCellIndex(), inOther.getFirstCellIndex());
        int lastCell = Math.min(getLastCellIndex(), inOther.getLastCellIndex());
        int firstTier = Math.max(getFirstTierIndex(), inOther.getFirstTierIndex());
        int lastTier = Math.min(getLastTierIndex(), inOther.getLastTierIndex());
        if (firstBay > lastBay || firstCell > lastCell || firstTier > lastTier) {
            return null;
        }
        return createSubRange(firstBay, lastBay, firstCell, lastCell, firstTier, lastTier);
    }

    /** @return the whole bay (all cells and tiers) of this range */
    default IBlockRange row(final int inBay) {
        return rows(inBay, inBay);
    }

    /** @return the bays (all cells and tiers) of this range from the first to the last given */
    default IBlockRange rows(final int inFirstBay, final int inLastBay) {
        return createSubRange(inFirstBay, inLastBay, getFirstCellIndex(), getLastCellIndex(), getFirstTierIndex(), getLastTierIndex());
    }
}
