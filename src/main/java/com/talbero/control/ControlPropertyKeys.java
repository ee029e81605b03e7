/*
 * Creates one PropertyKey constant for each message of this module by passing a fixed string to
 * PropertyKeyFactory.valueOf, all built once in static initialization. The constants are sorted
 * alphabetically by name, and the string given to valueOf repeats each name character for
 * character, including double underscores and the spelling exactly as written. Changing only a
 * quoted string changes the key that callers receive while leaving the constant name alone.
 * Changing only a constant name breaks callers at compile time but keeps the key. A new message
 * therefore needs a constant whose string matches its name, placed in sorted order.
 */
package com.talbero.control;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/**
 * Message keys of this module. Each key is its constant's name; the texts live in the resource bundles.
 */
public final class ControlPropertyKeys {

    /** The ABORTED_FAILURE_TO_LIFT_ON_RACK message key. */
    public static final PropertyKey ABORTED_FAILURE_TO_LIFT_ON_RACK = PropertyKeyFactory.valueOf("ABORTED_FAILURE_TO_LIFT_ON_RACK");
    /** The ABORT_CHE_SWAP message key. */
    public static final PropertyKey ABORT_CHE_SWAP = PropertyKeyFactory.valueOf("ABORT_CHE_SWAP");
    /** The ACKNOWLEDGED_BY_ABORT_HANDLER message key. */
    public static final PropertyKey ACKNOWLEDGED_BY_ABORT_HANDLER = PropertyKeyFactory.valueOf("ACKNOWLEDGED_BY_ABORT_HANDLER");
    /** The ASC_SCHEDULER__BLOCK_MOVES_WITH_DISABLED_AHT message key. */
    public static final PropertyKey ASC_SCHEDULER__BLOCK_MOVES_WITH_DISABLED_AHT = PropertyKeyFactory.valueOf("ASC_SCHEDULER__BLOCK_MOVES_WITH_DISABLED_AHT");
    /** The ASC_SCHEDULER__END_POSITION_BLOCKED_BY_STACK_STATUS message key. */
    public static final PropertyKey ASC_SCHEDULER__END_POSITION_BLOCKED_BY_STACK_STATUS = PropertyKeyFactory.valueOf("ASC_SCHEDULER__END_POSITION_BLOCKED_BY_STACK_STATUS");
    /** The ASC_SCHEDULER__NO_MOVE_CATEGORIES_CONFIGURED message key. */
    public static final PropertyKey ASC_SCHEDULER__NO_MOVE_CATEGORIES_CONFIGURED = PropertyKeyFactory.valueOf("ASC_SCHEDULER__NO_MOVE_CATEGORIES_CONFIGURED");
    /** The ASC_SCHEDULER__PLUGGED_REEFER message key. */
    public static final PropertyKey ASC_SCHEDULER__PLUGGED_REEFER = PropertyKeyFactory.valueOf("ASC_SCHEDULER__PLUGGED_REEFER");
    /** The ASC_SCHEDULER__REHANDLE_BLOCKED_BY_PLUGGED_REEFER message key. */
    public static final PropertyKey ASC_SCHEDULER__REHANDLE_BLOCKED_BY_PLUGGED_REEFER = PropertyKeyFactory.valueOf("ASC_SCHEDULER__REHANDLE_BLOCKED_BY_PLUGGED_REEFER");
    /** The ASC_SCHEDULER__START_POSITION_BLOCKED_BY_STACK_STATUS message key. */
    public static final PropertyKey ASC_SCHEDULER__START_POSITION_BLOCKED_BY_STACK_STATUS = PropertyKeyFactory.valueOf("ASC_SCHEDULER__START_POSITION_BLOCKED_BY_STACK_STATUS");
    /** The BATTERY_LANE_HAS_INCOMING_DRIVE_ASSIGNMENT message key. */
    public static final PropertyKey BATTERY_LANE_HAS_INCOMING_DRIVE_ASSIGNMENT = PropertyKeyFactory.valueOf("BATTERY_LANE_HAS_INCOMING_DRIVE_ASSIGNMENT");
    /** The BATTERY_LANE_HAS_MEN_WORKING message key. */
    public static final PropertyKey BATTERY_LANE_HAS_MEN_WORKING = PropertyKeyFactory.valueOf("BATTERY_LANE_HAS_MEN_WORKING");
    /** The BATTERY_LANE_IS_TEMP_BLOCKED message key. */
    public static final PropertyKey BATTERY_LANE_IS_TEMP_BLOCKED = PropertyKeyFactory.valueOf("BATTERY_LANE_IS_TEMP_BLOCKED");
    /** The BATTERY_LANE_OCCUPIED message key. */
    public static final PropertyKey BATTERY_LANE_OCCUPIED = PropertyKeyFactory.valueOf("BATTERY_LANE_OCCUPIED");
    /** The CANCEL_AHT_RESPONSE message key. */
    public static final PropertyKey CANCEL_AHT_RESPONSE = PropertyKeyFactory.valueOf("CANCEL_AHT_RESPONSE");
    /** The CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN message key. */
    public static final PropertyKey CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN = PropertyKeyFactory.valueOf("CANCEL_ASC_WA_DUE_TO_AGV_DELAY_AND_REDIRECT_IF_LADEN");
    /** The CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION message key. */
    public static final PropertyKey CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION = PropertyKeyFactory.valueOf("CANCEL_LADEN_ASC_WA_AND_REDISPATCH_TO_ANOTHER_LOCATION");
    /** The CANCEL_LANE_CHANGE_PLAN_FAILED message key. */
    public static final PropertyKey CANCEL_LANE_CHANGE_PLAN_FAILED = PropertyKeyFactory.valueOf("CANCEL_LANE_CHANGE_PLAN_FAILED");
    /** The CANNOT_DELETE_CI_WITH_ACTIVE_VISIT_PHASE message key. */
    public static final PropertyKey CANNOT_DELETE_CI_WITH_ACTIVE_VISIT_PHASE = PropertyKeyFactory.valueOf("CANNOT_DELETE_CI_WITH_ACTIVE_VISIT_PHASE");
    /** The CANNOT_DELETE_CRANE_INSTRUCTION message key. */
    public static final PropertyKey CANNOT_DELETE_CRANE_INSTRUCTION = PropertyKeyFactory.valueOf("CANNOT_DELETE_CRANE_INSTRUCTION");
    /** The CANNOT_DELETE_CRANE_INSTRUCTION_DUE_TO_NULL_LOC_GKEY message key. */
    public static final PropertyKey CANNOT_DELETE_CRANE_INSTRUCTION_DUE_TO_NULL_LOC_GKEY = PropertyKeyFactory.valueOf("CANNOT_DELETE_CRANE_INSTRUCTION_DUE_TO_NULL_LOC_GKEY");
    /** The CANNOT_DELETE_CRANE_INSTRUCTION_DUE_TO_VESSEL_VISIT_PHASE message key. */
    public static final PropertyKey CANNOT_DELETE_CRANE_INSTRUCTION_DUE_TO_VESSEL_VISIT_PHASE = PropertyKeyFactory.valueOf("CANNOT_DELETE_CRANE_INSTRUCTION_DUE_TO_VESSEL_VISIT_PHASE");
    /** The CANNOT_DELETE_SYS_PROVIDED_JS_CONFIG message key. */
    public static final PropertyKey CANNOT_DELETE_SYS_PROVIDED_JS_CONFIG = PropertyKeyFactory.valueOf("CANNOT_DELETE_SYS_PROVIDED_JS_CONFIG");
    /** The CANNOT_DISCHARGE_AWAITING_PUT_EVENT_FOR_SIBLINGS message key. */
    public static final PropertyKey CANNOT_DISCHARGE_AWAITING_PUT_EVENT_FOR_SIBLINGS = PropertyKeyFactory.valueOf("CANNOT_DISCHARGE_AWAITING_PUT_EVENT_FOR_SIBLINGS");
    /** The CANNOT_FIND_PAIRED_PLTFM_POSITION_FOR_WEIGHT_VALIDATION message key. */
    public static final PropertyKey CANNOT_FIND_PAIRED_PLTFM_POSITION_FOR_WEIGHT_VALIDATION = PropertyKeyFactory.valueOf("CANNOT_FIND_PAIRED_PLTFM_POSITION_FOR_WEIGHT_VALIDATION");
    /** The CANNOT_FIND_PLTFM_POSITION_FOR_WEIGHT_VALIDATION message key. */
    public static final PropertyKey CANNOT_FIND_PLTFM_POSITION_FOR_WEIGHT_VALIDATION = PropertyKeyFactory.valueOf("CANNOT_FIND_PLTFM_POSITION_FOR_WEIGHT_VALIDATION");
    /** The CANNOT_FIND_UNIT_FOR_SLOT_MARKED_OCCUPIED message key. */
    public static final PropertyKey CANNOT_FIND_UNIT_FOR_SLOT_MARKED_OCCUPIED = PropertyKeyFactory.valueOf("CANNOT_FIND_UNIT_FOR_SLOT_MARKED_OCCUPIED");
    /** The CANNOT_UNDO_COMPLETE_CRANE_INSTRUCTION message key. */
    public static final PropertyKey CANNOT_UNDO_COMPLETE_CRANE_INSTRUCTION = PropertyKeyFactory.valueOf("CANNOT_UNDO_COMPLETE_CRANE_INSTRUCTION");
    /** The CHASSIS_FAILED_TO_DIVORCE_CONTAINER message key. */
    public static final PropertyKey CHASSIS_FAILED_TO_DIVORCE_CONTAINER = PropertyKeyFactory.valueOf("CHASSIS_FAILED_TO_DIVORCE_CONTAINER");
    /** The CHASSIS_FAILED_TO_MARRY_CONTAINER message key. */
    public static final PropertyKey CHASSIS_FAILED_TO_MARRY_CONTAINER = PropertyKeyFactory.valueOf("CHASSIS_FAILED_TO_MARRY_CONTAINER");
    /** The CHE_MESSENGER_CHE_NOT_FOUND message key. */
    public static final PropertyKey CHE_MESSENGER_CHE_NOT_FOUND = PropertyKeyFactory.valueOf("CHE_MESSENGER_CHE_NOT_FOUND");
    /** The CHE_MESSENGER_MESSAGE_WRITE_FAILED message key. */
    public static final PropertyKey CHE_MESSENGER_MESSAGE_WRITE_FAILED = PropertyKeyFactory.valueOf("CHE_MESSENGER_MESSAGE_WRITE_FAILED");
    /** The CHE_MESSENGER_RESPONSE_FAILED message key. */
    public static final PropertyKey CHE_MESSENGER_RESPONSE_FAILED = PropertyKeyFactory.valueOf("CHE_MESSENGER_RESPONSE_FAILED");
    /** The CHE_MESSENGER_RESPONSE_NOT_FOUND message key. */
    public static final PropertyKey CHE_MESSENGER_RESPONSE_NOT_FOUND = PropertyKeyFactory.valueOf("CHE_MESSENGER_RESPONSE_NOT_FOUND");
    /** The CHE_NOT_TWIN_LIFT_CAPABLE message key. */
    public static final PropertyKey CHE_NOT_TWIN_LIFT_CAPABLE = PropertyKeyFactory.valueOf("CHE_NOT_TWIN_LIFT_CAPABLE");
    /** The CHE_POSITION_EXCEPTION_CALCULATING_YARD_POSITION message key. */
    public static final PropertyKey CHE_POSITION_EXCEPTION_CALCULATING_YARD_POSITION = PropertyKeyFactory.valueOf("CHE_POSITION_EXCEPTION_CALCULATING_YARD_POSITION");
    /** The CHE_POSITION_NO_CHE_ANCHOR_POS_UPDATE message key. */
    public static final PropertyKey CHE_POSITION_NO_CHE_ANCHOR_POS_UPDATE = PropertyKeyFactory.valueOf("CHE_POSITION_NO_CHE_ANCHOR_POS_UPDATE");
    /** The CHE_POSITION_NO_YARD_ANCHOR_POS_UPDDATE message key. */
    public static final PropertyKey CHE_POSITION_NO_YARD_ANCHOR_POS_UPDDATE = PropertyKeyFactory.valueOf("CHE_POSITION_NO_YARD_ANCHOR_POS_UPDDATE");
    /** The CHE_POSITION_NO_YARD_BIN_MODEL message key. */
    public static final PropertyKey CHE_POSITION_NO_YARD_BIN_MODEL = PropertyKeyFactory.valueOf("CHE_POSITION_NO_YARD_BIN_MODEL");
    /** The CHE_POSITION_SCOPE_NOT_AT_YARD message key. */
    public static final PropertyKey CHE_POSITION_SCOPE_NOT_AT_YARD = PropertyKeyFactory.valueOf("CHE_POSITION_SCOPE_NOT_AT_YARD");
    /** The CHE_POSITION_UPDATE_CHE_NAME_IS_EMPTY message key. */
    public static final PropertyKey CHE_POSITION_UPDATE_CHE_NAME_IS_EMPTY = PropertyKeyFactory.valueOf("CHE_POSITION_UPDATE_CHE_NAME_IS_EMPTY");
    /** The CHE_POSITION_UPDATE_LATITUDE_IS_EMPTY message key. */
    public static final PropertyKey CHE_POSITION_UPDATE_LATITUDE_IS_EMPTY = PropertyKeyFactory.valueOf("CHE_POSITION_UPDATE_LATITUDE_IS_EMPTY");
    /** The CHE_POSITION_UPDATE_LONGITUTDE_IS_EMPTY message key. */
    public static final PropertyKey CHE_POSITION_UPDATE_LONGITUTDE_IS_EMPTY = PropertyKeyFactory.valueOf("CHE_POSITION_UPDATE_LONGITUTDE_IS_EMPTY");
    /** The CHE_POSITION_YARD_POSITION_COULD_NOT_BE_CALCULATED message key. */
    public static final PropertyKey CHE_POSITION_YARD_POSITION_COULD_NOT_BE_CALCULATED = PropertyKeyFactory.valueOf("CHE_POSITION_YARD_POSITION_COULD_NOT_BE_CALCULATED");
    /** The CHE_TRIP_HISTORY_TRACKING_UNAVAILABLE message key. */
    public static final PropertyKey CHE_TRIP_HISTORY_TRACKING_UNAVAILABLE = PropertyKeyFactory.valueOf("CHE_TRIP_HISTORY_TRACKING_UNAVAILABLE");
    /** The CONTROL_ACTION_TYPE_INVALID_FOR_MOVE message key. */
    public static final PropertyKey CONTROL_ACTION_TYPE_INVALID_FOR_MOVE = PropertyKeyFactory.valueOf("CONTROL_ACTION_TYPE_INVALID_FOR_MOVE");
    /** The CRANE_INSTRUCTION_NOT_ALLOWED_FOR_MOVE_KIND message key. */
    public static final PropertyKey CRANE_INSTRUCTION_NOT_ALLOWED_FOR_MOVE_KIND = PropertyKeyFactory.valueOf("CRANE_INSTRUCTION_NOT_ALLOWED_FOR_MOVE_KIND");
    /** The CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NON_VESSEL_POS message key. */
    public static final PropertyKey CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NON_VESSEL_POS = PropertyKeyFactory.valueOf("CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NON_VESSEL_POS");
    /** The CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NULL_POS message key. */
    public static final PropertyKey CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NULL_POS = PropertyKeyFactory.valueOf("CRANE_INSTRUCTION_NOT_ALLOWED_FOR_NULL_POS");
    /** The DB_DUMP_START_DATE_LESS_THAN_END_DATE message key. */
    public static final PropertyKey DB_DUMP_START_DATE_LESS_THAN_END_DATE = PropertyKeyFactory.valueOf("DB_DUMP_START_DATE_LESS_THAN_END_DATE");
    /** The DEFAULT_WORK_ASSIGNMENT_REJECTION_DETAIL message key. */
    public static final PropertyKey DEFAULT_WORK_ASSIGNMENT_REJECTION_DETAIL = PropertyKeyFactory.valueOf("DEFAULT_WORK_ASSIGNMENT_REJECTION_DETAIL");
    /** The DELETE_JS_CONFIG_NOT_ALLOWED_FOR_SCOPE message key. */
    public static final PropertyKey DELETE_JS_CONFIG_NOT_ALLOWED_FOR_SCOPE = PropertyKeyFactory.valueOf("DELETE_JS_CONFIG_NOT_ALLOWED_FOR_SCOPE");
    /** The DELETE_RTG_MOVES_FAILED message key. */
    public static final PropertyKey DELETE_RTG_MOVES_FAILED = PropertyKeyFactory.valueOf("DELETE_RTG_MOVES_FAILED");
    /** The DETWINNING_WI_FOR_AUTOTRUCK_MANUAL_DISPATCH message key. */
    public static final PropertyKey DETWINNING_WI_FOR_AUTOTRUCK_MANUAL_DISPATCH = PropertyKeyFactory.valueOf("DETWINNING_WI_FOR_AUTOTRUCK_MANUAL_DISPATCH");
    /** The DISPATCH_ABORTED_CRANE_IN_DIFFERENT_ROW message key. */
    public static final PropertyKey DISPATCH_ABORTED_CRANE_IN_DIFFERENT_ROW = PropertyKeyFactory.valueOf("DISPATCH_ABORTED_CRANE_IN_DIFFERENT_ROW");
    /** The DISPATCH_AUTOMATED_CRANE_CANNOT_USE_CARRY_WI message key. */
    public static final PropertyKey DISPATCH_AUTOMATED_CRANE_CANNOT_USE_CARRY_WI = PropertyKeyFactory.valueOf("DISPATCH_AUTOMATED_CRANE_CANNOT_USE_CARRY_WI");
    /** The DISPATCH_RECENTLY_ABORTED_TRANSFER message key. */
    public static final PropertyKey DISPATCH_RECENTLY_ABORTED_TRANSFER = PropertyKeyFactory.valueOf("DISPATCH_RECENTLY_ABORTED_TRANSFER");
    /** The DISPATCH_VALIDATE_AGV_NOT_DISPATCHED_FOR_INBOUND_MOVE message key. */
    public static final PropertyKey DISPATCH_VALIDATE_AGV_NOT_DISPATCHED_FOR_INBOUND_MOVE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_AGV_NOT_DISPATCHED_FOR_INBOUND_MOVE");
    /** The DISPATCH_VALIDATE_AGV_NOT_IN_TRANSFER_ZONE_FOR_INBOUND_MOVE message key. */
    public static final PropertyKey DISPATCH_VALIDATE_AGV_NOT_IN_TRANSFER_ZONE_FOR_INBOUND_MOVE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_AGV_NOT_IN_TRANSFER_ZONE_FOR_INBOUND_MOVE");
    /** The DISPATCH_VALIDATE_ASC_INBOUND_CONTAINER_OVER_STOWED_IN_TZ message key. */
    public static final PropertyKey DISPATCH_VALIDATE_ASC_INBOUND_CONTAINER_OVER_STOWED_IN_TZ = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_ASC_INBOUND_CONTAINER_OVER_STOWED_IN_TZ");
    /** The DISPATCH_VALIDATE_ASC_OUTBOUND_CONTAINER_FLOATS_IN_TZ message key. */
    public static final PropertyKey DISPATCH_VALIDATE_ASC_OUTBOUND_CONTAINER_FLOATS_IN_TZ = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_ASC_OUTBOUND_CONTAINER_FLOATS_IN_TZ");
    /** The DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED message key. */
    public static final PropertyKey DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_ASC_OUTBOUND_DISPATCH_YET_AGV_NOT_DISPATCHED");
    /** The DISPATCH_VALIDATE_ASH_CONTAINER_OVER_STOWED_IN_TZ message key. */
    public static final PropertyKey DISPATCH_VALIDATE_ASH_CONTAINER_OVER_STOWED_IN_TZ = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_ASH_CONTAINER_OVER_STOWED_IN_TZ");
    /** The DISPATCH_VALIDATE_BATTERY_IS_YELLOW_AND_CHE_IS_CHARGING message key. */
    public static final PropertyKey DISPATCH_VALIDATE_BATTERY_IS_YELLOW_AND_CHE_IS_CHARGING = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_BATTERY_IS_YELLOW_AND_CHE_IS_CHARGING");
    /** The DISPATCH_VALIDATE_CANNOT_DISPATCH_MULTIPLE_CONTAINERS message key. */
    public static final PropertyKey DISPATCH_VALIDATE_CANNOT_DISPATCH_MULTIPLE_CONTAINERS = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_CANNOT_DISPATCH_MULTIPLE_CONTAINERS");
    /** The DISPATCH_VALIDATE_CARRY_CHE_NOT_ONLINE message key. */
    public static final PropertyKey DISPATCH_VALIDATE_CARRY_CHE_NOT_ONLINE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_CARRY_CHE_NOT_ONLINE");
    /** The DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT message key. */
    public static final PropertyKey DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_CHE_HAS_ACTIVE_WORK_ASSIGNMENT");
    /** The DISPATCH_VALIDATE_CUR_DOOR_DIR_INVALID message key. */
    public static final PropertyKey DISPATCH_VALIDATE_CUR_DOOR_DIR_INVALID = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_CUR_DOOR_DIR_INVALID");
    /** The DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK message key. */
    public static final PropertyKey DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_DESTINATION_NOT_YARD_STACK");
    /** The DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT message key. */
    public static final PropertyKey DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_EXCEEDS_CHE_MAX_WEIGHT");
    /** The DISPATCH_VALIDATE_FROM_POSITION_BLOCKED message key. */
    public static final PropertyKey DISPATCH_VALIDATE_FROM_POSITION_BLOCKED = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_FROM_POSITION_BLOCKED");
    /** The DISPATCH_VALIDATE_FROM_TO_BLOCKED_POS message key. */
    public static final PropertyKey DISPATCH_VALIDATE_FROM_TO_BLOCKED_POS = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_FROM_TO_BLOCKED_POS");
    /** The DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK message key. */
    public static final PropertyKey DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_FROM_TO_POS_NOT_SAME_STOWAGE_BLOCK");
    /** The DISPATCH_VALIDATE_GANTRY_OVER_MEN_WORKING_STACKS message key. */
    public static final PropertyKey DISPATCH_VALIDATE_GANTRY_OVER_MEN_WORKING_STACKS = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_GANTRY_OVER_MEN_WORKING_STACKS");
    /** The DISPATCH_VALIDATE_INCONSISTENT_RTG_MOVE_VERSION_NUMBER message key. */
    public static final PropertyKey DISPATCH_VALIDATE_INCONSISTENT_RTG_MOVE_VERSION_NUMBER = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_INCONSISTENT_RTG_MOVE_VERSION_NUMBER");
    /** The DISPATCH_VALIDATE_ITV_BATTERY_NEEDS_CHARGING message key. */
    public static final PropertyKey DISPATCH_VALIDATE_ITV_BATTERY_NEEDS_CHARGING = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_ITV_BATTERY_NEEDS_CHARGING");
    /** The DISPATCH_VALIDATE_MISSING_ESTIMATED_MOVE_TIME message key. */
    public static final PropertyKey DISPATCH_VALIDATE_MISSING_ESTIMATED_MOVE_TIME = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_MISSING_ESTIMATED_MOVE_TIME");
    /** The DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED message key. */
    public static final PropertyKey DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_PB_RANGE_NOT_ALLOCATED");
    /** The DISPATCH_VALIDATE_PLANNED_DOOR_DIR_INVALID message key. */
    public static final PropertyKey DISPATCH_VALIDATE_PLANNED_DOOR_DIR_INVALID = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_PLANNED_DOOR_DIR_INVALID");
    /** The DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED message key. */
    public static final PropertyKey DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_RACK_TP_IS_OCCUPIED");
    /** The DISPATCH_VALIDATE_REEFER_STILL_PLUGGED message key. */
    public static final PropertyKey DISPATCH_VALIDATE_REEFER_STILL_PLUGGED = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_REEFER_STILL_PLUGGED");
    /** The DISPATCH_VALIDATE_REEFER_WANTS_POWER message key. */
    public static final PropertyKey DISPATCH_VALIDATE_REEFER_WANTS_POWER = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_REEFER_WANTS_POWER");
    /** The DISPATCH_VALIDATE_TBDUNIT_TO_AUTOMATED_CHE message key. */
    public static final PropertyKey DISPATCH_VALIDATE_TBDUNIT_TO_AUTOMATED_CHE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_TBDUNIT_TO_AUTOMATED_CHE");
    /** The DISPATCH_VALIDATE_TO_POSITION_BLOCKED message key. */
    public static final PropertyKey DISPATCH_VALIDATE_TO_POSITION_BLOCKED = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_TO_POSITION_BLOCKED");
    /** The DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN message key. */
    public static final PropertyKey DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_TRANSFER_TYPE_CONFLICT_AT_ORIGIN");
    /** The DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE message key. */
    public static final PropertyKey DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_WEIGHT_DIFF_EXCEEDS_CHE_TWIN_DIFF_WEIGHT_ALLOWANCE");
    /** The DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE message key. */
    public static final PropertyKey DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_WORKQUEUE_NOT_ACTIVE");
    /** The DISPATCH_VALIDATE_YARD_CRANE_HEIGHT_LESS_THAN_ORIGIN_OR_DESTINATION_STACK_HEIGHT message key. */
    public static final PropertyKey DISPATCH_VALIDATE_YARD_CRANE_HEIGHT_LESS_THAN_ORIGIN_OR_DESTINATION_STACK_HEIGHT = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_YARD_CRANE_HEIGHT_LESS_THAN_ORIGIN_OR_DESTINATION_STACK_HEIGHT");
    /** The DISPATCH_VALIDATE_YC_TWIN_LIFT_INFEASIBLE message key. */
    public static final PropertyKey DISPATCH_VALIDATE_YC_TWIN_LIFT_INFEASIBLE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE_YC_TWIN_LIFT_INFEASIBLE");
    /** The DISPATCH_VALIDATE__ALREADY_DISPATCHED_ITV message key. */
    public static final PropertyKey DISPATCH_VALIDATE__ALREADY_DISPATCHED_ITV = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__ALREADY_DISPATCHED_ITV");
    /** The DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE message key. */
    public static final PropertyKey DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__ANOTHER_CHE_HAS_A_COMPETING_CLAIM_FOR_THE_LANE");
    /** The DISPATCH_VALIDATE__ANOTHER_CHE_IS_MORE_SUITABLE_FOR_THE_LANE message key. */
    public static final PropertyKey DISPATCH_VALIDATE__ANOTHER_CHE_IS_MORE_SUITABLE_FOR_THE_LANE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__ANOTHER_CHE_IS_MORE_SUITABLE_FOR_THE_LANE");
    /** The DISPATCH_VALIDATE__INVALID_SUSPEND_STATE message key. */
    public static final PropertyKey DISPATCH_VALIDATE__INVALID_SUSPEND_STATE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__INVALID_SUSPEND_STATE");
    /** The DISPATCH_VALIDATE__INVARIANT_VIOLATION message key. */
    public static final PropertyKey DISPATCH_VALIDATE__INVARIANT_VIOLATION = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__INVARIANT_VIOLATION");
    /** The DISPATCH_VALIDATE__NOT_AUTO_CHE message key. */
    public static final PropertyKey DISPATCH_VALIDATE__NOT_AUTO_CHE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__NOT_AUTO_CHE");
    /** The DISPATCH_VALIDATE__NULL_DESTINATION message key. */
    public static final PropertyKey DISPATCH_VALIDATE__NULL_DESTINATION = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__NULL_DESTINATION");
    /** The DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA message key. */
    public static final PropertyKey DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__TWIN_WORK_INSTRUCTION_NOT_ATTCHED_TO_WA");
    /** The DISPATCH_VALIDATE__UNIT_MOVEMENT_HOLD message key. */
    public static final PropertyKey DISPATCH_VALIDATE__UNIT_MOVEMENT_HOLD = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__UNIT_MOVEMENT_HOLD");
    /** The DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE message key. */
    public static final PropertyKey DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__UYV_NOT_IN_DATABASE");
    /** The DISPATCH_VALIDATE__WORK_INSTRUCTION_FOR_APRON_WITHOUT_VALID_POW message key. */
    public static final PropertyKey DISPATCH_VALIDATE__WORK_INSTRUCTION_FOR_APRON_WITHOUT_VALID_POW = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__WORK_INSTRUCTION_FOR_APRON_WITHOUT_VALID_POW");
    /** The DISPATCH_VALIDATE__WORK_INSTRUCTION_TO_POS_SAME_STACK_AS_FROM_POS message key. */
    public static final PropertyKey DISPATCH_VALIDATE__WORK_INSTRUCTION_TO_POS_SAME_STACK_AS_FROM_POS = PropertyKeyFactory.valueOf("DISPATCH_VALIDATE__WORK_INSTRUCTION_TO_POS_SAME_STACK_AS_FROM_POS");
    /** The DISPATCH_WORK_ASSIGNMENT_HAS_NEITHER_WORK_INSTRUCTIONS_NOR_DRIVE_INSTRUCTION message key. */
    public static final PropertyKey DISPATCH_WORK_ASSIGNMENT_HAS_NEITHER_WORK_INSTRUCTIONS_NOR_DRIVE_INSTRUCTION = PropertyKeyFactory.valueOf("DISPATCH_WORK_ASSIGNMENT_HAS_NEITHER_WORK_INSTRUCTIONS_NOR_DRIVE_INSTRUCTION");
    /** The DOOR_DIRECTION_MISMATCH message key. */
    public static final PropertyKey DOOR_DIRECTION_MISMATCH = PropertyKeyFactory.valueOf("DOOR_DIRECTION_MISMATCH");
    /** The ECI_CONFIGURATION_ERROR message key. */
    public static final PropertyKey ECI_CONFIGURATION_ERROR = PropertyKeyFactory.valueOf("ECI_CONFIGURATION_ERROR");
    /** The ECI_ERROR_BROADCASTING_SQL_OVERRIDE_UPDATE message key. */
    public static final PropertyKey ECI_ERROR_BROADCASTING_SQL_OVERRIDE_UPDATE = PropertyKeyFactory.valueOf("ECI_ERROR_BROADCASTING_SQL_OVERRIDE_UPDATE");
    /** The ECI_ERROR_CRUD_SQL_OVERRIDE message key. */
    public static final PropertyKey ECI_ERROR_CRUD_SQL_OVERRIDE = PropertyKeyFactory.valueOf("ECI_ERROR_CRUD_SQL_OVERRIDE");
    /** The ECI_ERROR_FETCHING_DEFAULT_SQL_QUERIES message key. */
    public static final PropertyKey ECI_ERROR_FETCHING_DEFAULT_SQL_QUERIES = PropertyKeyFactory.valueOf("ECI_ERROR_FETCHING_DEFAULT_SQL_QUERIES");
    /** The ECI_PROCESSING_ERROR message key. */
    public static final PropertyKey ECI_PROCESSING_ERROR = PropertyKeyFactory.valueOf("ECI_PROCESSING_ERROR");
    /** The ECI_QUERY_OVERRIDE_NOT_SUPPORTED_MESSAGE message key. */
    public static final PropertyKey ECI_QUERY_OVERRIDE_NOT_SUPPORTED_MESSAGE = PropertyKeyFactory.valueOf("ECI_QUERY_OVERRIDE_NOT_SUPPORTED_MESSAGE");
    /** The ECI_QUERY_OVERRIDE_NOT_SUPPORTED_TITLE message key. */
    public static final PropertyKey ECI_QUERY_OVERRIDE_NOT_SUPPORTED_TITLE = PropertyKeyFactory.valueOf("ECI_QUERY_OVERRIDE_NOT_SUPPORTED_TITLE");
    /** The ECI_SERVICE_DISABLED_MESSAGE message key. */
    public static final PropertyKey ECI_SERVICE_DISABLED_MESSAGE = PropertyKeyFactory.valueOf("ECI_SERVICE_DISABLED_MESSAGE");
    /** The ECI_SERVICE_DISABLED_TITLE message key. */
    public static final PropertyKey ECI_SERVICE_DISABLED_TITLE = PropertyKeyFactory.valueOf("ECI_SERVICE_DISABLED_TITLE");
    /** The ECI_WRONG_CHE_KIND message key. */
    public static final PropertyKey ECI_WRONG_CHE_KIND = PropertyKeyFactory.valueOf("ECI_WRONG_CHE_KIND");
    /** The ERROR_CARRY_POSITION_INVALID message key. */
    public static final PropertyKey ERROR_CARRY_POSITION_INVALID = PropertyKeyFactory.valueOf("ERROR_CARRY_POSITION_INVALID");
    /** The ERROR_CHE_NOT_AUTOMATED message key. */
    public static final PropertyKey ERROR_CHE_NOT_AUTOMATED = PropertyKeyFactory.valueOf("ERROR_CHE_NOT_AUTOMATED");
    /** The ERROR_CRUD_XPE_CHE message key. */
    public static final PropertyKey ERROR_CRUD_XPE_CHE = PropertyKeyFactory.valueOf("ERROR_CRUD_XPE_CHE");
    /** The ERROR_DOOR_DIRECTION_INVALID message key. */
    public static final PropertyKey ERROR_DOOR_DIRECTION_INVALID = PropertyKeyFactory.valueOf("ERROR_DOOR_DIRECTION_INVALID");
    /** The ERROR_INVALID_LENGTH message key. */
    public static final PropertyKey ERROR_INVALID_LENGTH = PropertyKeyFactory.valueOf("ERROR_INVALID_LENGTH");
    /** The ERROR_JOB_STEP_PLANNER_FAILED_TO_TRAVERSE_ASSIGNMENTS_CHAIN message key. */
    public static final PropertyKey ERROR_JOB_STEP_PLANNER_FAILED_TO_TRAVERSE_ASSIGNMENTS_CHAIN = PropertyKeyFactory.valueOf("ERROR_JOB_STEP_PLANNER_FAILED_TO_TRAVERSE_ASSIGNMENTS_CHAIN");
    /** The ERROR_JSM_CANNOT_FIND_CONTROLACTION_FOR_MOVE message key. */
    public static final PropertyKey ERROR_JSM_CANNOT_FIND_CONTROLACTION_FOR_MOVE = PropertyKeyFactory.valueOf("ERROR_JSM_CANNOT_FIND_CONTROLACTION_FOR_MOVE");
    /** The ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND message key. */
    public static final PropertyKey ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND = PropertyKeyFactory.valueOf("ERROR_LOCATION_NOT_VALID_FOR_MOVE_KIND");
    /** The ERROR_MULTIPLE_WA_EXISTS_FOR_CHE message key. */
    public static final PropertyKey ERROR_MULTIPLE_WA_EXISTS_FOR_CHE = PropertyKeyFactory.valueOf("ERROR_MULTIPLE_WA_EXISTS_FOR_CHE");
    /** The ERROR_NO_CHE_FOUND message key. */
    public static final PropertyKey ERROR_NO_CHE_FOUND = PropertyKeyFactory.valueOf("ERROR_NO_CHE_FOUND");
    /** The ERROR_NO_ITV_EXISTS_FOR_QC_MOVE message key. */
    public static final PropertyKey ERROR_NO_ITV_EXISTS_FOR_QC_MOVE = PropertyKeyFactory.valueOf("ERROR_NO_ITV_EXISTS_FOR_QC_MOVE");
    /** The ERROR_NO_WI_FOUND message key. */
    public static final PropertyKey ERROR_NO_WI_FOUND = PropertyKeyFactory.valueOf("ERROR_NO_WI_FOUND");
    /** The ERROR_REHANDLE_TARGET_WI_GKEY_NOT_FOUND message key. */
    public static final PropertyKey ERROR_REHANDLE_TARGET_WI_GKEY_NOT_FOUND = PropertyKeyFactory.valueOf("ERROR_REHANDLE_TARGET_WI_GKEY_NOT_FOUND");
    /** The ERROR_RESOLVING_STOW_POSITION message key. */
    public static final PropertyKey ERROR_RESOLVING_STOW_POSITION = PropertyKeyFactory.valueOf("ERROR_RESOLVING_STOW_POSITION");
    /** The ERROR_SOLVER_TIME_OUT message key. */
    public static final PropertyKey ERROR_SOLVER_TIME_OUT = PropertyKeyFactory.valueOf("ERROR_SOLVER_TIME_OUT");
    /** The ERROR_TRANSFER_TYPE_NOT_VALID_FOR_MOVE message key. */
    public static final PropertyKey ERROR_TRANSFER_TYPE_NOT_VALID_FOR_MOVE = PropertyKeyFactory.valueOf("ERROR_TRANSFER_TYPE_NOT_VALID_FOR_MOVE");
    /** The ERROR_TWIN_COMPANION_NOT_FOUND message key. */
    public static final PropertyKey ERROR_TWIN_COMPANION_NOT_FOUND = PropertyKeyFactory.valueOf("ERROR_TWIN_COMPANION_NOT_FOUND");
    /** The ERROR_UPDATING_CRANE_INSTRUCTION message key. */
    public static final PropertyKey ERROR_UPDATING_CRANE_INSTRUCTION = PropertyKeyFactory.valueOf("ERROR_UPDATING_CRANE_INSTRUCTION");
    /** The ERROR_WORK_INSTRUCTION_IS_NOT_SUITABLE_FOR_AGV message key. */
    public static final PropertyKey ERROR_WORK_INSTRUCTION_IS_NOT_SUITABLE_FOR_AGV = PropertyKeyFactory.valueOf("ERROR_WORK_INSTRUCTION_IS_NOT_SUITABLE_FOR_AGV");
    /** The ERROR__RULES_THREAD_MANAGER_WAIT_FOR_QUEUE message key. */
    public static final PropertyKey ERROR__RULES_THREAD_MANAGER_WAIT_FOR_QUEUE = PropertyKeyFactory.valueOf("ERROR__RULES_THREAD_MANAGER_WAIT_FOR_QUEUE");
    /** The FAILED_TO_PICK_AS_TWIN message key. */
    public static final PropertyKey FAILED_TO_PICK_AS_TWIN = PropertyKeyFactory.valueOf("FAILED_TO_PICK_AS_TWIN");
    /** The FAILED_TO_REVERT_INTERLEAVED_WQ message key. */
    public static final PropertyKey FAILED_TO_REVERT_INTERLEAVED_WQ = PropertyKeyFactory.valueOf("FAILED_TO_REVERT_INTERLEAVED_WQ");
    /** The FIELD_TRANSFORM_NOT_SUPPORTED message key. */
    public static final PropertyKey FIELD_TRANSFORM_NOT_SUPPORTED = PropertyKeyFactory.valueOf("FIELD_TRANSFORM_NOT_SUPPORTED");
    /** The FIX_MISIDENTIFICATION_CANNOT_PLACE_UNIT_ON_AHT message key. */
    public static final PropertyKey FIX_MISIDENTIFICATION_CANNOT_PLACE_UNIT_ON_AHT = PropertyKeyFactory.valueOf("FIX_MISIDENTIFICATION_CANNOT_PLACE_UNIT_ON_AHT");
    /** The FIX_MISIDENTIFICATION_NOT_ALLOWED_IN_TRANSIT message key. */
    public static final PropertyKey FIX_MISIDENTIFICATION_NOT_ALLOWED_IN_TRANSIT = PropertyKeyFactory.valueOf("FIX_MISIDENTIFICATION_NOT_ALLOWED_IN_TRANSIT");
    /** The FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_IN_YARD message key. */
    public static final PropertyKey FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_IN_YARD = PropertyKeyFactory.valueOf("FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_IN_YARD");
    /** The FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_NOT_DISCHARGED message key. */
    public static final PropertyKey FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_NOT_DISCHARGED = PropertyKeyFactory.valueOf("FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_NOT_DISCHARGED");
    /** The FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_ON_AHT message key. */
    public static final PropertyKey FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_ON_AHT = PropertyKeyFactory.valueOf("FIX_MISIDENTIFICATION_NOT_ALLOWED_UNIT_ON_AHT");
    /** The FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA message key. */
    public static final PropertyKey FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA = PropertyKeyFactory.valueOf("FIX_MISIDENTIFICATION_NOT_ALLOWED_WITH_ACTIVE_WA");
    /** The FLEXIBLE_PLAN_SWAP_INFEASIBLE message key. */
    public static final PropertyKey FLEXIBLE_PLAN_SWAP_INFEASIBLE = PropertyKeyFactory.valueOf("FLEXIBLE_PLAN_SWAP_INFEASIBLE");
    /** The INFO message key. */
    public static final PropertyKey INFO = PropertyKeyFactory.valueOf("INFO");
    /** The INTRABLOCK_DECKER_FAILED_TO_DECK message key. */
    public static final PropertyKey INTRABLOCK_DECKER_FAILED_TO_DECK = PropertyKeyFactory.valueOf("INTRABLOCK_DECKER_FAILED_TO_DECK");
    /** The INVALID_ECN4_RESPONSE_MSG message key. */
    public static final PropertyKey INVALID_ECN4_RESPONSE_MSG = PropertyKeyFactory.valueOf("INVALID_ECN4_RESPONSE_MSG");
    /** The JOB_STEP_CONFIG_FILTER_CRITERIA_IS_NULL message key. */
    public static final PropertyKey JOB_STEP_CONFIG_FILTER_CRITERIA_IS_NULL = PropertyKeyFactory.valueOf("JOB_STEP_CONFIG_FILTER_CRITERIA_IS_NULL");
    /** The JOB_STEP_ESTIMATOR_IS_NULL message key. */
    public static final PropertyKey JOB_STEP_ESTIMATOR_IS_NULL = PropertyKeyFactory.valueOf("JOB_STEP_ESTIMATOR_IS_NULL");
    /** The JOB_STEP_PROVIDER_IS_NULL message key. */
    public static final PropertyKey JOB_STEP_PROVIDER_IS_NULL = PropertyKeyFactory.valueOf("JOB_STEP_PROVIDER_IS_NULL");
    /** The LCP_MANAGER_BLOCK_NOT_FOUND message key. */
    public static final PropertyKey LCP_MANAGER_BLOCK_NOT_FOUND = PropertyKeyFactory.valueOf("LCP_MANAGER_BLOCK_NOT_FOUND");
    /** The LCP_MANAGER_CHE_NOT_FOUND message key. */
    public static final PropertyKey LCP_MANAGER_CHE_NOT_FOUND = PropertyKeyFactory.valueOf("LCP_MANAGER_CHE_NOT_FOUND");
    /** The LCP_MANAGER_LANE_NOT_FOUND message key. */
    public static final PropertyKey LCP_MANAGER_LANE_NOT_FOUND = PropertyKeyFactory.valueOf("LCP_MANAGER_LANE_NOT_FOUND");
    /** The LCP_MANAGER_LCP_CANCEL_FAILED_STATUS message key. */
    public static final PropertyKey LCP_MANAGER_LCP_CANCEL_FAILED_STATUS = PropertyKeyFactory.valueOf("LCP_MANAGER_LCP_CANCEL_FAILED_STATUS");
    /** The LCP_MANAGER_LCP_COMPLETE_FAILED message key. */
    public static final PropertyKey LCP_MANAGER_LCP_COMPLETE_FAILED = PropertyKeyFactory.valueOf("LCP_MANAGER_LCP_COMPLETE_FAILED");
    /** The LCP_MANAGER_LCP_CONFIRM_FAILED_CHE_HAS_CONFIRMED_LCP message key. */
    public static final PropertyKey LCP_MANAGER_LCP_CONFIRM_FAILED_CHE_HAS_CONFIRMED_LCP = PropertyKeyFactory.valueOf("LCP_MANAGER_LCP_CONFIRM_FAILED_CHE_HAS_CONFIRMED_LCP");
    /** The LCP_MANAGER_LCP_CONFIRM_FAILED_EARLIER_LCP_FOR_CHE message key. */
    public static final PropertyKey LCP_MANAGER_LCP_CONFIRM_FAILED_EARLIER_LCP_FOR_CHE = PropertyKeyFactory.valueOf("LCP_MANAGER_LCP_CONFIRM_FAILED_EARLIER_LCP_FOR_CHE");
    /** The LCP_MANAGER_LCP_CONFIRM_FAILED_STATUS message key. */
    public static final PropertyKey LCP_MANAGER_LCP_CONFIRM_FAILED_STATUS = PropertyKeyFactory.valueOf("LCP_MANAGER_LCP_CONFIRM_FAILED_STATUS");
    /** The LCP_MANAGER_LCP_CONFIRM_FAILED_TIMEFRAME message key. */
    public static final PropertyKey LCP_MANAGER_LCP_CONFIRM_FAILED_TIMEFRAME = PropertyKeyFactory.valueOf("LCP_MANAGER_LCP_CONFIRM_FAILED_TIMEFRAME");
    /** The LCP_MANAGER_LCP_NOT_FOUND message key. */
    public static final PropertyKey LCP_MANAGER_LCP_NOT_FOUND = PropertyKeyFactory.valueOf("LCP_MANAGER_LCP_NOT_FOUND");
    /** The LCP_MANAGER_LCP_UPDATE_FAILED message key. */
    public static final PropertyKey LCP_MANAGER_LCP_UPDATE_FAILED = PropertyKeyFactory.valueOf("LCP_MANAGER_LCP_UPDATE_FAILED");
    /** The LOAD_SWAP_CANDIDATE_NULL_TWIN_PAIR message key. */
    public static final PropertyKey LOAD_SWAP_CANDIDATE_NULL_TWIN_PAIR = PropertyKeyFactory.valueOf("LOAD_SWAP_CANDIDATE_NULL_TWIN_PAIR");
    /** The LOAD_SWAP_CHOSEN_SWAP_WI_SAME message key. */
    public static final PropertyKey LOAD_SWAP_CHOSEN_SWAP_WI_SAME = PropertyKeyFactory.valueOf("LOAD_SWAP_CHOSEN_SWAP_WI_SAME");
    /** The LOAD_SWAP_INFO_POS message key. */
    public static final PropertyKey LOAD_SWAP_INFO_POS = PropertyKeyFactory.valueOf("LOAD_SWAP_INFO_POS");
    /** The LOAD_SWAP_INFO_PROJ_POD message key. */
    public static final PropertyKey LOAD_SWAP_INFO_PROJ_POD = PropertyKeyFactory.valueOf("LOAD_SWAP_INFO_PROJ_POD");
    /** The LOAD_SWAP_INFO_SEQ message key. */
    public static final PropertyKey LOAD_SWAP_INFO_SEQ = PropertyKeyFactory.valueOf("LOAD_SWAP_INFO_SEQ");
    /** The LOAD_SWAP_INFO_TANDEM_NEXT message key. */
    public static final PropertyKey LOAD_SWAP_INFO_TANDEM_NEXT = PropertyKeyFactory.valueOf("LOAD_SWAP_INFO_TANDEM_NEXT");
    /** The LOAD_SWAP_INFO_TANDEM_PREV message key. */
    public static final PropertyKey LOAD_SWAP_INFO_TANDEM_PREV = PropertyKeyFactory.valueOf("LOAD_SWAP_INFO_TANDEM_PREV");
    /** The LOAD_SWAP_INFO_UNIT message key. */
    public static final PropertyKey LOAD_SWAP_INFO_UNIT = PropertyKeyFactory.valueOf("LOAD_SWAP_INFO_UNIT");
    /** The LOAD_SWAP_INVALID_ARGUMENTS message key. */
    public static final PropertyKey LOAD_SWAP_INVALID_ARGUMENTS = PropertyKeyFactory.valueOf("LOAD_SWAP_INVALID_ARGUMENTS");
    /** The LOAD_SWAP_INVALID_MOVEKIND message key. */
    public static final PropertyKey LOAD_SWAP_INVALID_MOVEKIND = PropertyKeyFactory.valueOf("LOAD_SWAP_INVALID_MOVEKIND");
    /** The LOAD_SWAP_INVALID_MOVE_STAGE message key. */
    public static final PropertyKey LOAD_SWAP_INVALID_MOVE_STAGE = PropertyKeyFactory.valueOf("LOAD_SWAP_INVALID_MOVE_STAGE");
    /** The LOAD_SWAP_INVALID_TWIN_SWAP_CANDIDATE message key. */
    public static final PropertyKey LOAD_SWAP_INVALID_TWIN_SWAP_CANDIDATE = PropertyKeyFactory.valueOf("LOAD_SWAP_INVALID_TWIN_SWAP_CANDIDATE");
    /** The LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE message key. */
    public static final PropertyKey LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE = PropertyKeyFactory.valueOf("LOAD_SWAP_NOT_ALLOWED_SUSPEND_STATE");
    /** The LOAD_SWAP_NOT_ALLOWED_TANDEM_SUSPEND_STATE message key. */
    public static final PropertyKey LOAD_SWAP_NOT_ALLOWED_TANDEM_SUSPEND_STATE = PropertyKeyFactory.valueOf("LOAD_SWAP_NOT_ALLOWED_TANDEM_SUSPEND_STATE");
    /** The LOAD_SWAP_TANDEM_FLAG_MISMATCH message key. */
    public static final PropertyKey LOAD_SWAP_TANDEM_FLAG_MISMATCH = PropertyKeyFactory.valueOf("LOAD_SWAP_TANDEM_FLAG_MISMATCH");
    /** The LOAD_SWAP_TWIN_FLAG_MISMATCH message key. */
    public static final PropertyKey LOAD_SWAP_TWIN_FLAG_MISMATCH = PropertyKeyFactory.valueOf("LOAD_SWAP_TWIN_FLAG_MISMATCH");
    /** The LOAD_SWAP_TWIN_NOT_IN_LIST message key. */
    public static final PropertyKey LOAD_SWAP_TWIN_NOT_IN_LIST = PropertyKeyFactory.valueOf("LOAD_SWAP_TWIN_NOT_IN_LIST");
    /** The LOAD_SWAP_WI_STRICT_LOAD message key. */
    public static final PropertyKey LOAD_SWAP_WI_STRICT_LOAD = PropertyKeyFactory.valueOf("LOAD_SWAP_WI_STRICT_LOAD");
    /** The LOAD_SWAP_WQ_MISMATCH message key. */
    public static final PropertyKey LOAD_SWAP_WQ_MISMATCH = PropertyKeyFactory.valueOf("LOAD_SWAP_WQ_MISMATCH");
    /** The MANUAL_DISPATCH_FAILED message key. */
    public static final PropertyKey MANUAL_DISPATCH_FAILED = PropertyKeyFactory.valueOf("MANUAL_DISPATCH_FAILED");
    /** The MANUAL_DISPATCH_FAILED_CHE_IS_NOT_AUTOMATED message key. */
    public static final PropertyKey MANUAL_DISPATCH_FAILED_CHE_IS_NOT_AUTOMATED = PropertyKeyFactory.valueOf("MANUAL_DISPATCH_FAILED_CHE_IS_NOT_AUTOMATED");
    /** The MANUAL_DISPATCH_FAILED_UNABLE_TO_RESOLVE_WA_MOVE_PURPOSE message key. */
    public static final PropertyKey MANUAL_DISPATCH_FAILED_UNABLE_TO_RESOLVE_WA_MOVE_PURPOSE = PropertyKeyFactory.valueOf("MANUAL_DISPATCH_FAILED_UNABLE_TO_RESOLVE_WA_MOVE_PURPOSE");
    /** The MANUAL_LADEN_DISPATCH_FAILED message key. */
    public static final PropertyKey MANUAL_LADEN_DISPATCH_FAILED = PropertyKeyFactory.valueOf("MANUAL_LADEN_DISPATCH_FAILED");
    /** The MISIDENTIFIED_EVENT_ALREADY_ACKNOWLEDGED message key. */
    public static final PropertyKey MISIDENTIFIED_EVENT_ALREADY_ACKNOWLEDGED = PropertyKeyFactory.valueOf("MISIDENTIFIED_EVENT_ALREADY_ACKNOWLEDGED");
    /** The MISIDENTIFIED_EVENT_NOT_FOUND message key. */
    public static final PropertyKey MISIDENTIFIED_EVENT_NOT_FOUND = PropertyKeyFactory.valueOf("MISIDENTIFIED_EVENT_NOT_FOUND");
    /** The MOVE_NOT_ALLOWED_UNIT_STOP message key. */
    public static final PropertyKey MOVE_NOT_ALLOWED_UNIT_STOP = PropertyKeyFactory.valueOf("MOVE_NOT_ALLOWED_UNIT_STOP");
    /** The MOVE_POSITION_NOT_IN_AUTOMATION_BLOCK message key. */
    public static final PropertyKey MOVE_POSITION_NOT_IN_AUTOMATION_BLOCK = PropertyKeyFactory.valueOf("MOVE_POSITION_NOT_IN_AUTOMATION_BLOCK");
    /** The NO_BIN_FOUND_FOR_WI_FROM_POSITION message key. */
    public static final PropertyKey NO_BIN_FOUND_FOR_WI_FROM_POSITION = PropertyKeyFactory.valueOf("NO_BIN_FOUND_FOR_WI_FROM_POSITION");
    /** The NO_BIN_FOUND_FOR_WI_TO_POSITION message key. */
    public static final PropertyKey NO_BIN_FOUND_FOR_WI_TO_POSITION = PropertyKeyFactory.valueOf("NO_BIN_FOUND_FOR_WI_TO_POSITION");
    /** The NO_BOLLARDS_FOUND_IN_YARD message key. */
    public static final PropertyKey NO_BOLLARDS_FOUND_IN_YARD = PropertyKeyFactory.valueOf("NO_BOLLARDS_FOUND_IN_YARD");
    /** The NO_DRIVE_INSTRUCTION_FOUND_FOR_WQ_GKEY message key. */
    public static final PropertyKey NO_DRIVE_INSTRUCTION_FOUND_FOR_WQ_GKEY = PropertyKeyFactory.valueOf("NO_DRIVE_INSTRUCTION_FOUND_FOR_WQ_GKEY");
    /** The NO_MATCHING_JOB_STEP_CONFIGURATION message key. */
    public static final PropertyKey NO_MATCHING_JOB_STEP_CONFIGURATION = PropertyKeyFactory.valueOf("NO_MATCHING_JOB_STEP_CONFIGURATION");
    /** The NO_POW_FOR_VESSEL_MOVE message key. */
    public static final PropertyKey NO_POW_FOR_VESSEL_MOVE = PropertyKeyFactory.valueOf("NO_POW_FOR_VESSEL_MOVE");
    /** The NO_UTR_FOUND_WHEN_CALCULATING_SLOT_POSITION_DEFERRING message key. */
    public static final PropertyKey NO_UTR_FOUND_WHEN_CALCULATING_SLOT_POSITION_DEFERRING = PropertyKeyFactory.valueOf("NO_UTR_FOUND_WHEN_CALCULATING_SLOT_POSITION_DEFERRING");
    /** The NO_VALID_WI_FOUND_TO_DISPATCH message key. */
    public static final PropertyKey NO_VALID_WI_FOUND_TO_DISPATCH = PropertyKeyFactory.valueOf("NO_VALID_WI_FOUND_TO_DISPATCH");
    /** The PARKING_DECKER_NO_SOLUTIONS_FOUND message key. */
    public static final PropertyKey PARKING_DECKER_NO_SOLUTIONS_FOUND = PropertyKeyFactory.valueOf("PARKING_DECKER_NO_SOLUTIONS_FOUND");
    /** The PHYSICAL_OBSTRUCTION_STACK_STATUS message key. */
    public static final PropertyKey PHYSICAL_OBSTRUCTION_STACK_STATUS = PropertyKeyFactory.valueOf("PHYSICAL_OBSTRUCTION_STACK_STATUS");
    /** The PURGE_DESCRIPTION_CHE_TRIP_HISTORY message key. */
    public static final PropertyKey PURGE_DESCRIPTION_CHE_TRIP_HISTORY = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_CHE_TRIP_HISTORY");
    /** The PURGE_DESCRIPTION_CRANE_INSTRUCTION message key. */
    public static final PropertyKey PURGE_DESCRIPTION_CRANE_INSTRUCTION = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_CRANE_INSTRUCTION");
    /** The PURGE_DESCRIPTION_ITV_MOVE message key. */
    public static final PropertyKey PURGE_DESCRIPTION_ITV_MOVE = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_ITV_MOVE");
    /** The PURGE_DESCRIPTION_LANE_CHANGE_PLAN message key. */
    public static final PropertyKey PURGE_DESCRIPTION_LANE_CHANGE_PLAN = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_LANE_CHANGE_PLAN");
    /** The PURGE_DESCRIPTION_OTHER_CHE_SWAP message key. */
    public static final PropertyKey PURGE_DESCRIPTION_OTHER_CHE_SWAP = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_OTHER_CHE_SWAP");
    /** The PURGE_DESCRIPTION_OTHER_DRIVE_INSTRUCTION message key. */
    public static final PropertyKey PURGE_DESCRIPTION_OTHER_DRIVE_INSTRUCTION = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_OTHER_DRIVE_INSTRUCTION");
    /** The PURGE_DESCRIPTION_OTHER_JOB_STEP_PROJECTION message key. */
    public static final PropertyKey PURGE_DESCRIPTION_OTHER_JOB_STEP_PROJECTION = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_OTHER_JOB_STEP_PROJECTION");
    /** The PURGE_DESCRIPTION_OTHER_QC_JOB_STEP_PROJECTION message key. */
    public static final PropertyKey PURGE_DESCRIPTION_OTHER_QC_JOB_STEP_PROJECTION = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_OTHER_QC_JOB_STEP_PROJECTION");
    /** The PURGE_DESCRIPTION_OTHER_QC_WORKFLOW_PROCESS_INSTANCE message key. */
    public static final PropertyKey PURGE_DESCRIPTION_OTHER_QC_WORKFLOW_PROCESS_INSTANCE = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_OTHER_QC_WORKFLOW_PROCESS_INSTANCE");
    /** The PURGE_DESCRIPTION_OTHER_WORKFLOW_PROCESS_INSTANCE message key. */
    public static final PropertyKey PURGE_DESCRIPTION_OTHER_WORKFLOW_PROCESS_INSTANCE = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_OTHER_WORKFLOW_PROCESS_INSTANCE");
    /** The PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT message key. */
    public static final PropertyKey PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT");
    /** The PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT_ACCEPTED_MOVES message key. */
    public static final PropertyKey PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT_ACCEPTED_MOVES = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_OTHER_WORK_ASSIGNMENT_ACCEPTED_MOVES");
    /** The PURGE_DESCRIPTION_PENDING_CHE_SWAP message key. */
    public static final PropertyKey PURGE_DESCRIPTION_PENDING_CHE_SWAP = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_PENDING_CHE_SWAP");
    /** The PURGE_DESCRIPTION_PENDING_DRIVE_INSTRUCTION message key. */
    public static final PropertyKey PURGE_DESCRIPTION_PENDING_DRIVE_INSTRUCTION = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_PENDING_DRIVE_INSTRUCTION");
    /** The PURGE_DESCRIPTION_PENDING_JOB_STEP_PROJECTION message key. */
    public static final PropertyKey PURGE_DESCRIPTION_PENDING_JOB_STEP_PROJECTION = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_PENDING_JOB_STEP_PROJECTION");
    /** The PURGE_DESCRIPTION_PENDING_WORKFLOW_PROCESS_INSTANCE message key. */
    public static final PropertyKey PURGE_DESCRIPTION_PENDING_WORKFLOW_PROCESS_INSTANCE = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_PENDING_WORKFLOW_PROCESS_INSTANCE");
    /** The PURGE_DESCRIPTION_PENDING_WORK_ASSIGNMENT message key. */
    public static final PropertyKey PURGE_DESCRIPTION_PENDING_WORK_ASSIGNMENT = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_PENDING_WORK_ASSIGNMENT");
    /** The PURGE_DESCRIPTION_TRANSFER_TIME_HISTORY message key. */
    public static final PropertyKey PURGE_DESCRIPTION_TRANSFER_TIME_HISTORY = PropertyKeyFactory.valueOf("PURGE_DESCRIPTION_TRANSFER_TIME_HISTORY");
    /** The PUSH_RATE_FACTOR_NEGATIVE message key. */
    public static final PropertyKey PUSH_RATE_FACTOR_NEGATIVE = PropertyKeyFactory.valueOf("PUSH_RATE_FACTOR_NEGATIVE");
    /** The QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR message key. */
    public static final PropertyKey QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR = PropertyKeyFactory.valueOf("QC_SCHEDULER_INVALID_CRANE_ACTIVITY_ANCHOR");
    /** The QC_WA_HAS_NO_WIS message key. */
    public static final PropertyKey QC_WA_HAS_NO_WIS = PropertyKeyFactory.valueOf("QC_WA_HAS_NO_WIS");
    /** The QC_WA_IDENTIFICATION_TIMEOUT message key. */
    public static final PropertyKey QC_WA_IDENTIFICATION_TIMEOUT = PropertyKeyFactory.valueOf("QC_WA_IDENTIFICATION_TIMEOUT");
    /** The QC_WA_INVALID_UNIDENTIFIED_COMPLETE_MOVE message key. */
    public static final PropertyKey QC_WA_INVALID_UNIDENTIFIED_COMPLETE_MOVE = PropertyKeyFactory.valueOf("QC_WA_INVALID_UNIDENTIFIED_COMPLETE_MOVE");
    /** The RELATED_ITV_WORKASSIGNMENT_ABORTED message key. */
    public static final PropertyKey RELATED_ITV_WORKASSIGNMENT_ABORTED = PropertyKeyFactory.valueOf("RELATED_ITV_WORKASSIGNMENT_ABORTED");
    /** The REQUEST_AHT_RESPONSE message key. */
    public static final PropertyKey REQUEST_AHT_RESPONSE = PropertyKeyFactory.valueOf("REQUEST_AHT_RESPONSE");
    /** The RGC_SCHEDULER_ANCHOR_LINESTRING_FOUND_EMPTY_COORDINATES message key. */
    public static final PropertyKey RGC_SCHEDULER_ANCHOR_LINESTRING_FOUND_EMPTY_COORDINATES = PropertyKeyFactory.valueOf("RGC_SCHEDULER_ANCHOR_LINESTRING_FOUND_EMPTY_COORDINATES");
    /** The RGC_SCHEDULER_ANCHOR_LINESTRING_NO_VALID_RAILTRACK_FOR_BASIS message key. */
    public static final PropertyKey RGC_SCHEDULER_ANCHOR_LINESTRING_NO_VALID_RAILTRACK_FOR_BASIS = PropertyKeyFactory.valueOf("RGC_SCHEDULER_ANCHOR_LINESTRING_NO_VALID_RAILTRACK_FOR_BASIS");
    /** The RGC_SCHEDULER_ANCHOR_LINESTRING_RAILTRACKS_NULL_OR_EMPTY message key. */
    public static final PropertyKey RGC_SCHEDULER_ANCHOR_LINESTRING_RAILTRACKS_NULL_OR_EMPTY = PropertyKeyFactory.valueOf("RGC_SCHEDULER_ANCHOR_LINESTRING_RAILTRACKS_NULL_OR_EMPTY");
    /** The RGC_SCHEDULER_CHE_RANGE_FULLY_CONTAINED_BY_OTHER message key. */
    public static final PropertyKey RGC_SCHEDULER_CHE_RANGE_FULLY_CONTAINED_BY_OTHER = PropertyKeyFactory.valueOf("RGC_SCHEDULER_CHE_RANGE_FULLY_CONTAINED_BY_OTHER");
    /** The RGC_SCHEDULER_DUPLICATE_CHE_RANGE_FOUND message key. */
    public static final PropertyKey RGC_SCHEDULER_DUPLICATE_CHE_RANGE_FOUND = PropertyKeyFactory.valueOf("RGC_SCHEDULER_DUPLICATE_CHE_RANGE_FOUND");
    /** The RTG_DISPATCHER_CHE_AUTO_DISPATCH_SUSPENDED message key. */
    public static final PropertyKey RTG_DISPATCHER_CHE_AUTO_DISPATCH_SUSPENDED = PropertyKeyFactory.valueOf("RTG_DISPATCHER_CHE_AUTO_DISPATCH_SUSPENDED");
    /** The RTG_DISPATCHER_CHE_NOT_AVAILABLE_FOR_DISPATCH message key. */
    public static final PropertyKey RTG_DISPATCHER_CHE_NOT_AVAILABLE_FOR_DISPATCH = PropertyKeyFactory.valueOf("RTG_DISPATCHER_CHE_NOT_AVAILABLE_FOR_DISPATCH");
    /** The RTG_DISPATCHER_CONTAINER_NOT_PRESENT_AT_MOVE_ORIGIN message key. */
    public static final PropertyKey RTG_DISPATCHER_CONTAINER_NOT_PRESENT_AT_MOVE_ORIGIN = PropertyKeyFactory.valueOf("RTG_DISPATCHER_CONTAINER_NOT_PRESENT_AT_MOVE_ORIGIN");
    /** The RTG_DISPATCHER_CONTAINER_PRESENT_ON_TOP message key. */
    public static final PropertyKey RTG_DISPATCHER_CONTAINER_PRESENT_ON_TOP = PropertyKeyFactory.valueOf("RTG_DISPATCHER_CONTAINER_PRESENT_ON_TOP");
    /** The RTG_DISPATCHER_DESTINATION_STACK_NOT_FOUND message key. */
    public static final PropertyKey RTG_DISPATCHER_DESTINATION_STACK_NOT_FOUND = PropertyKeyFactory.valueOf("RTG_DISPATCHER_DESTINATION_STACK_NOT_FOUND");
    /** The RTG_DISPATCHER_EXCEPTION_THROWN message key. */
    public static final PropertyKey RTG_DISPATCHER_EXCEPTION_THROWN = PropertyKeyFactory.valueOf("RTG_DISPATCHER_EXCEPTION_THROWN");
    /** The RTG_DISPATCHER_INVALID_WI_MOVE_STAGE message key. */
    public static final PropertyKey RTG_DISPATCHER_INVALID_WI_MOVE_STAGE = PropertyKeyFactory.valueOf("RTG_DISPATCHER_INVALID_WI_MOVE_STAGE");
    /** The RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP message key. */
    public static final PropertyKey RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP = PropertyKeyFactory.valueOf("RTG_DISPATCHER_MOVE_NOT_ELIGIBLE_FOR_ITV_SWAP");
    /** The RTG_DISPATCHER_ONGOING_WI_FOR_CONTAINER message key. */
    public static final PropertyKey RTG_DISPATCHER_ONGOING_WI_FOR_CONTAINER = PropertyKeyFactory.valueOf("RTG_DISPATCHER_ONGOING_WI_FOR_CONTAINER");
    /** The RTG_DISPATCHER_ORIGIN_STACK_NOT_FOUND message key. */
    public static final PropertyKey RTG_DISPATCHER_ORIGIN_STACK_NOT_FOUND = PropertyKeyFactory.valueOf("RTG_DISPATCHER_ORIGIN_STACK_NOT_FOUND");
    /** The RTG_DISPATCHER_PRECEEDING_MOVE_EXISTS message key. */
    public static final PropertyKey RTG_DISPATCHER_PRECEEDING_MOVE_EXISTS = PropertyKeyFactory.valueOf("RTG_DISPATCHER_PRECEEDING_MOVE_EXISTS");
    /** The RTG_DISPATCHER_TRUCK_NOT_ARRIVED message key. */
    public static final PropertyKey RTG_DISPATCHER_TRUCK_NOT_ARRIVED = PropertyKeyFactory.valueOf("RTG_DISPATCHER_TRUCK_NOT_ARRIVED");
    /** The RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH message key. */
    public static final PropertyKey RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH = PropertyKeyFactory.valueOf("RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH");
    /** The RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND message key. */
    public static final PropertyKey RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND = PropertyKeyFactory.valueOf("RTG_DISPATCHER_TRUCK_NOT_CLOSE_ENOUGH_AND_NO_OTHER_TRUCK_FOUND");
    /** The RTG_DISPATCHER_TRUCK_PAST_MOVE message key. */
    public static final PropertyKey RTG_DISPATCHER_TRUCK_PAST_MOVE = PropertyKeyFactory.valueOf("RTG_DISPATCHER_TRUCK_PAST_MOVE");
    /** The RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED message key. */
    public static final PropertyKey RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED = PropertyKeyFactory.valueOf("RTG_DISPATCHER_TZ_DISPATCH_TP_BLOCKED");
    /** The RTG_DISPATCHER_YARD_STOW_VALIDATION_FAILED message key. */
    public static final PropertyKey RTG_DISPATCHER_YARD_STOW_VALIDATION_FAILED = PropertyKeyFactory.valueOf("RTG_DISPATCHER_YARD_STOW_VALIDATION_FAILED");
    /** The RTG_SEQUENCER_APPOINTED_EXCHANGE_LANE_NOT_PRESENT message key. */
    public static final PropertyKey RTG_SEQUENCER_APPOINTED_EXCHANGE_LANE_NOT_PRESENT = PropertyKeyFactory.valueOf("RTG_SEQUENCER_APPOINTED_EXCHANGE_LANE_NOT_PRESENT");
    /** The RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK message key. */
    public static final PropertyKey RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK = PropertyKeyFactory.valueOf("RTG_SEQUENCER_CHE_CROSSING_ENTERED_BLOCK");
    /** The RTG_SEQUENCER_CHE_CROSSING_IN_BLOCK message key. */
    public static final PropertyKey RTG_SEQUENCER_CHE_CROSSING_IN_BLOCK = PropertyKeyFactory.valueOf("RTG_SEQUENCER_CHE_CROSSING_IN_BLOCK");
    /** The RTG_SEQUENCER_CRANE_ACTIVITY message key. */
    public static final PropertyKey RTG_SEQUENCER_CRANE_ACTIVITY = PropertyKeyFactory.valueOf("RTG_SEQUENCER_CRANE_ACTIVITY");
    /** The RTG_SEQUENCER_FAILED_TO_DECK message key. */
    public static final PropertyKey RTG_SEQUENCER_FAILED_TO_DECK = PropertyKeyFactory.valueOf("RTG_SEQUENCER_FAILED_TO_DECK");
    /** The RTG_SEQUENCER_LCP_DISPATCH_MESSAGE_TO_CHE_OPERATOR message key. */
    public static final PropertyKey RTG_SEQUENCER_LCP_DISPATCH_MESSAGE_TO_CHE_OPERATOR = PropertyKeyFactory.valueOf("RTG_SEQUENCER_LCP_DISPATCH_MESSAGE_TO_CHE_OPERATOR");
    /** The RTG_SEQUENCER_LCP_WITH_PATH_DISPATCH_MESSAGE_TO_CHE_OPERATOR message key. */
    public static final PropertyKey RTG_SEQUENCER_LCP_WITH_PATH_DISPATCH_MESSAGE_TO_CHE_OPERATOR = PropertyKeyFactory.valueOf("RTG_SEQUENCER_LCP_WITH_PATH_DISPATCH_MESSAGE_TO_CHE_OPERATOR");
    /** The RTG_SEQUENCER_MOVE_BLOCKED_OBSTACLE message key. */
    public static final PropertyKey RTG_SEQUENCER_MOVE_BLOCKED_OBSTACLE = PropertyKeyFactory.valueOf("RTG_SEQUENCER_MOVE_BLOCKED_OBSTACLE");
    /** The RTG_SEQUENCER_MOVE_HAS_HOLD message key. */
    public static final PropertyKey RTG_SEQUENCER_MOVE_HAS_HOLD = PropertyKeyFactory.valueOf("RTG_SEQUENCER_MOVE_HAS_HOLD");
    /** The RTG_SEQUENCER_MOVE_IS_BYPASSED message key. */
    public static final PropertyKey RTG_SEQUENCER_MOVE_IS_BYPASSED = PropertyKeyFactory.valueOf("RTG_SEQUENCER_MOVE_IS_BYPASSED");
    /** The RTG_SEQUENCER_MOVE_NOT_ASSIGNED message key. */
    public static final PropertyKey RTG_SEQUENCER_MOVE_NOT_ASSIGNED = PropertyKeyFactory.valueOf("RTG_SEQUENCER_MOVE_NOT_ASSIGNED");
    /** The RTG_SEQUENCER_MOVE_WITHHELD_FROM_ECN4 message key. */
    public static final PropertyKey RTG_SEQUENCER_MOVE_WITHHELD_FROM_ECN4 = PropertyKeyFactory.valueOf("RTG_SEQUENCER_MOVE_WITHHELD_FROM_ECN4");
    /** The RTG_SEQUENCER_NO_CRANES_AVAILABLE message key. */
    public static final PropertyKey RTG_SEQUENCER_NO_CRANES_AVAILABLE = PropertyKeyFactory.valueOf("RTG_SEQUENCER_NO_CRANES_AVAILABLE");
    /** The RTG_SEQUENCER_NO_LEGAL_ASSIGNMENTS message key. */
    public static final PropertyKey RTG_SEQUENCER_NO_LEGAL_ASSIGNMENTS = PropertyKeyFactory.valueOf("RTG_SEQUENCER_NO_LEGAL_ASSIGNMENTS");
    /** The RTG_SEQUENCER_NO_SINGLE_CRANE_CAN_REACH_START_AND_END_COORDINATES message key. */
    public static final PropertyKey RTG_SEQUENCER_NO_SINGLE_CRANE_CAN_REACH_START_AND_END_COORDINATES = PropertyKeyFactory.valueOf("RTG_SEQUENCER_NO_SINGLE_CRANE_CAN_REACH_START_AND_END_COORDINATES");
    /** The RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE message key. */
    public static final PropertyKey RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE = PropertyKeyFactory.valueOf("RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE");
    /** The RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE_FOR_PARTNER_MOVE message key. */
    public static final PropertyKey RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE_FOR_PARTNER_MOVE = PropertyKeyFactory.valueOf("RTG_SEQUENCER_POSITION_ON_TRUCK_NOT_AVAILABLE_FOR_PARTNER_MOVE");
    /** The RTG_SEQUENCER_PRECEDING_MOVE_BLOCKED message key. */
    public static final PropertyKey RTG_SEQUENCER_PRECEDING_MOVE_BLOCKED = PropertyKeyFactory.valueOf("RTG_SEQUENCER_PRECEDING_MOVE_BLOCKED");
    /** The RTG_SEQUENCER_REEFER_STILL_PLUGGED message key. */
    public static final PropertyKey RTG_SEQUENCER_REEFER_STILL_PLUGGED = PropertyKeyFactory.valueOf("RTG_SEQUENCER_REEFER_STILL_PLUGGED");
    /** The RTG_SEQUENCER_TEMP_BLOCKED_STACK_STATUS message key. */
    public static final PropertyKey RTG_SEQUENCER_TEMP_BLOCKED_STACK_STATUS = PropertyKeyFactory.valueOf("RTG_SEQUENCER_TEMP_BLOCKED_STACK_STATUS");
    /** The RTG_SEQUENCER_TRUCK_NOT_READY_FOR_TRANSFER message key. */
    public static final PropertyKey RTG_SEQUENCER_TRUCK_NOT_READY_FOR_TRANSFER = PropertyKeyFactory.valueOf("RTG_SEQUENCER_TRUCK_NOT_READY_FOR_TRANSFER");
    /** The RTG_SEQUENCER_TRUCK_TRAN_GKEY_NOT_PRESENT message key. */
    public static final PropertyKey RTG_SEQUENCER_TRUCK_TRAN_GKEY_NOT_PRESENT = PropertyKeyFactory.valueOf("RTG_SEQUENCER_TRUCK_TRAN_GKEY_NOT_PRESENT");
    /** The RTG_SEQUENCER_TRUCK_VISIT_DETAILS_NOT_PRESENT message key. */
    public static final PropertyKey RTG_SEQUENCER_TRUCK_VISIT_DETAILS_NOT_PRESENT = PropertyKeyFactory.valueOf("RTG_SEQUENCER_TRUCK_VISIT_DETAILS_NOT_PRESENT");
    /** The RTG_SEQUENCER_TZ_POSITION_NOT_UPDATED message key. */
    public static final PropertyKey RTG_SEQUENCER_TZ_POSITION_NOT_UPDATED = PropertyKeyFactory.valueOf("RTG_SEQUENCER_TZ_POSITION_NOT_UPDATED");
    /** The RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION message key. */
    public static final PropertyKey RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION = PropertyKeyFactory.valueOf("RTG_SEQUENCER_UNABLE_TO_CORRECT_PLANNED_STOWAGE_POSITION");
    /** The TEMP_BLOCK_STACK_STATUS message key. */
    public static final PropertyKey TEMP_BLOCK_STACK_STATUS = PropertyKeyFactory.valueOf("TEMP_BLOCK_STACK_STATUS");
    /** The TEST_LAUNCHED_WORKFLOW_PROCESS_IDS message key. */
    public static final PropertyKey TEST_LAUNCHED_WORKFLOW_PROCESS_IDS = PropertyKeyFactory.valueOf("TEST_LAUNCHED_WORKFLOW_PROCESS_IDS");
    /** The TWIN_LIFT_NOT_FEASIBLE_DESTINATION_POSITION_NOT_ADJACENT message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_DESTINATION_POSITION_NOT_ADJACENT = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_DESTINATION_POSITION_NOT_ADJACENT");
    /** The TWIN_LIFT_NOT_FEASIBLE_DIFFERENT_MOVE_KIND message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_DIFFERENT_MOVE_KIND = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_DIFFERENT_MOVE_KIND");
    /** The TWIN_LIFT_NOT_FEASIBLE_DOOR_DIRECTION_MISMATCH message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_DOOR_DIRECTION_MISMATCH = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_DOOR_DIRECTION_MISMATCH");
    /** The TWIN_LIFT_NOT_FEASIBLE_FEATURE_NOT_ENABLED message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_FEATURE_NOT_ENABLED = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_FEATURE_NOT_ENABLED");
    /** The TWIN_LIFT_NOT_FEASIBLE_INCORRECT_RELATIVE_POSITION message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_INCORRECT_RELATIVE_POSITION = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_INCORRECT_RELATIVE_POSITION");
    /** The TWIN_LIFT_NOT_FEASIBLE_INVALID_CHE_KIND message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_INVALID_CHE_KIND = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_INVALID_CHE_KIND");
    /** The TWIN_LIFT_NOT_FEASIBLE_INVALID_UNIT_FREIGHT_KIND message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_INVALID_UNIT_FREIGHT_KIND = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_INVALID_UNIT_FREIGHT_KIND");
    /** The TWIN_LIFT_NOT_FEASIBLE_INVALID_WI_LIFT_MODE_PREF message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_INVALID_WI_LIFT_MODE_PREF = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_INVALID_WI_LIFT_MODE_PREF");
    /** The TWIN_LIFT_NOT_FEASIBLE_MOVE_KIND_NOT_ALLOWED message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_MOVE_KIND_NOT_ALLOWED = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_MOVE_KIND_NOT_ALLOWED");
    /** The TWIN_LIFT_NOT_FEASIBLE_ORIGIN_POSITION_NOT_ADJACENT message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_ORIGIN_POSITION_NOT_ADJACENT = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_ORIGIN_POSITION_NOT_ADJACENT");
    /** The TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_DESTINATION_POSITION message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_DESTINATION_POSITION = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_DESTINATION_POSITION");
    /** The TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_ORIGIN_POSITION message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_ORIGIN_POSITION = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_TIER_DIFFERENT_FOR_ORIGIN_POSITION");
    /** The TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_REEFER message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_REEFER = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_REEFER");
    /** The TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_TANK message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_TANK = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_UNIT_IS_TANK");
    /** The TWIN_LIFT_NOT_FEASIBLE_WEIGHT_DIFF_EXCEEDS_LIMIT message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_WEIGHT_DIFF_EXCEEDS_LIMIT = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_WEIGHT_DIFF_EXCEEDS_LIMIT");
    /** The TWIN_LIFT_NOT_FEASIBLE_WEIGHT_VALIDATION_FAILED message key. */
    public static final PropertyKey TWIN_LIFT_NOT_FEASIBLE_WEIGHT_VALIDATION_FAILED = PropertyKeyFactory.valueOf("TWIN_LIFT_NOT_FEASIBLE_WEIGHT_VALIDATION_FAILED");
    /** The TZWI_FROM_TZ_TO_NULL message key. */
    public static final PropertyKey TZWI_FROM_TZ_TO_NULL = PropertyKeyFactory.valueOf("TZWI_FROM_TZ_TO_NULL");
    /** The TZWI_INVALID_FROM_AND_TO_LOCS message key. */
    public static final PropertyKey TZWI_INVALID_FROM_AND_TO_LOCS = PropertyKeyFactory.valueOf("TZWI_INVALID_FROM_AND_TO_LOCS");
    /** The TZWI_NA_FOR_INTRA_MOVES message key. */
    public static final PropertyKey TZWI_NA_FOR_INTRA_MOVES = PropertyKeyFactory.valueOf("TZWI_NA_FOR_INTRA_MOVES");
    /** The TZWI_NO_SOLUTIONS_FOUND message key. */
    public static final PropertyKey TZWI_NO_SOLUTIONS_FOUND = PropertyKeyFactory.valueOf("TZWI_NO_SOLUTIONS_FOUND");
    /** The TZWI_NO_SOLUTIONS_FOUND_FOR_FIRST_TWIN message key. */
    public static final PropertyKey TZWI_NO_SOLUTIONS_FOUND_FOR_FIRST_TWIN = PropertyKeyFactory.valueOf("TZWI_NO_SOLUTIONS_FOUND_FOR_FIRST_TWIN");
    /** The TZWI_NO_SOLUTIONS_FOUND_FOR_TWIN message key. */
    public static final PropertyKey TZWI_NO_SOLUTIONS_FOUND_FOR_TWIN = PropertyKeyFactory.valueOf("TZWI_NO_SOLUTIONS_FOUND_FOR_TWIN");
    /** The TZWI_NO_SOLUTIONS_FOUND_QC_DISCHARGE_DOOR_DIRECTION_UNDETERMINED message key. */
    public static final PropertyKey TZWI_NO_SOLUTIONS_FOUND_QC_DISCHARGE_DOOR_DIRECTION_UNDETERMINED = PropertyKeyFactory.valueOf("TZWI_NO_SOLUTIONS_FOUND_QC_DISCHARGE_DOOR_DIRECTION_UNDETERMINED");
    /** The TZWI_UNDETERMINED_STOWAGE_BLOCK message key. */
    public static final PropertyKey TZWI_UNDETERMINED_STOWAGE_BLOCK = PropertyKeyFactory.valueOf("TZWI_UNDETERMINED_STOWAGE_BLOCK");
    /** The TZ_DECKER_FAILED_TO_DECK message key. */
    public static final PropertyKey TZ_DECKER_FAILED_TO_DECK = PropertyKeyFactory.valueOf("TZ_DECKER_FAILED_TO_DECK");
    /** The UNIT_TOO_HEAVY_FOR_CHE message key. */
    public static final PropertyKey UNIT_TOO_HEAVY_FOR_CHE = PropertyKeyFactory.valueOf("UNIT_TOO_HEAVY_FOR_CHE");
    /** The UNSUPPORTED_OPERATION message key. */
    public static final PropertyKey UNSUPPORTED_OPERATION = PropertyKeyFactory.valueOf("UNSUPPORTED_OPERATION");
    /** The VERIFY_UNIT_DOOR_DIRECTION message key. */
    public static final PropertyKey VERIFY_UNIT_DOOR_DIRECTION = PropertyKeyFactory.valueOf("VERIFY_UNIT_DOOR_DIRECTION");
    /** The VSL_DSCH_BENTO_JOB_NOT_INVOKED_AT_YARD_LEVEL message key. */
    public static final PropertyKey VSL_DSCH_BENTO_JOB_NOT_INVOKED_AT_YARD_LEVEL = PropertyKeyFactory.valueOf("VSL_DSCH_BENTO_JOB_NOT_INVOKED_AT_YARD_LEVEL");
    /** The VSL_DSCH_BENTO_JOB_NOT_LAUNCHED message key. */
    public static final PropertyKey VSL_DSCH_BENTO_JOB_NOT_LAUNCHED = PropertyKeyFactory.valueOf("VSL_DSCH_BENTO_JOB_NOT_LAUNCHED");
    /** The VSL_DSCH_BENTO_JOB_STARTED message key. */
    public static final PropertyKey VSL_DSCH_BENTO_JOB_STARTED = PropertyKeyFactory.valueOf("VSL_DSCH_BENTO_JOB_STARTED");
    /** The WA_CANCELLED_ECS_DISPATCHED_NEW_MOVE_TO_CHE message key. */
    public static final PropertyKey WA_CANCELLED_ECS_DISPATCHED_NEW_MOVE_TO_CHE = PropertyKeyFactory.valueOf("WA_CANCELLED_ECS_DISPATCHED_NEW_MOVE_TO_CHE");
    /** The WA_CANCELLED_ECS_DISPATCHED_WI_TO_DIFF_CHE message key. */
    public static final PropertyKey WA_CANCELLED_ECS_DISPATCHED_WI_TO_DIFF_CHE = PropertyKeyFactory.valueOf("WA_CANCELLED_ECS_DISPATCHED_WI_TO_DIFF_CHE");
    /** The WA_CANCELLED_ECS_REDISPATCHED_WI_TO_SAME_CHE message key. */
    public static final PropertyKey WA_CANCELLED_ECS_REDISPATCHED_WI_TO_SAME_CHE = PropertyKeyFactory.valueOf("WA_CANCELLED_ECS_REDISPATCHED_WI_TO_SAME_CHE");
    /** The WA_ERROR_FINDING_SPECIFIED_WIS message key. */
    public static final PropertyKey WA_ERROR_FINDING_SPECIFIED_WIS = PropertyKeyFactory.valueOf("WA_ERROR_FINDING_SPECIFIED_WIS");
    /** The WA_IS_NULL_FOR_UNIT_REFERENCE message key. */
    public static final PropertyKey WA_IS_NULL_FOR_UNIT_REFERENCE = PropertyKeyFactory.valueOf("WA_IS_NULL_FOR_UNIT_REFERENCE");
    /** The WA_NOT_CANCELLABLE_CHE_KIND message key. */
    public static final PropertyKey WA_NOT_CANCELLABLE_CHE_KIND = PropertyKeyFactory.valueOf("WA_NOT_CANCELLABLE_CHE_KIND");
    /** The WA_NOT_CANCELLABLE_CHE_LADEN message key. */
    public static final PropertyKey WA_NOT_CANCELLABLE_CHE_LADEN = PropertyKeyFactory.valueOf("WA_NOT_CANCELLABLE_CHE_LADEN");
    /** The WA_NOT_CANCELLABLE_CHE_NOT_AT_QCTP message key. */
    public static final PropertyKey WA_NOT_CANCELLABLE_CHE_NOT_AT_QCTP = PropertyKeyFactory.valueOf("WA_NOT_CANCELLABLE_CHE_NOT_AT_QCTP");
    /** The WA_NOT_EXPEDITABLE_CHE_KIND message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_CHE_KIND = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_CHE_KIND");
    /** The WA_NOT_EXPEDITABLE_CHE_NOT_AT_PARALLELBUFFER message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_CHE_NOT_AT_PARALLELBUFFER = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_CHE_NOT_AT_PARALLELBUFFER");
    /** The WA_NOT_EXPEDITABLE_RELATED_ENTITY_NOT_FOUND message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_RELATED_ENTITY_NOT_FOUND = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_RELATED_ENTITY_NOT_FOUND");
    /** The WA_NOT_EXPEDITABLE_SWAP_CANDIDATES_NOT_FOUND message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_SWAP_CANDIDATES_NOT_FOUND = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_SWAP_CANDIDATES_NOT_FOUND");
    /** The WA_NOT_EXPEDITABLE_UNITS_NOT_LOADABLE_TO_PLAN message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_UNITS_NOT_LOADABLE_TO_PLAN = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_UNITS_NOT_LOADABLE_TO_PLAN");
    /** The WA_NOT_EXPEDITABLE_UNKNOWN_REASON message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_UNKNOWN_REASON = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_UNKNOWN_REASON");
    /** The WA_NOT_EXPEDITABLE_WA_STATUS message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_WA_STATUS = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_WA_STATUS");
    /** The WA_NOT_EXPEDITABLE_WI_NOT_SWAPPABLE message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_WI_NOT_SWAPPABLE = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_WI_NOT_SWAPPABLE");
    /** The WA_NOT_EXPEDITABLE_WQ_NOT_DETERMINED message key. */
    public static final PropertyKey WA_NOT_EXPEDITABLE_WQ_NOT_DETERMINED = PropertyKeyFactory.valueOf("WA_NOT_EXPEDITABLE_WQ_NOT_DETERMINED");
    /** The WFTH_CTR_HAS_NO_WI message key. */
    public static final PropertyKey WFTH_CTR_HAS_NO_WI = PropertyKeyFactory.valueOf("WFTH_CTR_HAS_NO_WI");
    /** The WFTH_IDFIED_CTR_DIFF_FROM_KNOWN message key. */
    public static final PropertyKey WFTH_IDFIED_CTR_DIFF_FROM_KNOWN = PropertyKeyFactory.valueOf("WFTH_IDFIED_CTR_DIFF_FROM_KNOWN");
    /** The WFTH_IDFIED_CTR_HAS_NO_WI message key. */
    public static final PropertyKey WFTH_IDFIED_CTR_HAS_NO_WI = PropertyKeyFactory.valueOf("WFTH_IDFIED_CTR_HAS_NO_WI");
    /** The WFTH_IDFIED_CTR_INCORRECT_POS message key. */
    public static final PropertyKey WFTH_IDFIED_CTR_INCORRECT_POS = PropertyKeyFactory.valueOf("WFTH_IDFIED_CTR_INCORRECT_POS");
    /** The WFTH_IDFIED_CTR_WRONG_WI_MOVEKIND message key. */
    public static final PropertyKey WFTH_IDFIED_CTR_WRONG_WI_MOVEKIND = PropertyKeyFactory.valueOf("WFTH_IDFIED_CTR_WRONG_WI_MOVEKIND");
    /** The WFTH_LADEN_DISP_WAITING_FOR_XPS_TO_DECK message key. */
    public static final PropertyKey WFTH_LADEN_DISP_WAITING_FOR_XPS_TO_DECK = PropertyKeyFactory.valueOf("WFTH_LADEN_DISP_WAITING_FOR_XPS_TO_DECK");
    /** The WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED message key. */
    public static final PropertyKey WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED = PropertyKeyFactory.valueOf("WFTH_NOT_COMPLETING_TASK_CONTAINER_NOT_YET_IDENTIFIED");
    /** The WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION message key. */
    public static final PropertyKey WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION = PropertyKeyFactory.valueOf("WFTH_NOT_COMPLETING_TASK_WAITING_FOR_CONTAINER_IDENTIFICATION");
    /** The WFTH_NOT_COMPLETING_TASK_WAIT_FOR_CONTAINER_IDENTIFICATION_TIMED_OUT message key. */
    public static final PropertyKey WFTH_NOT_COMPLETING_TASK_WAIT_FOR_CONTAINER_IDENTIFICATION_TIMED_OUT = PropertyKeyFactory.valueOf("WFTH_NOT_COMPLETING_TASK_WAIT_FOR_CONTAINER_IDENTIFICATION_TIMED_OUT");
    /** The WFTH_QC_POS_BELONGS_TO_DIFF_QC message key. */
    public static final PropertyKey WFTH_QC_POS_BELONGS_TO_DIFF_QC = PropertyKeyFactory.valueOf("WFTH_QC_POS_BELONGS_TO_DIFF_QC");
    /** The WFTH_RETRY_FOR_STALE_SWAP_INFO message key. */
    public static final PropertyKey WFTH_RETRY_FOR_STALE_SWAP_INFO = PropertyKeyFactory.valueOf("WFTH_RETRY_FOR_STALE_SWAP_INFO");
    /** The WFTH_UNIT_REF_ALREADY_USED message key. */
    public static final PropertyKey WFTH_UNIT_REF_ALREADY_USED = PropertyKeyFactory.valueOf("WFTH_UNIT_REF_ALREADY_USED");
    /** The WFTH_WRONG_WA_STATUS message key. */
    public static final PropertyKey WFTH_WRONG_WA_STATUS = PropertyKeyFactory.valueOf("WFTH_WRONG_WA_STATUS");
    /** The WFTH_WRONG_WA_STATUS_FOR_CHANGE message key. */
    public static final PropertyKey WFTH_WRONG_WA_STATUS_FOR_CHANGE = PropertyKeyFactory.valueOf("WFTH_WRONG_WA_STATUS_FOR_CHANGE");
    /** The WFTH_WRONG_WI_MOVE_STAGE_FOR_LADEN_DISP message key. */
    public static final PropertyKey WFTH_WRONG_WI_MOVE_STAGE_FOR_LADEN_DISP = PropertyKeyFactory.valueOf("WFTH_WRONG_WI_MOVE_STAGE_FOR_LADEN_DISP");
    /** The WI_CREATED_FOR_UNPLANNED_DISCHARGE message key. */
    public static final PropertyKey WI_CREATED_FOR_UNPLANNED_DISCHARGE = PropertyKeyFactory.valueOf("WI_CREATED_FOR_UNPLANNED_DISCHARGE");
    /** The WI_FROM_POSITION_NULL message key. */
    public static final PropertyKey WI_FROM_POSITION_NULL = PropertyKeyFactory.valueOf("WI_FROM_POSITION_NULL");
    /** The WI_TO_POSITION_NULL message key. */
    public static final PropertyKey WI_TO_POSITION_NULL = PropertyKeyFactory.valueOf("WI_TO_POSITION_NULL");
    /** The WQ_NOT_FOUND_GKEY_PKEY message key. */
    public static final PropertyKey WQ_NOT_FOUND_GKEY_PKEY = PropertyKeyFactory.valueOf("WQ_NOT_FOUND_GKEY_PKEY");
    /** The WS_ERROR_SOLVE_CONTEXT_CAN_NOT_BE_INSTANTIATED message key. */
    public static final PropertyKey WS_ERROR_SOLVE_CONTEXT_CAN_NOT_BE_INSTANTIATED = PropertyKeyFactory.valueOf("WS_ERROR_SOLVE_CONTEXT_CAN_NOT_BE_INSTANTIATED");
    /** The YARD_STACK_HAS_NO_EMPTY_TIER message key. */
    public static final PropertyKey YARD_STACK_HAS_NO_EMPTY_TIER = PropertyKeyFactory.valueOf("YARD_STACK_HAS_NO_EMPTY_TIER");

    /**
     * This private, empty constructor stops code outside the class from creating an instance, and
     * with the final class it rules out subclasses. Callers use only the static keys.
     */
    private ControlPropertyKeys() {
    }
}
