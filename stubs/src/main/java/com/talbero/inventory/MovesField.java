/*
 * Holds metafield ids for work instruction and work queue fields, each built once at class load
 * from its field name through MetafieldIdFactory; the private constructor keeps the class from
 * being instantiated.
 */
package com.talbero.inventory;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its move entities (work instructions, work queues): only the ids this module uses. */
public final class MovesField {

    /** The dhTimeStamp field. */
    public static final MetafieldId DH_TIME_STAMP = MetafieldIdFactory.valueOf("dhTimeStamp");
    /** The mvhsCarryCheId field. */
    public static final MetafieldId MVHS_CARRY_CHE_ID = MetafieldIdFactory.valueOf("mvhsCarryCheId");
    /** The mvhsCarryCheIndex field. */
    public static final MetafieldId MVHS_CARRY_CHE_INDEX = MetafieldIdFactory.valueOf("mvhsCarryCheIndex");
    /** The mvhsFetchCheId field. */
    public static final MetafieldId MVHS_FETCH_CHE_ID = MetafieldIdFactory.valueOf("mvhsFetchCheId");
    /** The mvhsPutCheIndex field. */
    public static final MetafieldId MVHS_PUT_CHE_INDEX = MetafieldIdFactory.valueOf("mvhsPutCheIndex");
    /** The mvhsTimeCarryCheDispatch field. */
    public static final MetafieldId MVHS_TIME_CARRY_CHE_DISPATCH = MetafieldIdFactory.valueOf("mvhsTimeCarryCheDispatch");
    /** The mvhsTimeCarryCheFetchReady field. */
    public static final MetafieldId MVHS_TIME_CARRY_CHE_FETCH_READY = MetafieldIdFactory.valueOf("mvhsTimeCarryCheFetchReady");
    /** The mvhsTimeCarryChePutReady field. */
    public static final MetafieldId MVHS_TIME_CARRY_CHE_PUT_READY = MetafieldIdFactory.valueOf("mvhsTimeCarryChePutReady");
    /** The mvhsTimeCarryComplete field. */
    public static final MetafieldId MVHS_TIME_CARRY_COMPLETE = MetafieldIdFactory.valueOf("mvhsTimeCarryComplete");
    /** The mvhsTimeDischarge field. */
    public static final MetafieldId MVHS_TIME_DISCHARGE = MetafieldIdFactory.valueOf("mvhsTimeDischarge");
    /** The mvhsTimeDispatch field. */
    public static final MetafieldId MVHS_TIME_DISPATCH = MetafieldIdFactory.valueOf("mvhsTimeDispatch");
    /** The mvhsTimeFetch field. */
    public static final MetafieldId MVHS_TIME_FETCH = MetafieldIdFactory.valueOf("mvhsTimeFetch");
    /** The mvhsTimeFetchCheDispatch field. */
    public static final MetafieldId MVHS_TIME_FETCH_CHE_DISPATCH = MetafieldIdFactory.valueOf("mvhsTimeFetchCheDispatch");
    /** The mvhsTimePut field. */
    public static final MetafieldId MVHS_TIME_PUT = MetafieldIdFactory.valueOf("mvhsTimePut");
    /** The mvhsTimePutCheDispatch field. */
    public static final MetafieldId MVHS_TIME_PUT_CHE_DISPATCH = MetafieldIdFactory.valueOf("mvhsTimePutCheDispatch");
    /** The mvhsTwinFetch field. */
    public static final MetafieldId MVHS_TWIN_FETCH = MetafieldIdFactory.valueOf("mvhsTwinFetch");
    /** The mvhsTZArrivalTime field. */
    public static final MetafieldId MVHS_T_Z_ARRIVAL_TIME = MetafieldIdFactory.valueOf("mvhsTZArrivalTime");
    /** The posBin field. */
    public static final MetafieldId POS_BIN = MetafieldIdFactory.valueOf("posBin");
    /** The posSlot field. */
    public static final MetafieldId POS_SLOT = MetafieldIdFactory.valueOf("posSlot");
    /** The wiActualSequence field. */
    public static final MetafieldId WI_ACTUAL_SEQUENCE = MetafieldIdFactory.valueOf("wiActualSequence");
    /** The wiAlarms field. */
    public static final MetafieldId WI_ALARMS = MetafieldIdFactory.valueOf("wiAlarms");
    /** The wiAssignedChassId field. */
    public static final MetafieldId WI_ASSIGNED_CHASS_ID = MetafieldIdFactory.valueOf("wiAssignedChassId");
    /** The wiAssignedYardCrane field. */
    public static final MetafieldId WI_ASSIGNED_YARD_CRANE = MetafieldIdFactory.valueOf("wiAssignedYardCrane");
    /** The wiCarrierLocId field. */
    public static final MetafieldId WI_CARRIER_LOC_ID = MetafieldIdFactory.valueOf("wiCarrierLocId");
    /** The wiCarrierLocType field. */
    public static final MetafieldId WI_CARRIER_LOC_TYPE = MetafieldIdFactory.valueOf("wiCarrierLocType");
    /** The wiChe field. */
    public static final MetafieldId WI_CHE = MetafieldIdFactory.valueOf("wiChe");
    /** The wiCheDispatchOrder field. */
    public static final MetafieldId WI_CHE_DISPATCH_ORDER = MetafieldIdFactory.valueOf("wiCheDispatchOrder");
    /** The wiCheIndex field. */
    public static final MetafieldId WI_CHE_INDEX = MetafieldIdFactory.valueOf("wiCheIndex");
    /** The wiCheWorkAssignment field. */
    public static final MetafieldId WI_CHE_WORK_ASSIGNMENT = MetafieldIdFactory.valueOf("wiCheWorkAssignment");
    /** The wiCheWorkAssignmentPkey field. */
    public static final MetafieldId WI_CHE_WORK_ASSIGNMENT_PKEY = MetafieldIdFactory.valueOf("wiCheWorkAssignmentPkey");
    /** The wiConfirmedMoveStage field. */
    public static final MetafieldId WI_CONFIRMED_MOVE_STAGE = MetafieldIdFactory.valueOf("wiConfirmedMoveStage");
    /** The wiDeckingRestrict field. */
    public static final MetafieldId WI_DECKING_RESTRICT = MetafieldIdFactory.valueOf("wiDeckingRestrict");
    /** The wiDoorDirection field. */
    public static final MetafieldId WI_DOOR_DIRECTION = MetafieldIdFactory.valueOf("wiDoorDirection");
    /** The wiEcStateDispatch field. */
    public static final MetafieldId WI_EC_STATE_DISPATCH = MetafieldIdFactory.valueOf("wiEcStateDispatch");
    /** The wiEcStateFetch field. */
    public static final MetafieldId WI_EC_STATE_FETCH = MetafieldIdFactory.valueOf("wiEcStateFetch");
    /** The wiEcStateItvDispatch field. */
    public static final MetafieldId WI_EC_STATE_ITV_DISPATCH = MetafieldIdFactory.valueOf("wiEcStateItvDispatch");
    /** The wiEcStateItvDispatchRequest field. */
    public static final MetafieldId WI_EC_STATE_ITV_DISPATCH_REQUEST = MetafieldIdFactory.valueOf("wiEcStateItvDispatchRequest");
    /** The wiEmtTimeHorizonMin field. */
    public static final MetafieldId WI_EMT_TIME_HORIZON_MIN = MetafieldIdFactory.valueOf("wiEmtTimeHorizonMin");
    /** The wiEstimatedMoveTime field. */
    public static final MetafieldId WI_ESTIMATED_MOVE_TIME = MetafieldIdFactory.valueOf("wiEstimatedMoveTime");
    /** The wiFacility field. */
    public static final MetafieldId WI_FACILITY = MetafieldIdFactory.valueOf("wiFacility");
    /** The wiGkey field. */
    public static final MetafieldId WI_GKEY = MetafieldIdFactory.valueOf("wiGkey");
    /** The wiIntendedChe field. */
    public static final MetafieldId WI_INTENDED_CHE = MetafieldIdFactory.valueOf("wiIntendedChe");
    /** The wiIsAlmostCurrent field. */
    public static final MetafieldId WI_IS_ALMOST_CURRENT = MetafieldIdFactory.valueOf("wiIsAlmostCurrent");
    /** The wiIsAlmostImminent field. */
    public static final MetafieldId WI_IS_ALMOST_IMMINENT = MetafieldIdFactory.valueOf("wiIsAlmostImminent");
    /** The wiIsBeingRehandled field. */
    public static final MetafieldId WI_IS_BEING_REHANDLED = MetafieldIdFactory.valueOf("wiIsBeingRehandled");
    /** The wiIsDefiniteMove field. */
    public static final MetafieldId WI_IS_DEFINITE_MOVE = MetafieldIdFactory.valueOf("wiIsDefiniteMove");
    /** The wiIsImminentMove field. */
    public static final MetafieldId WI_IS_IMMINENT_MOVE = MetafieldIdFactory.valueOf("wiIsImminentMove");
    /** The wiIsStrictLoad field. */
    public static final MetafieldId WI_IS_STRICT_LOAD = MetafieldIdFactory.valueOf("wiIsStrictLoad");
    /** The wiIsTandemWithNext field. */
    public static final MetafieldId WI_IS_TANDEM_WITH_NEXT = MetafieldIdFactory.valueOf("wiIsTandemWithNext");
    /** The wiIsTandemWithPrevious field. */
    public static final MetafieldId WI_IS_TANDEM_WITH_PREVIOUS = MetafieldIdFactory.valueOf("wiIsTandemWithPrevious");
    /** The wiItv field. */
    public static final MetafieldId WI_ITV = MetafieldIdFactory.valueOf("wiItv");
    /** The wiItvDispatchOrder field. */
    public static final MetafieldId WI_ITV_DISPATCH_ORDER = MetafieldIdFactory.valueOf("wiItvDispatchOrder");
    /** The wiItvWorkAssignment field. */
    public static final MetafieldId WI_ITV_WORK_ASSIGNMENT = MetafieldIdFactory.valueOf("wiItvWorkAssignment");
    /** The wiItvWorkAssignmentPkey field. */
    public static final MetafieldId WI_ITV_WORK_ASSIGNMENT_PKEY = MetafieldIdFactory.valueOf("wiItvWorkAssignmentPkey");
    /** The wiMoveKind field. */
    public static final MetafieldId WI_MOVE_KIND = MetafieldIdFactory.valueOf("wiMoveKind");
    /** The wiMoveNumber field. */
    public static final MetafieldId WI_MOVE_NUMBER = MetafieldIdFactory.valueOf("wiMoveNumber");
    /** The wiMoveStage field. */
    public static final MetafieldId WI_MOVE_STAGE = MetafieldIdFactory.valueOf("wiMoveStage");
    /** The wiNominatedChe field. */
    public static final MetafieldId WI_NOMINATED_CHE = MetafieldIdFactory.valueOf("wiNominatedChe");
    /** The wiOriginalFromQual field. */
    public static final MetafieldId WI_ORIGINAL_FROM_QUAL = MetafieldIdFactory.valueOf("wiOriginalFromQual");
    /** The wiPkey field. */
    public static final MetafieldId WI_PKEY = MetafieldIdFactory.valueOf("wiPkey");
    /** The wiPosition field. */
    public static final MetafieldId WI_POSITION = MetafieldIdFactory.valueOf("wiPosition");
    /** The wiPreferredTransferLocation field. */
    public static final MetafieldId WI_PREFERRED_TRANSFER_LOCATION = MetafieldIdFactory.valueOf("wiPreferredTransferLocation");
    /** The wiPushrateTimeOffset field. */
    public static final MetafieldId WI_PUSHRATE_TIME_OFFSET = MetafieldIdFactory.valueOf("wiPushrateTimeOffset");
    /** The wiSequence field. */
    public static final MetafieldId WI_SEQUENCE = MetafieldIdFactory.valueOf("wiSequence");
    /** The wiSuspendState field. */
    public static final MetafieldId WI_SUSPEND_STATE = MetafieldIdFactory.valueOf("wiSuspendState");
    /** The wiTbdUnit field. */
    public static final MetafieldId WI_TBD_UNIT = MetafieldIdFactory.valueOf("wiTbdUnit");
    /** The wiTimeCreated field. */
    public static final MetafieldId WI_TIME_CREATED = MetafieldIdFactory.valueOf("wiTimeCreated");
    /** The wiTimeModified field. */
    public static final MetafieldId WI_TIME_MODIFIED = MetafieldIdFactory.valueOf("wiTimeModified");
    /** The wiTranGkey field. */
    public static final MetafieldId WI_TRAN_GKEY = MetafieldIdFactory.valueOf("wiTranGkey");
    /** The wiTvGkey field. */
    public static final MetafieldId WI_TV_GKEY = MetafieldIdFactory.valueOf("wiTvGkey");
    /** The wiTwinIntendedCarry field. */
    public static final MetafieldId WI_TWIN_INTENDED_CARRY = MetafieldIdFactory.valueOf("wiTwinIntendedCarry");
    /** The wiTwinIntendedFetch field. */
    public static final MetafieldId WI_TWIN_INTENDED_FETCH = MetafieldIdFactory.valueOf("wiTwinIntendedFetch");
    /** The wiTwinIntendedPut field. */
    public static final MetafieldId WI_TWIN_INTENDED_PUT = MetafieldIdFactory.valueOf("wiTwinIntendedPut");
    /** The wiTwinWith field. */
    public static final MetafieldId WI_TWIN_WITH = MetafieldIdFactory.valueOf("wiTwinWith");
    /** The wiUyv field. */
    public static final MetafieldId WI_UYV = MetafieldIdFactory.valueOf("wiUyv");
    /** The wiWorkQueue field. */
    public static final MetafieldId WI_WORK_QUEUE = MetafieldIdFactory.valueOf("wiWorkQueue");
    /** The wiWqPkey field. */
    public static final MetafieldId WI_WQ_PKEY = MetafieldIdFactory.valueOf("wiWqPkey");
    /** The wiXpsObjectVersion field. */
    public static final MetafieldId WI_XPS_OBJECT_VERSION = MetafieldIdFactory.valueOf("wiXpsObjectVersion");
    /** The wiYardShiftTargetWi field. */
    public static final MetafieldId WI_YARD_SHIFT_TARGET_WI = MetafieldIdFactory.valueOf("wiYardShiftTargetWi");
    /** The wqhasWisSentToTLS field. */
    public static final MetafieldId WQHAS_WIS_SENT_TO_T_L_S = MetafieldIdFactory.valueOf("wqhasWisSentToTLS");
    /** The wqFirstRelatedShift field. */
    public static final MetafieldId WQ_FIRST_RELATED_SHIFT = MetafieldIdFactory.valueOf("wqFirstRelatedShift");
    /** The wqGkey field. */
    public static final MetafieldId WQ_GKEY = MetafieldIdFactory.valueOf("wqGkey");
    /** The wqIsBlue field. */
    public static final MetafieldId WQ_IS_BLUE = MetafieldIdFactory.valueOf("wqIsBlue");
    /** The wqLastActivationChange field. */
    public static final MetafieldId WQ_LAST_ACTIVATION_CHANGE = MetafieldIdFactory.valueOf("wqLastActivationChange");
    /** The wqName field. */
    public static final MetafieldId WQ_NAME = MetafieldIdFactory.valueOf("wqName");
    /** The wqOrder field. */
    public static final MetafieldId WQ_ORDER = MetafieldIdFactory.valueOf("wqOrder");
    /** The wqPermanent field. */
    public static final MetafieldId WQ_PERMANENT = MetafieldIdFactory.valueOf("wqPermanent");
    /** The wqPosLocId field. */
    public static final MetafieldId WQ_POS_LOC_ID = MetafieldIdFactory.valueOf("wqPosLocId");
    /** The wqPosLocType field. */
    public static final MetafieldId WQ_POS_LOC_TYPE = MetafieldIdFactory.valueOf("wqPosLocType");
    /** The wqPow field. */
    public static final MetafieldId WQ_POW = MetafieldIdFactory.valueOf("wqPow");
    /** The wqType field. */
    public static final MetafieldId WQ_TYPE = MetafieldIdFactory.valueOf("wqType");
    /** The wqYard field. */
    public static final MetafieldId WQ_YARD = MetafieldIdFactory.valueOf("wqYard");

    private MovesField() {
    }
}
