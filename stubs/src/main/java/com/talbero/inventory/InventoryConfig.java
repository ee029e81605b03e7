package com.talbero.inventory;

import com.talbero.framework.configuration.BooleanConfig;
import com.talbero.framework.configuration.CodedConfig;
import com.talbero.framework.configuration.Config;
import com.talbero.framework.configuration.LongConfig;
import com.talbero.framework.portal.UserContext;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's inventory settings: only the settings this module uses. */
public final class InventoryConfig {

    /** A setting whose value is text. */
    public static class TextConfig extends Config {

        /** Creates a text setting of the inventory group. */
        TextConfig(final String inConfigId, final String inConfigRawId, final String inDefault) {
            super("INV", "INV", inConfigId, inConfigRawId, inDefault, 4, 1, null, null, null);
        }

        /** @return the setting's value in the given user context */
        public String getSetting(@Nullable final UserContext inUserContext) {
            Object value = getEffectiveValue(inUserContext);
            return value == null ? null : value.toString();
        }
    }

    /** Whether auto-stow may reroute empties. */
    public static final BooleanConfig AUTOSTOW_ALLOW_REROUTING_EMPTIES = new BooleanConfig("INV", "INV", "AUTOSTOW_ALLOW_REROUTING_EMPTIES", "001", false, 4, 1, null, null, null, null, null);
    /** The name of the background work queue. */
    public static final TextConfig BACKGROUND_WQ_NAME = new TextConfig("BACKGROUND_WQ_NAME", "002", "BACKGROUND");
    /** The slot where chassis are dismounted. */
    public static final TextConfig CHASSIS_DISMOUNT_SLOT = new TextConfig("CHASSIS_DISMOUNT_SLOT", "003", null);
    /** The default estimated-move-time horizon, in minutes, of yard moves that the planning user creates. */
    public static final LongConfig DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER = new LongConfig("INV", "INV",
            "DEFAULT_EMT_TIME_HORIZON_IN_MINUTES_FOR_YARD_MOVES_CREATED_BY_XPS_USER", "004", 0L, 0L, Long.MAX_VALUE, 4, 1, null, null, null, null, null);
    /** Whether discharge planning of twins goes to 40-foot slots only. */
    public static final BooleanConfig HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY = new BooleanConfig("INV", "INV", "HC_DISCHARGE_PLANTWN_TO40FTSLOTS_ONLY", "005", false, 4, 1, null, null, null, null, null);
    /** Whether discharge planning of twins allows different doors and different blocks. */
    public static final BooleanConfig HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK = new BooleanConfig("INV", "INV", "HC_DISCHARGE_PLANTWN_WITH_DIFFDOOR_DIFFBLK", "006", false, 4, 1, null, null, null, null, null);
    /** The source of move times. */
    public static final CodedConfig MOVE_TIME_SOURCE = new CodedConfig("INV", "INV", "MOVE_TIME_SOURCE", "007", false, null, null, 4, 1, null, null, null, null, null);
    /** Whether the host completes moves. */
    public static final BooleanConfig N4_TO_COMPLETE_MOVES = new BooleanConfig("INV", "INV", "N4_TO_COMPLETE_MOVES", "008", false, 4, 1, null, null, null, null, null);
    /** The name of the transfer work queue. */
    public static final TextConfig TRANSFER_WQ_NAME = new TextConfig("TRANSFER_WQ_NAME", "009", "TRANSFER");
    /** The weight tolerance when swapping units. */
    public static final LongConfig WEIGHT_MARGIN_FOR_UNIT_SWAPPING_TOLERANCE = new LongConfig("INV", "INV", "WEIGHT_MARGIN_FOR_UNIT_SWAPPING_TOLERANCE", "010", 0L, 0L, Long.MAX_VALUE, 4, 1, null, null, null, null, null);

    private InventoryConfig() {
    }
}
