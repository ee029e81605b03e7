package com.talbero.framework;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's saved query predicate field ids: the ones this module uses. */
public final class SimpleSavedQueryField {

    /** The prdctVerb field. */
    public static final MetafieldId PRDCT_VERB = MetafieldIdFactory.valueOf("prdctVerb");

    /** The prdctChildPrdctList field. */
    public static final MetafieldId PRDCT_CHILD_PRDCT_LIST = MetafieldIdFactory.valueOf("prdctChildPrdctList");

    /** The prdctMetafield field. */
    public static final MetafieldId PRDCT_METAFIELD = MetafieldIdFactory.valueOf("prdctMetafield");

    /** The prdctValue field. */
    public static final MetafieldId PRDCT_VALUE = MetafieldIdFactory.valueOf("prdctValue");

    private SimpleSavedQueryField() {
    }
}
