package com.talbero.yard.business.layout;

import java.util.List;
import java.util.Optional;

/** Stand-in for the host platform's block group (a lane: stowage blocks and their transfer zones): only what this module calls. */
public interface IBlockGroup extends HasBlocks, Iterable<IBlock> {

    /** @return the group's name */
    String getGroupName();

    /** @return the blocks of the group */
    List<IBlock> getAllBlocks();

    /** @return the stowage blocks of the group */
    List<IBlock> getStowageBlocks();

    /** @return the transfer zones of the group that serve the stowage block */
    List<IBlock> getTransferZones(IBlock inStowageBlock);

    /** @return the stowage block the transfer zone serves, or null */
    IBlock getStowageBlockForTransferZone(IBlock inTransferZone);

    /** @return whether a move may go between the two blocks: the same block, or a stowage block and a transfer zone serving it */
    boolean isConnected(IBlock inBlock1, IBlock inBlock2);

    /** @return the block of the group that holds the range, or null */
    IBlock findBlockContaining(IBlockRange inRange);

    /** @return whether a block of the group holds the range */
    boolean containsRange(IBlockRange inRange);

    /** @return the transfer point of the group closest in the plane to the coordinate */
    Optional<ICoordinate> findClosestTransferPoint(ICoordinate inCoordinate);

    /** @return the stowage block the coordinate belongs to: its own block, or the one its transfer zone serves; or null */
    IBlock findRelatedStowageBlock(IBlockRange inRange);
}
