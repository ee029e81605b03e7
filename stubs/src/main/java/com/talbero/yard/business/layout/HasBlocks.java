package com.talbero.yard.business.layout;

import java.util.Collection;
import java.util.Iterator;

/** Stand-in for the host platform's source of named blocks and of ranges and coordinates within them: only what this module calls. */
public interface HasBlocks extends Iterable<IBlock> {

    /** @return the block of the given name, or null */
    IBlock findBlockByName(String inName);

    /** @return all the blocks */
    Collection<IBlock> getAllBlocks();

    /** @return an iterator over all the blocks */
    @Override
    default Iterator<IBlock> iterator() {
        return getAllBlocks().iterator();
    }

    /** @return the block of the given name; fails when there is none */
    default IBlock block(final String inName) {
        IBlock block = findBlockByName(inName);
        if (block == null) {
            throw new IllegalArgumentException("no block named " + inName);
        }
        return block;
    }

    /** @return the block that holds the range (the block of the range's name that contains it), or null */
    default IBlock findBlockContaining(final IBlockRange inRange) {
        for (IBlock block : getAllBlocks()) {
            if (block.getBlockName() != null && block.getBlockName().equals(inRange.getBlockName()) && block.contains(inRange)) {
                return block;
            }
        }
        return null;
    }

    /** @return the rows and columns of the named block, all tiers */
    default IBlockRange range(final String inBlockName, final int inFirstRow, final int inLastRow, final int inFirstColumn, final int inLastColumn) {
        IBlock block = block(inBlockName);
        return block.createSubRange(inFirstRow, inLastRow, inFirstColumn, inLastColumn, block.getFirstTierIndex(), block.getLastTierIndex());
    }

    /** @return the coordinate of the whole bay of the named block */
    default ICoordinate row(final String inBlockName, final int inBay) {
        return new BasicCoordinate(block(inBlockName).row(inBay));
    }

    /** @return the coordinate of the bays of the named block from the first to the last given */
    default ICoordinate rows(final String inBlockName, final int inFirstBay, final int inLastBay) {
        return new BasicCoordinate(block(inBlockName).rows(inFirstBay, inLastBay));
    }

    /** @return the coordinate of the stack (all tiers) at the bay and cell of the named block */
    default ICoordinate stack(final String inBlockName, final int inBay, final int inCell) {
        IBlock block = block(inBlockName);
        return new BasicCoordinate(block.createSubRange(inBay, inBay, inCell, inCell, block.getFirstTierIndex(), block.getLastTierIndex()));
    }

    /** @return the coordinate of the slot at the bay, cell and tier of the named block */
    default ICoordinate coordinate(final String inBlockName, final int inBay, final int inCell, final int inTier) {
        return new BasicCoordinate(block(inBlockName).createSubRange(inBay, inBay, inCell, inCell, inTier, inTier));
    }
}
