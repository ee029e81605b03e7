/*
 * Holds public constant metafield ids for this module's business fields. Each one is built once,
 * when the class is initialized, by passing a camel-case field name to MetafieldIdFactory.valueOf.
 * Each constant's name is the upper-snake form of its string, for example "maxEcn4Jobs" becomes
 * MAX_ECN4_JOBS, so a reader can get from one to the other. The declarations run in alphabetical
 * order of their strings, ignoring case, which shows where a new one fits. Callers use these
 * shared constants instead of repeating the strings. If valueOf throws while a field is
 * initialized, class initialization fails and none of the constants can be reached.
 */
package com.talbero.control;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Metafield ids of this module's non-persistent business fields: values carried in value holders,
 * forms and settings that no entity column holds.
 */
public final class ControlBizMetafield {

    /** The adapterEnabled field. */
    public static final MetafieldId ADAPTER_ENABLED = MetafieldIdFactory.valueOf("adapterEnabled");
    /** The adapterId field. */
    public static final MetafieldId ADAPTER_ID = MetafieldIdFactory.valueOf("adapterId");
    /** The adapterScope field. */
    public static final MetafieldId ADAPTER_SCOPE = MetafieldIdFactory.valueOf("adapterScope");
    /** The adapterStatusEnum field. */
    public static final MetafieldId ADAPTER_STATUS_ENUM = MetafieldIdFactory.valueOf("adapterStatusEnum");
    /** The adapterType field. */
    public static final MetafieldId ADAPTER_TYPE = MetafieldIdFactory.valueOf("adapterType");
    /** The ascmoveDestYardStack field. */
    public static final MetafieldId ASCMOVE_DEST_YARD_STACK = MetafieldIdFactory.valueOf("ascmoveDestYardStack");
    /** The ascmoveHasActiveAlarm field. */
    public static final MetafieldId ASCMOVE_HAS_ACTIVE_ALARM = MetafieldIdFactory.valueOf("ascmoveHasActiveAlarm");
    /** The ascmoveOriginYardStack field. */
    public static final MetafieldId ASCMOVE_ORIGIN_YARD_STACK = MetafieldIdFactory.valueOf("ascmoveOriginYardStack");
    /** The ascmovePointOfWorkGkey field. */
    public static final MetafieldId ASCMOVE_POINT_OF_WORK_GKEY = MetafieldIdFactory.valueOf("ascmovePointOfWorkGkey");
    /** The ascmovePointOfWorkName field. */
    public static final MetafieldId ASCMOVE_POINT_OF_WORK_NAME = MetafieldIdFactory.valueOf("ascmovePointOfWorkName");
    /** The ascmoveWorkInstructionMoveKind field. */
    public static final MetafieldId ASCMOVE_WORK_INSTRUCTION_MOVE_KIND = MetafieldIdFactory.valueOf("ascmoveWorkInstructionMoveKind");
    /** The batteryLaneAvailable field. */
    public static final MetafieldId BATTERY_LANE_AVAILABLE = MetafieldIdFactory.valueOf("batteryLaneAvailable");
    /** The batteryLaneId field. */
    public static final MetafieldId BATTERY_LANE_ID = MetafieldIdFactory.valueOf("batteryLaneId");
    /** The batteryLaneReason field. */
    public static final MetafieldId BATTERY_LANE_REASON = MetafieldIdFactory.valueOf("batteryLaneReason");
    /** The cheAbortCode field. */
    public static final MetafieldId CHE_ABORT_CODE = MetafieldIdFactory.valueOf("cheAbortCode");
    /** The chePoolNames field. */
    public static final MetafieldId CHE_POOL_NAMES = MetafieldIdFactory.valueOf("chePoolNames");
    /** The ciWorkQueueName field. */
    public static final MetafieldId CI_WORK_QUEUE_NAME = MetafieldIdFactory.valueOf("ciWorkQueueName");
    /** The ciWorkQueuePkey field. */
    public static final MetafieldId CI_WORK_QUEUE_PKEY = MetafieldIdFactory.valueOf("ciWorkQueuePkey");
    /** The craneMinimumSeparationDistanceM field. */
    public static final MetafieldId CRANE_MINIMUM_SEPARATION_DISTANCE_M = MetafieldIdFactory.valueOf("craneMinimumSeparationDistanceM");
    /** The cranePosCarryPosition field. */
    public static final MetafieldId CRANE_POS_CARRY_POSITION = MetafieldIdFactory.valueOf("cranePosCarryPosition");
    /** The cranePosCheName field. */
    public static final MetafieldId CRANE_POS_CHE_NAME = MetafieldIdFactory.valueOf("cranePosCheName");
    /** The cranePosMoveKind field. */
    public static final MetafieldId CRANE_POS_MOVE_KIND = MetafieldIdFactory.valueOf("cranePosMoveKind");
    /** The cranePosUnitEquipmentLength field. */
    public static final MetafieldId CRANE_POS_UNIT_EQUIPMENT_LENGTH = MetafieldIdFactory.valueOf("cranePosUnitEquipmentLength");
    /** The cranePosUnitId field. */
    public static final MetafieldId CRANE_POS_UNIT_ID = MetafieldIdFactory.valueOf("cranePosUnitId");
    /** The cranePosUnitReference field. */
    public static final MetafieldId CRANE_POS_UNIT_REFERENCE = MetafieldIdFactory.valueOf("cranePosUnitReference");
    /** The esqQueryContent field. */
    public static final MetafieldId ESQ_QUERY_CONTENT = MetafieldIdFactory.valueOf("esqQueryContent");
    /** The isCheLivePositionCacheEnabled field. */
    public static final MetafieldId IS_CHE_LIVE_POSITION_CACHE_ENABLED = MetafieldIdFactory.valueOf("isCheLivePositionCacheEnabled");
    /** The isMixedSequencingEnabled field. */
    public static final MetafieldId IS_MIXED_SEQUENCING_ENABLED = MetafieldIdFactory.valueOf("isMixedSequencingEnabled");
    /** The isOfflineCraneAnObstacle field. */
    public static final MetafieldId IS_OFFLINE_CRANE_AN_OBSTACLE = MetafieldIdFactory.valueOf("isOfflineCraneAnObstacle");
    /** The jscPredicateVao field. */
    public static final MetafieldId JSC_PREDICATE_VAO = MetafieldIdFactory.valueOf("jscPredicateVao");
    /** The jspHorizonTime field. */
    public static final MetafieldId JSP_HORIZON_TIME = MetafieldIdFactory.valueOf("jspHorizonTime");
    /** The jspRevisionReason field. */
    public static final MetafieldId JSP_REVISION_REASON = MetafieldIdFactory.valueOf("jspRevisionReason");
    /** The loadSwapFailureMessage field. */
    public static final MetafieldId LOAD_SWAP_FAILURE_MESSAGE = MetafieldIdFactory.valueOf("loadSwapFailureMessage");
    /** The loadSwapInfo field. */
    public static final MetafieldId LOAD_SWAP_INFO = MetafieldIdFactory.valueOf("loadSwapInfo");
    /** The maxEcn4Jobs field. */
    public static final MetafieldId MAX_ECN4_JOBS = MetafieldIdFactory.valueOf("maxEcn4Jobs");
    /** The minutesForFirstRoadMoveBecomesUrgent field. */
    public static final MetafieldId MINUTES_FOR_FIRST_ROAD_MOVE_BECOMES_URGENT = MetafieldIdFactory.valueOf("minutesForFirstRoadMoveBecomesUrgent");
    /** The minutesForSubsequentRoadMoveBecomesUrgent field. */
    public static final MetafieldId MINUTES_FOR_SUBSEQUENT_ROAD_MOVE_BECOMES_URGENT = MetafieldIdFactory.valueOf("minutesForSubsequentRoadMoveBecomesUrgent");
    /** The qcmoveQcShortName field. */
    public static final MetafieldId QCMOVE_QC_SHORT_NAME = MetafieldIdFactory.valueOf("qcmoveQcShortName");
    /** The qcUnitReference field. */
    public static final MetafieldId QC_UNIT_REFERENCE = MetafieldIdFactory.valueOf("qcUnitReference");
    /** The rtgObjectiveAvoidChangingBlocks field. */
    public static final MetafieldId RTG_OBJECTIVE_AVOID_CHANGING_BLOCKS = MetafieldIdFactory.valueOf("rtgObjectiveAvoidChangingBlocks");
    /** The rtgObjectiveAvoidRepositioningIdleCranes field. */
    public static final MetafieldId RTG_OBJECTIVE_AVOID_REPOSITIONING_IDLE_CRANES = MetafieldIdFactory.valueOf("rtgObjectiveAvoidRepositioningIdleCranes");
    /** The rtgObjectiveEfficientCraneMovement field. */
    public static final MetafieldId RTG_OBJECTIVE_EFFICIENT_CRANE_MOVEMENT = MetafieldIdFactory.valueOf("rtgObjectiveEfficientCraneMovement");
    /** The rtgObjectiveEvenWorkDistribution field. */
    public static final MetafieldId RTG_OBJECTIVE_EVEN_WORK_DISTRIBUTION = MetafieldIdFactory.valueOf("rtgObjectiveEvenWorkDistribution");
    /** The rtgObjectiveFavorFirstMovesReadyForDispatch field. */
    public static final MetafieldId RTG_OBJECTIVE_FAVOR_FIRST_MOVES_READY_FOR_DISPATCH = MetafieldIdFactory.valueOf("rtgObjectiveFavorFirstMovesReadyForDispatch");
    /** The rtgObjectiveFirstMoveReady field. */
    public static final MetafieldId RTG_OBJECTIVE_FIRST_MOVE_READY = MetafieldIdFactory.valueOf("rtgObjectiveFirstMoveReady");
    /** The rtgObjectiveFollowPreferredSequences field. */
    public static final MetafieldId RTG_OBJECTIVE_FOLLOW_PREFERRED_SEQUENCES = MetafieldIdFactory.valueOf("rtgObjectiveFollowPreferredSequences");
    /** The rtgObjectiveGateDeliveries field. */
    public static final MetafieldId RTG_OBJECTIVE_GATE_DELIVERIES = MetafieldIdFactory.valueOf("rtgObjectiveGateDeliveries");
    /** The rtgObjectiveGateReceivals field. */
    public static final MetafieldId RTG_OBJECTIVE_GATE_RECEIVALS = MetafieldIdFactory.valueOf("rtgObjectiveGateReceivals");
    /** The rtgObjectiveHorizontalTransportEfficiency field. */
    public static final MetafieldId RTG_OBJECTIVE_HORIZONTAL_TRANSPORT_EFFICIENCY = MetafieldIdFactory.valueOf("rtgObjectiveHorizontalTransportEfficiency");
    /** The rtgObjectiveInboundReeferMoves field. */
    public static final MetafieldId RTG_OBJECTIVE_INBOUND_REEFER_MOVES = MetafieldIdFactory.valueOf("rtgObjectiveInboundReeferMoves");
    /** The rtgObjectiveKeepPreviouslyAssignedInitialMove field. */
    public static final MetafieldId RTG_OBJECTIVE_KEEP_PREVIOUSLY_ASSIGNED_INITIAL_MOVE = MetafieldIdFactory.valueOf("rtgObjectiveKeepPreviouslyAssignedInitialMove");
    /** The rtgObjectiveMaxAssignedTimeSlot field. */
    public static final MetafieldId RTG_OBJECTIVE_MAX_ASSIGNED_TIME_SLOT = MetafieldIdFactory.valueOf("rtgObjectiveMaxAssignedTimeSlot");
    /** The rtgObjectiveMaxSequenceViolationOrderInternalMovesByTruckArrival field. */
    public static final MetafieldId RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_INTERNAL_MOVES_BY_TRUCK_ARRIVAL = MetafieldIdFactory.valueOf("rtgObjectiveMaxSequenceViolationOrderInternalMovesByTruckArrival");
    /** The rtgObjectiveMaxSequenceViolationOrderRoadMovesByTruckArrival field. */
    public static final MetafieldId RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_ROAD_MOVES_BY_TRUCK_ARRIVAL = MetafieldIdFactory.valueOf("rtgObjectiveMaxSequenceViolationOrderRoadMovesByTruckArrival");
    /** The rtgObjectiveMaxSequenceViolationOrderRoadMovesByYardEntryTime field. */
    public static final MetafieldId RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_ROAD_MOVES_BY_YARD_ENTRY_TIME = MetafieldIdFactory.valueOf("rtgObjectiveMaxSequenceViolationOrderRoadMovesByYardEntryTime");
    /** The rtgObjectiveMaxSequenceViolationOrderVesselDischargesByEmt field. */
    public static final MetafieldId RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_VESSEL_DISCHARGES_BY_EMT = MetafieldIdFactory.valueOf("rtgObjectiveMaxSequenceViolationOrderVesselDischargesByEmt");
    /** The rtgObjectiveMaxSequenceViolationOrderVesselLoadsByEmt field. */
    public static final MetafieldId RTG_OBJECTIVE_MAX_SEQUENCE_VIOLATION_ORDER_VESSEL_LOADS_BY_EMT = MetafieldIdFactory.valueOf("rtgObjectiveMaxSequenceViolationOrderVesselLoadsByEmt");
    /** The rtgObjectiveMoveMarkedForPriorityFetch field. */
    public static final MetafieldId RTG_OBJECTIVE_MOVE_MARKED_FOR_PRIORITY_FETCH = MetafieldIdFactory.valueOf("rtgObjectiveMoveMarkedForPriorityFetch");
    /** The rtgObjectiveNumberOfBlockReassignments field. */
    public static final MetafieldId RTG_OBJECTIVE_NUMBER_OF_BLOCK_REASSIGNMENTS = MetafieldIdFactory.valueOf("rtgObjectiveNumberOfBlockReassignments");
    /** The rtgObjectiveNumberOfBlockTransitions field. */
    public static final MetafieldId RTG_OBJECTIVE_NUMBER_OF_BLOCK_TRANSITIONS = MetafieldIdFactory.valueOf("rtgObjectiveNumberOfBlockTransitions");
    /** The rtgObjectiveOrderInternalMovesByTruckArrival field. */
    public static final MetafieldId RTG_OBJECTIVE_ORDER_INTERNAL_MOVES_BY_TRUCK_ARRIVAL = MetafieldIdFactory.valueOf("rtgObjectiveOrderInternalMovesByTruckArrival");
    /** The rtgObjectiveOrderRoadMovesByTruckArrival field. */
    public static final MetafieldId RTG_OBJECTIVE_ORDER_ROAD_MOVES_BY_TRUCK_ARRIVAL = MetafieldIdFactory.valueOf("rtgObjectiveOrderRoadMovesByTruckArrival");
    /** The rtgObjectiveOrderRoadMovesByYardEntry field. */
    public static final MetafieldId RTG_OBJECTIVE_ORDER_ROAD_MOVES_BY_YARD_ENTRY = MetafieldIdFactory.valueOf("rtgObjectiveOrderRoadMovesByYardEntry");
    /** The rtgObjectiveOrderVesselDischargesByEmt field. */
    public static final MetafieldId RTG_OBJECTIVE_ORDER_VESSEL_DISCHARGES_BY_EMT = MetafieldIdFactory.valueOf("rtgObjectiveOrderVesselDischargesByEmt");
    /** The rtgObjectiveOrderVesselLoadsByEmt field. */
    public static final MetafieldId RTG_OBJECTIVE_ORDER_VESSEL_LOADS_BY_EMT = MetafieldIdFactory.valueOf("rtgObjectiveOrderVesselLoadsByEmt");
    /** The rtgObjectivePrioritizeByMoveKind field. */
    public static final MetafieldId RTG_OBJECTIVE_PRIORITIZE_BY_MOVE_KIND = MetafieldIdFactory.valueOf("rtgObjectivePrioritizeByMoveKind");
    /** The rtgObjectiveRailDischarges field. */
    public static final MetafieldId RTG_OBJECTIVE_RAIL_DISCHARGES = MetafieldIdFactory.valueOf("rtgObjectiveRailDischarges");
    /** The rtgObjectiveRailLoads field. */
    public static final MetafieldId RTG_OBJECTIVE_RAIL_LOADS = MetafieldIdFactory.valueOf("rtgObjectiveRailLoads");
    /** The rtgObjectiveReduceUnladenDrivesWithinTheBlock field. */
    public static final MetafieldId RTG_OBJECTIVE_REDUCE_UNLADEN_DRIVES_WITHIN_THE_BLOCK = MetafieldIdFactory.valueOf("rtgObjectiveReduceUnladenDrivesWithinTheBlock");
    /** The rtgObjectiveRoot field. */
    public static final MetafieldId RTG_OBJECTIVE_ROOT = MetafieldIdFactory.valueOf("rtgObjectiveRoot");
    /** The rtgObjectiveScheduleStability field. */
    public static final MetafieldId RTG_OBJECTIVE_SCHEDULE_STABILITY = MetafieldIdFactory.valueOf("rtgObjectiveScheduleStability");
    /** The rtgObjectiveSequenceViolationCountOrderInternalMovesByTruckArrival field. */
    public static final MetafieldId RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_INTERNAL_MOVES_BY_TRUCK_ARRIVAL = MetafieldIdFactory.valueOf("rtgObjectiveSequenceViolationCountOrderInternalMovesByTruckArrival");
    /** The rtgObjectiveSequenceViolationCountOrderRoadMovesByTruckArrival field. */
    public static final MetafieldId RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_ROAD_MOVES_BY_TRUCK_ARRIVAL = MetafieldIdFactory.valueOf("rtgObjectiveSequenceViolationCountOrderRoadMovesByTruckArrival");
    /** The rtgObjectiveSequenceViolationCountOrderRoadMovesByYardEntryTime field. */
    public static final MetafieldId RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_ROAD_MOVES_BY_YARD_ENTRY_TIME = MetafieldIdFactory.valueOf("rtgObjectiveSequenceViolationCountOrderRoadMovesByYardEntryTime");
    /** The rtgObjectiveSequenceViolationCountOrderVesselDischargesByEmt field. */
    public static final MetafieldId RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_VESSEL_DISCHARGES_BY_EMT = MetafieldIdFactory.valueOf("rtgObjectiveSequenceViolationCountOrderVesselDischargesByEmt");
    /** The rtgObjectiveSequenceViolationCountOrderVesselLoadsByEmt field. */
    public static final MetafieldId RTG_OBJECTIVE_SEQUENCE_VIOLATION_COUNT_ORDER_VESSEL_LOADS_BY_EMT = MetafieldIdFactory.valueOf("rtgObjectiveSequenceViolationCountOrderVesselLoadsByEmt");
    /** The rtgObjectiveServiceMovesWithADispatchedTruck field. */
    public static final MetafieldId RTG_OBJECTIVE_SERVICE_MOVES_WITH_A_DISPATCHED_TRUCK = MetafieldIdFactory.valueOf("rtgObjectiveServiceMovesWithADispatchedTruck");
    /** The rtgObjectiveSpreaderChange field. */
    public static final MetafieldId RTG_OBJECTIVE_SPREADER_CHANGE = MetafieldIdFactory.valueOf("rtgObjectiveSpreaderChange");
    /** The rtgObjectiveSumOfTimeSlotsGateDeliveries field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_GATE_DELIVERIES = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsGateDeliveries");
    /** The rtgObjectiveSumOfTimeSlotsGateReceivals field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_GATE_RECEIVALS = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsGateReceivals");
    /** The rtgObjectiveSumOfTimeSlotsInboundReeferMoves field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_INBOUND_REEFER_MOVES = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsInboundReeferMoves");
    /** The rtgObjectiveSumOfTimeSlotsMoveMarkedForPriorityFetch field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_MOVE_MARKED_FOR_PRIORITY_FETCH = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsMoveMarkedForPriorityFetch");
    /** The rtgObjectiveSumOfTimeSlotsRailDischarges field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_RAIL_DISCHARGES = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsRailDischarges");
    /** The rtgObjectiveSumOfTimeSlotsRailLoads field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_RAIL_LOADS = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsRailLoads");
    /** The rtgObjectiveSumOfTimeSlotsServiceMovesWithADispatchedTruck field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_SERVICE_MOVES_WITH_A_DISPATCHED_TRUCK = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsServiceMovesWithADispatchedTruck");
    /** The rtgObjectiveSumOfTimeSlotsUrgentRoadMoves field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_URGENT_ROAD_MOVES = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsUrgentRoadMoves");
    /** The rtgObjectiveSumOfTimeSlotsVesselDischarges field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_VESSEL_DISCHARGES = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsVesselDischarges");
    /** The rtgObjectiveSumOfTimeSlotsVesselLoads field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_VESSEL_LOADS = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsVesselLoads");
    /** The rtgObjectiveSumOfTimeSlotsYardMovesInbound field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_YARD_MOVES_INBOUND = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsYardMovesInbound");
    /** The rtgObjectiveSumOfTimeSlotsYardMovesIntrastack field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_YARD_MOVES_INTRASTACK = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsYardMovesIntrastack");
    /** The rtgObjectiveSumOfTimeSlotsYardMovesOutbound field. */
    public static final MetafieldId RTG_OBJECTIVE_SUM_OF_TIME_SLOTS_YARD_MOVES_OUTBOUND = MetafieldIdFactory.valueOf("rtgObjectiveSumOfTimeSlotsYardMovesOutbound");
    /** The rtgObjectiveTerminalOperations field. */
    public static final MetafieldId RTG_OBJECTIVE_TERMINAL_OPERATIONS = MetafieldIdFactory.valueOf("rtgObjectiveTerminalOperations");
    /** The rtgObjectiveTotalDistanceOfRepositionsAcrossAllCranes field. */
    public static final MetafieldId RTG_OBJECTIVE_TOTAL_DISTANCE_OF_REPOSITIONS_ACROSS_ALL_CRANES = MetafieldIdFactory.valueOf("rtgObjectiveTotalDistanceOfRepositionsAcrossAllCranes");
    /** The rtgObjectiveTotalNumberOfRepositionsAcrossAllCranes field. */
    public static final MetafieldId RTG_OBJECTIVE_TOTAL_NUMBER_OF_REPOSITIONS_ACROSS_ALL_CRANES = MetafieldIdFactory.valueOf("rtgObjectiveTotalNumberOfRepositionsAcrossAllCranes");
    /** The rtgObjectiveTotalNumberOfRowTransitions field. */
    public static final MetafieldId RTG_OBJECTIVE_TOTAL_NUMBER_OF_ROW_TRANSITIONS = MetafieldIdFactory.valueOf("rtgObjectiveTotalNumberOfRowTransitions");
    /** The rtgObjectiveTotalNumberOfSpreaderChanges field. */
    public static final MetafieldId RTG_OBJECTIVE_TOTAL_NUMBER_OF_SPREADER_CHANGES = MetafieldIdFactory.valueOf("rtgObjectiveTotalNumberOfSpreaderChanges");
    /** The rtgObjectiveUnladenTravelDistanceBetweenBlocks field. */
    public static final MetafieldId RTG_OBJECTIVE_UNLADEN_TRAVEL_DISTANCE_BETWEEN_BLOCKS = MetafieldIdFactory.valueOf("rtgObjectiveUnladenTravelDistanceBetweenBlocks");
    /** The rtgObjectiveUnladenTravelDistanceWithinBlocks field. */
    public static final MetafieldId RTG_OBJECTIVE_UNLADEN_TRAVEL_DISTANCE_WITHIN_BLOCKS = MetafieldIdFactory.valueOf("rtgObjectiveUnladenTravelDistanceWithinBlocks");
    /** The rtgObjectiveUrgentMoves field. */
    public static final MetafieldId RTG_OBJECTIVE_URGENT_MOVES = MetafieldIdFactory.valueOf("rtgObjectiveUrgentMoves");
    /** The rtgObjectiveUrgentRoadMoves field. */
    public static final MetafieldId RTG_OBJECTIVE_URGENT_ROAD_MOVES = MetafieldIdFactory.valueOf("rtgObjectiveUrgentRoadMoves");
    /** The rtgObjectiveVesselDischarges field. */
    public static final MetafieldId RTG_OBJECTIVE_VESSEL_DISCHARGES = MetafieldIdFactory.valueOf("rtgObjectiveVesselDischarges");
    /** The rtgObjectiveVesselLoads field. */
    public static final MetafieldId RTG_OBJECTIVE_VESSEL_LOADS = MetafieldIdFactory.valueOf("rtgObjectiveVesselLoads");
    /** The rtgObjectiveWorkloadRatio field. */
    public static final MetafieldId RTG_OBJECTIVE_WORKLOAD_RATIO = MetafieldIdFactory.valueOf("rtgObjectiveWorkloadRatio");
    /** The rtgObjectiveYardCraneEfficiency field. */
    public static final MetafieldId RTG_OBJECTIVE_YARD_CRANE_EFFICIENCY = MetafieldIdFactory.valueOf("rtgObjectiveYardCraneEfficiency");
    /** The rtgObjectiveYardMovesInbound field. */
    public static final MetafieldId RTG_OBJECTIVE_YARD_MOVES_INBOUND = MetafieldIdFactory.valueOf("rtgObjectiveYardMovesInbound");
    /** The rtgObjectiveYardMovesIntrastack field. */
    public static final MetafieldId RTG_OBJECTIVE_YARD_MOVES_INTRASTACK = MetafieldIdFactory.valueOf("rtgObjectiveYardMovesIntrastack");
    /** The rtgObjectiveYardMovesOutbound field. */
    public static final MetafieldId RTG_OBJECTIVE_YARD_MOVES_OUTBOUND = MetafieldIdFactory.valueOf("rtgObjectiveYardMovesOutbound");
    /** The searchRuntimeMillis field. */
    public static final MetafieldId SEARCH_RUNTIME_MILLIS = MetafieldIdFactory.valueOf("searchRuntimeMillis");
    /** The searchThreadCount field. */
    public static final MetafieldId SEARCH_THREAD_COUNT = MetafieldIdFactory.valueOf("searchThreadCount");
    /** The sendLaneChangePlanDispatchMessage field. */
    public static final MetafieldId SEND_LANE_CHANGE_PLAN_DISPATCH_MESSAGE = MetafieldIdFactory.valueOf("sendLaneChangePlanDispatchMessage");
    /** The timeHorizonMins field. */
    public static final MetafieldId TIME_HORIZON_MINS = MetafieldIdFactory.valueOf("timeHorizonMins");
    /** The wiPositionBlockType field. */
    public static final MetafieldId WI_POSITION_BLOCK_TYPE = MetafieldIdFactory.valueOf("wiPositionBlockType");
    /** The wiQueryRestrictedByCheZone field. */
    public static final MetafieldId WI_QUERY_RESTRICTED_BY_CHE_ZONE = MetafieldIdFactory.valueOf("wiQueryRestrictedByCheZone");
    /** The wiUfvPositionBlockType field. */
    public static final MetafieldId WI_UFV_POSITION_BLOCK_TYPE = MetafieldIdFactory.valueOf("wiUfvPositionBlockType");
    /** The ycbCacheEntry field. */
    public static final MetafieldId YCB_CACHE_ENTRY = MetafieldIdFactory.valueOf("ycbCacheEntry");

    /**
     * The constructor is private and the class is final, so nothing outside can create or extend
     * it. Every member is a static constant reached through the class name. The empty body means
     * an instance, if one were made from inside, would hold no state of its own.
     */
    private ControlBizMetafield() {
    }
}
