/*
 * Declares public static final MetafieldId constants, each built once when the class loads by
 * passing its field-name string to MetafieldIdFactory.valueOf; callers only read these constants,
 * and the private constructor keeps the class from being instantiated.
 */
package com.talbero.inventory.business.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of inventory fields reached through other entities: only the ids this module uses. */
public final class MovesCompoundField {

    /** The wiAlarms field. */
    public static final MetafieldId WI_ALARMS = MetafieldIdFactory.valueOf("wiAlarms");
    /** The wiCheJobStepState field. */
    public static final MetafieldId WI_CHE_JOB_STEP_STATE = MetafieldIdFactory.valueOf("wiCheJobStepState");
    /** The wiCheKind field. */
    public static final MetafieldId WI_CHE_KIND = MetafieldIdFactory.valueOf("wiCheKind");
    /** The wiCheShortName field. */
    public static final MetafieldId WI_CHE_SHORT_NAME = MetafieldIdFactory.valueOf("wiCheShortName");
    /** The wiCheWaCheKind field. */
    public static final MetafieldId WI_CHE_WA_CHE_KIND = MetafieldIdFactory.valueOf("wiCheWaCheKind");
    /** The wiCheWaCheShortName field. */
    public static final MetafieldId WI_CHE_WA_CHE_SHORT_NAME = MetafieldIdFactory.valueOf("wiCheWaCheShortName");
    /** The wiCheWaMovePurpose field. */
    public static final MetafieldId WI_CHE_WA_MOVE_PURPOSE = MetafieldIdFactory.valueOf("wiCheWaMovePurpose");
    /** The wiCheWaMoveStatus field. */
    public static final MetafieldId WI_CHE_WA_MOVE_STATUS = MetafieldIdFactory.valueOf("wiCheWaMoveStatus");
    /** The wiCheWorkAssignment field. */
    public static final MetafieldId WI_CHE_WORK_ASSIGNMENT = MetafieldIdFactory.valueOf("wiCheWorkAssignment");
    /** The wiEcStateDispatch field. */
    public static final MetafieldId WI_EC_STATE_DISPATCH = MetafieldIdFactory.valueOf("wiEcStateDispatch");
    /** The wiEcStateItvDispatch field. */
    public static final MetafieldId WI_EC_STATE_ITV_DISPATCH = MetafieldIdFactory.valueOf("wiEcStateItvDispatch");
    /** The wiEstimatedMoveTime field. */
    public static final MetafieldId WI_ESTIMATED_MOVE_TIME = MetafieldIdFactory.valueOf("wiEstimatedMoveTime");
    /** The wiItvJobStepState field. */
    public static final MetafieldId WI_ITV_JOB_STEP_STATE = MetafieldIdFactory.valueOf("wiItvJobStepState");
    /** The wiItvLastKnownPosBin field. */
    public static final MetafieldId WI_ITV_LAST_KNOWN_POS_BIN = MetafieldIdFactory.valueOf("wiItvLastKnownPosBin");
    /** The wiItvShortName field. */
    public static final MetafieldId WI_ITV_SHORT_NAME = MetafieldIdFactory.valueOf("wiItvShortName");
    /** The wiItvWaMoveStatus field. */
    public static final MetafieldId WI_ITV_WA_MOVE_STATUS = MetafieldIdFactory.valueOf("wiItvWaMoveStatus");
    /** The wiItvWorkAssignment field. */
    public static final MetafieldId WI_ITV_WORK_ASSIGNMENT = MetafieldIdFactory.valueOf("wiItvWorkAssignment");
    /** The wiMoveKind field. */
    public static final MetafieldId WI_MOVE_KIND = MetafieldIdFactory.valueOf("wiMoveKind");
    /** The wiMoveNumber field. */
    public static final MetafieldId WI_MOVE_NUMBER = MetafieldIdFactory.valueOf("wiMoveNumber");
    /** The wiPosBin field. */
    public static final MetafieldId WI_POS_BIN = MetafieldIdFactory.valueOf("wiPosBin");
    /** The wiPosGkey field. */
    public static final MetafieldId WI_POS_GKEY = MetafieldIdFactory.valueOf("wiPosGkey");
    /** The wiPosLocGkey field. */
    public static final MetafieldId WI_POS_LOC_GKEY = MetafieldIdFactory.valueOf("wiPosLocGkey");
    /** The wiPosName field. */
    public static final MetafieldId WI_POS_NAME = MetafieldIdFactory.valueOf("wiPosName");
    /** The wiPosSlot field. */
    public static final MetafieldId WI_POS_SLOT = MetafieldIdFactory.valueOf("wiPosSlot");
    /** The wiPosTier field. */
    public static final MetafieldId WI_POS_TIER = MetafieldIdFactory.valueOf("wiPosTier");
    /** The wiPrimaryEqBasicLength field. */
    public static final MetafieldId WI_PRIMARY_EQ_BASIC_LENGTH = MetafieldIdFactory.valueOf("wiPrimaryEqBasicLength");
    /** The wiTbdUnit field. */
    public static final MetafieldId WI_TBD_UNIT = MetafieldIdFactory.valueOf("wiTbdUnit");
    /** The wiTbdUnitEqtypeBasicLength field. */
    public static final MetafieldId WI_TBD_UNIT_EQTYPE_BASIC_LENGTH = MetafieldIdFactory.valueOf("wiTbdUnitEqtypeBasicLength");
    /** The wiTbdUnitEquipTypeId field. */
    public static final MetafieldId WI_TBD_UNIT_EQUIP_TYPE_ID = MetafieldIdFactory.valueOf("wiTbdUnitEquipTypeId");
    /** The wiTranGkey field. */
    public static final MetafieldId WI_TRAN_GKEY = MetafieldIdFactory.valueOf("wiTranGkey");
    /** The wiUfvArrivalPosition field. */
    public static final MetafieldId WI_UFV_ARRIVAL_POSITION = MetafieldIdFactory.valueOf("wiUfvArrivalPosition");
    /** The wiUfvHasActiveAlarm field. */
    public static final MetafieldId WI_UFV_HAS_ACTIVE_ALARM = MetafieldIdFactory.valueOf("wiUfvHasActiveAlarm");
    /** The wiUyv field. */
    public static final MetafieldId WI_UYV = MetafieldIdFactory.valueOf("wiUyv");
    /** The wiUyvPosBin field. */
    public static final MetafieldId WI_UYV_POS_BIN = MetafieldIdFactory.valueOf("wiUyvPosBin");
    /** The wiUyvPosTier field. */
    public static final MetafieldId WI_UYV_POS_TIER = MetafieldIdFactory.valueOf("wiUyvPosTier");
    /** The wiUyvUfv field. */
    public static final MetafieldId WI_UYV_UFV = MetafieldIdFactory.valueOf("wiUyvUfv");
    /** The wiUyvUfvGkey field. */
    public static final MetafieldId WI_UYV_UFV_GKEY = MetafieldIdFactory.valueOf("wiUyvUfvGkey");
    /** The wiUyvUfvTransactionReference field. */
    public static final MetafieldId WI_UYV_UFV_TRANSACTION_REFERENCE = MetafieldIdFactory.valueOf("wiUyvUfvTransactionReference");
    /** The wiUyvUfvUnitGdsIsHazardous field. */
    public static final MetafieldId WI_UYV_UFV_UNIT_GDS_IS_HAZARDOUS = MetafieldIdFactory.valueOf("wiUyvUfvUnitGdsIsHazardous");
    /** The wiUyvUfvUnitId field. */
    public static final MetafieldId WI_UYV_UFV_UNIT_ID = MetafieldIdFactory.valueOf("wiUyvUfvUnitId");
    /** The wiUyvUfvUnitIsOog field. */
    public static final MetafieldId WI_UYV_UFV_UNIT_IS_OOG = MetafieldIdFactory.valueOf("wiUyvUfvUnitIsOog");
    /** The wiUyvUfvUnitIsReefer field. */
    public static final MetafieldId WI_UYV_UFV_UNIT_IS_REEFER = MetafieldIdFactory.valueOf("wiUyvUfvUnitIsReefer");
    /** The wiUyvUfvUnitReference field. */
    public static final MetafieldId WI_UYV_UFV_UNIT_REFERENCE = MetafieldIdFactory.valueOf("wiUyvUfvUnitReference");
    /** The wiUyvUfvUnitRtgProjPod field. */
    public static final MetafieldId WI_UYV_UFV_UNIT_RTG_PROJ_POD = MetafieldIdFactory.valueOf("wiUyvUfvUnitRtgProjPod");
    /** The wiWorkQueue field. */
    public static final MetafieldId WI_WORK_QUEUE = MetafieldIdFactory.valueOf("wiWorkQueue");
    /** The wiWqGkey field. */
    public static final MetafieldId WI_WQ_GKEY = MetafieldIdFactory.valueOf("wiWqGkey");
    /** The wiWqIsBlue field. */
    public static final MetafieldId WI_WQ_IS_BLUE = MetafieldIdFactory.valueOf("wiWqIsBlue");
    /** The wiWqName field. */
    public static final MetafieldId WI_WQ_NAME = MetafieldIdFactory.valueOf("wiWqName");
    /** The wiWqOrder field. */
    public static final MetafieldId WI_WQ_ORDER = MetafieldIdFactory.valueOf("wiWqOrder");
    /** The wiWqPosLocId field. */
    public static final MetafieldId WI_WQ_POS_LOC_ID = MetafieldIdFactory.valueOf("wiWqPosLocId");
    /** The wiWqShiftPow field. */
    public static final MetafieldId WI_WQ_SHIFT_POW = MetafieldIdFactory.valueOf("wiWqShiftPow");
    /** The wiWqShiftPowName field. */
    public static final MetafieldId WI_WQ_SHIFT_POW_NAME = MetafieldIdFactory.valueOf("wiWqShiftPowName");
    /** The wiWqShiftPowPushRate field. */
    public static final MetafieldId WI_WQ_SHIFT_POW_PUSH_RATE = MetafieldIdFactory.valueOf("wiWqShiftPowPushRate");
    /** The wqPowName field. */
    public static final MetafieldId WQ_POW_NAME = MetafieldIdFactory.valueOf("wqPowName");
    /** The wqShiftPow field. */
    public static final MetafieldId WQ_SHIFT_POW = MetafieldIdFactory.valueOf("wqShiftPow");

    private MovesCompoundField() {
    }
}
