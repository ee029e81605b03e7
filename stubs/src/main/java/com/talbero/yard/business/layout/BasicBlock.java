package com.talbero.yard.business.layout;

import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.vividsolutions.jts.geom.util.AffineTransformation;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for the host platform's plain layout block: only what this module calls. */
public class BasicBlock extends BasicBlockRange implements IBlock {

    private final YardBlockTypeEnum _blockType;
    private Long _binGkey;

    /** Creates the block covering the range, of the given type. */
    public BasicBlock(final IBlockRange inRange, final YardBlockTypeEnum inBlockType) {
        super(inRange);
        _blockType = inBlockType;
    }

    /** @return the block type */
    public YardBlockTypeEnum getBlockType() {
        return _blockType;
    }

    /** @return the key of the block's bin (the block's key), or null when none is set */
    @Override
    public Long getBlockGkey() {
        return _binGkey;
    }

    @Override
    public Long getBinGkey() {
        return _binGkey;
    }

    @Override
    public void setBinGkey(final Long inBinGkey) {
        _binGkey = inBinGkey;
    }

    /** The block's place in the plane comes from the host's yard layout, which is not here. */
    @Override
    public double getXCoord() {
        throw new UnsupportedOperationException("getXCoord needs the host platform");
    }

    /** The block's place in the plane comes from the host's yard layout, which is not here. */
    @Override
    public double getYCoord() {
        throw new UnsupportedOperationException("getYCoord needs the host platform");
    }

    @Override
    public Collection<ICoordinate> getTransferPoints() {
        Collection<ICoordinate> points = new ArrayList<>();
        for (int bay = getFirstBayIndex(); bay <= getLastBayIndex(); bay++) {
            for (int cell = getFirstCellIndex(); cell <= getLastCellIndex(); cell++) {
                points.add(new BasicCoordinate(createSubRange(bay, bay, cell, cell, getFirstTierIndex(), getFirstTierIndex())));
            }
        }
        return points;
    }

    @Override
    public ICoordinate transform(final AffineTransformation inTransformation) {
        return new BasicCoordinate(this, getXCoord(), getYCoord()).transform(inTransformation);
    }

    @Override
    public ICoordinate withTier(final int inTier) {
        return new BasicCoordinate(this, getXCoord(), getYCoord()).withTier(inTier);
    }
}
