package com.talbero.yard.business.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Stand-in for the host platform's plain block group: only what this module calls. A transfer zone serves the stowage
 * blocks whose bays it shares.
 */
public class BasicBlockGroup implements IBlockGroup {

    private final String _groupName;
    private final List<IBlock> _blocks = new ArrayList<>();

    /** Creates an empty group of the given name. */
    public BasicBlockGroup(final String inGroupName) {
        _groupName = inGroupName;
    }

    /** Adds the block to the group. */
    public void registerBlock(final BasicBlock inBlock) {
        _blocks.add(inBlock);
    }

    @Override
    public String getGroupName() {
        return _groupName;
    }

    @Override
    public Iterator<IBlock> iterator() {
        return getAllBlocks().iterator();
    }

    @Override
    public IBlock findBlockByName(final String inName) {
        for (IBlock block : _blocks) {
            if (Objects.equals(block.getBlockName(), inName)) {
                return block;
            }
        }
        return null;
    }

    @Override
    public List<IBlock> getAllBlocks() {
        return new ArrayList<>(_blocks);
    }

    @Override
    public List<IBlock> getStowageBlocks() {
        List<IBlock> found = new ArrayList<>();
        for (IBlock block : _blocks) {
            if (block.isStowageBlock()) {
                found.add(block);
            }
        }
        return found;
    }

    @Override
    public List<IBlock> getTransferZones(final IBlock inStowageBlock) {
        List<IBlock> found = new ArrayList<>();
        for (IBlock block : _blocks) {
            if (block.isTransferZone() && block.getFirstBayIndex() <= inStowageBlock.getLastBayIndex()
                && block.getLastBayIndex() >= inStowageBlock.getFirstBayIndex()) {
                found.add(block);
            }
        }
        return found;
    }

    @Override
    public IBlock getStowageBlockForTransferZone(final IBlock inTransferZone) {
        for (IBlock stowage : getStowageBlocks()) {
            if (getTransferZones(stowage).contains(inTransferZone)) {
                return stowage;
            }
        }
        return null;
    }

    @Override
    public boolean isConnected(final IBlock inBlock1, final IBlock inBlock2) {
        return inBlock1.equals(inBlock2)
               || inBlock1.isStowageBlock() && getTransferZones(inBlock1).contains(inBlock2)
               || inBlock2.isStowageBlock() && getTransferZones(inBlock2).contains(inBlock1);
    }

    @Override
    public IBlock findBlockContaining(final IBlockRange inRange) {
        for (IBlock block : _blocks) {
            if (block.contains(inRange)) {
                return block;
            }
        }
        return null;
    }

    @Override
    public boolean containsRange(final IBlockRange inRange) {
        return findBlockContaining(inRange) != null;
    }

    @Override
    public Optional<ICoordinate> findClosestTransferPoint(final ICoordinate inCoordinate) {
        ICoordinate closest = null;
        double best = Double.MAX_VALUE;
        for (IBlock block : _blocks) {
            if (!block.isTransferZone()) {
                continue;
            }
            for (ICoordinate point : block.getTransferPoints()) {
                double distance = Math.hypot(point.getXCoord() - inCoordinate.getXCoord(), point.getYCoord() - inCoordinate.getYCoord())
                                  + Math.abs(point.getFirstBayIndex() - inCoordinate.getFirstBayIndex());
                if (distance < best) {
                    best = distance;
                    closest = point;
                }
            }
        }
        return Optional.ofNullable(closest);
    }

    @Override
    public IBlock findRelatedStowageBlock(final IBlockRange inRange) {
        IBlock block = findBlockContaining(inRange);
        if (block == null || block.isStowageBlock()) {
            return block;
        }
        return getStowageBlockForTransferZone(block);
    }
}
