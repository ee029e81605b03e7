/*
 * Runs the build 320006 upgrade step, which registers geometry metadata for the from, to and
 * through position anchor columns of ctl_che_trip_history through the inherited
 * createGeometryMetadataIfNeeded.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;
import com.talbero.spatial.upgrade.SpatialUpgradeActionBase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This Upgrade action creates geometry metadata for the geometry columns in the ctl_che_trip_history table
 */
public class ControlUpgradeAction320006 extends SpatialUpgradeActionBase {

	/**
	 * Get the build number
	 */
	@Override
	public Integer getBuildNumber() {
		return BUILD_NUMBER;
	}

	/**
	 * Create the geometry metadata
	 */
	public MessageCollector upgradeTask() {

		Level previousLevel = LOGGER.getLevel();
		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();

		LOGGER.setLevel(Level.INFO);
		LOGGER.info("Upgrade ControlUpgradeAction" + BUILD_NUMBER + " begin");
		// Without a database helper, the step returns null before any column is processed.
		if (null == _dbHelper) {
			LOGGER.error("ControlUpgradeAction250011 upgradeTask: Unable to do upgrade. dbHelper not available.");
			return null;
		}

		try {

			// The three columns are handled in order; if one call throws, the rest are skipped and
			// the exception is registered on the collector.
			createGeometryMetadataIfNeeded("ctl_che_trip_history", "from_pos_anchor");
			createGeometryMetadataIfNeeded("ctl_che_trip_history", "to_pos_anchor");
			createGeometryMetadataIfNeeded("ctl_che_trip_history", "through_pos_anchor");

			LOGGER.info("Upgrade ControlUpgradeAction" + BUILD_NUMBER + " end");
		} catch (Exception upgradeException) {
			LOGGER.error("upgradeTask for action ControlUpgradeAction" + BUILD_NUMBER + ": failed upgrade - " + upgradeException.getMessage());
			messageCollector.registerExceptions(upgradeException);
			return messageCollector;

		} finally {
			// The INFO level set for the upgrade messages is undone here on both the success and
			// failure paths.
			LOGGER.setLevel(previousLevel);
		}
		return messageCollector;
	}

	private static final Integer BUILD_NUMBER = 320006;
	private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction320006.class);
}
