package com.talbero.yard.business.layout;

import com.vividsolutions.jts.geom.util.AffineTransformation;

/** Stand-in for the host platform's yard coordinate: a block range with a bin and a point in the plane. Only what this module calls. */
public interface ICoordinate extends IBlockRange {

    /** @return the key of the bin the coordinate stands for, or null */
    Long getBinGkey();

    /** Sets the key of the bin the coordinate stands for. */
    void setBinGkey(Long inBinGkey);

    /** @return the x coordinate in the plane */
    double getXCoord();

    /** @return the y coordinate in the plane */
    double getYCoord();

    /** @return this coordinate moved by the transformation */
    ICoordinate transform(AffineTransformation inTransformation);

    /** @return this coordinate at the single given tier */
    ICoordinate withTier(int inTier);

    /** @return this coordinate at the block's first tier only */
    default ICoordinate withGroundTier() {
        return withTier(getFirstTierIndex());
    }

    /** @return whether this coordinate lies over the other one: same bays and cells, all of its tiers higher */
    default boolean isAbove(final ICoordinate inOther) {
        return isOverlap2D(inOther) && getFirstTierIndex() > inOther.getLastTierIndex();
    }
}
