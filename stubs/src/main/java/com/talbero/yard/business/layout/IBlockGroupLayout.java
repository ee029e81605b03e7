package com.talbero.yard.business.layout;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;

/** Stand-in for the host platform's layout of block groups: only what this module calls. */
public interface IBlockGroupLayout extends HasBlocks {

    /** @return the groups of the layout */
    List<IBlockGroup> getBlockGroups();

    /** @return the blocks of all groups */
    List<IBlock> getAllBlocks();

    /** @return the group of the given name, or null */
    IBlockGroup findBlockGroupByName(String inName);

    /** @return the group with a block that holds the range, or null */
    IBlockGroup findBlockGroupContaining(IBlockRange inRange);

    /** @return the group with the block of the given name, or null */
    IBlockGroup findBlockGroupContaining(String inBlockName);

    /** @return the block that holds the range, or null */
    IBlock findBlockContaining(IBlockRange inRange);

    /** @return the block that holds the bin with the given key, or null */
    IBlock findBlockContaining(Long inBinGkey);

    /** @return whether a block of the layout holds the range */
    boolean containsRange(IBlockRange inRange);

    /** @return the coordinate of the bin with the given key, when the layout knows it */
    Optional<ICoordinate> getCoordinate(Serializable inBinGkey);
}
