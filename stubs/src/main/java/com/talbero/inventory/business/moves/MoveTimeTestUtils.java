package com.talbero.inventory.business.moves;

import com.talbero.framework.business.Roastery;
import com.talbero.framework.configuration.ConfigProvider;
import com.talbero.framework.portal.UserContext;
import com.talbero.inventory.InventoryConfig;

/** Stand-in for the host platform's test helpers that choose the move-time source: the setting is stored at the global scope. */
public final class MoveTimeTestUtils {

    private static final String QUAY_COMMANDER_EMT = "QUAY_COMMANDER_EMT";
    private static final String GLOBAL_PUSH_RATE_TIME = "GLOBAL_PUSH_RATE_TIME";

    private MoveTimeTestUtils() {
    }

    /** Makes the estimated move time the move-time source. */
    public static void setMoveTimeSourceToEmt(final UserContext inUserContext) {
        provider().persistConfigSetting(inUserContext, InventoryConfig.MOVE_TIME_SOURCE, QUAY_COMMANDER_EMT, 0L, null);
    }

    /** Makes the global push-rate time the move-time source. */
    public static void setMoveTimeSourceToPushrateTime(final UserContext inUserContext) {
        provider().persistConfigSetting(inUserContext, InventoryConfig.MOVE_TIME_SOURCE, GLOBAL_PUSH_RATE_TIME, 0L, null);
    }

    /** Removes the stored move-time source, so that its default applies. */
    public static void resetToDefaultSetting(final UserContext inUserContext) {
        provider().clearConfigSetting(inUserContext, InventoryConfig.MOVE_TIME_SOURCE);
    }

    private static ConfigProvider provider() {
        return (ConfigProvider) Roastery.getBean("configProvider");
    }

    /** Not available here: the setting value that selects the AHT scheduler's push-rate time is the host's. */
    public static void setMoveTimeSourceToAhtSchedulerPushrateTime(final UserContext inUserContext) {
        throw new UnsupportedOperationException("the AHT scheduler push-rate move-time source needs the host platform");
    }
}
