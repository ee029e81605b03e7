/*
 * Sets a -1 value in inv_wi.pushrate_time_offset and then makes the column non-nullable, using the
 * JDBC data source from _dbHelper. Failures are registered in the returned collector rather than
 * thrown, and the final log line reports whether errors occurred.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This upgrade action is updating all the null values for pushrate_time_offset field in inv_wi table to -1
 * and then updating the entity to make the column not null.
 */
public class ControlUpgradeAction370001 extends AbstractUpgradeAction {

    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    @Nullable
    public MessageCollector upgradeTask() {
        LOGGER.info("Starting Control Upgrade Action 370001");
        LOGGER.info("UpgradeTask: Update all the null values for pushrate_time_offset field in inv_wi table to -1");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        try {
            JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());
            // The update must come first: a NOT NULL constraint cannot be added while any row
            // still holds NULL, so skipping it would make the next call fail on existing data.
            String updateSql = "UPDATE inv_wi SET pushrate_time_offset = -1 WHERE pushrate_time_offset IS NULL";
            jt.update(updateSql);

            // Passes -1, the same value the update wrote, so old rows and the column setting
            // agree.
            _dbHelper.makeColumnNotNullable("inv_wi", "pushrate_time_offset", "-1");
        }
        catch (Exception e) {
            // The exception is registered instead of rethrown, so the caller sees the failure only
            // through mc.hasError on the returned collector.
            mc.registerExceptions(e);
        }

        if(mc.hasError()) {
            LOGGER.error("ControlUpgradeAction370001: Completed with errors");
        } else {
            LOGGER.info("ControlUpgradeAction370001: Completed successfully");
        }

        return mc;
    }

    private static final Integer BUILD_NUMBER = 370001;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction370001.class);
}
