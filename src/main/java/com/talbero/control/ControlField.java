/*
 * Creates one MetafieldId constant for each persistent entity field by passing a fixed string to
 * MetafieldIdFactory.valueOf, and callers use the constant in place of the raw string. All ids are
 * built in static initialization, the first time the class is used, and stay fixed after that. The
 * constants are sorted alphabetically by constant name, so fields that share a prefix (ascmove,
 * ci, csw, rtgmove and so on) sit together. Editing a quoted string changes the id that every
 * caller gets. Renaming a constant only breaks callers at compile time, so a new field needs both
 * a matching string and a constant placed in sorted order.
 */
package com.talbero.control;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Metafield ids of the persistent fields of this module's entities. Each id is the bean property name
 * of the field in the entity that holds it.
 */
public final class ControlField {

    /** The ascmoveBlockGkey field. */
    public static final MetafieldId ASCMOVE_BLOCK_GKEY = MetafieldIdFactory.valueOf("ascmoveBlockGkey");
    /** The ascmoveBlockName field. */
    public static final MetafieldId ASCMOVE_BLOCK_NAME = MetafieldIdFactory.valueOf("ascmoveBlockName");
    /** The ascmoveContainerId field. */
    public static final MetafieldId ASCMOVE_CONTAINER_ID = MetafieldIdFactory.valueOf("ascmoveContainerId");
    /** The ascmoveCraneGkey field. */
    public static final MetafieldId ASCMOVE_CRANE_GKEY = MetafieldIdFactory.valueOf("ascmoveCraneGkey");
    /** The ascmoveCraneShortName field. */
    public static final MetafieldId ASCMOVE_CRANE_SHORT_NAME = MetafieldIdFactory.valueOf("ascmoveCraneShortName");
    /** The ascmoveDestTier field. */
    public static final MetafieldId ASCMOVE_DEST_TIER = MetafieldIdFactory.valueOf("ascmoveDestTier");
    /** The ascmoveDestYardStackGkey field. */
    public static final MetafieldId ASCMOVE_DEST_YARD_STACK_GKEY = MetafieldIdFactory.valueOf("ascmoveDestYardStackGkey");
    /** The ascmoveEndTime field. */
    public static final MetafieldId ASCMOVE_END_TIME = MetafieldIdFactory.valueOf("ascmoveEndTime");
    /** The ascmoveGkey field. */
    public static final MetafieldId ASCMOVE_GKEY = MetafieldIdFactory.valueOf("ascmoveGkey");
    /** The ascmoveInterchangeTime field. */
    public static final MetafieldId ASCMOVE_INTERCHANGE_TIME = MetafieldIdFactory.valueOf("ascmoveInterchangeTime");
    /** The ascmoveIsInitiated field. */
    public static final MetafieldId ASCMOVE_IS_INITIATED = MetafieldIdFactory.valueOf("ascmoveIsInitiated");
    /** The ascmoveMoveType field. */
    public static final MetafieldId ASCMOVE_MOVE_TYPE = MetafieldIdFactory.valueOf("ascmoveMoveType");
    /** The ascmoveOriginTier field. */
    public static final MetafieldId ASCMOVE_ORIGIN_TIER = MetafieldIdFactory.valueOf("ascmoveOriginTier");
    /** The ascmoveOriginYardStackGkey field. */
    public static final MetafieldId ASCMOVE_ORIGIN_YARD_STACK_GKEY = MetafieldIdFactory.valueOf("ascmoveOriginYardStackGkey");
    /** The ascmovePromoted field. */
    public static final MetafieldId ASCMOVE_PROMOTED = MetafieldIdFactory.valueOf("ascmovePromoted");
    /** The ascmovePurpose field. */
    public static final MetafieldId ASCMOVE_PURPOSE = MetafieldIdFactory.valueOf("ascmovePurpose");
    /** The ascmoveSequenceIndex field. */
    public static final MetafieldId ASCMOVE_SEQUENCE_INDEX = MetafieldIdFactory.valueOf("ascmoveSequenceIndex");
    /** The ascmoveStartTime field. */
    public static final MetafieldId ASCMOVE_START_TIME = MetafieldIdFactory.valueOf("ascmoveStartTime");
    /** The ascmoveTimeHorizon field. */
    public static final MetafieldId ASCMOVE_TIME_HORIZON = MetafieldIdFactory.valueOf("ascmoveTimeHorizon");
    /** The ascmoveTransferType field. */
    public static final MetafieldId ASCMOVE_TRANSFER_TYPE = MetafieldIdFactory.valueOf("ascmoveTransferType");
    /** The ascmoveTwinLiftUfvGkey field. */
    public static final MetafieldId ASCMOVE_TWIN_LIFT_UFV_GKEY = MetafieldIdFactory.valueOf("ascmoveTwinLiftUfvGkey");
    /** The ascmoveTwinLiftWiGkey field. */
    public static final MetafieldId ASCMOVE_TWIN_LIFT_WI_GKEY = MetafieldIdFactory.valueOf("ascmoveTwinLiftWiGkey");
    /** The ascmoveUfvGkey field. */
    public static final MetafieldId ASCMOVE_UFV_GKEY = MetafieldIdFactory.valueOf("ascmoveUfvGkey");
    /** The ascmoveWorkAssignmentGkey field. */
    public static final MetafieldId ASCMOVE_WORK_ASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("ascmoveWorkAssignmentGkey");
    /** The ascmoveWorkInstructionGkey field. */
    public static final MetafieldId ASCMOVE_WORK_INSTRUCTION_GKEY = MetafieldIdFactory.valueOf("ascmoveWorkInstructionGkey");
    /** The ascmoveYard field. */
    public static final MetafieldId ASCMOVE_YARD = MetafieldIdFactory.valueOf("ascmoveYard");
    /** The ascstepEndTime field. */
    public static final MetafieldId ASCSTEP_END_TIME = MetafieldIdFactory.valueOf("ascstepEndTime");
    /** The ascstepMove field. */
    public static final MetafieldId ASCSTEP_MOVE = MetafieldIdFactory.valueOf("ascstepMove");
    /** The ascstepStartTime field. */
    public static final MetafieldId ASCSTEP_START_TIME = MetafieldIdFactory.valueOf("ascstepStartTime");
    /** The ascstepState field. */
    public static final MetafieldId ASCSTEP_STATE = MetafieldIdFactory.valueOf("ascstepState");
    /** The bclBin field. */
    public static final MetafieldId BCL_BIN = MetafieldIdFactory.valueOf("bclBin");
    /** The bclYard field. */
    public static final MetafieldId BCL_YARD = MetafieldIdFactory.valueOf("bclYard");
    /** The ciGkey field. */
    public static final MetafieldId CI_GKEY = MetafieldIdFactory.valueOf("ciGkey");
    /** The ciPresumedWiGkey field. */
    public static final MetafieldId CI_PRESUMED_WI_GKEY = MetafieldIdFactory.valueOf("ciPresumedWiGkey");
    /** The ciQcWorkAssignmentGkey field. */
    public static final MetafieldId CI_QC_WORK_ASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("ciQcWorkAssignmentGkey");
    /** The ciSlotBin field. */
    public static final MetafieldId CI_SLOT_BIN = MetafieldIdFactory.valueOf("ciSlotBin");
    /** The ciSlotIsTandemWithNext field. */
    public static final MetafieldId CI_SLOT_IS_TANDEM_WITH_NEXT = MetafieldIdFactory.valueOf("ciSlotIsTandemWithNext");
    /** The ciSlotIsTandemWithPrevious field. */
    public static final MetafieldId CI_SLOT_IS_TANDEM_WITH_PREVIOUS = MetafieldIdFactory.valueOf("ciSlotIsTandemWithPrevious");
    /** The ciSlotLocGkey field. */
    public static final MetafieldId CI_SLOT_LOC_GKEY = MetafieldIdFactory.valueOf("ciSlotLocGkey");
    /** The ciSlotLocId field. */
    public static final MetafieldId CI_SLOT_LOC_ID = MetafieldIdFactory.valueOf("ciSlotLocId");
    /** The ciSlotName field. */
    public static final MetafieldId CI_SLOT_NAME = MetafieldIdFactory.valueOf("ciSlotName");
    /** The ciSlotSequence field. */
    public static final MetafieldId CI_SLOT_SEQUENCE = MetafieldIdFactory.valueOf("ciSlotSequence");
    /** The ciSlotTwinWith field. */
    public static final MetafieldId CI_SLOT_TWIN_WITH = MetafieldIdFactory.valueOf("ciSlotTwinWith");
    /** The ciStatus field. */
    public static final MetafieldId CI_STATUS = MetafieldIdFactory.valueOf("ciStatus");
    /** The ciSuspendState field. */
    public static final MetafieldId CI_SUSPEND_STATE = MetafieldIdFactory.valueOf("ciSuspendState");
    /** The ciWorkQueue field. */
    public static final MetafieldId CI_WORK_QUEUE = MetafieldIdFactory.valueOf("ciWorkQueue");
    /** The cswFromChe field. */
    public static final MetafieldId CSW_FROM_CHE = MetafieldIdFactory.valueOf("cswFromChe");
    /** The cswFromCheNewWa field. */
    public static final MetafieldId CSW_FROM_CHE_NEW_WA = MetafieldIdFactory.valueOf("cswFromCheNewWa");
    /** The cswFromCheOldWa field. */
    public static final MetafieldId CSW_FROM_CHE_OLD_WA = MetafieldIdFactory.valueOf("cswFromCheOldWa");
    /** The cswGkey field. */
    public static final MetafieldId CSW_GKEY = MetafieldIdFactory.valueOf("cswGkey");
    /** The cswNote field. */
    public static final MetafieldId CSW_NOTE = MetafieldIdFactory.valueOf("cswNote");
    /** The cswRelatedChe field. */
    public static final MetafieldId CSW_RELATED_CHE = MetafieldIdFactory.valueOf("cswRelatedChe");
    /** The cswRelatedCheNewWa field. */
    public static final MetafieldId CSW_RELATED_CHE_NEW_WA = MetafieldIdFactory.valueOf("cswRelatedCheNewWa");
    /** The cswRelatedWiGkey field. */
    public static final MetafieldId CSW_RELATED_WI_GKEY = MetafieldIdFactory.valueOf("cswRelatedWiGkey");
    /** The cswStatus field. */
    public static final MetafieldId CSW_STATUS = MetafieldIdFactory.valueOf("cswStatus");
    /** The cswToChe field. */
    public static final MetafieldId CSW_TO_CHE = MetafieldIdFactory.valueOf("cswToChe");
    /** The cswToCheNewWa field. */
    public static final MetafieldId CSW_TO_CHE_NEW_WA = MetafieldIdFactory.valueOf("cswToCheNewWa");
    /** The cswToCheOldWa field. */
    public static final MetafieldId CSW_TO_CHE_OLD_WA = MetafieldIdFactory.valueOf("cswToCheOldWa");
    /** The cthsActualTime field. */
    public static final MetafieldId CTHS_ACTUAL_TIME = MetafieldIdFactory.valueOf("cthsActualTime");
    /** The cthsEcEventGkey field. */
    public static final MetafieldId CTHS_EC_EVENT_GKEY = MetafieldIdFactory.valueOf("cthsEcEventGkey");
    /** The cthsProjectedTime field. */
    public static final MetafieldId CTHS_PROJECTED_TIME = MetafieldIdFactory.valueOf("cthsProjectedTime");
    /** The cthsTripHistory field. */
    public static final MetafieldId CTHS_TRIP_HISTORY = MetafieldIdFactory.valueOf("cthsTripHistory");
    /** The cthsType field. */
    public static final MetafieldId CTHS_TYPE = MetafieldIdFactory.valueOf("cthsType");
    /** The cthCreatedTime field. */
    public static final MetafieldId CTH_CREATED_TIME = MetafieldIdFactory.valueOf("cthCreatedTime");
    /** The cthFromPosition field. */
    public static final MetafieldId CTH_FROM_POSITION = MetafieldIdFactory.valueOf("cthFromPosition");
    /** The cthThroughPosition field. */
    public static final MetafieldId CTH_THROUGH_POSITION = MetafieldIdFactory.valueOf("cthThroughPosition");
    /** The cthToPosition field. */
    public static final MetafieldId CTH_TO_POSITION = MetafieldIdFactory.valueOf("cthToPosition");
    /** The cthWorkAssignmentGkey field. */
    public static final MetafieldId CTH_WORK_ASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("cthWorkAssignmentGkey");
    /** The diChanged field. */
    public static final MetafieldId DI_CHANGED = MetafieldIdFactory.valueOf("diChanged");
    /** The diCreated field. */
    public static final MetafieldId DI_CREATED = MetafieldIdFactory.valueOf("diCreated");
    /** The diGkey field. */
    public static final MetafieldId DI_GKEY = MetafieldIdFactory.valueOf("diGkey");
    /** The diRelatedWorkInstructionGkey field. */
    public static final MetafieldId DI_RELATED_WORK_INSTRUCTION_GKEY = MetafieldIdFactory.valueOf("diRelatedWorkInstructionGkey");
    /** The diStatus field. */
    public static final MetafieldId DI_STATUS = MetafieldIdFactory.valueOf("diStatus");
    /** The diType field. */
    public static final MetafieldId DI_TYPE = MetafieldIdFactory.valueOf("diType");
    /** The diWorkAssignment field. */
    public static final MetafieldId DI_WORK_ASSIGNMENT = MetafieldIdFactory.valueOf("diWorkAssignment");
    /** The diWorkQueueGkey field. */
    public static final MetafieldId DI_WORK_QUEUE_GKEY = MetafieldIdFactory.valueOf("diWorkQueueGkey");
    /** The esqChanged field. */
    public static final MetafieldId ESQ_CHANGED = MetafieldIdFactory.valueOf("esqChanged");
    /** The esqChanger field. */
    public static final MetafieldId ESQ_CHANGER = MetafieldIdFactory.valueOf("esqChanger");
    /** The esqCreated field. */
    public static final MetafieldId ESQ_CREATED = MetafieldIdFactory.valueOf("esqCreated");
    /** The esqCreator field. */
    public static final MetafieldId ESQ_CREATOR = MetafieldIdFactory.valueOf("esqCreator");
    /** The esqFacility field. */
    public static final MetafieldId ESQ_FACILITY = MetafieldIdFactory.valueOf("esqFacility");
    /** The esqGkey field. */
    public static final MetafieldId ESQ_GKEY = MetafieldIdFactory.valueOf("esqGkey");
    /** The esqQueryName field. */
    public static final MetafieldId ESQ_QUERY_NAME = MetafieldIdFactory.valueOf("esqQueryName");
    /** The itvmoveCheGkey field. */
    public static final MetafieldId ITVMOVE_CHE_GKEY = MetafieldIdFactory.valueOf("itvmoveCheGkey");
    /** The itvmoveChePoolGkey field. */
    public static final MetafieldId ITVMOVE_CHE_POOL_GKEY = MetafieldIdFactory.valueOf("itvmoveChePoolGkey");
    /** The itvmoveCreated field. */
    public static final MetafieldId ITVMOVE_CREATED = MetafieldIdFactory.valueOf("itvmoveCreated");
    /** The itvmoveDispatchOrder field. */
    public static final MetafieldId ITVMOVE_DISPATCH_ORDER = MetafieldIdFactory.valueOf("itvmoveDispatchOrder");
    /** The itvmoveSnapshotTime field. */
    public static final MetafieldId ITVMOVE_SNAPSHOT_TIME = MetafieldIdFactory.valueOf("itvmoveSnapshotTime");
    /** The itvmoveStartTime field. */
    public static final MetafieldId ITVMOVE_START_TIME = MetafieldIdFactory.valueOf("itvmoveStartTime");
    /** The itvmoveStatus field. */
    public static final MetafieldId ITVMOVE_STATUS = MetafieldIdFactory.valueOf("itvmoveStatus");
    /** The itvmoveWiGkey field. */
    public static final MetafieldId ITVMOVE_WI_GKEY = MetafieldIdFactory.valueOf("itvmoveWiGkey");
    /** The jscFilterPredicate field. */
    public static final MetafieldId JSC_FILTER_PREDICATE = MetafieldIdFactory.valueOf("jscFilterPredicate");
    /** The jscId field. */
    public static final MetafieldId JSC_ID = MetafieldIdFactory.valueOf("jscId");
    /** The jscJobStepProvider field. */
    public static final MetafieldId JSC_JOB_STEP_PROVIDER = MetafieldIdFactory.valueOf("jscJobStepProvider");
    /** The jscJobType field. */
    public static final MetafieldId JSC_JOB_TYPE = MetafieldIdFactory.valueOf("jscJobType");
    /** The jscScopeGkey field. */
    public static final MetafieldId JSC_SCOPE_GKEY = MetafieldIdFactory.valueOf("jscScopeGkey");
    /** The jscScopeLevel field. */
    public static final MetafieldId JSC_SCOPE_LEVEL = MetafieldIdFactory.valueOf("jscScopeLevel");
    /** The jscSystemProvided field. */
    public static final MetafieldId JSC_SYSTEM_PROVIDED = MetafieldIdFactory.valueOf("jscSystemProvided");
    /** The lcpChe field. */
    public static final MetafieldId LCP_CHE = MetafieldIdFactory.valueOf("lcpChe");
    /** The lcpCreated field. */
    public static final MetafieldId LCP_CREATED = MetafieldIdFactory.valueOf("lcpCreated");
    /** The lcpDestinationBlock field. */
    public static final MetafieldId LCP_DESTINATION_BLOCK = MetafieldIdFactory.valueOf("lcpDestinationBlock");
    /** The lcpOriginLane field. */
    public static final MetafieldId LCP_ORIGIN_LANE = MetafieldIdFactory.valueOf("lcpOriginLane");
    /** The lcpStatus field. */
    public static final MetafieldId LCP_STATUS = MetafieldIdFactory.valueOf("lcpStatus");
    /** The lcpTimeFrame field. */
    public static final MetafieldId LCP_TIME_FRAME = MetafieldIdFactory.valueOf("lcpTimeFrame");
    /** The posName field. */
    public static final MetafieldId POS_NAME = MetafieldIdFactory.valueOf("posName");
    /** The posSlot field. */
    public static final MetafieldId POS_SLOT = MetafieldIdFactory.valueOf("posSlot");
    /** The posSlotOnCarriage field. */
    public static final MetafieldId POS_SLOT_ON_CARRIAGE = MetafieldIdFactory.valueOf("posSlotOnCarriage");
    /** The qcmoveEstStartTime field. */
    public static final MetafieldId QCMOVE_EST_START_TIME = MetafieldIdFactory.valueOf("qcmoveEstStartTime");
    /** The qcmoveJobStepStateEnum field. */
    public static final MetafieldId QCMOVE_JOB_STEP_STATE_ENUM = MetafieldIdFactory.valueOf("qcmoveJobStepStateEnum");
    /** The qcmovePlannedCtrId field. */
    public static final MetafieldId QCMOVE_PLANNED_CTR_ID = MetafieldIdFactory.valueOf("qcmovePlannedCtrId");
    /** The qcmoveQcGkey field. */
    public static final MetafieldId QCMOVE_QC_GKEY = MetafieldIdFactory.valueOf("qcmoveQcGkey");
    /** The qcmoveQcWorkAssignmentGkey field. */
    public static final MetafieldId QCMOVE_QC_WORK_ASSIGNMENT_GKEY = MetafieldIdFactory.valueOf("qcmoveQcWorkAssignmentGkey");
    /** The qcmoveWorkInstructionGkey field. */
    public static final MetafieldId QCMOVE_WORK_INSTRUCTION_GKEY = MetafieldIdFactory.valueOf("qcmoveWorkInstructionGkey");
    /** The qcmoveWorkQueueGkey field. */
    public static final MetafieldId QCMOVE_WORK_QUEUE_GKEY = MetafieldIdFactory.valueOf("qcmoveWorkQueueGkey");
    /** The rtgmoveCheGkey field. */
    public static final MetafieldId RTGMOVE_CHE_GKEY = MetafieldIdFactory.valueOf("rtgmoveCheGkey");
    /** The rtgmoveDestTier field. */
    public static final MetafieldId RTGMOVE_DEST_TIER = MetafieldIdFactory.valueOf("rtgmoveDestTier");
    /** The rtgmoveGkey field. */
    public static final MetafieldId RTGMOVE_GKEY = MetafieldIdFactory.valueOf("rtgmoveGkey");
    /** The rtgmoveLaneName field. */
    public static final MetafieldId RTGMOVE_LANE_NAME = MetafieldIdFactory.valueOf("rtgmoveLaneName");
    /** The rtgmoveProblemSolutionGkey field. */
    public static final MetafieldId RTGMOVE_PROBLEM_SOLUTION_GKEY = MetafieldIdFactory.valueOf("rtgmoveProblemSolutionGkey");
    /** The rtgmoveSequenceIndex field. */
    public static final MetafieldId RTGMOVE_SEQUENCE_INDEX = MetafieldIdFactory.valueOf("rtgmoveSequenceIndex");
    /** The rtgmoveTimeSlot field. */
    public static final MetafieldId RTGMOVE_TIME_SLOT = MetafieldIdFactory.valueOf("rtgmoveTimeSlot");
    /** The rtgmoveUfvGkey field. */
    public static final MetafieldId RTGMOVE_UFV_GKEY = MetafieldIdFactory.valueOf("rtgmoveUfvGkey");
    /** The rtgMoveKind field. */
    public static final MetafieldId RTG_MOVE_KIND = MetafieldIdFactory.valueOf("rtgMoveKind");
    /** The tthistoryBeginTime field. */
    public static final MetafieldId TTHISTORY_BEGIN_TIME = MetafieldIdFactory.valueOf("tthistoryBeginTime");
    /** The tthistoryBin field. */
    public static final MetafieldId TTHISTORY_BIN = MetafieldIdFactory.valueOf("tthistoryBin");
    /** The tthistoryChe field. */
    public static final MetafieldId TTHISTORY_CHE = MetafieldIdFactory.valueOf("tthistoryChe");
    /** The tthistoryEndTime field. */
    public static final MetafieldId TTHISTORY_END_TIME = MetafieldIdFactory.valueOf("tthistoryEndTime");
    /** The tthistoryGkey field. */
    public static final MetafieldId TTHISTORY_GKEY = MetafieldIdFactory.valueOf("tthistoryGkey");
    /** The tthistoryType field. */
    public static final MetafieldId TTHISTORY_TYPE = MetafieldIdFactory.valueOf("tthistoryType");

    /**
     * This private, empty constructor stops code outside the class from creating an instance, and
     * together with the final modifier it rules out subclasses. Every member is a static constant,
     * so an instance would add nothing.
     */
    private ControlField() {
    }
}
