/*
 * Declares public static final MetafieldId constants, each built once when the class loads by
 * passing its field-name string to MetafieldIdFactory.valueOf; callers only read these constants,
 * and the private constructor keeps the class from being instantiated.
 */
package com.talbero.inventory.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of inventory fields reached through other entities: only the ids this module uses. */
public final class UnitField {

    /** The eqBasicLength field. */
    public static final MetafieldId EQ_BASIC_LENGTH = MetafieldIdFactory.valueOf("eqBasicLength");
    /** The eqEqtypeHeight field. */
    public static final MetafieldId EQ_EQTYPE_HEIGHT = MetafieldIdFactory.valueOf("eqEqtypeHeight");
    /** The eqNominalLength field. */
    public static final MetafieldId EQ_NOMINAL_LENGTH = MetafieldIdFactory.valueOf("eqNominalLength");
    /** The gdsHazards field. */
    public static final MetafieldId GDS_HAZARDS = MetafieldIdFactory.valueOf("gdsHazards");
    /** The posLocGkey field. */
    public static final MetafieldId POS_LOC_GKEY = MetafieldIdFactory.valueOf("posLocGkey");
    /** The posLocId field. */
    public static final MetafieldId POS_LOC_ID = MetafieldIdFactory.valueOf("posLocId");
    /** The posName field. */
    public static final MetafieldId POS_NAME = MetafieldIdFactory.valueOf("posName");
    /** The posOrientation field. */
    public static final MetafieldId POS_ORIENTATION = MetafieldIdFactory.valueOf("posOrientation");
    /** The ufvActualIbCv field. */
    public static final MetafieldId UFV_ACTUAL_IB_CV = MetafieldIdFactory.valueOf("ufvActualIbCv");
    /** The ufvActualObCv field. */
    public static final MetafieldId UFV_ACTUAL_OB_CV = MetafieldIdFactory.valueOf("ufvActualObCv");
    /** The ufvCasTransactionReference field. */
    public static final MetafieldId UFV_CAS_TRANSACTION_REFERENCE = MetafieldIdFactory.valueOf("ufvCasTransactionReference");
    /** The ufvCasUnitReference field. */
    public static final MetafieldId UFV_CAS_UNIT_REFERENCE = MetafieldIdFactory.valueOf("ufvCasUnitReference");
    /** The ufvDeclaredIbCv field. */
    public static final MetafieldId UFV_DECLARED_IB_CV = MetafieldIdFactory.valueOf("ufvDeclaredIbCv");
    /** The ufvDeclaredObCv field. */
    public static final MetafieldId UFV_DECLARED_OB_CV = MetafieldIdFactory.valueOf("ufvDeclaredObCv");
    /** The ufvDoorDirection field. */
    public static final MetafieldId UFV_DOOR_DIRECTION = MetafieldIdFactory.valueOf("ufvDoorDirection");
    /** The ufvFacility field. */
    public static final MetafieldId UFV_FACILITY = MetafieldIdFactory.valueOf("ufvFacility");
    /** The ufvFreightKind field. */
    public static final MetafieldId UFV_FREIGHT_KIND = MetafieldIdFactory.valueOf("ufvFreightKind");
    /** The ufvGkey field. */
    public static final MetafieldId UFV_GKEY = MetafieldIdFactory.valueOf("ufvGkey");
    /** The ufvGoodsAndCtrWtKg field. */
    public static final MetafieldId UFV_GOODS_AND_CTR_WT_KG = MetafieldIdFactory.valueOf("ufvGoodsAndCtrWtKg");
    /** The ufvIntendedObCarrierMode field. */
    public static final MetafieldId UFV_INTENDED_OB_CARRIER_MODE = MetafieldIdFactory.valueOf("ufvIntendedObCarrierMode");
    /** The ufvIntendedObCv field. */
    public static final MetafieldId UFV_INTENDED_OB_CV = MetafieldIdFactory.valueOf("ufvIntendedObCv");
    /** The ufvIntendedObCvd field. */
    public static final MetafieldId UFV_INTENDED_OB_CVD = MetafieldIdFactory.valueOf("ufvIntendedObCvd");
    /** The ufvIntendedObCvdServiceId field. */
    public static final MetafieldId UFV_INTENDED_OB_CVD_SERVICE_ID = MetafieldIdFactory.valueOf("ufvIntendedObCvdServiceId");
    /** The ufvIsAutoCheSuitable field. */
    public static final MetafieldId UFV_IS_AUTO_CHE_SUITABLE = MetafieldIdFactory.valueOf("ufvIsAutoCheSuitable");
    /** The ufvIsHazards field. */
    public static final MetafieldId UFV_IS_HAZARDS = MetafieldIdFactory.valueOf("ufvIsHazards");
    /** The ufvIsOog field. */
    public static final MetafieldId UFV_IS_OOG = MetafieldIdFactory.valueOf("ufvIsOog");
    /** The ufvIsRASPriority field. */
    public static final MetafieldId UFV_IS_R_A_S_PRIORITY = MetafieldIdFactory.valueOf("ufvIsRASPriority");
    /** The ufvIsSparcsStopped field. */
    public static final MetafieldId UFV_IS_SPARCS_STOPPED = MetafieldIdFactory.valueOf("ufvIsSparcsStopped");
    /** The ufvLastKnownPosition field. */
    public static final MetafieldId UFV_LAST_KNOWN_POSITION = MetafieldIdFactory.valueOf("ufvLastKnownPosition");
    /** The ufvPod field. */
    public static final MetafieldId UFV_POD = MetafieldIdFactory.valueOf("ufvPod");
    /** The ufvPosBin field. */
    public static final MetafieldId UFV_POS_BIN = MetafieldIdFactory.valueOf("ufvPosBin");
    /** The ufvPosLocGkey field. */
    public static final MetafieldId UFV_POS_LOC_GKEY = MetafieldIdFactory.valueOf("ufvPosLocGkey");
    /** The ufvPosLocId field. */
    public static final MetafieldId UFV_POS_LOC_ID = MetafieldIdFactory.valueOf("ufvPosLocId");
    /** The ufvPosLocType field. */
    public static final MetafieldId UFV_POS_LOC_TYPE = MetafieldIdFactory.valueOf("ufvPosLocType");
    /** The ufvPosSlot field. */
    public static final MetafieldId UFV_POS_SLOT = MetafieldIdFactory.valueOf("ufvPosSlot");
    /** The ufvPosTier field. */
    public static final MetafieldId UFV_POS_TIER = MetafieldIdFactory.valueOf("ufvPosTier");
    /** The ufvPreferredTransferLocation field. */
    public static final MetafieldId UFV_PREFERRED_TRANSFER_LOCATION = MetafieldIdFactory.valueOf("ufvPreferredTransferLocation");
    /** The ufvPrimaryEqtypeId field. */
    public static final MetafieldId UFV_PRIMARY_EQTYPE_ID = MetafieldIdFactory.valueOf("ufvPrimaryEqtypeId");
    /** The ufvPrimaryEqBasicLength field. */
    public static final MetafieldId UFV_PRIMARY_EQ_BASIC_LENGTH = MetafieldIdFactory.valueOf("ufvPrimaryEqBasicLength");
    /** The ufvPrimaryEqHeightMm field. */
    public static final MetafieldId UFV_PRIMARY_EQ_HEIGHT_MM = MetafieldIdFactory.valueOf("ufvPrimaryEqHeightMm");
    /** The ufvPrimaryEqIsOpen field. */
    public static final MetafieldId UFV_PRIMARY_EQ_IS_OPEN = MetafieldIdFactory.valueOf("ufvPrimaryEqIsOpen");
    /** The ufvPrimaryEqNominalHeight field. */
    public static final MetafieldId UFV_PRIMARY_EQ_NOMINAL_HEIGHT = MetafieldIdFactory.valueOf("ufvPrimaryEqNominalHeight");
    /** The ufvPrimaryEqNominalLength field. */
    public static final MetafieldId UFV_PRIMARY_EQ_NOMINAL_LENGTH = MetafieldIdFactory.valueOf("ufvPrimaryEqNominalLength");
    /** The ufvPrimaryEqTankRailType field. */
    public static final MetafieldId UFV_PRIMARY_EQ_TANK_RAIL_TYPE = MetafieldIdFactory.valueOf("ufvPrimaryEqTankRailType");
    /** The ufvRailConeStatus field. */
    public static final MetafieldId UFV_RAIL_CONE_STATUS = MetafieldIdFactory.valueOf("ufvRailConeStatus");
    /** The ufvRequiresPower field. */
    public static final MetafieldId UFV_REQUIRES_POWER = MetafieldIdFactory.valueOf("ufvRequiresPower");
    /** The ufvRouting field. */
    public static final MetafieldId UFV_ROUTING = MetafieldIdFactory.valueOf("ufvRouting");
    /** The ufvSectionFactor field. */
    public static final MetafieldId UFV_SECTION_FACTOR = MetafieldIdFactory.valueOf("ufvSectionFactor");
    /** The ufvStowFactor field. */
    public static final MetafieldId UFV_STOW_FACTOR = MetafieldIdFactory.valueOf("ufvStowFactor");
    /** The ufvUnitCategory field. */
    public static final MetafieldId UFV_UNIT_CATEGORY = MetafieldIdFactory.valueOf("ufvUnitCategory");
    /** The ufvUnitEqRfrType field. */
    public static final MetafieldId UFV_UNIT_EQ_RFR_TYPE = MetafieldIdFactory.valueOf("ufvUnitEqRfrType");
    /** The ufvUnitGkey field. */
    public static final MetafieldId UFV_UNIT_GKEY = MetafieldIdFactory.valueOf("ufvUnitGkey");
    /** The ufvUnitGoodsAndCtrWtKgYardMeasured field. */
    public static final MetafieldId UFV_UNIT_GOODS_AND_CTR_WT_KG_YARD_MEASURED = MetafieldIdFactory.valueOf("ufvUnitGoodsAndCtrWtKgYardMeasured");
    /** The ufvUnitId field. */
    public static final MetafieldId UFV_UNIT_ID = MetafieldIdFactory.valueOf("ufvUnitId");
    /** The ufvUnitStopRail field. */
    public static final MetafieldId UFV_UNIT_STOP_RAIL = MetafieldIdFactory.valueOf("ufvUnitStopRail");
    /** The ufvYardStowageType field. */
    public static final MetafieldId UFV_YARD_STOWAGE_TYPE = MetafieldIdFactory.valueOf("ufvYardStowageType");
    /** The unitEqClass field. */
    public static final MetafieldId UNIT_EQ_CLASS = MetafieldIdFactory.valueOf("unitEqClass");
    /** The unitEqIsoGroup field. */
    public static final MetafieldId UNIT_EQ_ISO_GROUP = MetafieldIdFactory.valueOf("unitEqIsoGroup");
    /** The unitFreightKind field. */
    public static final MetafieldId UNIT_FREIGHT_KIND = MetafieldIdFactory.valueOf("unitFreightKind");
    /** The unitGkey field. */
    public static final MetafieldId UNIT_GKEY = MetafieldIdFactory.valueOf("unitGkey");
    /** The unitGoodsAndCtrWtKg field. */
    public static final MetafieldId UNIT_GOODS_AND_CTR_WT_KG = MetafieldIdFactory.valueOf("unitGoodsAndCtrWtKg");
    /** The unitGoodsAndCtrWtKgYardMeasured field. */
    public static final MetafieldId UNIT_GOODS_AND_CTR_WT_KG_YARD_MEASURED = MetafieldIdFactory.valueOf("unitGoodsAndCtrWtKgYardMeasured");
    /** The unitId field. */
    public static final MetafieldId UNIT_ID = MetafieldIdFactory.valueOf("unitId");
    /** The unitIsOog field. */
    public static final MetafieldId UNIT_IS_OOG = MetafieldIdFactory.valueOf("unitIsOog");
    /** The unitOogBackCm field. */
    public static final MetafieldId UNIT_OOG_BACK_CM = MetafieldIdFactory.valueOf("unitOogBackCm");
    /** The unitOogFrontCm field. */
    public static final MetafieldId UNIT_OOG_FRONT_CM = MetafieldIdFactory.valueOf("unitOogFrontCm");
    /** The unitOogLeftCm field. */
    public static final MetafieldId UNIT_OOG_LEFT_CM = MetafieldIdFactory.valueOf("unitOogLeftCm");
    /** The unitOogTopCm field. */
    public static final MetafieldId UNIT_OOG_TOP_CM = MetafieldIdFactory.valueOf("unitOogTopCm");
    /** The unitPrimaryEqtype field. */
    public static final MetafieldId UNIT_PRIMARY_EQTYPE = MetafieldIdFactory.valueOf("unitPrimaryEqtype");
    /** The unitPrimaryEqIdFull field. */
    public static final MetafieldId UNIT_PRIMARY_EQ_ID_FULL = MetafieldIdFactory.valueOf("unitPrimaryEqIdFull");
    /** The unitRtgProjPod field. */
    public static final MetafieldId UNIT_RTG_PROJ_POD = MetafieldIdFactory.valueOf("unitRtgProjPod");
    /** The wiEqtype field. */
    public static final MetafieldId WI_EQTYPE = MetafieldIdFactory.valueOf("wiEqtype");
    /** The wiEqtypeBasicLength field. */
    public static final MetafieldId WI_EQTYPE_BASIC_LENGTH = MetafieldIdFactory.valueOf("wiEqtypeBasicLength");
    /** The wiEqLengthMm field. */
    public static final MetafieldId WI_EQ_LENGTH_MM = MetafieldIdFactory.valueOf("wiEqLengthMm");
    /** The wiPosBin field. */
    public static final MetafieldId WI_POS_BIN = MetafieldIdFactory.valueOf("wiPosBin");
    /** The wiPosSlot field. */
    public static final MetafieldId WI_POS_SLOT = MetafieldIdFactory.valueOf("wiPosSlot");
    /** The wiPosSlotOnCarriage field. */
    public static final MetafieldId WI_POS_SLOT_ON_CARRIAGE = MetafieldIdFactory.valueOf("wiPosSlotOnCarriage");
    /** The wiUfv field. */
    public static final MetafieldId WI_UFV = MetafieldIdFactory.valueOf("wiUfv");
    /** The wiUfvGkey field. */
    public static final MetafieldId WI_UFV_GKEY = MetafieldIdFactory.valueOf("wiUfvGkey");
    /** The wiUfvPosBin field. */
    public static final MetafieldId WI_UFV_POS_BIN = MetafieldIdFactory.valueOf("wiUfvPosBin");
    /** The wiUfvPosLocType field. */
    public static final MetafieldId WI_UFV_POS_LOC_TYPE = MetafieldIdFactory.valueOf("wiUfvPosLocType");
    /** The wiUfvPosSlotOnCarriage field. */
    public static final MetafieldId WI_UFV_POS_SLOT_ON_CARRIAGE = MetafieldIdFactory.valueOf("wiUfvPosSlotOnCarriage");
    /** The wiUnit field. */
    public static final MetafieldId WI_UNIT = MetafieldIdFactory.valueOf("wiUnit");
    /** The wiUnitId field. */
    public static final MetafieldId WI_UNIT_ID = MetafieldIdFactory.valueOf("wiUnitId");

    private UnitField() {
    }
}
