/*
 * Rewrites the MOVE_PURPOSE_ENUM values QC_LOAD and QC_DISCHARGE to QC_MOVE in xps_workassignment
 * using one JDBC update. The update runs only on SQL Server, MySQL or Oracle. For any other
 * database type, the method logs the type and returns an empty collector. A failed update adds its
 * exception to the returned collector.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorImpl;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This a upgrade action which is used to update QC_LOAD and QC_DISCHARGE values of MOVE_PURPOSE_ENUM of table xps_workassignment
 * to QC_MOVE
 */
public class ControlUpgradeAction310004 extends AbstractUpgradeAction {

    /**
     * Created fresh each run and returned. A failed update adds its exception to it.
     */
    private MessageCollector _messageCollector;

    /* (non-Javadoc)
     * @see com.talbero.framework.upgrade.AbstractUpgradeAction#getBuildNumber()
     */
    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Nullable
    @Override
    public MessageCollector upgradeTask() {

        // This line is written before the level is raised, so whether it appears depends on the
        // configured level.
        LOGGER.info("UpgradeAction " + BUILD_NUMBER + " action is started 3.1.B --> 3.1.C");
        Level previousLevel = LOGGER.getLevel();
        LOGGER.setLevel(Level.INFO);

        // The database type decides the branch below. For types outside the three listed, no
        // update is attempted.
        DatabaseType dbType = _dbHelper.databaseType();
        _messageCollector = new MessageCollectorImpl();
        if (DatabaseType.SQLSERVER.equals(dbType) || DatabaseType.MYSQL.equals(dbType) || DatabaseType.ORACLE.equals(dbType)) {
            try {
                // A single statement covers both old values. Rows with any other value are
                // untouched, and a second run matches nothing.
                String updateString = "UPDATE xps_workassignment SET MOVE_PURPOSE_ENUM = 'QC_MOVE' "
                                + " where MOVE_PURPOSE_ENUM = 'QC_LOAD' "
                                + " or MOVE_PURPOSE_ENUM = 'QC_DISCHARGE' ";
                JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());
                jt.update(updateString);
            } catch (Exception e) {
                // The failure is logged and added to the returned collector.
                LOGGER.error("Problem in generating GID for BLs : " + e);
                _messageCollector.registerExceptions(e);
            } finally {
                // This restores the level on the update branch only. The other branch restores it
                // separately.
                LOGGER.setLevel(previousLevel);
            }
            // This line is logged after the level has been restored, so it appears only if the
            // configured level allows INFO.
            LOGGER.info("UpgradeAction " + BUILD_NUMBER + " action is done");
        } else {
            // For an unsupported database type, the type is logged but nothing is added to the
            // collector. The caller therefore sees no error.
            LOGGER.error("Problem in generating GID for BLs : " + dbType);
            LOGGER.setLevel(previousLevel);
        }
        // On the update branch, the collector holds the exception from a failed update. In every
        // other case it is empty.
        return _messageCollector;
    }

    private static final Integer BUILD_NUMBER = 310004;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction310004.class);
}
