package com.talbero.spatial.business.model.block;

import java.io.Serializable;

/** Stand-in for the host platform's block range (a block and first/last row, column and tier indexes): only what this module calls. */
public class BlockRange implements Serializable {

    private final AbstractBlock _brBlock;
    private final Integer _brFirstRowIndex;
    private final Integer _brLastRowIndex;
    private final Integer _brFirstColumnIndex;
    private final Integer _brLastColumnIndex;
    private final Integer _brFirstTierIndex;
    private final Integer _brLastTierIndex;

    /** Creates the range of the block between the given rows, columns and tiers. */
    public BlockRange(final AbstractBlock inBlock, final int inFirstRowIndex, final int inLastRowIndex, final int inFirstColumnIndex,
                      final int inLastColumnIndex, final int inFirstTierIndex, final int inLastTierIndex) {
        _brBlock = inBlock;
        _brFirstRowIndex = inFirstRowIndex;
        _brLastRowIndex = inLastRowIndex;
        _brFirstColumnIndex = inFirstColumnIndex;
        _brLastColumnIndex = inLastColumnIndex;
        _brFirstTierIndex = inFirstTierIndex;
        _brLastTierIndex = inLastTierIndex;
    }

    /** @return the block */
    public AbstractBlock getBrBlock() {
        return _brBlock;
    }

    /** @return the first row index */
    public Integer getBrFirstRowIndex() {
        return _brFirstRowIndex;
    }

    /** @return the last row index */
    public Integer getBrLastRowIndex() {
        return _brLastRowIndex;
    }

    /** @return the first column index */
    public Integer getBrFirstColumnIndex() {
        return _brFirstColumnIndex;
    }

    /** @return the last column index */
    public Integer getBrLastColumnIndex() {
        return _brLastColumnIndex;
    }

    /** @return the first tier index */
    public Integer getBrFirstTierIndex() {
        return _brFirstTierIndex;
    }

    /** @return the last tier index */
    public Integer getBrLastTierIndex() {
        return _brLastTierIndex;
    }

    @Override
    public String toString() {
        return "BlockRange[" + (_brBlock == null ? null : _brBlock.getAbnName()) + " rows " + _brFirstRowIndex + "-" + _brLastRowIndex + " columns "
               + _brFirstColumnIndex + "-" + _brLastColumnIndex + " tiers " + _brFirstTierIndex + "-" + _brLastTierIndex + "]";
    }
}
