package com.talbero.yard.business.layout;

import com.talbero.spatial.business.model.BinGroup;
import com.talbero.yard.business.model.StackBlock;

/** Stand-in for the host platform's cache of bin coordinate providers: only what this module calls. */
public interface IBinCoordinateCache {

    /** @return the coordinates of the block */
    IBinCoordinateProvider getCoordinatesForBlock(StackBlock inBlock);

    /** @return the coordinates of the bin group's blocks */
    IBinCoordinateProvider getCoordinatesForBinGroup(BinGroup inBinGroup);

    /** Drops all cached providers. */
    void invalidate();
}
