/*
 * Makes the saved_predicate_gkey column of ctl_job_step_configuration nullable through the
 * database helper, for build 250012. The method returns null when no helper is set. Otherwise it
 * returns a collector that holds any exception raised by the column change.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This action will make the column saved_predicate_gkey (of the table ctl_job_step_configuration) as nullable.
 */
public class ControlUpgradeAction250012 extends AbstractUpgradeAction {
    /* (non-Javadoc)
     * @see com.talbero.framework.upgrade.AbstractUpgradeAction#getBuildNumber()
     */
    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    public MessageCollector upgradeTask() {
        // The previous level is kept so the finally block can undo the switch to INFO made just
        // below.
        Level previousLevel = LOGGER.getLevel();
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        LOGGER.setLevel(Level.INFO);
        LOGGER.info("Upgrade ControlUpgradeAction250012 begin");
        // This returns null instead of a collector when the helper is missing, and it does so
        // before the try block.
        if (null == _dbHelper) {
            LOGGER.error("ControlUpgradeAction250012 upgradeTask: Unable to do upgrade. dbHelper not available.");
            return null;
        }
        try {
            // All of the column change happens inside the helper. If it throws, the end message
            // below is skipped.
            _dbHelper.makeColumnNullable("ctl_job_step_configuration", "saved_predicate_gkey");
            LOGGER.info("Upgrade ControlUpgradeAction250012 end");
        } catch (Exception upgradeException) {
            LOGGER.error("upgradeTask for action ControlUpgradeAction250012: failed upgrade - " + upgradeException.getMessage());
            // The exception goes into the returned collector rather than propagating, so the
            // caller checks the collector to see the failure.
            messageCollector.registerExceptions(upgradeException);
        } finally {
            // The saved level is restored on both the success path and the failure path.
            LOGGER.setLevel(previousLevel);
        }
        return messageCollector;
    }

    private static final Integer BUILD_NUMBER = 250012;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction250012.class);
}
