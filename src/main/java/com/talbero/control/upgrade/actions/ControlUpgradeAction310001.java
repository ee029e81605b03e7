/*
 * Changes two config_settings entries: CONTROLAUTOMATION001 is set to 10 and CONTROLAUTOMATION002
 * is set to 2000. Each entry is changed only where its current value is 'true' or 'false'. Both
 * updates run as direct JDBC statements through the database helper's data source. The method
 * returns a collector that holds any exception raised.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

public class ControlUpgradeAction310001 extends AbstractUpgradeAction {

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
        LOGGER.info("Upgrade ControlUpgradeAction310001 begin");
        MessageCollector mc = MessageCollectorFactory.createMessageCollector();
        // The escaped quote \' is the same character as a plain single quote. The id therefore
        // becomes a SQL string literal once it is joined into the statement.
        String configId1 = "\'CONTROLAUTOMATION001\'";
        String configId2 = "\'CONTROLAUTOMATION002\'";

        // Only values still stored as 'true' or 'false' are rewritten. Values already changed to
        // numbers are left alone on a second run.
        String oldValues = "\'true\', \'false\'";
        try {
            JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());

            // For the first id, this builds UPDATE config_settings SET cnfig_value = 10 where
            // cfg_id = 'CONTROLAUTOMATION001' and cnfig_value in ('true', 'false').
            String updateString1 = "UPDATE config_settings SET cnfig_value = 10 where cfg_id = " +configId1+ " and cnfig_value in (" +oldValues+")";
            jt.update(updateString1);

            // This update is reached only if the first one did not throw, so a failure there
            // leaves CONTROLAUTOMATION002 unchanged.
            String updateString2 = "UPDATE config_settings SET cnfig_value = 2000 where cfg_id = " +configId2+ " and cnfig_value in (" +oldValues+")";
            jt.update(updateString2);

            LOGGER.info("Upgrade ControlUpgradeAction310001 end");
        } catch (Exception upgradeException) {
            LOGGER.error("upgradeTask for action ControlUpgradeAction310001: failed upgrade - " + upgradeException.getMessage());
            // The exception goes into the returned collector rather than propagating.
            mc.registerExceptions(upgradeException);
        } finally {
            LOGGER.setLevel(previousLevel);
        }
        return mc;
    }

    private static final Integer BUILD_NUMBER = 310001;
    public final static String BEAN_ID = "controlUpgradeAction310001";

    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction310001.class);
}
