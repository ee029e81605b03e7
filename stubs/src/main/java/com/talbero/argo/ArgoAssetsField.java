package com.talbero.argo;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its digital asset entities: only the ids this module uses. */
public final class ArgoAssetsField {

    /** The daByteArray field. */
    public static final MetafieldId DA_BYTE_ARRAY = MetafieldIdFactory.valueOf("daByteArray");

    /** The daId field. */
    public static final MetafieldId DA_ID = MetafieldIdFactory.valueOf("daId");

    private ArgoAssetsField() {
    }
}
