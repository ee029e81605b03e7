package com.talbero.yard.web;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's GUI-only yard field ids: only the ids this module uses. */
public final class YardGuiMetafield {

    /** The blockSelection field. */
    public static final MetafieldId BLOCK_SELECTION = MetafieldIdFactory.valueOf("blockSelection");

    private YardGuiMetafield() {
    }
}
