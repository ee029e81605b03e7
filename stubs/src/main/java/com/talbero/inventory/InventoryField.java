package com.talbero.inventory;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its inventory entities: only the ids this module uses. */
public final class InventoryField {

    /** The gdsIsHazardous field. */
    public static final MetafieldId GDS_IS_HAZARDOUS = MetafieldIdFactory.valueOf("gdsIsHazardous");
    /** The rtgPOD1 field. */
    public static final MetafieldId RTG_P_O_D1 = MetafieldIdFactory.valueOf("rtgPOD1");
    /** The rtgPOL field. */
    public static final MetafieldId RTG_P_O_L = MetafieldIdFactory.valueOf("rtgPOL");
    /** The ufvActualIbCv field. */
    public static final MetafieldId UFV_ACTUAL_IB_CV = MetafieldIdFactory.valueOf("ufvActualIbCv");
    /** The ufvActualObCv field. */
    public static final MetafieldId UFV_ACTUAL_OB_CV = MetafieldIdFactory.valueOf("ufvActualObCv");
    /** The ufvCarrierIncompatibleReason field. */
    public static final MetafieldId UFV_CARRIER_INCOMPATIBLE_REASON = MetafieldIdFactory.valueOf("ufvCarrierIncompatibleReason");
    /** The ufvCasTransactionReference field. */
    public static final MetafieldId UFV_CAS_TRANSACTION_REFERENCE = MetafieldIdFactory.valueOf("ufvCasTransactionReference");
    /** The ufvCasUnitReference field. */
    public static final MetafieldId UFV_CAS_UNIT_REFERENCE = MetafieldIdFactory.valueOf("ufvCasUnitReference");
    /** The ufvDlvTimeAppntmnt field. */
    public static final MetafieldId UFV_DLV_TIME_APPNTMNT = MetafieldIdFactory.valueOf("ufvDlvTimeAppntmnt");
    /** The ufvDoorDirection field. */
    public static final MetafieldId UFV_DOOR_DIRECTION = MetafieldIdFactory.valueOf("ufvDoorDirection");
    /** The ufvFacility field. */
    public static final MetafieldId UFV_FACILITY = MetafieldIdFactory.valueOf("ufvFacility");
    /** The ufvGkey field. */
    public static final MetafieldId UFV_GKEY = MetafieldIdFactory.valueOf("ufvGkey");
    /** The ufvHousekeepingCurrentScore field. */
    public static final MetafieldId UFV_HOUSEKEEPING_CURRENT_SCORE = MetafieldIdFactory.valueOf("ufvHousekeepingCurrentScore");
    /** The ufvHousekeepingCurrentSlot field. */
    public static final MetafieldId UFV_HOUSEKEEPING_CURRENT_SLOT = MetafieldIdFactory.valueOf("ufvHousekeepingCurrentSlot");
    /** The ufvHousekeepingFutureScore field. */
    public static final MetafieldId UFV_HOUSEKEEPING_FUTURE_SCORE = MetafieldIdFactory.valueOf("ufvHousekeepingFutureScore");
    /** The ufvHousekeepingFutureSlot field. */
    public static final MetafieldId UFV_HOUSEKEEPING_FUTURE_SLOT = MetafieldIdFactory.valueOf("ufvHousekeepingFutureSlot");
    /** The ufvHousekeepingTimeStamp field. */
    public static final MetafieldId UFV_HOUSEKEEPING_TIME_STAMP = MetafieldIdFactory.valueOf("ufvHousekeepingTimeStamp");
    /** The ufvIntendedObCv field. */
    public static final MetafieldId UFV_INTENDED_OB_CV = MetafieldIdFactory.valueOf("ufvIntendedObCv");
    /** The ufvIsRASPriority field. */
    public static final MetafieldId UFV_IS_R_A_S_PRIORITY = MetafieldIdFactory.valueOf("ufvIsRASPriority");
    /** The ufvIsSparcsStopped field. */
    public static final MetafieldId UFV_IS_SPARCS_STOPPED = MetafieldIdFactory.valueOf("ufvIsSparcsStopped");
    /** The ufvLastKnownPosition field. */
    public static final MetafieldId UFV_LAST_KNOWN_POSITION = MetafieldIdFactory.valueOf("ufvLastKnownPosition");
    /** The ufvPreferredTransferLocation field. */
    public static final MetafieldId UFV_PREFERRED_TRANSFER_LOCATION = MetafieldIdFactory.valueOf("ufvPreferredTransferLocation");
    /** The ufvPrimaryEqBasicLength field. */
    public static final MetafieldId UFV_PRIMARY_EQ_BASIC_LENGTH = MetafieldIdFactory.valueOf("ufvPrimaryEqBasicLength");
    /** The ufvSectionFactor field. */
    public static final MetafieldId UFV_SECTION_FACTOR = MetafieldIdFactory.valueOf("ufvSectionFactor");
    /** The ufvStackingFactor field. */
    public static final MetafieldId UFV_STACKING_FACTOR = MetafieldIdFactory.valueOf("ufvStackingFactor");
    /** The ufvStowFactor field. */
    public static final MetafieldId UFV_STOW_FACTOR = MetafieldIdFactory.valueOf("ufvStowFactor");
    /** The ufvTimeOfLastMove field. */
    public static final MetafieldId UFV_TIME_OF_LAST_MOVE = MetafieldIdFactory.valueOf("ufvTimeOfLastMove");
    /** The ufvTransitState field. */
    public static final MetafieldId UFV_TRANSIT_STATE = MetafieldIdFactory.valueOf("ufvTransitState");
    /** The ufvVisitState field. */
    public static final MetafieldId UFV_VISIT_STATE = MetafieldIdFactory.valueOf("ufvVisitState");
    /** The ufvYardStowageType field. */
    public static final MetafieldId UFV_YARD_STOWAGE_TYPE = MetafieldIdFactory.valueOf("ufvYardStowageType");
    /** The unitCategory field. */
    public static final MetafieldId UNIT_CATEGORY = MetafieldIdFactory.valueOf("unitCategory");
    /** The unitDeclaredIbCv field. */
    public static final MetafieldId UNIT_DECLARED_IB_CV = MetafieldIdFactory.valueOf("unitDeclaredIbCv");
    /** The unitFreightKind field. */
    public static final MetafieldId UNIT_FREIGHT_KIND = MetafieldIdFactory.valueOf("unitFreightKind");
    /** The unitGkey field. */
    public static final MetafieldId UNIT_GKEY = MetafieldIdFactory.valueOf("unitGkey");
    /** The unitGoodsAndCtrWtKg field. */
    public static final MetafieldId UNIT_GOODS_AND_CTR_WT_KG = MetafieldIdFactory.valueOf("unitGoodsAndCtrWtKg");
    /** The unitGoodsAndCtrWtKgQcMeasured field. */
    public static final MetafieldId UNIT_GOODS_AND_CTR_WT_KG_QC_MEASURED = MetafieldIdFactory.valueOf("unitGoodsAndCtrWtKgQcMeasured");
    /** The unitId field. */
    public static final MetafieldId UNIT_ID = MetafieldIdFactory.valueOf("unitId");
    /** The unitIsOog field. */
    public static final MetafieldId UNIT_IS_OOG = MetafieldIdFactory.valueOf("unitIsOog");
    /** The unitIsPowered field. */
    public static final MetafieldId UNIT_IS_POWERED = MetafieldIdFactory.valueOf("unitIsPowered");
    /** The unitLineOperator field. */
    public static final MetafieldId UNIT_LINE_OPERATOR = MetafieldIdFactory.valueOf("unitLineOperator");
    /** The unitRouting field. */
    public static final MetafieldId UNIT_ROUTING = MetafieldIdFactory.valueOf("unitRouting");

    private InventoryField() {
    }
}
