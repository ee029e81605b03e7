/*
 * Holds the string constants the automation simulation uses for property keys and names, grouped
 * by prefix: locations, equipment, events, POW, queues, pools, work, units, TZA, assignments,
 * configuration and queue names. As interface fields they are implicitly public, static and final,
 * so any class can use them through the interface. Code that reads or writes these properties
 * matches on the string value and not on the constant's name, so two constants with the same value
 * stand for the same key.
 */
package com.talbero.control.simulation.automation;

/**
 * Property keys and names used by the automation simulation
 */
public interface SimulationConstants {

	/**
	 * Location flag names; LOC_IS_ASC and LOC_IS_CARMG hold the same strings as CHE_IS_ASC and
	 * CHE_IS_CARMG below, so any lookup by text treats each pair as one key.
	 */
	String LOC_IS_TZ = "isTz";
	String LOC_IS_TP = "isTp";
	String LOC_IS_QCTP = "isQcTp";
	String LOC_IS_WATERSIDE_TZ = "isWatersideTz";
	String LOC_IS_LANDSIDE_TZ = "isLandsideTz";
	String LOC_IS_COLUMNSIDE_TZ = "isColumnsideTz";
	String LOC_IS_ASC = "isAsc";
	String LOC_IS_CARMG = "isCarmg";
	String LOC_IS_VESSEL = "isVessel";
	String LOC_IS_PB = "isPb";
	String LOC_IS_GATE = "isGate";
	String LOC_IS_BOLLARD = "isBollard";
	String LOC_IS_COL_ADJACENT = "isColAdjacent";

	/**
	 * Names for the bounds of a location's block, its name, and the row, column and tier indexes
	 * inside it.
	 */
	String LOC_BLOCK_FIRST_ROW = "locBlockFirstBay";
	String LOC_BLOCK_LAST_ROW = "locBlockLastBay";
	String LOC_BLOCK_FIRST_COLUMN = "locBlockFirstColumn";
	String LOC_BLOCK_LAST_COLUMN = "locBlockLastColumn";
	String LOC_BLOCK_FIRST_TIER = "locBlockFirstTier";
	String LOC_BLOCK_LAST_TIER = "locBlockLastTier";
	String LOC_BLOCK_NAME = "locBlockName";
	String LOC_ROW_INDEX = "locRowIndex";
	String LOC_COL_INDEX = "locColIndex";
	String LOC_TIER_INDEX = "locTierIndex";
	String LOC_HAS_RACK = "locHasRack";
	String LOC_IS_GROUNDED = "locIsGrounded";
	String LOC_ROW_SIZE = "locRowSize";
	String LOC_POS_ON_RAILCAR = "locPosOnRailcar";
	String LOC_CAN_STOW_40 = "locCanStow40";

	/**
	 * Each equipment kind comes as a pair: a short type name and a matching flag name beginning
	 * with "is".
	 */
	String CHE_AGV = "AGV";
	String CHE_IS_AGV = "isAgv";

	String CHE_ASH = "ASH";
	String CHE_IS_ASH = "isAsh";

	String CHE_AHT = "AHT";
	String CHE_IS_AHT = "isAht";

	String CHE_ASC = "ASC";
	String CHE_IS_ASC = "isAsc";

	String CHE_CARMG = "CARMG";
	String CHE_IS_CARMG = "isCarmg";

	String CHE_QC = "QC";
	String CHE_IS_QC = "isQc";

	String CHE_OTR = "OTR";
	String CHE_IS_OTR = "isOtr";

	String CHE_UTR = "UTR";
	String CHE_IS_UTR = "isUtr";

	/**
	 * Names for an OTR truck's planned arrival time, speed and stage.
	 */
	String CHE_OTR_PAT = "truckPlannedArrivalTime";
	String CHE_OTR_SPEED = "trcukSpeed";
	String CHE_OTR_STAGE = "truckStage";

	/**
	 * The key qcSpreaderLoc is followed by its two values, QUAY and SHIP.
	 */
	String CHE_QC_SPREADER_LOC = "qcSpreaderLoc";
	String CHE_QC_SPREADER_LOC_QUAY = "QUAY";
	String CHE_QC_SPREADER_LOC_SHIP = "SHIP";

	/**
	 * Timing and speed names for each crane and vehicle kind listed above.
	 */
	String CHE_QC_TROLLEY_DURATION = "qcTrolleyDuration";
	String CHE_QC_HOIST_DURATION = "qcHoistDuration";
	String CHE_ASC_SPEED = "ascSpeed";
	String CHE_ASC_HOIST_DURATION = "ascHoistDuration";
	String CHE_CARMG_SPEED = "carmgSpeed";
	String CHE_CARMG_HOIST_DURATION = "carmgHoistDuration";
	String CHE_AGV_SPEED = "agvSpeed";
	String CHE_ASH_SPEED = "ashSpeed";
	String CHE_UTR_SPEED = "agvSpeed";

	String CHE_AGV_LIFT_DURATION = "agvLiftDuration";
	String CHE_ASH_LIFT_DURATION = "ashLiftDuration";
	String CHE_AGV_PB_WAIT = "agvParallelBufferWait";
	String CHE_TZ_WAIT = "tzWait";


	/**
	 * Names an event uses for its equipment, assignment, work queue and TZ bin.
	 */
	String EVENT_CHE = "che";
	String EVENT_ASSIGNMENT = "assignment";
	String EVENT_WORKQUEUE = "workQueue";
	String EVENT_TZBIN = "tZBin";

	// POW additional properties
	String POW_PUSH_RATE = "powPushRate";
	String POW_LAST_DISPATCH_TIME = "powLastDispatchTime";
	String POW_LAST_ACCESS_TIME = "powLastAccessTime";
	String POW_IS_RAIL = "powIsRail";
	String POW_IS_ROAD = "powIsRoad";
	String POW_IS_GATE = "powIsGate";
	String POW_CYCLE_RATE = "powCycleRate";
	String POW_MODE = "twin";
	String POW_CRANE_TZ = "powCraneTz";

	/**
	 * Queue property names for PB in, PB out and a twin companion.
	 */
	String QUEUE_PB_IN = "queuePbIn";
	String QUEUE_PB_OUT = "queuePbOut";
	String QUEUE_TWIN_COMPANION = "queueTwinCompanion";

	/**
	 * Names for pool and reposition data, the latter a status and a TZ list.
	 */
	String POOL_IS_ROAD = "poolIsRoad";
	String REPOSITION_STATUS = "repositionStatus";
	String REPOSITION_TZ_LIST = "repositionTzList";

	// Property describing the required time of the work element
	String WORK_EMT = "workEstimatedMoveTime";
	// Property describing the start time of the work element
	String WORK_EST = "workEstimatedStartTime";

	String WORK_MOVE_SEQUENCE = "workMoveSequence";


	/**
	 * Together with WORK_MOVE_SEQUENCE above, these describe the order, kind and purpose of a work
	 * element's move.
	 */
	String WORK_MOVE_KIND = "workMoveKind";
	String WORK_MOVE_PURPOSE = "workMovePurpose";
	// This property describes the other container paired with this one as a twin
	String WORK_TWIN_COMPANION = "workTwinCompanion";
	String WORK_LEADING_TWIN = "workLeadingTwin";

	/**
	 * Names for a work element's suspend state and its yes-or-no markers.
	 */
	String WORK_SUSPEND_STATE = "workSuspendState";
	String WORK_IS_ITV_DISPATCH = "workIsItvDispatch";
	String WORK_IS_REHANDLE = "workIsRehandle";
	String WORK_IS_ASC_ELIGIBLE = "workIsAscEligible";
	String WORK_IS_IMMINENT = "workIsImminent";
	String WORK_PROMOTER = "workPromoter";
	String WORK_HORIZON = "workHorizon";

	/**
	 * Stage and ITV dispatch order of a work element.
	 */
	String WORK_MOVE_STAGE = "workMoveStage";
	String WORK_ITV_DISPATCH_ORDER = "workItvDispatchOrder";

	/**
	 * Decking restriction and preferred transfer location for a work element; units have a
	 * matching preferred-location name below.
	 */
	String WORK_DECKING_RESTRICTION = "workDeckingRestriction";
	String WORK_PREFERRED_XFER_LOCATION = "workPreferredXferLocation";

	/**
	 * Unit attribute names: stowage type, preferred transfer location, stacking factor, weight,
	 * freight kind, lengths, height, estimated move time and assigned crane.
	 */
	String UNIT_REQUIRED_STOWAGE_TYPE = "unitRequiredStowageType";
	String UNIT_PREFERRED_XFER_LOCATION = "unitPreferredXferLocation";
	String UNIT_STACKING_FACTOR = "unitStackingFactor";
	String UNIT_WEIGHT = "unitWeight";
	String UNIT_FREIGHT_KIND = "unitFreightKind";
	String UNIT_NOMINAL_LENGTH = "unitNominalLength";
	String UNIT_EQTYPE_HEIGHT = "unitEqtype_Height";
	String UNIT_BASIC_LENGTH = "unitBasicLength";
	String UNIT_EMT = "unitEstimatedMoveTime";
	String UNIT_CRANE = "unitAssignedCrane";

	/**
	 * TZA names for allowed move kinds and group name.
	 */
	String TZA_MOVE_KINDS_ALLOWED = "tzaMoveKindsAllowed";
	String TZA_GROUP_NAME = "tzaGroupName";

	/**
	 * Assignment names for move purpose and status.
	 */
	String ASSIGNMENT_MOVE_PURPOSE = "assignmentMovePurpose";
	String ASSIGNMENT_STATUS = "assignmentStatus";
	
        /**
         * Configuration property name for a disabled scheduler.
         */
        String CONFIG_SCHEDULER_DISABLED = "schedulerDisabled"; 

	/**
	 * Names for the vessel bay bollard and for whether a panel is shown.
	 */
	String  VESSEL_BAY_BOLLARD = "vesselBayBollard";
	String SHOW_PANEL = "showPanel";

	/**
	 * Plain capitalised names of queues, unlike the camel-case property keys above.
	 */
	String TRANSFER_QUEUE_NAME = "Transfer";
	String REHANDLE_QUEUE_NAME = "Rehandle";
	String HOUSEKEEPING_QUEUE_NAME = "HouseKeeping";
	String YARD_QUEUE_NAME = "Yard";
	
	/**
	 * Name of the ZUP model.
	 */
	String ZUP_MODEL = "ZupModel";
	
	/**
	 * Name for a railcar's coordinate.
	 */
	String RAILCAR_COORDINATE = "railcarCoordinate";
}
