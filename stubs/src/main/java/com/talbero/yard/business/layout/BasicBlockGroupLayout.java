package com.talbero.yard.business.layout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Stand-in for the host platform's plain layout of block groups, each given by its coordinate provider: only what this module calls. */
public class BasicBlockGroupLayout implements IBlockGroupLayout {

    private final List<IBinCoordinateProvider> _providers;

    /** Creates the layout of the providers' block groups. */
    public BasicBlockGroupLayout(final List<? extends IBinCoordinateProvider> inProviders) {
        _providers = new ArrayList<>(inProviders);
    }

    @Override
    public List<IBlockGroup> getBlockGroups() {
        List<IBlockGroup> groups = new ArrayList<>();
        for (IBinCoordinateProvider provider : _providers) {
            groups.add(provider.getBlockGroup());
        }
        return groups;
    }

    @Override
    public List<IBlock> getAllBlocks() {
        List<IBlock> blocks = new ArrayList<>();
        for (IBlockGroup group : getBlockGroups()) {
            blocks.addAll(group.getAllBlocks());
        }
        return blocks;
    }

    @Override
    public IBlock findBlockByName(final String inName) {
        for (IBlock block : getAllBlocks()) {
            if (Objects.equals(block.getBlockName(), inName)) {
                return block;
            }
        }
        return null;
    }

    @Override
    public IBlockGroup findBlockGroupByName(final String inName) {
        for (IBlockGroup group : getBlockGroups()) {
            if (Objects.equals(group.getGroupName(), inName)) {
                return group;
            }
        }
        return null;
    }

    @Override
    public IBlockGroup findBlockGroupContaining(final IBlockRange inRange) {
        for (IBlockGroup group : getBlockGroups()) {
            if (group.containsRange(inRange)) {
                return group;
            }
        }
        return null;
    }

    @Override
    public IBlockGroup findBlockGroupContaining(final String inBlockName) {
        for (IBlockGroup group : getBlockGroups()) {
            if (group.findBlockByName(inBlockName) != null) {
                return group;
            }
        }
        return null;
    }

    @Override
    public IBlock findBlockContaining(final IBlockRange inRange) {
        for (IBlockGroup group : getBlockGroups()) {
            IBlock block = group.findBlockContaining(inRange);
            if (block != null) {
                return block;
            }
        }
        return null;
    }

    @Override
    public IBlock findBlockContaining(final Long inBinGkey) {
        for (IBinCoordinateProvider provider : _providers) {
            IBlock block = provider.findBlockContaining(inBinGkey);
            if (block != null) {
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
    public Optional<ICoordinate> getCoordinate(final Serializable inBinGkey) {
        for (IBinCoordinateProvider provider : _providers) {
            Optional<ICoordinate> coordinate = provider.getCoordinate(inBinGkey);
            if (coordinate.isPresent()) {
                return coordinate;
            }
        }
        return Optional.empty();
    }
}
