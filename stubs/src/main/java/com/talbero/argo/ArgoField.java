package com.talbero.argo;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its core entities: only the ids this module uses. */
public final class ArgoField {

    /** The chezoneCheId field. */
    public static final MetafieldId CHEZONE_CHE_ID = MetafieldIdFactory.valueOf("chezoneCheId");
    /** The chezoneOrdFirstColumn field. */
    public static final MetafieldId CHEZONE_ORD_FIRST_COLUMN = MetafieldIdFactory.valueOf("chezoneOrdFirstColumn");
    /** The chezoneOrdFirstRow field. */
    public static final MetafieldId CHEZONE_ORD_FIRST_ROW = MetafieldIdFactory.valueOf("chezoneOrdFirstRow");
    /** The chezoneOrdLastColumn field. */
    public static final MetafieldId CHEZONE_ORD_LAST_COLUMN = MetafieldIdFactory.valueOf("chezoneOrdLastColumn");
    /** The chezoneOrdLastRow field. */
    public static final MetafieldId CHEZONE_ORD_LAST_ROW = MetafieldIdFactory.valueOf("chezoneOrdLastRow");
    /** The chezonePkey field. */
    public static final MetafieldId CHEZONE_PKEY = MetafieldIdFactory.valueOf("chezonePkey");
    /** The chezoneSelBlock field. */
    public static final MetafieldId CHEZONE_SEL_BLOCK = MetafieldIdFactory.valueOf("chezoneSelBlock");
    /** The chezoneYard field. */
    public static final MetafieldId CHEZONE_YARD = MetafieldIdFactory.valueOf("chezoneYard");
    /** The cheAutoCheBatteryState field. */
    public static final MetafieldId CHE_AUTO_CHE_BATTERY_STATE = MetafieldIdFactory.valueOf("cheAutoCheBatteryState");
    /** The cheAutoCheOperationalStatus field. */
    public static final MetafieldId CHE_AUTO_CHE_OPERATIONAL_STATUS = MetafieldIdFactory.valueOf("cheAutoCheOperationalStatus");
    /** The cheAutoCheRunningHours field. */
    public static final MetafieldId CHE_AUTO_CHE_RUNNING_HOURS = MetafieldIdFactory.valueOf("cheAutoCheRunningHours");
    /** The cheAutoCheTechnicalStatus field. */
    public static final MetafieldId CHE_AUTO_CHE_TECHNICAL_STATUS = MetafieldIdFactory.valueOf("cheAutoCheTechnicalStatus");
    /** The cheAutoCheWorkStatus field. */
    public static final MetafieldId CHE_AUTO_CHE_WORK_STATUS = MetafieldIdFactory.valueOf("cheAutoCheWorkStatus");
    /** The cheEnergyLevel field. */
    public static final MetafieldId CHE_ENERGY_LEVEL = MetafieldIdFactory.valueOf("cheEnergyLevel");
    /** The cheEnergyStateEnum field. */
    public static final MetafieldId CHE_ENERGY_STATE_ENUM = MetafieldIdFactory.valueOf("cheEnergyStateEnum");
    /** The cheGkey field. */
    public static final MetafieldId CHE_GKEY = MetafieldIdFactory.valueOf("cheGkey");
    /** The cheId field. */
    public static final MetafieldId CHE_ID = MetafieldIdFactory.valueOf("cheId");
    /** The cheIsAutomated field. */
    public static final MetafieldId CHE_IS_AUTOMATED = MetafieldIdFactory.valueOf("cheIsAutomated");
    /** The cheIsCharging field. */
    public static final MetafieldId CHE_IS_CHARGING = MetafieldIdFactory.valueOf("cheIsCharging");
    /** The cheJobStepStateEnum field. */
    public static final MetafieldId CHE_JOB_STEP_STATE_ENUM = MetafieldIdFactory.valueOf("cheJobStepStateEnum");
    /** The cheKindEnum field. */
    public static final MetafieldId CHE_KIND_ENUM = MetafieldIdFactory.valueOf("cheKindEnum");
    /** The cheLastJobstepTransition field. */
    public static final MetafieldId CHE_LAST_JOBSTEP_TRANSITION = MetafieldIdFactory.valueOf("cheLastJobstepTransition");
    /** The cheLastKnownLocPos field. */
    public static final MetafieldId CHE_LAST_KNOWN_LOC_POS = MetafieldIdFactory.valueOf("cheLastKnownLocPos");
    /** The cheLastPosition field. */
    public static final MetafieldId CHE_LAST_POSITION = MetafieldIdFactory.valueOf("cheLastPosition");
    /** The cheLastTime field. */
    public static final MetafieldId CHE_LAST_TIME = MetafieldIdFactory.valueOf("cheLastTime");
    /** The cheLiftCapacityInKg field. */
    public static final MetafieldId CHE_LIFT_CAPACITY_IN_KG = MetafieldIdFactory.valueOf("cheLiftCapacityInKg");
    /** The cheLiftOperationalStatus field. */
    public static final MetafieldId CHE_LIFT_OPERATIONAL_STATUS = MetafieldIdFactory.valueOf("cheLiftOperationalStatus");
    /** The cheMaximumWeightInKg field. */
    public static final MetafieldId CHE_MAXIMUM_WEIGHT_IN_KG = MetafieldIdFactory.valueOf("cheMaximumWeightInKg");
    /** The chePointOfWork field. */
    public static final MetafieldId CHE_POINT_OF_WORK = MetafieldIdFactory.valueOf("chePointOfWork");
    /** The chePool field. */
    public static final MetafieldId CHE_POOL = MetafieldIdFactory.valueOf("chePool");
    /** The cheShortName field. */
    public static final MetafieldId CHE_SHORT_NAME = MetafieldIdFactory.valueOf("cheShortName");
    /** The cheStatusEnum field. */
    public static final MetafieldId CHE_STATUS_ENUM = MetafieldIdFactory.valueOf("cheStatusEnum");
    /** The cheSuspendAutoDispatch field. */
    public static final MetafieldId CHE_SUSPEND_AUTO_DISPATCH = MetafieldIdFactory.valueOf("cheSuspendAutoDispatch");
    /** The cheTwinDiffWgtAllowanceInKg field. */
    public static final MetafieldId CHE_TWIN_DIFF_WGT_ALLOWANCE_IN_KG = MetafieldIdFactory.valueOf("cheTwinDiffWgtAllowanceInKg");
    /** The cheTwinLiftCapable field. */
    public static final MetafieldId CHE_TWIN_LIFT_CAPABLE = MetafieldIdFactory.valueOf("cheTwinLiftCapable");
    /** The cheWorkLoad field. */
    public static final MetafieldId CHE_WORK_LOAD = MetafieldIdFactory.valueOf("cheWorkLoad");
    /** The cheWorkLoadPredeck field. */
    public static final MetafieldId CHE_WORK_LOAD_PREDECK = MetafieldIdFactory.valueOf("cheWorkLoadPredeck");
    /** The cheYard field. */
    public static final MetafieldId CHE_YARD = MetafieldIdFactory.valueOf("cheYard");
    /** The cpxOperator field. */
    public static final MetafieldId CPX_OPERATOR = MetafieldIdFactory.valueOf("cpxOperator");
    /** The cvdCv field. */
    public static final MetafieldId CVD_CV = MetafieldIdFactory.valueOf("cvdCv");
    /** The cvdDataSource field. */
    public static final MetafieldId CVD_DATA_SOURCE = MetafieldIdFactory.valueOf("cvdDataSource");
    /** The cvdETA field. */
    public static final MetafieldId CVD_E_T_A = MetafieldIdFactory.valueOf("cvdETA");
    /** The cvdETD field. */
    public static final MetafieldId CVD_E_T_D = MetafieldIdFactory.valueOf("cvdETD");
    /** The cvdGkey field. */
    public static final MetafieldId CVD_GKEY = MetafieldIdFactory.valueOf("cvdGkey");
    /** The cvATA field. */
    public static final MetafieldId CV_A_T_A = MetafieldIdFactory.valueOf("cvATA");
    /** The cvCarrierMode field. */
    public static final MetafieldId CV_CARRIER_MODE = MetafieldIdFactory.valueOf("cvCarrierMode");
    /** The cvComplex field. */
    public static final MetafieldId CV_COMPLEX = MetafieldIdFactory.valueOf("cvComplex");
    /** The cvCvd field. */
    public static final MetafieldId CV_CVD = MetafieldIdFactory.valueOf("cvCvd");
    /** The cvGkey field. */
    public static final MetafieldId CV_GKEY = MetafieldIdFactory.valueOf("cvGkey");
    /** The cvId field. */
    public static final MetafieldId CV_ID = MetafieldIdFactory.valueOf("cvId");
    /** The cvSendCraneWorkListUpdates field. */
    public static final MetafieldId CV_SEND_CRANE_WORK_LIST_UPDATES = MetafieldIdFactory.valueOf("cvSendCraneWorkListUpdates");
    /** The cvVisitNbr field. */
    public static final MetafieldId CV_VISIT_NBR = MetafieldIdFactory.valueOf("cvVisitNbr");
    /** The cvVisitPhase field. */
    public static final MetafieldId CV_VISIT_PHASE = MetafieldIdFactory.valueOf("cvVisitPhase");
    /** The ecalarmChe field. */
    public static final MetafieldId ECALARM_CHE = MetafieldIdFactory.valueOf("ecalarmChe");
    /** The ecalarmCheId field. */
    public static final MetafieldId ECALARM_CHE_ID = MetafieldIdFactory.valueOf("ecalarmCheId");
    /** The ecalarmDescription field. */
    public static final MetafieldId ECALARM_DESCRIPTION = MetafieldIdFactory.valueOf("ecalarmDescription");
    /** The ecalarmResolutionTime field. */
    public static final MetafieldId ECALARM_RESOLUTION_TIME = MetafieldIdFactory.valueOf("ecalarmResolutionTime");
    /** The ecalarmResolvedBy field. */
    public static final MetafieldId ECALARM_RESOLVED_BY = MetafieldIdFactory.valueOf("ecalarmResolvedBy");
    /** The ecalarmUserName field. */
    public static final MetafieldId ECALARM_USER_NAME = MetafieldIdFactory.valueOf("ecalarmUserName");
    /** The ecalarmYard field. */
    public static final MetafieldId ECALARM_YARD = MetafieldIdFactory.valueOf("ecalarmYard");
    /** The eceventCheId field. */
    public static final MetafieldId ECEVENT_CHE_ID = MetafieldIdFactory.valueOf("eceventCheId");
    /** The eceventCheName field. */
    public static final MetafieldId ECEVENT_CHE_NAME = MetafieldIdFactory.valueOf("eceventCheName");
    /** The eceventGkey field. */
    public static final MetafieldId ECEVENT_GKEY = MetafieldIdFactory.valueOf("eceventGkey");
    /** The eceventLocSlot field. */
    public static final MetafieldId ECEVENT_LOC_SLOT = MetafieldIdFactory.valueOf("eceventLocSlot");
    /** The eceventLocType field. */
    public static final MetafieldId ECEVENT_LOC_TYPE = MetafieldIdFactory.valueOf("eceventLocType");
    /** The eceventMoveKind field. */
    public static final MetafieldId ECEVENT_MOVE_KIND = MetafieldIdFactory.valueOf("eceventMoveKind");
    /** The eceventOperatorName field. */
    public static final MetafieldId ECEVENT_OPERATOR_NAME = MetafieldIdFactory.valueOf("eceventOperatorName");
    /** The eceventPosOperationalPosId field. */
    public static final MetafieldId ECEVENT_POS_OPERATIONAL_POS_ID = MetafieldIdFactory.valueOf("eceventPosOperationalPosId");
    /** The eceventSubType field. */
    public static final MetafieldId ECEVENT_SUB_TYPE = MetafieldIdFactory.valueOf("eceventSubType");
    /** The eceventTimestamp field. */
    public static final MetafieldId ECEVENT_TIMESTAMP = MetafieldIdFactory.valueOf("eceventTimestamp");
    /** The eceventTransactionId field. */
    public static final MetafieldId ECEVENT_TRANSACTION_ID = MetafieldIdFactory.valueOf("eceventTransactionId");
    /** The eceventType field. */
    public static final MetafieldId ECEVENT_TYPE = MetafieldIdFactory.valueOf("eceventType");
    /** The eceventTypeDescription field. */
    public static final MetafieldId ECEVENT_TYPE_DESCRIPTION = MetafieldIdFactory.valueOf("eceventTypeDescription");
    /** The eceventUnitIdName field. */
    public static final MetafieldId ECEVENT_UNIT_ID_NAME = MetafieldIdFactory.valueOf("eceventUnitIdName");
    /** The eceventUnitReference field. */
    public static final MetafieldId ECEVENT_UNIT_REFERENCE = MetafieldIdFactory.valueOf("eceventUnitReference");
    /** The eceventWorkAssignmentErrorDetails field. */
    public static final MetafieldId ECEVENT_WORK_ASSIGNMENT_ERROR_DETAILS = MetafieldIdFactory.valueOf("eceventWorkAssignmentErrorDetails");
    /** The eceventWorkAssignmentGkey field. */
    public static final MetafieldId ECEVENT_WORK_ASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("eceventWorkAssignmentGkey");
    /** The eceventWorkAssignmentId field. */
    public static final MetafieldId ECEVENT_WORK_ASSIGNMENT_ID = MetafieldIdFactory.valueOf("eceventWorkAssignmentId");
    /** The eceventWorkAssignmentMovePurposeEnum field. */
    public static final MetafieldId ECEVENT_WORK_ASSIGNMENT_MOVE_PURPOSE_ENUM = MetafieldIdFactory.valueOf("eceventWorkAssignmentMovePurposeEnum");
    /** The fcyComplex field. */
    public static final MetafieldId FCY_COMPLEX = MetafieldIdFactory.valueOf("fcyComplex");
    /** The jsonresType field. */
    public static final MetafieldId JSONRES_TYPE = MetafieldIdFactory.valueOf("jsonresType");
    /** The jspEndTime field. */
    public static final MetafieldId JSP_END_TIME = MetafieldIdFactory.valueOf("jspEndTime");
    /** The jspGkey field. */
    public static final MetafieldId JSP_GKEY = MetafieldIdFactory.valueOf("jspGkey");
    /** The jspJobExecutionOrder field. */
    public static final MetafieldId JSP_JOB_EXECUTION_ORDER = MetafieldIdFactory.valueOf("jspJobExecutionOrder");
    /** The jspJobStepState field. */
    public static final MetafieldId JSP_JOB_STEP_STATE = MetafieldIdFactory.valueOf("jspJobStepState");
    /** The jspRelatedProjection field. */
    public static final MetafieldId JSP_RELATED_PROJECTION = MetafieldIdFactory.valueOf("jspRelatedProjection");
    /** The jspRelationType field. */
    public static final MetafieldId JSP_RELATION_TYPE = MetafieldIdFactory.valueOf("jspRelationType");
    /** The jspStartTime field. */
    public static final MetafieldId JSP_START_TIME = MetafieldIdFactory.valueOf("jspStartTime");
    /** The jspWorkAssignment field. */
    public static final MetafieldId JSP_WORK_ASSIGNMENT = MetafieldIdFactory.valueOf("jspWorkAssignment");
    /** The lockLockType field. */
    public static final MetafieldId LOCK_LOCK_TYPE = MetafieldIdFactory.valueOf("lockLockType");
    /** The lockQualifier field. */
    public static final MetafieldId LOCK_QUALIFIER = MetafieldIdFactory.valueOf("lockQualifier");
    /** The lockUniqueByScopeGkey field. */
    public static final MetafieldId LOCK_UNIQUE_BY_SCOPE_GKEY = MetafieldIdFactory.valueOf("lockUniqueByScopeGkey");
    /** The movekindallowedBin field. */
    public static final MetafieldId MOVEKINDALLOWED_BIN = MetafieldIdFactory.valueOf("movekindallowedBin");
    /** The movekindallowedMoveKinds field. */
    public static final MetafieldId MOVEKINDALLOWED_MOVE_KINDS = MetafieldIdFactory.valueOf("movekindallowedMoveKinds");
    /** The movekindallowedYard field. */
    public static final MetafieldId MOVEKINDALLOWED_YARD = MetafieldIdFactory.valueOf("movekindallowedYard");
    /** The pointofworkCheId field. */
    public static final MetafieldId POINTOFWORK_CHE_ID = MetafieldIdFactory.valueOf("pointofworkCheId");
    /** The pointofworkDispatchModeEnum field. */
    public static final MetafieldId POINTOFWORK_DISPATCH_MODE_ENUM = MetafieldIdFactory.valueOf("pointofworkDispatchModeEnum");
    /** The pointofworkGkey field. */
    public static final MetafieldId POINTOFWORK_GKEY = MetafieldIdFactory.valueOf("pointofworkGkey");
    /** The pointofworkIsRailPow field. */
    public static final MetafieldId POINTOFWORK_IS_RAIL_POW = MetafieldIdFactory.valueOf("pointofworkIsRailPow");
    /** The pointofworkLifeCycleState field. */
    public static final MetafieldId POINTOFWORK_LIFE_CYCLE_STATE = MetafieldIdFactory.valueOf("pointofworkLifeCycleState");
    /** The pointofworkMaximumPms field. */
    public static final MetafieldId POINTOFWORK_MAXIMUM_PMS = MetafieldIdFactory.valueOf("pointofworkMaximumPms");
    /** The pointofworkName field. */
    public static final MetafieldId POINTOFWORK_NAME = MetafieldIdFactory.valueOf("pointofworkName");
    /** The pointofworkOwnerPool field. */
    public static final MetafieldId POINTOFWORK_OWNER_POOL = MetafieldIdFactory.valueOf("pointofworkOwnerPool");
    /** The pointofworkPkey field. */
    public static final MetafieldId POINTOFWORK_PKEY = MetafieldIdFactory.valueOf("pointofworkPkey");
    /** The pointofworkPushRate field. */
    public static final MetafieldId POINTOFWORK_PUSH_RATE = MetafieldIdFactory.valueOf("pointofworkPushRate");
    /** The pointofworkQclaneOffsetMm field. */
    public static final MetafieldId POINTOFWORK_QCLANE_OFFSET_MM = MetafieldIdFactory.valueOf("pointofworkQclaneOffsetMm");
    /** The pointofworkYard field. */
    public static final MetafieldId POINTOFWORK_YARD = MetafieldIdFactory.valueOf("pointofworkYard");
    /** The poolName field. */
    public static final MetafieldId POOL_NAME = MetafieldIdFactory.valueOf("poolName");
    /** The poolYard field. */
    public static final MetafieldId POOL_YARD = MetafieldIdFactory.valueOf("poolYard");
    /** The posLocGkey field. */
    public static final MetafieldId POS_LOC_GKEY = MetafieldIdFactory.valueOf("posLocGkey");
    /** The posLocId field. */
    public static final MetafieldId POS_LOC_ID = MetafieldIdFactory.valueOf("posLocId");
    /** The posLocType field. */
    public static final MetafieldId POS_LOC_TYPE = MetafieldIdFactory.valueOf("posLocType");
    /** The posOrientation field. */
    public static final MetafieldId POS_ORIENTATION = MetafieldIdFactory.valueOf("posOrientation");
    /** The posSlot field. */
    public static final MetafieldId POS_SLOT = MetafieldIdFactory.valueOf("posSlot");
    /** The quayFacility field. */
    public static final MetafieldId QUAY_FACILITY = MetafieldIdFactory.valueOf("quayFacility");
    /** The stackstatusBin field. */
    public static final MetafieldId STACKSTATUS_BIN = MetafieldIdFactory.valueOf("stackstatusBin");
    /** The stackstatusBinName field. */
    public static final MetafieldId STACKSTATUS_BIN_NAME = MetafieldIdFactory.valueOf("stackstatusBinName");
    /** The stackstatusGkey field. */
    public static final MetafieldId STACKSTATUS_GKEY = MetafieldIdFactory.valueOf("stackstatusGkey");
    /** The stackstatusStatusChars field. */
    public static final MetafieldId STACKSTATUS_STATUS_CHARS = MetafieldIdFactory.valueOf("stackstatusStatusChars");
    /** The stackstatusYard field. */
    public static final MetafieldId STACKSTATUS_YARD = MetafieldIdFactory.valueOf("stackstatusYard");
    /** The workassignmentChe field. */
    public static final MetafieldId WORKASSIGNMENT_CHE = MetafieldIdFactory.valueOf("workassignmentChe");
    /** The workassignmentChePkey field. */
    public static final MetafieldId WORKASSIGNMENT_CHE_PKEY = MetafieldIdFactory.valueOf("workassignmentChePkey");
    /** The workassignmentCreated field. */
    public static final MetafieldId WORKASSIGNMENT_CREATED = MetafieldIdFactory.valueOf("workassignmentCreated");
    /** The workassignmentDispatchTypeEnum field. */
    public static final MetafieldId WORKASSIGNMENT_DISPATCH_TYPE_ENUM = MetafieldIdFactory.valueOf("workassignmentDispatchTypeEnum");
    /** The workassignmentErrorDetails field. */
    public static final MetafieldId WORKASSIGNMENT_ERROR_DETAILS = MetafieldIdFactory.valueOf("workassignmentErrorDetails");
    /** The workassignmentGkey field. */
    public static final MetafieldId WORKASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("workassignmentGkey");
    /** The workassignmentIdentifier field. */
    public static final MetafieldId WORKASSIGNMENT_IDENTIFIER = MetafieldIdFactory.valueOf("workassignmentIdentifier");
    /** The workassignmentJobType field. */
    public static final MetafieldId WORKASSIGNMENT_JOB_TYPE = MetafieldIdFactory.valueOf("workassignmentJobType");
    /** The workassignmentLastStatusUpdate field. */
    public static final MetafieldId WORKASSIGNMENT_LAST_STATUS_UPDATE = MetafieldIdFactory.valueOf("workassignmentLastStatusUpdate");
    /** The workassignmentMovePurposeEnum field. */
    public static final MetafieldId WORKASSIGNMENT_MOVE_PURPOSE_ENUM = MetafieldIdFactory.valueOf("workassignmentMovePurposeEnum");
    /** The workassignmentRawStatus field. */
    public static final MetafieldId WORKASSIGNMENT_RAW_STATUS = MetafieldIdFactory.valueOf("workassignmentRawStatus");
    /** The workassignmentStatus field. */
    public static final MetafieldId WORKASSIGNMENT_STATUS = MetafieldIdFactory.valueOf("workassignmentStatus");
    /** The workassignmentStatusEnum field. */
    public static final MetafieldId WORKASSIGNMENT_STATUS_ENUM = MetafieldIdFactory.valueOf("workassignmentStatusEnum");
    /** The workassignmentYard field. */
    public static final MetafieldId WORKASSIGNMENT_YARD = MetafieldIdFactory.valueOf("workassignmentYard");
    /** The workshiftOwnerPow field. */
    public static final MetafieldId WORKSHIFT_OWNER_POW = MetafieldIdFactory.valueOf("workshiftOwnerPow");
    /** The workshiftProduction field. */
    public static final MetafieldId WORKSHIFT_PRODUCTION = MetafieldIdFactory.valueOf("workshiftProduction");
    /** The workshiftShiftName field. */
    public static final MetafieldId WORKSHIFT_SHIFT_NAME = MetafieldIdFactory.valueOf("workshiftShiftName");
    /** The workshiftStartTime field. */
    public static final MetafieldId WORKSHIFT_START_TIME = MetafieldIdFactory.valueOf("workshiftStartTime");
    /** The workshiftYard field. */
    public static final MetafieldId WORKSHIFT_YARD = MetafieldIdFactory.valueOf("workshiftYard");
    /** The xpeCheLifeCycleState field. */
    public static final MetafieldId XPE_CHE_LIFE_CYCLE_STATE = MetafieldIdFactory.valueOf("xpeCheLifeCycleState");
    /** The yrdFacility field. */
    public static final MetafieldId YRD_FACILITY = MetafieldIdFactory.valueOf("yrdFacility");
    /** The yrdGkey field. */
    public static final MetafieldId YRD_GKEY = MetafieldIdFactory.valueOf("yrdGkey");
    /** The yrdId field. */
    public static final MetafieldId YRD_ID = MetafieldIdFactory.valueOf("yrdId");
    /** The yrdSparcsSettings field. */
    public static final MetafieldId YRD_SPARCS_SETTINGS = MetafieldIdFactory.valueOf("yrdSparcsSettings");

    private ArgoField() {
    }
}
