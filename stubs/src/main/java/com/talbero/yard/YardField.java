package com.talbero.yard;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its yard entities: only the ids this module uses. */
public final class YardField {

    /** The ayblkBlockPurpose field. */
    public static final MetafieldId AYBLK_BLOCK_PURPOSE = MetafieldIdFactory.valueOf("ayblkBlockPurpose");
    /** The ayblkBlockType field. */
    public static final MetafieldId AYBLK_BLOCK_TYPE = MetafieldIdFactory.valueOf("ayblkBlockType");
    /** The ayblkCodeChars field. */
    public static final MetafieldId AYBLK_CODE_CHARS = MetafieldIdFactory.valueOf("ayblkCodeChars");
    /** The ayblkLabelSchemeHost field. */
    public static final MetafieldId AYBLK_LABEL_SCHEME_HOST = MetafieldIdFactory.valueOf("ayblkLabelSchemeHost");
    /** The ayblkLabelUIFullPosition field. */
    public static final MetafieldId AYBLK_LABEL_U_I_FULL_POSITION = MetafieldIdFactory.valueOf("ayblkLabelUIFullPosition");
    /** The bhmOwningBerth field. */
    public static final MetafieldId BHM_OWNING_BERTH = MetafieldIdFactory.valueOf("bhmOwningBerth");
    /** The bphAccessLocation field. */
    public static final MetafieldId BPH_ACCESS_LOCATION = MetafieldIdFactory.valueOf("bphAccessLocation");
    /** The bphEgressVertex field. */
    public static final MetafieldId BPH_EGRESS_VERTEX = MetafieldIdFactory.valueOf("bphEgressVertex");
    /** The bphIngressVertex field. */
    public static final MetafieldId BPH_INGRESS_VERTEX = MetafieldIdFactory.valueOf("bphIngressVertex");
    /** The bphOwnerBin field. */
    public static final MetafieldId BPH_OWNER_BIN = MetafieldIdFactory.valueOf("bphOwnerBin");
    /** The bphPathIndex field. */
    public static final MetafieldId BPH_PATH_INDEX = MetafieldIdFactory.valueOf("bphPathIndex");
    /** The bphTrafficFlow field. */
    public static final MetafieldId BPH_TRAFFIC_FLOW = MetafieldIdFactory.valueOf("bphTrafficFlow");
    /** The bth1DSequence field. */
    public static final MetafieldId BTH1_D_SEQUENCE = MetafieldIdFactory.valueOf("bth1DSequence");
    /** The bthFacingDirectionDeg field. */
    public static final MetafieldId BTH_FACING_DIRECTION_DEG = MetafieldIdFactory.valueOf("bthFacingDirectionDeg");
    /** The bthMeterMarkCm field. */
    public static final MetafieldId BTH_METER_MARK_CM = MetafieldIdFactory.valueOf("bthMeterMarkCm");
    /** The csoOperationalPosId field. */
    public static final MetafieldId CSO_OPERATIONAL_POS_ID = MetafieldIdFactory.valueOf("csoOperationalPosId");
    /** The csoPositionBin field. */
    public static final MetafieldId CSO_POSITION_BIN = MetafieldIdFactory.valueOf("csoPositionBin");
    /** The csoPowGkey field. */
    public static final MetafieldId CSO_POW_GKEY = MetafieldIdFactory.valueOf("csoPowGkey");
    /** The csoSlotType field. */
    public static final MetafieldId CSO_SLOT_TYPE = MetafieldIdFactory.valueOf("csoSlotType");
    /** The csoUnitId field. */
    public static final MetafieldId CSO_UNIT_ID = MetafieldIdFactory.valueOf("csoUnitId");
    /** The csoUnitReference field. */
    public static final MetafieldId CSO_UNIT_REFERENCE = MetafieldIdFactory.valueOf("csoUnitReference");
    /** The stkblk40sExtendAscending field. */
    public static final MetafieldId STKBLK40S_EXTEND_ASCENDING = MetafieldIdFactory.valueOf("stkblk40sExtendAscending");
    /** The stkblkDefaultColWidthCm field. */
    public static final MetafieldId STKBLK_DEFAULT_COL_WIDTH_CM = MetafieldIdFactory.valueOf("stkblkDefaultColWidthCm");
    /** The stkblkDefaultRowWidthCm field. */
    public static final MetafieldId STKBLK_DEFAULT_ROW_WIDTH_CM = MetafieldIdFactory.valueOf("stkblkDefaultRowWidthCm");
    /** The stkblkDirection field. */
    public static final MetafieldId STKBLK_DIRECTION = MetafieldIdFactory.valueOf("stkblkDirection");
    /** The stkblkInvertX field. */
    public static final MetafieldId STKBLK_INVERT_X = MetafieldIdFactory.valueOf("stkblkInvertX");
    /** The stkblkInvertY field. */
    public static final MetafieldId STKBLK_INVERT_Y = MetafieldIdFactory.valueOf("stkblkInvertY");
    /** The stkblkRotate90 field. */
    public static final MetafieldId STKBLK_ROTATE90 = MetafieldIdFactory.valueOf("stkblkRotate90");
    /** The stkblkSortLogical field. */
    public static final MetafieldId STKBLK_SORT_LOGICAL = MetafieldIdFactory.valueOf("stkblkSortLogical");
    /** The tzaGroupName field. */
    public static final MetafieldId TZA_GROUP_NAME = MetafieldIdFactory.valueOf("tzaGroupName");
    /** The tzaLocation field. */
    public static final MetafieldId TZA_LOCATION = MetafieldIdFactory.valueOf("tzaLocation");
    /** The tzaOwningYardModel field. */
    public static final MetafieldId TZA_OWNING_YARD_MODEL = MetafieldIdFactory.valueOf("tzaOwningYardModel");
    /** The tzaStowageBin field. */
    public static final MetafieldId TZA_STOWAGE_BIN = MetafieldIdFactory.valueOf("tzaStowageBin");
    /** The tzaTransferZoneBin field. */
    public static final MetafieldId TZA_TRANSFER_ZONE_BIN = MetafieldIdFactory.valueOf("tzaTransferZoneBin");
    /** The xyshiftId field. */
    public static final MetafieldId XYSHIFT_ID = MetafieldIdFactory.valueOf("xyshiftId");
    /** The ymrpBinModel field. */
    public static final MetafieldId YMRP_BIN_MODEL = MetafieldIdFactory.valueOf("ymrpBinModel");
    /** The ymrpMapXCoord field. */
    public static final MetafieldId YMRP_MAP_X_COORD = MetafieldIdFactory.valueOf("ymrpMapXCoord");
    /** The ymrpMapYCoord field. */
    public static final MetafieldId YMRP_MAP_Y_COORD = MetafieldIdFactory.valueOf("ymrpMapYCoord");
    /** The ymrpSpatialXCoord field. */
    public static final MetafieldId YMRP_SPATIAL_X_COORD = MetafieldIdFactory.valueOf("ymrpSpatialXCoord");
    /** The ymrpSpatialYCoord field. */
    public static final MetafieldId YMRP_SPATIAL_Y_COORD = MetafieldIdFactory.valueOf("ymrpSpatialYCoord");
    /** The yrdsctnConvIdCol40 field. */
    public static final MetafieldId YRDSCTN_CONV_ID_COL40 = MetafieldIdFactory.valueOf("yrdsctnConvIdCol40");
    /** The yrdsctnSectionLengthCm field. */
    public static final MetafieldId YRDSCTN_SECTION_LENGTH_CM = MetafieldIdFactory.valueOf("yrdsctnSectionLengthCm");

    private YardField() {
    }
}
