package com.talbero.yard.testharness;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.models.N4SetupModel;
import com.talbero.yard.business.layout.BasicCoordinate;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.business.layout.IBlockRange;
import com.talbero.yard.business.layout.ICoordinate;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for the host platform's test model of a yard layout: only what this module calls. It holds the block
 * groups and blocks it is built with and keeps the settings made on it. The keys of bins are given to a layout when
 * it is written to the host's database, which is not part of this build; until then they are null.
 */
public class YardModel implements N4SetupModel, IBlockGroupLayout {

    private final String _layoutName;
    private final Map<String, IBlockGroup> _groups = new LinkedHashMap<>();
    private final Map<String, IBlock> _blocks = new LinkedHashMap<>();
    private final Map<IBlockRange, Map<Integer, Character>> _stackStatuses = new LinkedHashMap<>();
    private final Map<IBlockRange, List<WiMoveKindEnum>> _moveKindsAllowed = new LinkedHashMap<>();
    private final List<IBlockRange> _tempBlocked = new ArrayList<>();
    private final List<IBlockRange> _menWorking = new ArrayList<>();
    private String _binModelCode;
    private boolean _uniqueBinCodeForTest;
    private boolean _uniqueBinCodeForTestSuite;
    private boolean _blocks40sExtendAscending;
    private CompassDirectionEnum _blockDirection;

    /**
     * @param inLayoutName the layout's name
     * @param inGroups the layout's block groups
     */
    public YardModel(@NotNull final String inLayoutName, @NotNull final Collection<? extends IBlockGroup> inGroups) {
        _layoutName = inLayoutName;
        for (IBlockGroup group : inGroups) {
            _groups.put(group.getGroupName(), group);
            for (IBlock block : group) {
                _blocks.put(block.getBlockName(), block);
            }
        }
    }

    /** @return the layout's block groups */
    @Override
    public List<IBlockGroup> getBlockGroups() {
        return new ArrayList<>(_groups.values());
    }

    /** @return all blocks of the layout */
    @Override
    public List<IBlock> getAllBlocks() {
        return new ArrayList<>(_blocks.values());
    }

    /**
     * @param inName a block name
     * @return the block, or null if the layout has none of that name
     */
    @Nullable
    @Override
    public IBlock findBlockByName(final String inName) {
        return _blocks.get(inName);
    }

    /**
     * @param inName a block group name
     * @return the block group
     * @throws IllegalArgumentException if the layout has no group of that name
     */
    @NotNull
    public IBlockGroup group(final String inName) {
        final IBlockGroup group = _groups.get(inName);
        if (group == null) {
            throw new IllegalArgumentException("no block group " + inName + " in yard layout " + _layoutName);
        }
        return group;
    }

    /** @return the rows and columns of the block, all tiers */
    public IBlockRange range(final String inBlockName, final int inFirstRow, final int inLastRow, final int inFirstColumn, final int inLastColumn) {
        final IBlock block = block(inBlockName);
        return block.createSubRange(inFirstRow, inLastRow, inFirstColumn, inLastColumn, block.getFirstTierIndex(), block.getLastTierIndex());
    }

    /** @return the row of the block, all its columns and tiers, as a coordinate */
    @Override
    public ICoordinate row(final String inBlockName, final int inRow) {
        return new BasicCoordinate(IBlockGroupLayout.super.row(inBlockName, inRow));
    }

    /** @return the tiers of the stack of the block */
    public IBlockRange tiers(final String inBlockName, final int inRow, final int inColumn) {
        return range(inBlockName, inRow, inRow, inColumn, inColumn);
    }

    /** @return the block group of the name, or null */
    @Override
    public IBlockGroup findBlockGroupByName(final String inName) {
        return _groups.get(inName);
    }

    /** @return the block group of the range's block, or null */
    @Override
    public IBlockGroup findBlockGroupContaining(final IBlockRange inRange) {
        return findBlockGroupContaining(inRange.getBlockName());
    }

    /** @return the block group of the block, or null */
    @Override
    public IBlockGroup findBlockGroupContaining(final String inBlockName) {
        for (IBlockGroup group : _groups.values()) {
            if (group.findBlockByName(inBlockName) != null) {
                return group;
            }
        }
        return null;
    }

    /** @return the range's block, or null */
    @Override
    public IBlock findBlockContaining(final IBlockRange inRange) {
        return _blocks.get(inRange.getBlockName());
    }

    /** @return the block of the key, or null */
    @Override
    public IBlock findBlockContaining(final Long inBinGkey) {
        for (IBlock block : _blocks.values()) {
            if (inBinGkey != null && inBinGkey.equals(block.getBlockGkey())) {
                return block;
            }
        }
        return null;
    }

    /** @return the coordinate of the bin of the key, if the layout knows it */
    @Override
    public Optional<ICoordinate> getCoordinate(final Serializable inBinGkey) {
        final IBlock block = inBinGkey instanceof Long ? findBlockContaining((Long) inBinGkey) : null;
        return block == null ? Optional.empty() : Optional.of(new BasicCoordinate(block));
    }

    /** @return true if the layout has the range's block */
    @Override
    public boolean containsRange(final IBlockRange inRange) {
        return findBlockContaining(inRange) != null;
    }

    /** @return the key of the block, or null before the layout is written */
    public Long getBlockGkey(final String inBlockName) {
        return block(inBlockName).getBlockGkey();
    }

    /** @return the key of the section, or null before the layout is written */
    public Long getSectionGkey(final String inBlockName, final int inRow) {
        return row(inBlockName, inRow).getBinGkey();
    }

    /** @return the key of the stack, or null before the layout is written */
    public Long getStackGkey(final String inBlockName, final int inRow, final int inColumn) {
        return stack(inBlockName, inRow, inColumn).getBinGkey();
    }

    /** @return the key of the coordinate's bin, or null before the layout is written */
    public Long getCoordinateGkey(@NotNull final ICoordinate inCoordinate) {
        return inCoordinate.getBinGkey();
    }

    /**
     * Sets a stack status character on every stack of the range.
     *
     * @return this model
     */
    public YardModel withStackStatus(final IBlockRange inRange, final int inPosition, final char inStatus) {
        _stackStatuses.computeIfAbsent(inRange, inKey -> new LinkedHashMap<>()).put(inPosition, inStatus);
        return this;
    }

    /**
     * Sets a stack status character on the coordinate's stack.
     *
     * @return this model
     */
    public YardModel withStackStatus(final ICoordinate inCoordinate, final int inPosition, final char inStatus) {
        return withStackStatus((IBlockRange) inCoordinate, inPosition, inStatus);
    }

    /**
     * Allows the move kinds on the range.
     *
     * @return this model
     */
    public YardModel withMoveKindAllowed(final IBlockRange inRange, final WiMoveKindEnum... inMoveKinds) {
        _moveKindsAllowed.computeIfAbsent(inRange, inKey -> new ArrayList<>()).addAll(Arrays.asList(inMoveKinds));
        return this;
    }

    /**
     * Marks the range temporarily blocked.
     *
     * @return this model
     */
    public YardModel withTempBlocked(final IBlockRange inRange) {
        _tempBlocked.add(inRange);
        return this;
    }

    /**
     * Marks men working in the range.
     *
     * @return this model
     */
    public YardModel withMenWorking(final IBlockRange inRange) {
        _menWorking.add(inRange);
        return this;
    }

    /**
     * Sets whether 40-foot slots of the blocks extend in ascending row order.
     *
     * @return this model
     */
    public YardModel withBlock40sExtendAscending(final boolean inAscending) {
        _blocks40sExtendAscending = inAscending;
        return this;
    }

    /**
     * Sets the direction of the blocks.
     *
     * @return this model
     */
    public YardModel withBlockDirection(final CompassDirectionEnum inDirection) {
        _blockDirection = inDirection;
        return this;
    }

    /** @param inBinModelCode the code of the bin model the layout is written as */
    public void setBinModelCode(final String inBinModelCode) {
        _binModelCode = inBinModelCode;
    }

    /** @return the code of the bin model the layout is written as */
    public String getBinModelCode() {
        return _binModelCode;
    }

    /**
     * Asks for a bin model code of its own for the current test.
     *
     * @return this model
     */
    public YardModel useUniqueBinCodeForThisTest() {
        _uniqueBinCodeForTest = true;
        return this;
    }

    /**
     * Asks for a bin model code of its own for the current test suite.
     *
     * @return this model
     */
    public YardModel useUniqueBinCodeForThisTestSuite() {
        _uniqueBinCodeForTestSuite = true;
        return this;
    }

    /**
     * Checks that the layout asks for a bin model code of its own.
     *
     * @throws IllegalStateException if it doesn't
     */
    public void assertUniqueBinCode() {
        if (!_uniqueBinCodeForTest && !_uniqueBinCodeForTestSuite) {
            throw new IllegalStateException("yard layout " + _layoutName + " does not use a unique bin model code");
        }
    }
}
