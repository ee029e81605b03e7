/*
 * Makes repeat_interval and timeout in opt_job_configurations not nullable, through the database
 * helper. Each call is given a default of 0 and 3600 respectively, and per the class comment these
 * defaults fill existing null values. The method returns null when no helper is set. Otherwise it
 * returns a collector with any exception raised.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This action will make the columns opt_job_configurations.repeat_interval and opt_job_configurations.timeout to not
 * support null values, and updates the existing null values into 0 and 3600 respectively.
 */

public class ControlUpgradeAction302002 extends AbstractUpgradeAction {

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
        LOGGER.info("Upgrade ControlUpgradeAction302002 begin");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // This returns null rather than a collector when the helper is missing.
        if (null == _dbHelper) {
            LOGGER.error("ControlUpgradeAction302002 upgradeTask: Unable to do upgrade. dbHelper not available.");
            return null;
        }
        try {
            // The default is passed as SQL text. repeat_interval is changed before timeout.
            _dbHelper.makeColumnNotNullable("opt_job_configurations", "repeat_interval", "0");
            // This line only runs if the repeat_interval change did not throw. A failure on the
            // first column therefore leaves timeout untouched.
            _dbHelper.makeColumnNotNullable("opt_job_configurations", "timeout", "3600");
            LOGGER.info("Upgrade ControlUpgradeAction302002 end");
        } catch (Exception upgradeException) {
            LOGGER.error("upgradeTask for action ControlUpgradeAction302002: failed upgrade - " + upgradeException.getMessage());
            // The failure is stored in the returned collector and not rethrown.
            mc.registerExceptions(upgradeException);
        } finally {
            // The logger goes back to its saved level on both the success path and the failure
            // path.
            LOGGER.setLevel(previousLevel);
        }
        return mc;
    }

    private static final Integer BUILD_NUMBER = 302002;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction302002.class);
}
