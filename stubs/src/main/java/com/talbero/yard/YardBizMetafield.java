package com.talbero.yard;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its yard business (non-entity) fields: only the ids this module uses. */
public final class YardBizMetafield {

    /** The stkblk40sExtendAscending field. */
    public static final MetafieldId STKBLK40S_EXTEND_ASCENDING = MetafieldIdFactory.valueOf("stkblk40sExtendAscending");

    private YardBizMetafield() {
    }
}
