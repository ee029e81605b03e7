package com.talbero.spatial;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's BinField field ids: the ones this module uses. */
public final class BinField {

    /** The abnBinLevel field. */
    public static final MetafieldId ABN_BIN_LEVEL = MetafieldIdFactory.valueOf("abnBinLevel");

    /** The abnCenterline field. */
    public static final MetafieldId ABN_CENTERLINE = MetafieldIdFactory.valueOf("abnCenterline");

    /** The abnGeodeticAnchorLatitude field. */
    public static final MetafieldId ABN_GEODETIC_ANCHOR_LATITUDE = MetafieldIdFactory.valueOf("abnGeodeticAnchorLatitude");

    /** The abnGeodeticAnchorLongitude field. */
    public static final MetafieldId ABN_GEODETIC_ANCHOR_LONGITUDE = MetafieldIdFactory.valueOf("abnGeodeticAnchorLongitude");

    /** The abnGeodeticAnchorOrientation field. */
    public static final MetafieldId ABN_GEODETIC_ANCHOR_ORIENTATION = MetafieldIdFactory.valueOf("abnGeodeticAnchorOrientation");

    /** The abnGkey field. */
    public static final MetafieldId ABN_GKEY = MetafieldIdFactory.valueOf("abnGkey");

    /** The abnName field. */
    public static final MetafieldId ABN_NAME = MetafieldIdFactory.valueOf("abnName");

    /** The abnNameAlt field. */
    public static final MetafieldId ABN_NAME_ALT = MetafieldIdFactory.valueOf("abnNameAlt");

    /** The abnParentBin field. */
    public static final MetafieldId ABN_PARENT_BIN = MetafieldIdFactory.valueOf("abnParentBin");

    /** The abnPolygon field. */
    public static final MetafieldId ABN_POLYGON = MetafieldIdFactory.valueOf("abnPolygon");

    /** The abnZIndexMax field. */
    public static final MetafieldId ABN_Z_INDEX_MAX = MetafieldIdFactory.valueOf("abnZIndexMax");

    /** The abnZIndexMin field. */
    public static final MetafieldId ABN_Z_INDEX_MIN = MetafieldIdFactory.valueOf("abnZIndexMin");

    /** The banAncestorBin field. */
    public static final MetafieldId BAN_ANCESTOR_BIN = MetafieldIdFactory.valueOf("banAncestorBin");

    /** The banAncestorLevel field. */
    public static final MetafieldId BAN_ANCESTOR_LEVEL = MetafieldIdFactory.valueOf("banAncestorLevel");

    /** The banBin field. */
    public static final MetafieldId BAN_BIN = MetafieldIdFactory.valueOf("banBin");

    /** The banBinLevel field. */
    public static final MetafieldId BAN_BIN_LEVEL = MetafieldIdFactory.valueOf("banBinLevel");

    /** The banLifeCycleState field. */
    public static final MetafieldId BAN_LIFE_CYCLE_STATE = MetafieldIdFactory.valueOf("banLifeCycleState");

    private BinField() {
    }
}
