package com.talbero.yard.portal.yardbinstore.response;

import com.talbero.framework.metafields.MetafieldId;

import java.util.Map;

/** Stand-in for the host platform's block held in the yard store: only what this module calls. */
public class YardStoreBlock extends YardStoreBin {

    /**
     * @param inBinGkey the block's key
     * @param inBinName the block's name
     * @param inParentBinGkey the key of the block's parent, or null
     * @param inFieldValues the block's field values
     */
    public YardStoreBlock(final Long inBinGkey, final String inBinName, final Long inParentBinGkey, final Map<MetafieldId, Object> inFieldValues) {
        super(inBinGkey, inBinName, inParentBinGkey, inFieldValues);
    }
}
