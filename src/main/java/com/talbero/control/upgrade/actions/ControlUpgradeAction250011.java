/*
 * Adds geometry metadata for the CTL_DRIVE_INSTRUCTION.POS_ANCHOR column by calling the inherited
 * createGeometryMetadataIfNeeded. The method returns null when no database helper is set.
 * Otherwise it returns a collector that holds any exception the call threw.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.spatial.upgrade.SpatialUpgradeActionBase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This action will create the geometry metadata for CTL_DRIVE_INSTRUCTION.POS_ANCHOR if needed.
 *
 */
public class ControlUpgradeAction250011 extends SpatialUpgradeActionBase {
    /* (non-Javadoc)
     * @see com.talbero.framework.upgrade.AbstractUpgradeAction#getBuildNumber()
     */
    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    public MessageCollector upgradeTask() {
        // The current level is saved here so that the finally block can restore it after the
        // logger is forced to INFO.
        Level previousLevel = LOGGER.getLevel();
        MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();
        LOGGER.setLevel(Level.INFO);
        LOGGER.info("Upgrade ControlUpgradeAction250011 begin");
        // This check comes before the try block and returns null rather than a collector, so
        // callers of upgradeTask can receive null.
        if (null == _dbHelper) {
            LOGGER.error("ControlUpgradeAction250011 upgradeTask: Unable to do upgrade. dbHelper not available.");
            return null;
        }
        try {
            createGeometryMetadataIfNeeded("CTL_DRIVE_INSTRUCTION", "POS_ANCHOR");
            LOGGER.info("Upgrade ControlUpgradeAction250011 end");
        } catch (Exception upgradeException) {
            LOGGER.error("upgradeTask for action ControlUpgradeAction250011: failed upgrade - " + upgradeException.getMessage());
            // The exception is recorded and not rethrown. The upgrade still returns normally, and
            // the failure is carried in the collector.
            messageCollector.registerExceptions(upgradeException);
        } finally {
            // The saved level is restored whether the metadata call succeeded or failed.
            LOGGER.setLevel(previousLevel);
        }
        return messageCollector;
    }

    private static final Integer BUILD_NUMBER = 250011;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction250011.class);
}
