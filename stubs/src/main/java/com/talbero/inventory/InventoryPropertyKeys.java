package com.talbero.inventory;

import com.talbero.framework.util.internationalization.PropertyKey;
import com.talbero.framework.util.internationalization.PropertyKeyFactory;

/** Stand-in for the host platform's inventory message keys: only the keys this module uses. */
public final class InventoryPropertyKeys {

    /** The STOW_FACTOR_MISMATCH_IN_SWAP_CHECK key. */
    public static final PropertyKey STOW_FACTOR_MISMATCH_IN_SWAP_CHECK = PropertyKeyFactory.valueOf("STOW_FACTOR_MISMATCH_IN_SWAP_CHECK");
    /** The UFV_FLEX_MTY_OTHER_NON_FLEX_EMTPY key. */
    public static final PropertyKey UFV_FLEX_MTY_OTHER_NON_FLEX_EMTPY = PropertyKeyFactory.valueOf("UFV_FLEX_MTY_OTHER_NON_FLEX_EMTPY");
    /** The UFV_HAZARDOUS_SWAP_NOT_ALLOWED key. */
    public static final PropertyKey UFV_HAZARDOUS_SWAP_NOT_ALLOWED = PropertyKeyFactory.valueOf("UFV_HAZARDOUS_SWAP_NOT_ALLOWED");
    /** The UFV_LAST_KNOWN_POSITION_IS_NULL key. */
    public static final PropertyKey UFV_LAST_KNOWN_POSITION_IS_NULL = PropertyKeyFactory.valueOf("UFV_LAST_KNOWN_POSITION_IS_NULL");
    /** The UNACKNOWLEDGED_UNIT_MISIDENTIFIED_EXISTS key. */
    public static final PropertyKey UNACKNOWLEDGED_UNIT_MISIDENTIFIED_EXISTS = PropertyKeyFactory.valueOf("UNACKNOWLEDGED_UNIT_MISIDENTIFIED_EXISTS");
    /** The UNITS_CAN_ONLY_DISCH_FROM_VESSEL_OR_TRAIN key. */
    public static final PropertyKey UNITS_CAN_ONLY_DISCH_FROM_VESSEL_OR_TRAIN = PropertyKeyFactory.valueOf("UNITS_CAN_ONLY_DISCH_FROM_VESSEL_OR_TRAIN");
    /** The UNITS_IN_BUNDLE_ARE_DAMAGED key. */
    public static final PropertyKey UNITS_IN_BUNDLE_ARE_DAMAGED = PropertyKeyFactory.valueOf("UNITS_IN_BUNDLE_ARE_DAMAGED");
    /** The UNITS_NOT_ACTIVE_IN_FACILITY key. */
    public static final PropertyKey UNITS_NOT_ACTIVE_IN_FACILITY = PropertyKeyFactory.valueOf("UNITS_NOT_ACTIVE_IN_FACILITY");
    /** The UNITS__EQUIP_ALREADY_ATTACHED key. */
    public static final PropertyKey UNITS__EQUIP_ALREADY_ATTACHED = PropertyKeyFactory.valueOf("UNITS__EQUIP_ALREADY_ATTACHED");
    /** The UNITS__NOT_ACTIVE key. */
    public static final PropertyKey UNITS__NOT_ACTIVE = PropertyKeyFactory.valueOf("UNITS__NOT_ACTIVE");
    /** The UNIT_INSPECTOR_FOUND_NO_ACTIVE_UNITS key. */
    public static final PropertyKey UNIT_INSPECTOR_FOUND_NO_ACTIVE_UNITS = PropertyKeyFactory.valueOf("UNIT_INSPECTOR_FOUND_NO_ACTIVE_UNITS");
    /** The UNIT_IS_DAMAGED key. */
    public static final PropertyKey UNIT_IS_DAMAGED = PropertyKeyFactory.valueOf("UNIT_IS_DAMAGED");
    /** The UNIT_MISIDENTIFIED_EVENT_NOT_ALLOWED key. */
    public static final PropertyKey UNIT_MISIDENTIFIED_EVENT_NOT_ALLOWED = PropertyKeyFactory.valueOf("UNIT_MISIDENTIFIED_EVENT_NOT_ALLOWED");
    /** The UNIT_NOT_PLANNED_FOR_VISIT key. */
    public static final PropertyKey UNIT_NOT_PLANNED_FOR_VISIT = PropertyKeyFactory.valueOf("UNIT_NOT_PLANNED_FOR_VISIT");
    /** The UNIT_ON_HOLD key. */
    public static final PropertyKey UNIT_ON_HOLD = PropertyKeyFactory.valueOf("UNIT_ON_HOLD");
    /** The UNIT_POS_CORRECTION key. */
    public static final PropertyKey UNIT_POS_CORRECTION = PropertyKeyFactory.valueOf("UNIT_POS_CORRECTION");
    /** The VISIT_NOT_WORKING key. */
    public static final PropertyKey VISIT_NOT_WORKING = PropertyKeyFactory.valueOf("VISIT_NOT_WORKING");
    /** The WQ_NULL_FOR_WI key. */
    public static final PropertyKey WQ_NULL_FOR_WI = PropertyKeyFactory.valueOf("WQ_NULL_FOR_WI");
    /** The WQ_TOGGLE_BLOCKED_BY_AUTO_CHE key. */
    public static final PropertyKey WQ_TOGGLE_BLOCKED_BY_AUTO_CHE = PropertyKeyFactory.valueOf("WQ_TOGGLE_BLOCKED_BY_AUTO_CHE");

    private InventoryPropertyKeys() {
    }
}
