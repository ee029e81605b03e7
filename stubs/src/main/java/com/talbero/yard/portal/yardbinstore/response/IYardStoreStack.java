package com.talbero.yard.portal.yardbinstore.response;

import com.talbero.framework.metafields.MetafieldId;

/** Stand-in for the host platform's stack held in the yard store: only what this module calls. */
public interface IYardStoreStack {

    /** @return the stack's key */
    Long getBinGKey();

    /** @return the stack's name */
    String getBinName();

    /** @return the key of the stack's section */
    Long getParentBinGKey();

    /** @return the stack's column index */
    Long getColumnIndex();

    /** @return the stack's section */
    YardStoreSection getSection();

    /** @return the stack's block, or null */
    YardStoreBlock getBlock();

    /**
     * @param inField a field
     * @return the stack's value of the field, or null
     */
    Object getFieldValue(MetafieldId inField);
}
