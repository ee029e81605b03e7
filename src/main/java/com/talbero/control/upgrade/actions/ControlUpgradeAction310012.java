package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This upgrade action deletes PLANNED Drive Instructions for work assignments that already have been
 * rejected.
 */
public class ControlUpgradeAction310012 extends AbstractUpgradeAction {

	/**
	 * Get the build number
	 */
	@Override
	public Integer getBuildNumber() {
		return BUILD_NUMBER;
	}

	/**
	 * Run the sql delete
	 */
	@Override
	@Nullable
	public MessageCollector upgradeTask() {

		// The level is forced to INFO so the begin and end lines are always written; the finally
		// block puts back the level that was set before.
		Level previousLevel = LOGGER.getLevel();
		LOGGER.setLevel(Level.INFO);
		LOGGER.info("Upgrade ControlUpgradeAction310012 begin");

		MessageCollector mc = null;

		MessageCollector messageCollector = MessageCollectorFactory.createMessageCollector();


		try {
			mc = messageCollector;

			// Runs as a single SQL statement. Drive instructions in any status other than PLANNED
			// are kept, even when their work assignment is REJECTED.
			JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());

			// delete the PLANNED drive instruction work assignments that are already rejected...
			jt.execute("delete from ctl_drive_instruction " +
					"where status = 'PLANNED' " +
					"and work_assignment_gkey in (select gkey " +
					"   from xps_workassignment " +
					"   where status_enum = 'REJECTED')");

			LOGGER.info("Upgrade ControlUpgradeAction310012 end");

		} catch (Exception upgradeException) {
			// Log error.
			LOGGER.error("upgradeTask for action ControlUpgradeAction310012: failed upgrade - " + upgradeException.getMessage());
			// The exception is recorded in the returned collector instead of being rethrown.
			mc.registerExceptions(upgradeException);
		} finally {
			LOGGER.setLevel(previousLevel);
		}
		return mc;
	}

	private static final Integer BUILD_NUMBER = 310012;
	private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction310012.class);
}
