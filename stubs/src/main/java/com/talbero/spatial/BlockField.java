package com.talbero.spatial;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's BlockField field ids: the ones this module uses. */
public final class BlockField {

    /** The ablConvIdRowAlt field. */
    public static final MetafieldId ABL_CONV_ID_ROW_ALT = MetafieldIdFactory.valueOf("ablConvIdRowAlt");

    /** The ablConvIdRowStd field. */
    public static final MetafieldId ABL_CONV_ID_ROW_STD = MetafieldIdFactory.valueOf("ablConvIdRowStd");

    /** The ablConvIdTier field. */
    public static final MetafieldId ABL_CONV_ID_TIER = MetafieldIdFactory.valueOf("ablConvIdTier");

    /** The asnConvIdCol field. */
    public static final MetafieldId ASN_CONV_ID_COL = MetafieldIdFactory.valueOf("asnConvIdCol");

    /** The asnRowIndex field. */
    public static final MetafieldId ASN_ROW_INDEX = MetafieldIdFactory.valueOf("asnRowIndex");

    /** The astColIndex field. */
    public static final MetafieldId AST_COL_INDEX = MetafieldIdFactory.valueOf("astColIndex");

    private BlockField() {
    }
}
