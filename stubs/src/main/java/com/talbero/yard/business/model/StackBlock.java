package com.talbero.yard.business.model;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinGroup;
import com.talbero.spatial.business.model.block.AbstractStack;
import com.talbero.yard.business.atoms.TrafficDirectionEnum;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.vividsolutions.jts.geom.Point;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host platform's stack block (a yard block of sections and stacks): only what this module calls. */
public class StackBlock extends AbstractYardBlock {

    private CompassDirectionEnum _stkblkDirection;
    private BinGroup _stkblkRtgLane;
    private Long _stkblkDefaultColWidthCm;
    private Long _stkblkDefaultRowWidthCm;
    private Long _stkblkDefaultColSpacingCm;
    private Long _stkblkDefaultRowSpacingCm;
    private Double _stkblkGeometryRotation;
    private Point _stkblkGeometryRotationPoint;
    private char _blockAffiliationCodeChar = ' ';

    /** @return the bin as a stack block, or null when it is none */
    public static StackBlock downcast(final AbstractBin inBin) {
        return inBin instanceof StackBlock ? HibernateApi.getInstance().downcast(inBin, StackBlock.class) : null;
    }

    /** @return the stack block with the given key, or null */
    public static StackBlock hydrate(final Serializable inGkey) {
        return HibernateApi.getInstance().get(StackBlock.class, inGkey);
    }

    /** @return the stack block of the given name in the model, made (and stored) when there is none */
    public static StackBlock findOrCreateStackBlock(final YardBinModel inModel, final String inName) {
        StackBlock block = findStackBlock(inModel, inName);
        if (block == null) {
            block = new StackBlock();
            block.setBlockName(inName);
            inModel.addBlock(block);
            HibernateApi.getInstance().save(block);
        }
        return block;
    }

    /** @return the stack block of the given name in the context yard's model, or null */
    public static StackBlock findStackBlock(final String inName) {
        return findStackBlock(YardBinModel.getContextYardBinModel(), inName);
    }

    /** @return the stack block of the given name in the model, or null */
    public static StackBlock findStackBlock(final YardBinModel inModel, final String inName) {
        if (inModel == null) {
            return null;
        }
        AbstractYardBlock block = inModel.findYardBlockFromCode(inName);
        return block instanceof StackBlock ? (StackBlock) block : null;
    }

    /** @return the first parallel-buffers block of the model, or null */
    public static StackBlock findParallelBuffersBlock(final YardBinModel inModel) {
        List<StackBlock> blocks = findParallelBuffersBlocks(inModel);
        return blocks.isEmpty() ? null : blocks.get(0);
    }

    /** @return the parallel-buffers blocks of the model */
    public static List<StackBlock> findParallelBuffersBlocks(final YardBinModel inModel) {
        List<StackBlock> found = new ArrayList<>();
        for (AbstractYardBlock block : inModel.getBlocks()) {
            if (block instanceof StackBlock && YardBlockTypeEnum.BUFFER_PARALLEL.equals(block.getAyblkBlockType())) {
                found.add((StackBlock) block);
            }
        }
        return found;
    }

    /** @return the keys of the model's stack blocks with the given names and type */
    public static Serializable[] findStackBlocksInYardModelWithNames(final YardBinModel inModel, final List<String> inNames,
                                                                     final YardBlockTypeEnum inType) {
        List<Serializable> keys = new ArrayList<>();
        for (String name : inNames) {
            StackBlock block = findStackBlock(inModel, name);
            if (block != null && inType.equals(block.getAyblkBlockType())) {
                keys.add(block.getPrimaryKey());
            }
        }
        return keys.toArray(new Serializable[0]);
    }

    /** @return the stack at the given row and column of this block, or null */
    public AbstractStack findStackByRowAndColumn(final long inRow, final long inColumn) {
        for (YardSection section : getSections()) {
            if (section.getAsnRowIndex() == inRow) {
                return YardStack.findYardStackFromSectionAndColumnIndex(section, inColumn);
            }
        }
        return null;
    }

    /** @return the stacks of this block within the given rows and columns (bounds included) */
    public List<AbstractStack> findStacksInLogicalArea(final long inMinRow, final long inMaxRow, final long inMinColumn,
                                                       final long inMaxColumn) {
        List<AbstractStack> found = new ArrayList<>();
        for (YardSection section : getSections()) {
            long row = section.getAsnRowIndex();
            if (row >= inMinRow && row <= inMaxRow) {
                for (YardStack stack : section.getStacks()) {
                    long column = stack.getAstColIndex();
                    if (column >= inMinColumn && column <= inMaxColumn) {
                        found.add(stack);
                    }
                }
            }
        }
        return found;
    }

    /** @return the stack of this block with the given row and column names, or null */
    public AbstractBin findYardBinFromRowAndColumnStrings(final String inRow, final String inColumn) {
        YardSection section = YardSection.findYardSectionFromBlockAndRowName(this, inRow);
        return section == null ? null : section.findYardStackFromColumnString(inColumn);
    }

    /** @return the block's rotation, or null when it has none */
    public Double getBlockRotation() {
        return _stkblkGeometryRotation;
    }

    /** Sets the rotation of the block's geometry. */
    public void updateStkblkGeometryRotation(final double inRotation) {
        _stkblkGeometryRotation = inRotation;
    }

    /** Sets the point the block's geometry rotates about. */
    public void updateStkblkGeometryRotationPoint(final Point inPoint) {
        _stkblkGeometryRotationPoint = inPoint;
    }

    /** @return the default column width in cm */
    public Long getStkblkDefaultColWidthCm() {
        return _stkblkDefaultColWidthCm;
    }

    /** Sets the default column width in cm. */
    public void setStkblkDefaultColWidthCm(final Long inValue) {
        _stkblkDefaultColWidthCm = inValue;
    }

    /** @return the default row width in cm */
    public Long getStkblkDefaultRowWidthCm() {
        return _stkblkDefaultRowWidthCm;
    }

    /** Sets the default row width in cm. */
    public void setStkblkDefaultRowWidthCm(final Long inValue) {
        _stkblkDefaultRowWidthCm = inValue;
    }

    /** @return the default column spacing in cm */
    public Long getStkblkDefaultColSpacingCm() {
        return _stkblkDefaultColSpacingCm;
    }

    /** @return the default row spacing in cm */
    public Long getStkblkDefaultRowSpacingCm() {
        return _stkblkDefaultRowSpacingCm;
    }

    /** @return the direction the block faces */
    public CompassDirectionEnum getStkblkDirection() {
        return _stkblkDirection;
    }

    /** Sets the direction the block faces. */
    public void setStkblkDirection(final CompassDirectionEnum inDirection) {
        _stkblkDirection = inDirection;
    }

    /** Sets the direction the block faces. */
    public void updateStkblkDirection(final CompassDirectionEnum inDirection) {
        _stkblkDirection = inDirection;
    }

    /** @return the RTG lane the block belongs to */
    public BinGroup getStkblkRtgLane() {
        return _stkblkRtgLane;
    }

    /** @return the traffic flow of the block's first bin path that has one, or UNKNOWN */
    public TrafficDirectionEnum queryTrafficDirection() {
        for (YardBinPath path : YardBinPath.findYardBinPathsForBin(this)) {
            if (path.getBphTrafficFlow() != null) {
                return path.getBphTrafficFlow();
            }
        }
        return TrafficDirectionEnum.UNKNOWN;
    }

    /** Sets the block's affiliation code character. */
    public void updateBlockAffiliationCodeChar(final char inChar) {
        _blockAffiliationCodeChar = inChar;
    }

    /** Sets the block type. */
    public void updateAyblkBlockType(final YardBlockTypeEnum inType) {
        setAyblkBlockType(inType);
    }

    /** A stack block has stacks of its own. */
    @Override
    public boolean isLogicalBlock() {
        return false;
    }

    /** @return whether this is a transtainer block */
    public boolean isTranstainerBlock() {
        return YardBlockTypeEnum.TRANSTAINER.equals(getAyblkBlockType());
    }

    /** @return whether this is a transtainer transfer-zone block */
    public boolean isTranstainerTransferZoneBlock() {
        return YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER.equals(getAyblkBlockType());
    }

    /** @return whether this is a wheeled block */
    public boolean isWheeledBlock() {
        return YardBlockTypeEnum.WHEELED_HEAP.equals(getAyblkBlockType());
    }
}
