package com.talbero.yard.portal.yardbinstore.response;

import com.talbero.framework.metafields.MetafieldId;

import java.util.Map;

/** Stand-in for the host platform's section held in the yard store: only what this module calls. */
public class YardStoreSection extends YardStoreBin {

    private final Long _rowIndex;

    /**
     * @param inBinGkey the section's key
     * @param inBinName the section's name
     * @param inParentBinGkey the key of the section's block
     * @param inFieldValues the section's field values
     * @param inRowIndex the section's row index
     */
    public YardStoreSection(final Long inBinGkey, final String inBinName, final Long inParentBinGkey, final Map<MetafieldId, Object> inFieldValues,
                            final Long inRowIndex) {
        super(inBinGkey, inBinName, inParentBinGkey, inFieldValues);
        _rowIndex = inRowIndex;
    }

    /** @return the section's row index */
    public Long getRowIndex() {
        return _rowIndex;
    }
}
