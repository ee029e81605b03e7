package com.talbero.yard.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;
import com.talbero.yard.YardField;

/** Stand-in for the host platform's compound metafields of the yard: only what this module calls. */
public final class YardCompoundField {

    /** The owning graph of a bin path's egress vertex. */
    public static final MetafieldId BPH_EGRESS_VERTEX_OWNING_GRAPH = MetafieldIdFactory.getCompoundMetafieldId(YardField.BPH_EGRESS_VERTEX, MetafieldIdFactory.valueOf("grvOwningGraph"));

    private YardCompoundField() {
    }}
