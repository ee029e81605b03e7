package com.talbero.spatial.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's BlockCompoundField compound field ids (paths through related entities): the ones this module uses. */
public final class BlockCompoundField {

    /** The path to the row index of the stack's section. */
    public static final MetafieldId AST_ROW_INDEX = MetafieldIdFactory.valueOf("abnParentBin.asnRowIndex");

    private BlockCompoundField() {
    }
}
