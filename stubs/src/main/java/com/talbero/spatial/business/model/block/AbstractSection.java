package com.talbero.spatial.business.model.block;

import com.talbero.spatial.business.atoms.BinNameTypeEnum;
import com.talbero.spatial.business.model.AbstractBin;
import com.talbero.spatial.business.model.BinNameTable;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's AbstractSection bin (a row of a block): only what this module calls. */
public abstract class AbstractSection extends AbstractBin {

    private Long _asnRowIndex;
    private Long _asnRowPairedFrom;
    private Long _asnRowPairedInto;
    private BinNameTable _asnConvIdCol;

    /** @return the row index */
    public Long getAsnRowIndex() {
        return _asnRowIndex;
    }

    /** Sets the row index. */
    public void setAsnRowIndex(final Long inRowIndex) {
        _asnRowIndex = inRowIndex;
    }

    /** @return the row this one is paired from */
    public Long getAsnRowPairedFrom() {
        return _asnRowPairedFrom;
    }

    /** @return the row this one is paired into */
    public Long getAsnRowPairedInto() {
        return _asnRowPairedInto;
    }

    /** @return the row's name of the given kind */
    @Nullable
    public String getRowName(@Nullable final BinNameTypeEnum inNameType) {
        return getBinName(inNameType);
    }

    /** @return the stack below with the given column index, or null */
    @Nullable
    public AbstractStack findStackFromColIndex(final long inColumnIndex) {
        for (AbstractStack stack : getStacks()) {
            if (stack.getAstColIndex() != null && stack.getAstColIndex() == inColumnIndex) {
                return stack;
            }
        }
        return null;
    }

    /** @return the lowest column index of the stacks below */
    public long getMinColumn() {
        long result = Long.MAX_VALUE;
        for (AbstractStack stack : getStacks()) {
            if (stack.getAstColIndex() != null) {
                result = Math.min(result, stack.getAstColIndex());
            }
        }
        return result == Long.MAX_VALUE ? 0L : result;
    }

    /** @return the highest column index of the stacks below */
    public long getMaxColumn() {
        long result = Long.MIN_VALUE;
        for (AbstractStack stack : getStacks()) {
            if (stack.getAstColIndex() != null) {
                result = Math.max(result, stack.getAstColIndex());
            }
        }
        return result == Long.MIN_VALUE ? 0L : result;
    }

    /** @return the stacks directly below */
    java.util.List<AbstractStack> getStacks() {
        java.util.List<AbstractStack> stacks = new java.util.ArrayList<>();
        for (AbstractBin bin : findAllDescendants()) {
            if (bin instanceof AbstractStack && this.equals(bin.getAbnParentBin())) {
                stacks.add((AbstractStack) bin);
            }
        }
        return stacks;
    }

    /** @return the naming table of the column names */
    public BinNameTable getAsnConvIdCol() {
        return _asnConvIdCol;
    }

    /** Sets the naming table of the column names. */
    public void setAsnConvIdCol(final BinNameTable inValue) {
        _asnConvIdCol = inValue;
    }
}
