package com.talbero.road.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's RoadCompoundField compound field ids (paths through related entities): the ones this module uses. */
public final class RoadCompoundField {

    /** The path to the bin of the truck visit's position. */
    public static final MetafieldId TVDTLS_POSITION_BIN = MetafieldIdFactory.valueOf("tvdtlsPosition.posBin");

    /** The path to the slot of the truck visit's position. */
    public static final MetafieldId TVDTLS_POSITION_SLOT = MetafieldIdFactory.valueOf("tvdtlsPosition.posSlot");

    private RoadCompoundField() {
    }
}
