package com.talbero.rail.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's RailCompoundField compound field ids (paths through related entities): the ones this module uses. */
public final class RailCompoundField {

    /** The path to the bin of the railcar visit's position. */
    public static final MetafieldId RCARV_POS_BIN = MetafieldIdFactory.valueOf("rcarvPosition.posBin");

    /** The path to the label of the railcar platform. */
    public static final MetafieldId RCAR_PLF_LABEL = MetafieldIdFactory.valueOf("rcarplfRailcarPlatformDetails.plfdLabel");

    /** The path to the sequence of the railcar platform. */
    public static final MetafieldId RCAR_PLF_SEQUENCE = MetafieldIdFactory.valueOf("rcarplfRailcarPlatformDetails.plfdSequence");

    private RailCompoundField() {
    }
}
