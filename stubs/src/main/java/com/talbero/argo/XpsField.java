package com.talbero.argo;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its planning-system entities: only the ids this module uses. */
public final class XpsField {

    /** The userPkey field. */
    public static final MetafieldId USER_PKEY = MetafieldIdFactory.valueOf("userPkey");

    private XpsField() {
    }
}
