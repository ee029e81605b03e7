/*
 * Declares event-type atoms as shared constants, each built from its key, description and code
 * resource keys formed from that key, and blank colour and icon values; lookup by key goes through
 * the base class, and the event id is the key itself.
 */
package com.talbero.argo.business.atoms;

import com.talbero.argo.business.api.IEventType;
import com.talbero.framework.util.AtomizedEnum;

/** Stand-in for the host platform's EventEnum atoms: only the values and members this module uses. */
public class EventEnum extends AtomizedEnum implements IEventType {

    /** The AGV_SCHEDULER_MOVE_CREATION_FAILURE atom. */
    public static final EventEnum AGV_SCHEDULER_MOVE_CREATION_FAILURE = new EventEnum("AGV_SCHEDULER_MOVE_CREATION_FAILURE", "atom.EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE.description", "atom.EventEnum.AGV_SCHEDULER_MOVE_CREATION_FAILURE.code", "", "", "");
    /** The ASC_CANCELLATION_REQUEST_SENT atom. */
    public static final EventEnum ASC_CANCELLATION_REQUEST_SENT = new EventEnum("ASC_CANCELLATION_REQUEST_SENT", "atom.EventEnum.ASC_CANCELLATION_REQUEST_SENT.description", "atom.EventEnum.ASC_CANCELLATION_REQUEST_SENT.code", "", "", "");
    /** The CHE_DISCHARGE_SWAP atom. */
    public static final EventEnum CHE_DISCHARGE_SWAP = new EventEnum("CHE_DISCHARGE_SWAP", "atom.EventEnum.CHE_DISCHARGE_SWAP.description", "atom.EventEnum.CHE_DISCHARGE_SWAP.code", "", "", "");
    /** The CHE_DISPATCH_ERROR atom. */
    public static final EventEnum CHE_DISPATCH_ERROR = new EventEnum("CHE_DISPATCH_ERROR", "atom.EventEnum.CHE_DISPATCH_ERROR.description", "atom.EventEnum.CHE_DISPATCH_ERROR.code", "", "", "");
    /** The CHE_ERROR_CHE_IS_UNAVAILABLE atom. */
    public static final EventEnum CHE_ERROR_CHE_IS_UNAVAILABLE = new EventEnum("CHE_ERROR_CHE_IS_UNAVAILABLE", "atom.EventEnum.CHE_ERROR_CHE_IS_UNAVAILABLE.description", "atom.EventEnum.CHE_ERROR_CHE_IS_UNAVAILABLE.code", "", "", "");
    /** The CHE_ERROR_DOOR_DIRECTION_MISMATCH atom. */
    public static final EventEnum CHE_ERROR_DOOR_DIRECTION_MISMATCH = new EventEnum("CHE_ERROR_DOOR_DIRECTION_MISMATCH", "atom.EventEnum.CHE_ERROR_DOOR_DIRECTION_MISMATCH.description", "atom.EventEnum.CHE_ERROR_DOOR_DIRECTION_MISMATCH.code", "", "", "");
    /** The CHE_ERROR_ID_DIFF_FROM_KNOWN atom. */
    public static final EventEnum CHE_ERROR_ID_DIFF_FROM_KNOWN = new EventEnum("CHE_ERROR_ID_DIFF_FROM_KNOWN", "atom.EventEnum.CHE_ERROR_ID_DIFF_FROM_KNOWN.description", "atom.EventEnum.CHE_ERROR_ID_DIFF_FROM_KNOWN.code", "", "", "");
    /** The CHE_ERROR_POS_MISMATCH_TO_PLAN_DIFF_STOW_FACTOR atom. */
    public static final EventEnum CHE_ERROR_POS_MISMATCH_TO_PLAN_DIFF_STOW_FACTOR = new EventEnum("CHE_ERROR_POS_MISMATCH_TO_PLAN_DIFF_STOW_FACTOR", "atom.EventEnum.CHE_ERROR_POS_MISMATCH_TO_PLAN_DIFF_STOW_FACTOR.description", "atom.EventEnum.CHE_ERROR_POS_MISMATCH_TO_PLAN_DIFF_STOW_FACTOR.code", "", "", "");
    /** The CHE_ERROR_POS_MISMATCH_TO_PLAN_SAME_STOW_FACTOR atom. */
    public static final EventEnum CHE_ERROR_POS_MISMATCH_TO_PLAN_SAME_STOW_FACTOR = new EventEnum("CHE_ERROR_POS_MISMATCH_TO_PLAN_SAME_STOW_FACTOR", "atom.EventEnum.CHE_ERROR_POS_MISMATCH_TO_PLAN_SAME_STOW_FACTOR.description", "atom.EventEnum.CHE_ERROR_POS_MISMATCH_TO_PLAN_SAME_STOW_FACTOR.code", "", "", "");
    /** The CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE atom. */
    public static final EventEnum CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE = new EventEnum("CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE", "atom.EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE.description", "atom.EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INCOMPLETE.code", "", "", "");
    /** The CHE_ERROR_REPORTED_STOW_POSITION_INVALID atom. */
    public static final EventEnum CHE_ERROR_REPORTED_STOW_POSITION_INVALID = new EventEnum("CHE_ERROR_REPORTED_STOW_POSITION_INVALID", "atom.EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INVALID.description", "atom.EventEnum.CHE_ERROR_REPORTED_STOW_POSITION_INVALID.code", "", "", "");
    /** The CHE_ERROR_TANK_RAIL_INSPECTION_REQUIRED atom. */
    public static final EventEnum CHE_ERROR_TANK_RAIL_INSPECTION_REQUIRED = new EventEnum("CHE_ERROR_TANK_RAIL_INSPECTION_REQUIRED", "atom.EventEnum.CHE_ERROR_TANK_RAIL_INSPECTION_REQUIRED.description", "atom.EventEnum.CHE_ERROR_TANK_RAIL_INSPECTION_REQUIRED.code", "", "", "");
    /** The CHE_ERROR_UNIT_HEAVY_FOR_CHE atom. */
    public static final EventEnum CHE_ERROR_UNIT_HEAVY_FOR_CHE = new EventEnum("CHE_ERROR_UNIT_HEAVY_FOR_CHE", "atom.EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE.description", "atom.EventEnum.CHE_ERROR_UNIT_HEAVY_FOR_CHE.code", "", "", "");
    /** The CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST atom. */
    public static final EventEnum CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST = new EventEnum("CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST", "atom.EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST.description", "atom.EventEnum.CHE_ERROR_UNIT_NOT_IN_LOAD_DISCH_LIST.code", "", "", "");
    /** The CHE_ERROR_UNIT_NOT_NEXT_IN_SEQUENCE atom. */
    public static final EventEnum CHE_ERROR_UNIT_NOT_NEXT_IN_SEQUENCE = new EventEnum("CHE_ERROR_UNIT_NOT_NEXT_IN_SEQUENCE", "atom.EventEnum.CHE_ERROR_UNIT_NOT_NEXT_IN_SEQUENCE.description", "atom.EventEnum.CHE_ERROR_UNIT_NOT_NEXT_IN_SEQUENCE.code", "", "", "");
    /** The CHE_ERROR_UNIT_WRONG_POS_ON_PLATFORM_SPREADER atom. */
    public static final EventEnum CHE_ERROR_UNIT_WRONG_POS_ON_PLATFORM_SPREADER = new EventEnum("CHE_ERROR_UNIT_WRONG_POS_ON_PLATFORM_SPREADER", "atom.EventEnum.CHE_ERROR_UNIT_WRONG_POS_ON_PLATFORM_SPREADER.description", "atom.EventEnum.CHE_ERROR_UNIT_WRONG_POS_ON_PLATFORM_SPREADER.code", "", "", "");
    /** The CHE_IDLE atom. */
    public static final EventEnum CHE_IDLE = new EventEnum("CHE_IDLE", "atom.EventEnum.CHE_IDLE.description", "atom.EventEnum.CHE_IDLE.code", "", "", "");
    /** The CHE_ORDER_ABORT atom. */
    public static final EventEnum CHE_ORDER_ABORT = new EventEnum("CHE_ORDER_ABORT", "atom.EventEnum.CHE_ORDER_ABORT.description", "atom.EventEnum.CHE_ORDER_ABORT.code", "", "", "");
    /** The CHE_ORDER_REJECTION atom. */
    public static final EventEnum CHE_ORDER_REJECTION = new EventEnum("CHE_ORDER_REJECTION", "atom.EventEnum.CHE_ORDER_REJECTION.description", "atom.EventEnum.CHE_ORDER_REJECTION.code", "", "", "");
    /** The CHE_RAIL_DROP_POSITION_UNKNOWN atom. */
    public static final EventEnum CHE_RAIL_DROP_POSITION_UNKNOWN = new EventEnum("CHE_RAIL_DROP_POSITION_UNKNOWN", "atom.EventEnum.CHE_RAIL_DROP_POSITION_UNKNOWN.description", "atom.EventEnum.CHE_RAIL_DROP_POSITION_UNKNOWN.code", "", "", "");
    /** The CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION atom. */
    public static final EventEnum CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION = new EventEnum("CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION", "atom.EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION.description", "atom.EventEnum.CHE_REHANDLED_UNIT_WITHOUT_ALLOCATION.code", "", "", "");
    /** The CHE_SCHEDULER_QUARANTINE atom. */
    public static final EventEnum CHE_SCHEDULER_QUARANTINE = new EventEnum("CHE_SCHEDULER_QUARANTINE", "atom.EventEnum.CHE_SCHEDULER_QUARANTINE.description", "atom.EventEnum.CHE_SCHEDULER_QUARANTINE.code", "", "", "");
    /** The CHE_SCHEDULE_ERROR atom. */
    public static final EventEnum CHE_SCHEDULE_ERROR = new EventEnum("CHE_SCHEDULE_ERROR", "atom.EventEnum.CHE_SCHEDULE_ERROR.description", "atom.EventEnum.CHE_SCHEDULE_ERROR.code", "", "", "");
    /** The EMULATION_SCHEDULED_EXCEPTION_CHE atom. */
    public static final EventEnum EMULATION_SCHEDULED_EXCEPTION_CHE = new EventEnum("EMULATION_SCHEDULED_EXCEPTION_CHE", "atom.EventEnum.EMULATION_SCHEDULED_EXCEPTION_CHE.description", "atom.EventEnum.EMULATION_SCHEDULED_EXCEPTION_CHE.code", "", "", "");
    /** The EMULATION_SCHEDULED_EXCEPTION_UNIT atom. */
    public static final EventEnum EMULATION_SCHEDULED_EXCEPTION_UNIT = new EventEnum("EMULATION_SCHEDULED_EXCEPTION_UNIT", "atom.EventEnum.EMULATION_SCHEDULED_EXCEPTION_UNIT.description", "atom.EventEnum.EMULATION_SCHEDULED_EXCEPTION_UNIT.code", "", "", "");
    /** The ERROR_RESOLVING_UNIT_STOW_POSITION atom. */
    public static final EventEnum ERROR_RESOLVING_UNIT_STOW_POSITION = new EventEnum("ERROR_RESOLVING_UNIT_STOW_POSITION", "atom.EventEnum.ERROR_RESOLVING_UNIT_STOW_POSITION.description", "atom.EventEnum.ERROR_RESOLVING_UNIT_STOW_POSITION.code", "", "", "");
    /** The NULL_UNIT_STOW_FACTOR_ENCOUNTERED atom. */
    public static final EventEnum NULL_UNIT_STOW_FACTOR_ENCOUNTERED = new EventEnum("NULL_UNIT_STOW_FACTOR_ENCOUNTERED", "atom.EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED.description", "atom.EventEnum.NULL_UNIT_STOW_FACTOR_ENCOUNTERED.code", "", "", "");
    /** The PREDISP_TO_BUSY atom. */
    public static final EventEnum PREDISP_TO_BUSY = new EventEnum("PREDISP_TO_BUSY", "atom.EventEnum.PREDISP_TO_BUSY.description", "atom.EventEnum.PREDISP_TO_BUSY.code", "", "", "");
    /** The PREDISP_TO_BUSY_CANCEL_INITIATED atom. */
    public static final EventEnum PREDISP_TO_BUSY_CANCEL_INITIATED = new EventEnum("PREDISP_TO_BUSY_CANCEL_INITIATED", "atom.EventEnum.PREDISP_TO_BUSY_CANCEL_INITIATED.description", "atom.EventEnum.PREDISP_TO_BUSY_CANCEL_INITIATED.code", "", "", "");
    /** The RCAR_PLF_MISSING_CENTROID atom. */
    public static final EventEnum RCAR_PLF_MISSING_CENTROID = new EventEnum("RCAR_PLF_MISSING_CENTROID", "atom.EventEnum.RCAR_PLF_MISSING_CENTROID.description", "atom.EventEnum.RCAR_PLF_MISSING_CENTROID.code", "", "", "");
    /** The RGC_SCHEDULER_REBALANCE atom. */
    public static final EventEnum RGC_SCHEDULER_REBALANCE = new EventEnum("RGC_SCHEDULER_REBALANCE", "atom.EventEnum.RGC_SCHEDULER_REBALANCE.description", "atom.EventEnum.RGC_SCHEDULER_REBALANCE.code", "", "", "");
    /** The TV_ITZ_DONE atom. */
    public static final EventEnum TV_ITZ_DONE = new EventEnum("TV_ITZ_DONE", "atom.EventEnum.TV_ITZ_DONE.description", "atom.EventEnum.TV_ITZ_DONE.code", "", "", "");
    /** The TV_ITZ_LANE_ARRIVAL atom. */
    public static final EventEnum TV_ITZ_LANE_ARRIVAL = new EventEnum("TV_ITZ_LANE_ARRIVAL", "atom.EventEnum.TV_ITZ_LANE_ARRIVAL.description", "atom.EventEnum.TV_ITZ_LANE_ARRIVAL.code", "", "", "");
    /** The TZ_DECKER_FAIL_TO_DECK atom. */
    public static final EventEnum TZ_DECKER_FAIL_TO_DECK = new EventEnum("TZ_DECKER_FAIL_TO_DECK", "atom.EventEnum.TZ_DECKER_FAIL_TO_DECK.description", "atom.EventEnum.TZ_DECKER_FAIL_TO_DECK.code", "", "", "");
    /** The TZ_NO_DIRECT_INTERCHANGE_TPS atom. */
    public static final EventEnum TZ_NO_DIRECT_INTERCHANGE_TPS = new EventEnum("TZ_NO_DIRECT_INTERCHANGE_TPS", "atom.EventEnum.TZ_NO_DIRECT_INTERCHANGE_TPS.description", "atom.EventEnum.TZ_NO_DIRECT_INTERCHANGE_TPS.code", "", "", "");
    /** The UNIT_ACCESSORY_BRING_BACK_INTO_YARD atom. */
    public static final EventEnum UNIT_ACCESSORY_BRING_BACK_INTO_YARD = new EventEnum("UNIT_ACCESSORY_BRING_BACK_INTO_YARD", "atom.EventEnum.UNIT_ACCESSORY_BRING_BACK_INTO_YARD.description", "atom.EventEnum.UNIT_ACCESSORY_BRING_BACK_INTO_YARD.code", "", "", "");
    /** The UNIT_BRING_TO_COMMUNITY atom. */
    public static final EventEnum UNIT_BRING_TO_COMMUNITY = new EventEnum("UNIT_BRING_TO_COMMUNITY", "atom.EventEnum.UNIT_BRING_TO_COMMUNITY.description", "atom.EventEnum.UNIT_BRING_TO_COMMUNITY.code", "", "", "");
    /** The UNIT_DELIVER atom. */
    public static final EventEnum UNIT_DELIVER = new EventEnum("UNIT_DELIVER", "atom.EventEnum.UNIT_DELIVER.description", "atom.EventEnum.UNIT_DELIVER.code", "", "", "");
    /** The UNIT_DERAMP atom. */
    public static final EventEnum UNIT_DERAMP = new EventEnum("UNIT_DERAMP", "atom.EventEnum.UNIT_DERAMP.description", "atom.EventEnum.UNIT_DERAMP.code", "", "", "");
    /** The UNIT_DISCH atom. */
    public static final EventEnum UNIT_DISCH = new EventEnum("UNIT_DISCH", "atom.EventEnum.UNIT_DISCH.description", "atom.EventEnum.UNIT_DISCH.code", "", "", "");
    /** The UNIT_DOOR_DIRECTION_CHANGED atom. */
    public static final EventEnum UNIT_DOOR_DIRECTION_CHANGED = new EventEnum("UNIT_DOOR_DIRECTION_CHANGED", "atom.EventEnum.UNIT_DOOR_DIRECTION_CHANGED.description", "atom.EventEnum.UNIT_DOOR_DIRECTION_CHANGED.code", "", "", "");
    /** The UNIT_LOAD atom. */
    public static final EventEnum UNIT_LOAD = new EventEnum("UNIT_LOAD", "atom.EventEnum.UNIT_LOAD.description", "atom.EventEnum.UNIT_LOAD.code", "", "", "");
    /** The UNIT_MISIDENTIFIED atom. */
    public static final EventEnum UNIT_MISIDENTIFIED = new EventEnum("UNIT_MISIDENTIFIED", "atom.EventEnum.UNIT_MISIDENTIFIED.description", "atom.EventEnum.UNIT_MISIDENTIFIED.code", "", "", "");
    /** The UNIT_OVERDIMENSIONS_UPDATE atom. */
    public static final EventEnum UNIT_OVERDIMENSIONS_UPDATE = new EventEnum("UNIT_OVERDIMENSIONS_UPDATE", "atom.EventEnum.UNIT_OVERDIMENSIONS_UPDATE.description", "atom.EventEnum.UNIT_OVERDIMENSIONS_UPDATE.code", "", "", "");
    /** The UNIT_POSITION_CORRECTION atom. */
    public static final EventEnum UNIT_POSITION_CORRECTION = new EventEnum("UNIT_POSITION_CORRECTION", "atom.EventEnum.UNIT_POSITION_CORRECTION.description", "atom.EventEnum.UNIT_POSITION_CORRECTION.code", "", "", "");
    /** The UNIT_PROPERTY_UPDATE atom. */
    public static final EventEnum UNIT_PROPERTY_UPDATE = new EventEnum("UNIT_PROPERTY_UPDATE", "atom.EventEnum.UNIT_PROPERTY_UPDATE.description", "atom.EventEnum.UNIT_PROPERTY_UPDATE.code", "", "", "");
    /** The UNIT_RAMP atom. */
    public static final EventEnum UNIT_RAMP = new EventEnum("UNIT_RAMP", "atom.EventEnum.UNIT_RAMP.description", "atom.EventEnum.UNIT_RAMP.code", "", "", "");
    /** The UNIT_RECEIVE atom. */
    public static final EventEnum UNIT_RECEIVE = new EventEnum("UNIT_RECEIVE", "atom.EventEnum.UNIT_RECEIVE.description", "atom.EventEnum.UNIT_RECEIVE.code", "", "", "");
    /** The UNIT_RECTIFY atom. */
    public static final EventEnum UNIT_RECTIFY = new EventEnum("UNIT_RECTIFY", "atom.EventEnum.UNIT_RECTIFY.description", "atom.EventEnum.UNIT_RECTIFY.code", "", "", "");
    /** The UNIT_TRANSFER_ALLOWED atom. */
    public static final EventEnum UNIT_TRANSFER_ALLOWED = new EventEnum("UNIT_TRANSFER_ALLOWED", "atom.EventEnum.UNIT_TRANSFER_ALLOWED.description", "atom.EventEnum.UNIT_TRANSFER_ALLOWED.code", "", "", "");
    /** The UNIT_WANTS_POWER_NO atom. */
    public static final EventEnum UNIT_WANTS_POWER_NO = new EventEnum("UNIT_WANTS_POWER_NO", "atom.EventEnum.UNIT_WANTS_POWER_NO.description", "atom.EventEnum.UNIT_WANTS_POWER_NO.code", "", "", "");
    /** The UNIT_YARD_MOVE atom. */
    public static final EventEnum UNIT_YARD_MOVE = new EventEnum("UNIT_YARD_MOVE", "atom.EventEnum.UNIT_YARD_MOVE.description", "atom.EventEnum.UNIT_YARD_MOVE.code", "", "", "");
    /** The UNKNOWN_DOOR_DIRECTION_ENCOUNTERED atom. */
    public static final EventEnum UNKNOWN_DOOR_DIRECTION_ENCOUNTERED = new EventEnum("UNKNOWN_DOOR_DIRECTION_ENCOUNTERED", "atom.EventEnum.UNKNOWN_DOOR_DIRECTION_ENCOUNTERED.description", "atom.EventEnum.UNKNOWN_DOOR_DIRECTION_ENCOUNTERED.code", "", "", "");
    /** The VESSEL_LOAD_SWAP atom. */
    public static final EventEnum VESSEL_LOAD_SWAP = new EventEnum("VESSEL_LOAD_SWAP", "atom.EventEnum.VESSEL_LOAD_SWAP.description", "atom.EventEnum.VESSEL_LOAD_SWAP.code", "", "", "");
    /** The VESSEL_LOAD_SWAP_NOT_ALLOWED atom. */
    public static final EventEnum VESSEL_LOAD_SWAP_NOT_ALLOWED = new EventEnum("VESSEL_LOAD_SWAP_NOT_ALLOWED", "atom.EventEnum.VESSEL_LOAD_SWAP_NOT_ALLOWED.description", "atom.EventEnum.VESSEL_LOAD_SWAP_NOT_ALLOWED.code", "", "", "");
    /** The WI_CREATED_FOR_UNPLANNED_DISCH atom. */
    public static final EventEnum WI_CREATED_FOR_UNPLANNED_DISCH = new EventEnum("WI_CREATED_FOR_UNPLANNED_DISCH", "atom.EventEnum.WI_CREATED_FOR_UNPLANNED_DISCH.description", "atom.EventEnum.WI_CREATED_FOR_UNPLANNED_DISCH.code", "", "", "");
    /** The WI_DISCHARGE_LOADED_BACK atom. */
    public static final EventEnum WI_DISCHARGE_LOADED_BACK = new EventEnum("WI_DISCHARGE_LOADED_BACK", "atom.EventEnum.WI_DISCHARGE_LOADED_BACK.description", "atom.EventEnum.WI_DISCHARGE_LOADED_BACK.code", "", "", "");
    /** The WI_POSITION_UPDATED atom. */
    public static final EventEnum WI_POSITION_UPDATED = new EventEnum("WI_POSITION_UPDATED", "atom.EventEnum.WI_POSITION_UPDATED.description", "atom.EventEnum.WI_POSITION_UPDATED.code", "", "", "");

    /**
     * Looks up the atom with the given key.
     *
     * @param inName the key
     * @return the atom, or null if there is none
     */
    public static EventEnum getEnum(final String inName) {
        return (EventEnum) getEnum(EventEnum.class, inName);
    }

    /**
     * The description of this event type.
     *
     * @return the resource key of the description
     */
    public String getDescription() {
        return getDescriptionResKey();
    }

    /**
     * The event type id of this event.
     *
     * @return the id, the same as the key
     */
    @Override
    public String getId() {
        return getKey();
    }

    /**
     * Creates an atom of this type.
     *
     * @param inKey the key
     * @param inDescriptionResKey the resource key of its description
     * @param inCodeResKey the resource key of its code
     * @param inBackgroundColor its background colour
     * @param inForegroundColor its foreground colour
     * @param inIconIdPath the path of its icon
     */
    protected EventEnum(final String inKey, final String inDescriptionResKey, final String inCodeResKey, final String inBackgroundColor,
                   final String inForegroundColor, final String inIconIdPath) {
        super(inKey, inDescriptionResKey, inCodeResKey, inBackgroundColor, inForegroundColor, inIconIdPath);
    }
}
