package com.talbero.rail;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's RailBizMetafield field ids: the ones this module uses. */
public final class RailBizMetafield {

    /** The unitIBRailVisit field. */
    public static final MetafieldId UNIT_I_B_RAIL_VISIT = MetafieldIdFactory.valueOf("unitIBRailVisit");

    /** The unitRailCar field. */
    public static final MetafieldId UNIT_RAIL_CAR = MetafieldIdFactory.valueOf("unitRailCar");

    private RailBizMetafield() {
    }
}
