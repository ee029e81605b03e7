package com.talbero.spatial.business.model.block;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinNameTable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;

/**
 * Stand-in for the host platform's AbstractBlock bin: only what this module calls. Its extent (rows, columns,
 * tiers) comes from the sections and stacks stored below it, and from its tier range.
 */
public abstract class AbstractBlock extends AbstractBin {

    private BinNameTable _ablConvIdRowStd;
    private BinNameTable _ablConvIdRowAlt;
    private BinNameTable _ablConvIdTier;

    /** @return the bin as a block, or null when it is not one */
    @Nullable
    public static AbstractBlock downcast(@Nullable final AbstractBin inBin) {
        return inBin instanceof AbstractBlock ? (AbstractBlock) inBin : null;
    }

    /** @return the block with the given name directly below the model with the given key, or null */
    @Nullable
    public static AbstractBlock findYardBlockByCode(@Nullable final Serializable inModelGkey, @Nullable final String inCode) {
        AbstractBin model = HibernateApi.getInstance().get(AbstractBin.class, inModelGkey);
        if (model == null || inCode == null) {
            return null;
        }
        for (AbstractBin bin : model.findAllDescendants()) {
            if (bin instanceof AbstractBlock && inCode.equals(bin.getAbnName())) {
                return (AbstractBlock) bin;
            }
        }
        return null;
    }

    /** @return the block's name */
    public String getBlockName() {
        return getAbnName();
    }

    /** @return the lowest row index of the sections below */
    public long getMinRow() {
        return extent(true, true);
    }

    /** @return the highest row index of the sections below */
    public long getMaxRow() {
        return extent(true, false);
    }

    /** @return the lowest column index of the stacks below */
    public long getMinColumn() {
        return extent(false, true);
    }

    /** @return the highest column index of the stacks below */
    public long getMaxColumn() {
        return extent(false, false);
    }

    /** @return the lowest tier index */
    public long getMinTier() {
        return getAbnZIndexMin() == null ? 0L : getAbnZIndexMin();
    }

    /** @return the highest tier index */
    public long getMaxTier() {
        return getAbnZIndexMax() == null ? 0L : getAbnZIndexMax();
    }

    /** @return whether the block is a straddle-carrier block */
    public boolean isStraddleBlock() {
        return false;
    }

    /** @return whether the block is a transfer zone */
    public boolean isTransferZoneBlock() {
        return false;
    }

    private long extent(final boolean inRows, final boolean inMin) {
        Long result = null;
        for (AbstractBin bin : findAllDescendants()) {
            Long index = inRows ? (bin instanceof AbstractSection ? ((AbstractSection) bin).getAsnRowIndex() : null)
                                : (bin instanceof AbstractStack ? ((AbstractStack) bin).getAstColIndex() : null);
            if (index != null && (result == null || (inMin ? index < result : index > result))) {
                result = index;
            }
        }
        return result == null ? 0L : result;
    }

    /** @return the sections directly below the given block */
    @NotNull
    static java.util.List<AbstractSection> sectionsOf(@NotNull final AbstractBin inBlock) {
        java.util.List<AbstractSection> sections = new java.util.ArrayList<>();
        for (AbstractBin bin : inBlock.findAllDescendants()) {
            if (bin instanceof AbstractSection && inBlock.equals(bin.getAbnParentBin())) {
                sections.add((AbstractSection) bin);
            }
        }
        return sections;
    }

    /** @return the naming table of the standard row names */
    public BinNameTable getAblConvIdRowStd() {
        return _ablConvIdRowStd;
    }

    /** Sets the naming table of the standard row names. */
    public void setAblConvIdRowStd(final BinNameTable inValue) {
        _ablConvIdRowStd = inValue;
    }

    /** @return the naming table of the alternate row names */
    public BinNameTable getAblConvIdRowAlt() {
        return _ablConvIdRowAlt;
    }

    /** Sets the naming table of the alternate row names. */
    public void setAblConvIdRowAlt(final BinNameTable inValue) {
        _ablConvIdRowAlt = inValue;
    }

    /** @return the naming table of the tier names */
    public BinNameTable getAblConvIdTier() {
        return _ablConvIdTier;
    }

    /** Sets the naming table of the tier names. */
    public void setAblConvIdTier(final BinNameTable inValue) {
        _ablConvIdTier = inValue;
    }
}
