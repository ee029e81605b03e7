package com.talbero.framework;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's flexible business field ids: the ones this module uses. */
public final class FrameworkFlexBizMetafield {

    /** The flexFieldString1 field. */
    public static final MetafieldId FLEX_FIELD_STRING1 = MetafieldIdFactory.valueOf("flexFieldString1");

    /** The flexFieldLong1 field. */
    public static final MetafieldId FLEX_FIELD_LONG1 = MetafieldIdFactory.valueOf("flexFieldLong1");

    /** The flexFieldLong2 field. */
    public static final MetafieldId FLEX_FIELD_LONG2 = MetafieldIdFactory.valueOf("flexFieldLong2");

    /** The flexFieldBoolean1 field. */
    public static final MetafieldId FLEX_FIELD_BOOLEAN1 = MetafieldIdFactory.valueOf("flexFieldBoolean1");

    private FrameworkFlexBizMetafield() {
    }
}
