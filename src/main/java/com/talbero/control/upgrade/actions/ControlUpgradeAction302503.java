/*
 * Disables seven named extensions by setting ext_enabled to 0 in frm_extension. This is done with
 * one JDBC update through the database helper's data source. Rows with other names are left as
 * they are. The method returns a collector that holds any exception raised by the update.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class ControlUpgradeAction302503 extends AbstractUpgradeAction {

    /* (non-Javadoc)
     * @see com.talbero.framework.upgrade.AbstractUpgradeAction#getBuildNumber()
     */
    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    public MessageCollector upgradeTask() {
        Level previousLevel = LOGGER.getLevel();
        LOGGER.setLevel(Level.INFO);
        LOGGER.info("Upgrade ControlUpgradeAction302503 begin");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // Each name is already wrapped in single quotes and separated by commas, so the string can
        // be placed directly inside the IN list. The last name has no trailing comma.
        String obsoleteExtensions = "'AgvModelConfigurationReader', "
                                            + "'AgvSchedulerDataProvider', "
                                            + "'AgvSchedulerSolveStrategy', "
                                            + "'HolisticSchedulerDataProvider', "
                                            + "'HolisticSchedulerSolveStrategy', "
                                            + "'HolisticSchedulerConfigProvider', "
                                            + "'HolisticSchedulerSolveStatusHandler'";
        try {
            // For the first name, this builds UPDATE frm_extension SET ext_enabled = 0 where
            // ext_name in ('AgvModelConfigurationReader', ...). Running it again matches the same
            // rows and sets them to 0 again, so there is no further change.
            String updateString = "UPDATE frm_extension SET ext_enabled = 0 where ext_name in (" +obsoleteExtensions+")";
            // The statement runs directly on the data source, outside any Hibernate persistence
            // callback.
            JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());
            jt.update(updateString);
            LOGGER.info("Upgrade ControlUpgradeAction302503 end");
        } catch (Exception upgradeException) {
            LOGGER.error("upgradeTask for action ControlUpgradeAction302503: failed upgrade - " + upgradeException.getMessage());
            // A failure, including one raised while getting the data source, ends up in the
            // returned collector.
            mc.registerExceptions(upgradeException);
        } finally {
            // The logger level is restored after either outcome.
            LOGGER.setLevel(previousLevel);
        }
        return mc;
    }

    private static final Integer BUILD_NUMBER = 302503;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction302503.class);
}
