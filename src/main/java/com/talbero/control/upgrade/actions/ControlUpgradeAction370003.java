/*
 * Makes ctl_che_swap.from_che_gkey nullable for build 370003 when that column exists, and does
 * nothing otherwise. An exception is logged with its stack trace and registered in the returned
 * collector instead of being thrown.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class ControlUpgradeAction370003 extends AbstractUpgradeAction {

    private static final Integer ACTION_NUMBER = 370003;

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
            if (_dbHelper.columnExists("ctl_che_swap", "from_che_gkey")) {
                _dbHelper.makeColumnNullable("ctl_che_swap", "from_che_gkey");
            }

        } catch (Exception e) {
            messageCollector.registerExceptions(e);
            LOGGER.error("ControlUpgradeAction" + ACTION_NUMBER + " failed: " + e, e);
        }
        LOGGER.info("Upgrade " + ACTION_NUMBER + " finished ");

        return messageCollector;
    }

    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction370003.class);
}
