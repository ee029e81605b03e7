package com.talbero.spatial.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's BinCompoundField compound field ids (paths through related entities): the ones this module uses. */
public final class BinCompoundField {

    /** The path to the bin's grandparent. */
    public static final MetafieldId ABN_GRANDPARENT_BIN = MetafieldIdFactory.valueOf("abnParentBin.abnParentBin");

    private BinCompoundField() {
    }
}
