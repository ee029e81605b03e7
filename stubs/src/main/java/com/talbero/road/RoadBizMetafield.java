package com.talbero.road;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's RoadBizMetafield field ids: the ones this module uses. */
public final class RoadBizMetafield {

    /** The ignoreOverridableErrors field. */
    public static final MetafieldId IGNORE_OVERRIDABLE_ERRORS = MetafieldIdFactory.valueOf("ignoreOverridableErrors");

    /** The tTranExchangeAreaId field. */
    public static final MetafieldId T_TRAN_EXCHANGE_AREA_ID = MetafieldIdFactory.valueOf("tTranExchangeAreaId");

    private RoadBizMetafield() {
    }
}
