package com.talbero.yard.business.layout;

import java.util.Collection;

/** Stand-in for the host platform's yard block of a layout: a coordinate covering the whole block, with its key. Only what this module calls. */
public interface IBlock extends ICoordinate {

    /** @return the key of the block */
    Long getBlockGkey();

    /** @return the key of the block's bin */
    Long getBinGkey();

    /** @return the x coordinate of the block in the plane */
    double getXCoord();

    /** @return the y coordinate of the block in the plane */
    double getYCoord();

    /** @return the transfer points of the block: one coordinate per bay and cell at the first tier */
    Collection<ICoordinate> getTransferPoints();

    /** @return the distance in the plane between this block's point and the other's */
    default double distanceTo(final IBlock inOther) {
        return Math.hypot(getXCoord() - inOther.getXCoord(), getYCoord() - inOther.getYCoord());
    }

    /** Sets the key of the block's bin. */
    void setBinGkey(Long inBinGkey);

    /** @return the block's first bay */
    default IBlockRange firstRow() {
        return row(getFirstBayIndex());
    }

    /** @return the block's last bay */
    default IBlockRange lastRow() {
        return row(getLastBayIndex());
    }
}
