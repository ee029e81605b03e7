/*
 * Declares one shared, read-only constant per field key, each holding whatever
 * MetafieldIdFactory.valueOf returns for its quoted string, for use when code reads or writes
 * those fields in message value holders. All constants are static and final, so they are set once,
 * in declaration order, when the JVM first initializes the class. That happens on first access to
 * any one of them, so callers need no setup call and no particular order. The quoted string is
 * what identifies the field; the Java constant name is only the handle callers compile against.
 * Editing a string changes which field every user of that constant addresses, while renaming a
 * constant only breaks compilation of its callers. New entries follow the same one-line pattern,
 * and keeping the alphabetical order by string key makes duplicate keys easy to spot.
 */
package com.talbero.control;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Metafield ids of the fields that messages to and from the equipment control interface carry in
 * value holders.
 */
public final class EciBizMetafield {

    /** The casServiceType field. */
    public static final MetafieldId CAS_SERVICE_TYPE = MetafieldIdFactory.valueOf("casServiceType");
    /** The eciAbortType field. */
    public static final MetafieldId ECI_ABORT_TYPE = MetafieldIdFactory.valueOf("eciAbortType");
    /** The eciAdapterId field. */
    public static final MetafieldId ECI_ADAPTER_ID = MetafieldIdFactory.valueOf("eciAdapterId");
    /** The eciAgvBatteryLanePreferenceValue field. */
    public static final MetafieldId ECI_AGV_BATTERY_LANE_PREFERENCE_VALUE = MetafieldIdFactory.valueOf("eciAgvBatteryLanePreferenceValue");
    /** The eciAgvOrderDestDoor1 field. */
    public static final MetafieldId ECI_AGV_ORDER_DEST_DOOR1 = MetafieldIdFactory.valueOf("eciAgvOrderDestDoor1");
    /** The eciAgvOrderDestDoor2 field. */
    public static final MetafieldId ECI_AGV_ORDER_DEST_DOOR2 = MetafieldIdFactory.valueOf("eciAgvOrderDestDoor2");
    /** The eciAgvStatusBatteryStationFactors field. */
    public static final MetafieldId ECI_AGV_STATUS_BATTERY_STATION_FACTORS = MetafieldIdFactory.valueOf("eciAgvStatusBatteryStationFactors");
    /** The eciAhtCtr1EciPosition field. */
    public static final MetafieldId ECI_AHT_CTR1_ECI_POSITION = MetafieldIdFactory.valueOf("eciAhtCtr1EciPosition");
    /** The eciAhtCtr1Id field. */
    public static final MetafieldId ECI_AHT_CTR1_ID = MetafieldIdFactory.valueOf("eciAhtCtr1Id");
    /** The eciAhtCtr2EciPosition field. */
    public static final MetafieldId ECI_AHT_CTR2_ECI_POSITION = MetafieldIdFactory.valueOf("eciAhtCtr2EciPosition");
    /** The eciAhtCtr2Id field. */
    public static final MetafieldId ECI_AHT_CTR2_ID = MetafieldIdFactory.valueOf("eciAhtCtr2Id");
    /** The eciAscOrderPeerVehicleId field. */
    public static final MetafieldId ECI_ASC_ORDER_PEER_VEHICLE_ID = MetafieldIdFactory.valueOf("eciAscOrderPeerVehicleId");
    /** The eciAscOrderPeerVehicleType field. */
    public static final MetafieldId ECI_ASC_ORDER_PEER_VEHICLE_TYPE = MetafieldIdFactory.valueOf("eciAscOrderPeerVehicleType");
    /** The eciAscOrderPlannedCompletionTime field. */
    public static final MetafieldId ECI_ASC_ORDER_PLANNED_COMPLETION_TIME = MetafieldIdFactory.valueOf("eciAscOrderPlannedCompletionTime");
    /** The eciAscOrderTransferOutFlag field. */
    public static final MetafieldId ECI_ASC_ORDER_TRANSFER_OUT_FLAG = MetafieldIdFactory.valueOf("eciAscOrderTransferOutFlag");
    /** The eciAscPosOnTruck field. */
    public static final MetafieldId ECI_ASC_POS_ON_TRUCK = MetafieldIdFactory.valueOf("eciAscPosOnTruck");
    /** The eciBusEventType field. */
    public static final MetafieldId ECI_BUS_EVENT_TYPE = MetafieldIdFactory.valueOf("eciBusEventType");
    /** The eciCasUnitPositionType field. */
    public static final MetafieldId ECI_CAS_UNIT_POSITION_TYPE = MetafieldIdFactory.valueOf("eciCasUnitPositionType");
    /** The eciChassisHeightCm field. */
    public static final MetafieldId ECI_CHASSIS_HEIGHT_CM = MetafieldIdFactory.valueOf("eciChassisHeightCm");
    /** The eciChassisId field. */
    public static final MetafieldId ECI_CHASSIS_ID = MetafieldIdFactory.valueOf("eciChassisId");
    /** The eciChassisLengthCm field. */
    public static final MetafieldId ECI_CHASSIS_LENGTH_CM = MetafieldIdFactory.valueOf("eciChassisLengthCm");
    /** The eciCheActualEciPosition field. */
    public static final MetafieldId ECI_CHE_ACTUAL_ECI_POSITION = MetafieldIdFactory.valueOf("eciCheActualEciPosition");
    /** The eciCheActualEciPositions field. */
    public static final MetafieldId ECI_CHE_ACTUAL_ECI_POSITIONS = MetafieldIdFactory.valueOf("eciCheActualEciPositions");
    /** The eciCheActualEciPosType field. */
    public static final MetafieldId ECI_CHE_ACTUAL_ECI_POS_TYPE = MetafieldIdFactory.valueOf("eciCheActualEciPosType");
    /** The eciCheActualLocId field. */
    public static final MetafieldId ECI_CHE_ACTUAL_LOC_ID = MetafieldIdFactory.valueOf("eciCheActualLocId");
    /** The eciCheActualLocSlot field. */
    public static final MetafieldId ECI_CHE_ACTUAL_LOC_SLOT = MetafieldIdFactory.valueOf("eciCheActualLocSlot");
    /** The eciCheActualLocType field. */
    public static final MetafieldId ECI_CHE_ACTUAL_LOC_TYPE = MetafieldIdFactory.valueOf("eciCheActualLocType");
    /** The eciCheId field. */
    public static final MetafieldId ECI_CHE_ID = MetafieldIdFactory.valueOf("eciCheId");
    /** The eciCheOriginEciPosition field. */
    public static final MetafieldId ECI_CHE_ORIGIN_ECI_POSITION = MetafieldIdFactory.valueOf("eciCheOriginEciPosition");
    /** The eciCheOriginEciPositions field. */
    public static final MetafieldId ECI_CHE_ORIGIN_ECI_POSITIONS = MetafieldIdFactory.valueOf("eciCheOriginEciPositions");
    /** The eciCheOriginEciPosType field. */
    public static final MetafieldId ECI_CHE_ORIGIN_ECI_POS_TYPE = MetafieldIdFactory.valueOf("eciCheOriginEciPosType");
    /** The eciCheOriginLocId field. */
    public static final MetafieldId ECI_CHE_ORIGIN_LOC_ID = MetafieldIdFactory.valueOf("eciCheOriginLocId");
    /** The eciCheOriginLocSlot field. */
    public static final MetafieldId ECI_CHE_ORIGIN_LOC_SLOT = MetafieldIdFactory.valueOf("eciCheOriginLocSlot");
    /** The eciCheOriginLocType field. */
    public static final MetafieldId ECI_CHE_ORIGIN_LOC_TYPE = MetafieldIdFactory.valueOf("eciCheOriginLocType");
    /** The eciChePlannedDestinationEciPosition field. */
    public static final MetafieldId ECI_CHE_PLANNED_DESTINATION_ECI_POSITION = MetafieldIdFactory.valueOf("eciChePlannedDestinationEciPosition");
    /** The eciChePlannedDestinationEciPosType field. */
    public static final MetafieldId ECI_CHE_PLANNED_DESTINATION_ECI_POS_TYPE = MetafieldIdFactory.valueOf("eciChePlannedDestinationEciPosType");
    /** The eciCommandsCreatedTime field. */
    public static final MetafieldId ECI_COMMANDS_CREATED_TIME = MetafieldIdFactory.valueOf("eciCommandsCreatedTime");
    /** The eciCommandsUpdatedTime field. */
    public static final MetafieldId ECI_COMMANDS_UPDATED_TIME = MetafieldIdFactory.valueOf("eciCommandsUpdatedTime");
    /** The eciCommandIdentifier field. */
    public static final MetafieldId ECI_COMMAND_IDENTIFIER = MetafieldIdFactory.valueOf("eciCommandIdentifier");
    /** The eciCommandProgress field. */
    public static final MetafieldId ECI_COMMAND_PROGRESS = MetafieldIdFactory.valueOf("eciCommandProgress");
    /** The eciContainerCarryPosOnItv field. */
    public static final MetafieldId ECI_CONTAINER_CARRY_POS_ON_ITV = MetafieldIdFactory.valueOf("eciContainerCarryPosOnItv");
    /** The eciContainerDoorDir field. */
    public static final MetafieldId ECI_CONTAINER_DOOR_DIR = MetafieldIdFactory.valueOf("eciContainerDoorDir");
    /** The eciContainerLengthFt field. */
    public static final MetafieldId ECI_CONTAINER_LENGTH_FT = MetafieldIdFactory.valueOf("eciContainerLengthFt");
    /** The eciContainerLiftMode field. */
    public static final MetafieldId ECI_CONTAINER_LIFT_MODE = MetafieldIdFactory.valueOf("eciContainerLiftMode");
    /** The eciCraneAbortCode field. */
    public static final MetafieldId ECI_CRANE_ABORT_CODE = MetafieldIdFactory.valueOf("eciCraneAbortCode");
    /** The eciCraneAbortDetail field. */
    public static final MetafieldId ECI_CRANE_ABORT_DETAIL = MetafieldIdFactory.valueOf("eciCraneAbortDetail");
    /** The eciCraneMaintenanceCode field. */
    public static final MetafieldId ECI_CRANE_MAINTENANCE_CODE = MetafieldIdFactory.valueOf("eciCraneMaintenanceCode");
    /** The eciCraneMaintenanceDetail field. */
    public static final MetafieldId ECI_CRANE_MAINTENANCE_DETAIL = MetafieldIdFactory.valueOf("eciCraneMaintenanceDetail");
    /** The eciCraneTrolleyType field. */
    public static final MetafieldId ECI_CRANE_TROLLEY_TYPE = MetafieldIdFactory.valueOf("eciCraneTrolleyType");
    /** The eciCtr1ActualEciPosition field. */
    public static final MetafieldId ECI_CTR1_ACTUAL_ECI_POSITION = MetafieldIdFactory.valueOf("eciCtr1ActualEciPosition");
    /** The eciCtr1Id field. */
    public static final MetafieldId ECI_CTR1_ID = MetafieldIdFactory.valueOf("eciCtr1Id");
    /** The eciCtr1OriginEciPosition field. */
    public static final MetafieldId ECI_CTR1_ORIGIN_ECI_POSITION = MetafieldIdFactory.valueOf("eciCtr1OriginEciPosition");
    /** The eciCtr2ActualEciPosition field. */
    public static final MetafieldId ECI_CTR2_ACTUAL_ECI_POSITION = MetafieldIdFactory.valueOf("eciCtr2ActualEciPosition");
    /** The eciCtr2Id field. */
    public static final MetafieldId ECI_CTR2_ID = MetafieldIdFactory.valueOf("eciCtr2Id");
    /** The eciCtr2OriginEciPosition field. */
    public static final MetafieldId ECI_CTR2_ORIGIN_ECI_POSITION = MetafieldIdFactory.valueOf("eciCtr2OriginEciPosition");
    /** The eciDriveTimeMatrix field. */
    public static final MetafieldId ECI_DRIVE_TIME_MATRIX = MetafieldIdFactory.valueOf("eciDriveTimeMatrix");
    /** The eciDriveTimeStatusFromTpId field. */
    public static final MetafieldId ECI_DRIVE_TIME_STATUS_FROM_TP_ID = MetafieldIdFactory.valueOf("eciDriveTimeStatusFromTpId");
    /** The eciDriveTimeStatusTime field. */
    public static final MetafieldId ECI_DRIVE_TIME_STATUS_TIME = MetafieldIdFactory.valueOf("eciDriveTimeStatusTime");
    /** The eciDriveTimeStatusToTpId field. */
    public static final MetafieldId ECI_DRIVE_TIME_STATUS_TO_TP_ID = MetafieldIdFactory.valueOf("eciDriveTimeStatusToTpId");
    /** The eciEcsApplicationStatusReferenceTime field. */
    public static final MetafieldId ECI_ECS_APPLICATION_STATUS_REFERENCE_TIME = MetafieldIdFactory.valueOf("eciEcsApplicationStatusReferenceTime");
    /** The eciEcsApplicationStatusStartTime field. */
    public static final MetafieldId ECI_ECS_APPLICATION_STATUS_START_TIME = MetafieldIdFactory.valueOf("eciEcsApplicationStatusStartTime");
    /** The eciEcsApplicationStatusStatus field. */
    public static final MetafieldId ECI_ECS_APPLICATION_STATUS_STATUS = MetafieldIdFactory.valueOf("eciEcsApplicationStatusStatus");
    /** The eciEcsApplicationStatusSystemId field. */
    public static final MetafieldId ECI_ECS_APPLICATION_STATUS_SYSTEM_ID = MetafieldIdFactory.valueOf("eciEcsApplicationStatusSystemId");
    /** The eciEcsApplicationStatusUpdatedTime field. */
    public static final MetafieldId ECI_ECS_APPLICATION_STATUS_UPDATED_TIME = MetafieldIdFactory.valueOf("eciEcsApplicationStatusUpdatedTime");
    /** The eciEcsPosition field. */
    public static final MetafieldId ECI_ECS_POSITION = MetafieldIdFactory.valueOf("eciEcsPosition");
    /** The eciEqBasicHeight field. */
    public static final MetafieldId ECI_EQ_BASIC_HEIGHT = MetafieldIdFactory.valueOf("eciEqBasicHeight");
    /** The eciEqBasicLength field. */
    public static final MetafieldId ECI_EQ_BASIC_LENGTH = MetafieldIdFactory.valueOf("eciEqBasicLength");
    /** The eciEqType field. */
    public static final MetafieldId ECI_EQ_TYPE = MetafieldIdFactory.valueOf("eciEqType");
    /** The eciEstimatedCompletionTime field. */
    public static final MetafieldId ECI_ESTIMATED_COMPLETION_TIME = MetafieldIdFactory.valueOf("eciEstimatedCompletionTime");
    /** The eciEta field. */
    public static final MetafieldId ECI_ETA = MetafieldIdFactory.valueOf("eciEta");
    /** The eciEvent field. */
    public static final MetafieldId ECI_EVENT = MetafieldIdFactory.valueOf("eciEvent");
    /** The eciExternalVersion field. */
    public static final MetafieldId ECI_EXTERNAL_VERSION = MetafieldIdFactory.valueOf("eciExternalVersion");
    /** The eciHoistPosition field. */
    public static final MetafieldId ECI_HOIST_POSITION = MetafieldIdFactory.valueOf("eciHoistPosition");
    /** The eciInternalVersion field. */
    public static final MetafieldId ECI_INTERNAL_VERSION = MetafieldIdFactory.valueOf("eciInternalVersion");
    /** The eciIsChargingFlag field. */
    public static final MetafieldId ECI_IS_CHARGING_FLAG = MetafieldIdFactory.valueOf("eciIsChargingFlag");
    /** The eciLiftTime field. */
    public static final MetafieldId ECI_LIFT_TIME = MetafieldIdFactory.valueOf("eciLiftTime");
    /** The eciLocPosition field. */
    public static final MetafieldId ECI_LOC_POSITION = MetafieldIdFactory.valueOf("eciLocPosition");
    /** The eciMeasuredWeightKg field. */
    public static final MetafieldId ECI_MEASURED_WEIGHT_KG = MetafieldIdFactory.valueOf("eciMeasuredWeightKg");
    /** The eciMeasuredWeightKg2 field. */
    public static final MetafieldId ECI_MEASURED_WEIGHT_KG2 = MetafieldIdFactory.valueOf("eciMeasuredWeightKg2");
    /** The eciNotAcknowledgedReason field. */
    public static final MetafieldId ECI_NOT_ACKNOWLEDGED_REASON = MetafieldIdFactory.valueOf("eciNotAcknowledgedReason");
    /** The eciOrderProblemCode field. */
    public static final MetafieldId ECI_ORDER_PROBLEM_CODE = MetafieldIdFactory.valueOf("eciOrderProblemCode");
    /** The eciOrderProblemDetail field. */
    public static final MetafieldId ECI_ORDER_PROBLEM_DETAIL = MetafieldIdFactory.valueOf("eciOrderProblemDetail");
    /** The eciParallelBufferEntryTime field. */
    public static final MetafieldId ECI_PARALLEL_BUFFER_ENTRY_TIME = MetafieldIdFactory.valueOf("eciParallelBufferEntryTime");
    /** The eciParallelBufferExitTime field. */
    public static final MetafieldId ECI_PARALLEL_BUFFER_EXIT_TIME = MetafieldIdFactory.valueOf("eciParallelBufferExitTime");
    /** The eciPositionToEcsPosition field. */
    public static final MetafieldId ECI_POSITION_TO_ECS_POSITION = MetafieldIdFactory.valueOf("eciPositionToEcsPosition");
    /** The eciPosOnAgv field. */
    public static final MetafieldId ECI_POS_ON_AGV = MetafieldIdFactory.valueOf("eciPosOnAgv");
    /** The eciPosType field. */
    public static final MetafieldId ECI_POS_TYPE = MetafieldIdFactory.valueOf("eciPosType");
    /** The eciPresumedUnitId field. */
    public static final MetafieldId ECI_PRESUMED_UNIT_ID = MetafieldIdFactory.valueOf("eciPresumedUnitId");
    /** The eciQcName field. */
    public static final MetafieldId ECI_QC_NAME = MetafieldIdFactory.valueOf("eciQcName");
    /** The eciQcOrdersDoorDirection field. */
    public static final MetafieldId ECI_QC_ORDERS_DOOR_DIRECTION = MetafieldIdFactory.valueOf("eciQcOrdersDoorDirection");
    /** The eciQcSpreaderOrientation field. */
    public static final MetafieldId ECI_QC_SPREADER_ORIENTATION = MetafieldIdFactory.valueOf("eciQcSpreaderOrientation");
    /** The eciRequest field. */
    public static final MetafieldId ECI_REQUEST = MetafieldIdFactory.valueOf("eciRequest");
    /** The eciRequestResult field. */
    public static final MetafieldId ECI_REQUEST_RESULT = MetafieldIdFactory.valueOf("eciRequestResult");
    /** The eciResponse field. */
    public static final MetafieldId ECI_RESPONSE = MetafieldIdFactory.valueOf("eciResponse");
    /** The eciSetTime field. */
    public static final MetafieldId ECI_SET_TIME = MetafieldIdFactory.valueOf("eciSetTime");
    /** The eciSpreaderPosition field. */
    public static final MetafieldId ECI_SPREADER_POSITION = MetafieldIdFactory.valueOf("eciSpreaderPosition");
    /** The eciStackStatusImpedimentChar field. */
    public static final MetafieldId ECI_STACK_STATUS_IMPEDIMENT_CHAR = MetafieldIdFactory.valueOf("eciStackStatusImpedimentChar");
    /** The eciTimeAtDestination field. */
    public static final MetafieldId ECI_TIME_AT_DESTINATION = MetafieldIdFactory.valueOf("eciTimeAtDestination");
    /** The eciTimeOfOriginExit field. */
    public static final MetafieldId ECI_TIME_OF_ORIGIN_EXIT = MetafieldIdFactory.valueOf("eciTimeOfOriginExit");
    /** The eciTransactionId field. */
    public static final MetafieldId ECI_TRANSACTION_ID = MetafieldIdFactory.valueOf("eciTransactionId");
    /** The eciTransferPointEntryTime field. */
    public static final MetafieldId ECI_TRANSFER_POINT_ENTRY_TIME = MetafieldIdFactory.valueOf("eciTransferPointEntryTime");
    /** The eciTransferPointExitTime field. */
    public static final MetafieldId ECI_TRANSFER_POINT_EXIT_TIME = MetafieldIdFactory.valueOf("eciTransferPointExitTime");
    /** The eciTruckId field. */
    public static final MetafieldId ECI_TRUCK_ID = MetafieldIdFactory.valueOf("eciTruckId");
    /** The eciUfvGkeys field. */
    public static final MetafieldId ECI_UFV_GKEYS = MetafieldIdFactory.valueOf("eciUfvGkeys");
    /** The eciUnitArrivalCenterToChassisBackMm field. */
    public static final MetafieldId ECI_UNIT_ARRIVAL_CENTER_TO_CHASSIS_BACK_MM = MetafieldIdFactory.valueOf("eciUnitArrivalCenterToChassisBackMm");
    /** The eciUnitArrivalFloorHeightCm field. */
    public static final MetafieldId ECI_UNIT_ARRIVAL_FLOOR_HEIGHT_CM = MetafieldIdFactory.valueOf("eciUnitArrivalFloorHeightCm");
    /** The eciUnitArrivalTruckPos field. */
    public static final MetafieldId ECI_UNIT_ARRIVAL_TRUCK_POS = MetafieldIdFactory.valueOf("eciUnitArrivalTruckPos");
    /** The eciUnitArrivalVehicleType field. */
    public static final MetafieldId ECI_UNIT_ARRIVAL_VEHICLE_TYPE = MetafieldIdFactory.valueOf("eciUnitArrivalVehicleType");
    /** The eciUnitCurrentCraneTrolleyType field. */
    public static final MetafieldId ECI_UNIT_CURRENT_CRANE_TROLLEY_TYPE = MetafieldIdFactory.valueOf("eciUnitCurrentCraneTrolleyType");
    /** The eciUnitCurrentEciCraneTrolleyType field. */
    public static final MetafieldId ECI_UNIT_CURRENT_ECI_CRANE_TROLLEY_TYPE = MetafieldIdFactory.valueOf("eciUnitCurrentEciCraneTrolleyType");
    /** The eciUnitCurrentEciPosition field. */
    public static final MetafieldId ECI_UNIT_CURRENT_ECI_POSITION = MetafieldIdFactory.valueOf("eciUnitCurrentEciPosition");
    /** The eciUnitCurrentEciPosType field. */
    public static final MetafieldId ECI_UNIT_CURRENT_ECI_POS_TYPE = MetafieldIdFactory.valueOf("eciUnitCurrentEciPosType");
    /** The eciUnitCurrentLocId field. */
    public static final MetafieldId ECI_UNIT_CURRENT_LOC_ID = MetafieldIdFactory.valueOf("eciUnitCurrentLocId");
    /** The eciUnitCurrentLocSlot field. */
    public static final MetafieldId ECI_UNIT_CURRENT_LOC_SLOT = MetafieldIdFactory.valueOf("eciUnitCurrentLocSlot");
    /** The eciUnitCurrentLocType field. */
    public static final MetafieldId ECI_UNIT_CURRENT_LOC_TYPE = MetafieldIdFactory.valueOf("eciUnitCurrentLocType");
    /** The eciUnitCurrentPosition field. */
    public static final MetafieldId ECI_UNIT_CURRENT_POSITION = MetafieldIdFactory.valueOf("eciUnitCurrentPosition");
    /** The eciUnitCurrentPosType field. */
    public static final MetafieldId ECI_UNIT_CURRENT_POS_TYPE = MetafieldIdFactory.valueOf("eciUnitCurrentPosType");
    /** The eciUnitDepartureCenterToChassisBackMm field. */
    public static final MetafieldId ECI_UNIT_DEPARTURE_CENTER_TO_CHASSIS_BACK_MM = MetafieldIdFactory.valueOf("eciUnitDepartureCenterToChassisBackMm");
    /** The eciUnitDepartureFloorHeightCm field. */
    public static final MetafieldId ECI_UNIT_DEPARTURE_FLOOR_HEIGHT_CM = MetafieldIdFactory.valueOf("eciUnitDepartureFloorHeightCm");
    /** The eciUnitDepartureTruckPos field. */
    public static final MetafieldId ECI_UNIT_DEPARTURE_TRUCK_POS = MetafieldIdFactory.valueOf("eciUnitDepartureTruckPos");
    /** The eciUnitDepartureVehicleType field. */
    public static final MetafieldId ECI_UNIT_DEPARTURE_VEHICLE_TYPE = MetafieldIdFactory.valueOf("eciUnitDepartureVehicleType");
    /** The eciUnitId field. */
    public static final MetafieldId ECI_UNIT_ID = MetafieldIdFactory.valueOf("eciUnitId");
    /** The eciUnitIds field. */
    public static final MetafieldId ECI_UNIT_IDS = MetafieldIdFactory.valueOf("eciUnitIds");
    /** The eciUnitNextLocType field. */
    public static final MetafieldId ECI_UNIT_NEXT_LOC_TYPE = MetafieldIdFactory.valueOf("eciUnitNextLocType");
    /** The eciUnitOriginCraneTrolleyType field. */
    public static final MetafieldId ECI_UNIT_ORIGIN_CRANE_TROLLEY_TYPE = MetafieldIdFactory.valueOf("eciUnitOriginCraneTrolleyType");
    /** The eciUnitOriginPosition field. */
    public static final MetafieldId ECI_UNIT_ORIGIN_POSITION = MetafieldIdFactory.valueOf("eciUnitOriginPosition");
    /** The eciUnitOriginPosType field. */
    public static final MetafieldId ECI_UNIT_ORIGIN_POS_TYPE = MetafieldIdFactory.valueOf("eciUnitOriginPosType");
    /** The eciUnitPrevCraneTrolleyType field. */
    public static final MetafieldId ECI_UNIT_PREV_CRANE_TROLLEY_TYPE = MetafieldIdFactory.valueOf("eciUnitPrevCraneTrolleyType");
    /** The eciUnitPrevEciCraneTrolleyType field. */
    public static final MetafieldId ECI_UNIT_PREV_ECI_CRANE_TROLLEY_TYPE = MetafieldIdFactory.valueOf("eciUnitPrevEciCraneTrolleyType");
    /** The eciUnitPrevEciPosition field. */
    public static final MetafieldId ECI_UNIT_PREV_ECI_POSITION = MetafieldIdFactory.valueOf("eciUnitPrevEciPosition");
    /** The eciUnitPrevEciPosType field. */
    public static final MetafieldId ECI_UNIT_PREV_ECI_POS_TYPE = MetafieldIdFactory.valueOf("eciUnitPrevEciPosType");
    /** The eciUnitPrevLocId field. */
    public static final MetafieldId ECI_UNIT_PREV_LOC_ID = MetafieldIdFactory.valueOf("eciUnitPrevLocId");
    /** The eciUnitPrevLocSlot field. */
    public static final MetafieldId ECI_UNIT_PREV_LOC_SLOT = MetafieldIdFactory.valueOf("eciUnitPrevLocSlot");
    /** The eciUnitPrevLocType field. */
    public static final MetafieldId ECI_UNIT_PREV_LOC_TYPE = MetafieldIdFactory.valueOf("eciUnitPrevLocType");
    /** The eciUnitPrevOpsPosId field. */
    public static final MetafieldId ECI_UNIT_PREV_OPS_POS_ID = MetafieldIdFactory.valueOf("eciUnitPrevOpsPosId");
    /** The eciUnitPrevPosition field. */
    public static final MetafieldId ECI_UNIT_PREV_POSITION = MetafieldIdFactory.valueOf("eciUnitPrevPosition");
    /** The eciUnitPrevPositionBlock field. */
    public static final MetafieldId ECI_UNIT_PREV_POSITION_BLOCK = MetafieldIdFactory.valueOf("eciUnitPrevPositionBlock");
    /** The eciUnitPrevPositionColumn field. */
    public static final MetafieldId ECI_UNIT_PREV_POSITION_COLUMN = MetafieldIdFactory.valueOf("eciUnitPrevPositionColumn");
    /** The eciUnitPrevPositionLocation field. */
    public static final MetafieldId ECI_UNIT_PREV_POSITION_LOCATION = MetafieldIdFactory.valueOf("eciUnitPrevPositionLocation");
    /** The eciUnitPrevPositionLocType field. */
    public static final MetafieldId ECI_UNIT_PREV_POSITION_LOC_TYPE = MetafieldIdFactory.valueOf("eciUnitPrevPositionLocType");
    /** The eciUnitPrevPositionRow field. */
    public static final MetafieldId ECI_UNIT_PREV_POSITION_ROW = MetafieldIdFactory.valueOf("eciUnitPrevPositionRow");
    /** The eciUnitPrevPositionTier field. */
    public static final MetafieldId ECI_UNIT_PREV_POSITION_TIER = MetafieldIdFactory.valueOf("eciUnitPrevPositionTier");
    /** The eciUnitPrevPosType field. */
    public static final MetafieldId ECI_UNIT_PREV_POS_TYPE = MetafieldIdFactory.valueOf("eciUnitPrevPosType");
    /** The eciUnitQcLocType field. */
    public static final MetafieldId ECI_UNIT_QC_LOC_TYPE = MetafieldIdFactory.valueOf("eciUnitQcLocType");
    /** The eciUnitReference field. */
    public static final MetafieldId ECI_UNIT_REFERENCE = MetafieldIdFactory.valueOf("eciUnitReference");
    /** The eciUnitReferences field. */
    public static final MetafieldId ECI_UNIT_REFERENCES = MetafieldIdFactory.valueOf("eciUnitReferences");
    /** The eciUnitUpdatedPositionBlock field. */
    public static final MetafieldId ECI_UNIT_UPDATED_POSITION_BLOCK = MetafieldIdFactory.valueOf("eciUnitUpdatedPositionBlock");
    /** The eciUnitUpdatedPositionColumn field. */
    public static final MetafieldId ECI_UNIT_UPDATED_POSITION_COLUMN = MetafieldIdFactory.valueOf("eciUnitUpdatedPositionColumn");
    /** The eciUnitUpdatedPositionLocation field. */
    public static final MetafieldId ECI_UNIT_UPDATED_POSITION_LOCATION = MetafieldIdFactory.valueOf("eciUnitUpdatedPositionLocation");
    /** The eciUnitUpdatedPositionLocType field. */
    public static final MetafieldId ECI_UNIT_UPDATED_POSITION_LOC_TYPE = MetafieldIdFactory.valueOf("eciUnitUpdatedPositionLocType");
    /** The eciUnitUpdatedPositionRow field. */
    public static final MetafieldId ECI_UNIT_UPDATED_POSITION_ROW = MetafieldIdFactory.valueOf("eciUnitUpdatedPositionRow");
    /** The eciUnitUpdatedPositionTier field. */
    public static final MetafieldId ECI_UNIT_UPDATED_POSITION_TIER = MetafieldIdFactory.valueOf("eciUnitUpdatedPositionTier");
    /** The eciUserContext field. */
    public static final MetafieldId ECI_USER_CONTEXT = MetafieldIdFactory.valueOf("eciUserContext");
    /** The eciWi1Gkey field. */
    public static final MetafieldId ECI_WI1_GKEY = MetafieldIdFactory.valueOf("eciWi1Gkey");
    /** The eciWi2Gkey field. */
    public static final MetafieldId ECI_WI2_GKEY = MetafieldIdFactory.valueOf("eciWi2Gkey");
    /** The eciWiDestination field. */
    public static final MetafieldId ECI_WI_DESTINATION = MetafieldIdFactory.valueOf("eciWiDestination");
    /** The eciWiDestinationPosType field. */
    public static final MetafieldId ECI_WI_DESTINATION_POS_TYPE = MetafieldIdFactory.valueOf("eciWiDestinationPosType");
    /** The eciWiOrigin field. */
    public static final MetafieldId ECI_WI_ORIGIN = MetafieldIdFactory.valueOf("eciWiOrigin");
    /** The eciWorkAssignment field. */
    public static final MetafieldId ECI_WORK_ASSIGNMENT = MetafieldIdFactory.valueOf("eciWorkAssignment");
    /** The eciWQBufferStatusEntryBufferEnd field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END = MetafieldIdFactory.valueOf("eciWQBufferStatusEntryBufferEnd");
    /** The eciWQBufferStatusEntryBufferEndTime field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_END_TIME = MetafieldIdFactory.valueOf("eciWQBufferStatusEntryBufferEndTime");
    /** The eciWQBufferStatusEntryBufferStart field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START = MetafieldIdFactory.valueOf("eciWQBufferStatusEntryBufferStart");
    /** The eciWQBufferStatusEntryBufferStartTime field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_ENTRY_BUFFER_START_TIME = MetafieldIdFactory.valueOf("eciWQBufferStatusEntryBufferStartTime");
    /** The eciWQBufferStatusExitBufferEnd field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END = MetafieldIdFactory.valueOf("eciWQBufferStatusExitBufferEnd");
    /** The eciWQBufferStatusExitBufferEndTime field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_END_TIME = MetafieldIdFactory.valueOf("eciWQBufferStatusExitBufferEndTime");
    /** The eciWQBufferStatusExitBufferStart field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START = MetafieldIdFactory.valueOf("eciWQBufferStatusExitBufferStart");
    /** The eciWQBufferStatusExitBufferStartTime field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_EXIT_BUFFER_START_TIME = MetafieldIdFactory.valueOf("eciWQBufferStatusExitBufferStartTime");
    /** The eciWQBufferStatusQcId field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_QC_ID = MetafieldIdFactory.valueOf("eciWQBufferStatusQcId");
    /** The eciWQBufferStatusUpdated field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_UPDATED = MetafieldIdFactory.valueOf("eciWQBufferStatusUpdated");
    /** The eciWQBufferStatusWorkQueue field. */
    public static final MetafieldId ECI_W_Q_BUFFER_STATUS_WORK_QUEUE = MetafieldIdFactory.valueOf("eciWQBufferStatusWorkQueue");

    /**
     * Making the constructor private, with an empty body, stops any other class from creating
     * instances; together with the final class modifier this leaves the class as nothing more than
     * a holder of its static constants. An instance would carry no state of its own, because every
     * field is static. Code inside this class could still call the constructor, so adding instance
     * members here would change that rule.
     */
    private EciBizMetafield() {
    }
}
