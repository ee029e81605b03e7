/*
 * Makes the description column of opt_problem_solution not nullable through the database helper,
 * for build 302003. A placeholder text is supplied as the default. The method returns null when no
 * helper is set. Otherwise it returns a collector with any exception raised.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This action will make the column opt_problem_solution.description (of the table opt_problem_solution) as not-nullable.
 */
public class ControlUpgradeAction302003 extends AbstractUpgradeAction {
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
        LOGGER.info("Upgrade ControlUpgradeAction302003 begin");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // This returns null instead of a collector when the helper is missing, and it does so
        // before the try block.
        if (null == _dbHelper) {
            LOGGER.error("ControlUpgradeAction302003 upgradeTask: Unable to do upgrade. dbHelper not available.");
            return null;
        }
        try {
            // The default carries its own single quotes, so it is passed as a SQL string literal.
            // The numeric defaults in 302002 are passed bare.
            _dbHelper.makeColumnNotNullable("opt_problem_solution", "description", "'<Sample Description - please update>'");
            LOGGER.info("Upgrade ControlUpgradeAction302003 end");
        } catch (Exception upgradeException) {
            LOGGER.error("upgradeTask for action ControlUpgradeAction302003: failed upgrade - " + upgradeException.getMessage());
            // The exception is kept in the returned collector rather than thrown.
            mc.registerExceptions(upgradeException);
        } finally {
            // The saved level is restored whether the change succeeded or failed.
            LOGGER.setLevel(previousLevel);
        }
        return mc;
    }

    private static final Integer BUILD_NUMBER = 302003;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction302003.class);
}
