package com.talbero.framework;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's framework business field ids: the ones this module uses. */
public final class FrameworkBizMetafield {

    /** The jobGroup field. */
    public static final MetafieldId JOB_GROUP = MetafieldIdFactory.valueOf("jobGroup");

    private FrameworkBizMetafield() {
    }
}
