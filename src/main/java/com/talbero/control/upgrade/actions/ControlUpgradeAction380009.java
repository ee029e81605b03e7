/*
 * Deletes every row of ctl_lane_change_plan for build 380009, with no filter. Any failure is
 * logged and registered in the returned collector instead of being thrown.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class ControlUpgradeAction380009 extends AbstractUpgradeAction {

    private static final Integer ACTION_NUMBER = 380009;

    @Override
    public Integer getBuildNumber() {
        return ACTION_NUMBER;
    }

    @Override
    @Nullable
    public MessageCollector upgradeTask() {
        LOGGER.info("Upgrade " + ACTION_NUMBER + " has begun: ");
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        try {
            _dbHelper.execute("DELETE FROM ctl_lane_change_plan");
        } catch (Exception e) {
            messageCollector.registerExceptions(e);
            LOGGER.error("ControlUpgradeAction" + ACTION_NUMBER + " failed: " + e, e);
        }
        LOGGER.info("Upgrade " + ACTION_NUMBER + " finished ");

        return messageCollector;
    }

    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction380009.class);
}
