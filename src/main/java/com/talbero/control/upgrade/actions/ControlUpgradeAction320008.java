/*
 * Runs the build 320008 upgrade step, which renames a problem type by changing its id in
 * opt_problem_type from AGV_SCHEDULER to AHT_SCHEDULER with one parameterized JDBC update.
 * upgradeTask only delegates to renameProblemType, which returns a collector holding any failure
 * rather than throwing it.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.LogUtils;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

public class ControlUpgradeAction320008 extends AbstractUpgradeAction {

    private static final Integer BUILD_NUMBER = 320008;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction320008.class);
    private static final String OLD_PROBLEM_TYPE_ID = "AGV_SCHEDULER";
    private static final String NEW_PROBLEM_TYPE_ID = "AHT_SCHEDULER";
    
    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Override
    @Nullable
    public MessageCollector upgradeTask() {
        return renameProblemType();
    }

    /**
     * Renames the problem type ID from OLD_PROBLEM_TYPE_ID to NEW_PROBLEM_TYPE_ID.
     *
     * @return the collected messages of the upgrade
     */
    private MessageCollector renameProblemType() {

        // No logger level is changed in this class, so nothing needs to be restored afterwards.
        LogUtils.forceLogAtInfo(LOGGER, "Upgrade ControlUpgradeAction320008 begin");

        MessageCollector mc = MessageCollectorFactory.createMessageCollector();

        try {

            JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());

            // rename problem type
            String updateProblemType = "UPDATE opt_problem_type SET id = ? where id = ?";
            // Parameters bind in placeholder order: the new id fills SET id and the old id fills
            // the where clause. If no row has the old id, for example on a second run, the update
            // changes zero rows and raises no error.
            jt.update(updateProblemType, new Object[]{NEW_PROBLEM_TYPE_ID, OLD_PROBLEM_TYPE_ID});

            LogUtils.forceLogAtInfo(LOGGER, "Upgrade ControlUpgradeAction320008 end");
        } catch (Exception upgradeException) {
            // Log error.
            LOGGER.error("upgradeTask for action ControlUpgradeAction320008: failed upgrade - " + upgradeException.getMessage());
            // The failure is registered on the collector and returned to the caller instead of
            // being thrown.
            mc.registerExceptions(upgradeException);
        }

        return mc;
    }
}
