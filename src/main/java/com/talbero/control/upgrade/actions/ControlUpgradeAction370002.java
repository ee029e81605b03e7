/*
 * Makes inv_wi.pushrate_time_offset non-nullable with -1 as its value, but only when the column
 * exists. Any exception is collected in the returned MessageCollector, and its error state decides
 * which completion message is logged.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class ControlUpgradeAction370002 extends AbstractUpgradeAction {

    private static final Integer BUILD_NUMBER = 370002;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction370002.class);
    private static final String TABLE_NAME = "inv_wi";
    private static final String COLUMN_NAME = "pushrate_time_offset";

    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    @Nullable
    public MessageCollector upgradeTask() {
        LOGGER.info("Starting Control Upgrade Action 370002");
        LOGGER.info("UpgradeTask: Change the pushrate_time_offset field in inv_wi table to not null, and default value to -1");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        try {
            // When the column does not exist, nothing is changed and the action reports success.
            if(_dbHelper.columnExists(TABLE_NAME, COLUMN_NAME)) {
                _dbHelper.makeColumnNotNullable(TABLE_NAME, COLUMN_NAME, "-1");
            }
        }
        catch (Exception e) {
            mc.registerExceptions(e);
        }

        if(mc.hasError()) {
            LOGGER.error("ControlUpgradeAction370002: Completed with errors");
        } else {
            LOGGER.info("ControlUpgradeAction370002: Completed successfully");
        }

        return mc;
    }
}
