/*
 * Fills empty yard keys in ctl_che_swap with the yard of the xps_che row whose gkey equals the
 * swap's to_che_gkey, using SQL written for the database in use. An exception from the update is
 * recorded in the returned message collector instead of being thrown, and the outcome is logged.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class ControlUpgradeAction380015 extends AbstractUpgradeAction {

  private static final Integer BUILD_NUMBER = 380015;
  private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction380015.class);

  @Override
  public Integer getBuildNumber() {
    return BUILD_NUMBER;
  }

  @Nullable
  @Override
  public MessageCollector upgradeTask() {
    LOGGER.info("Starting Control Upgrade Action 380015");
    MessageCollector mc = MessageCollectorFactory.createMessageCollector();
    try {
      String yardUpdateQuery = "";
      // Oracle's correlated subquery still updates a swap row whose to_che_gkey has no xps_che
      // match, but the subquery yields NULL for it, so yrd_gkey stays empty.
      if (_dbHelper.isDatabaseType(DatabaseType.ORACLE)) {
        yardUpdateQuery = "UPDATE ctl_che_swap t1 SET t1.yrd_gkey = " +
                "(select t2.yard from xps_che t2 WHERE t2.gkey = t1.to_che_gkey) " +
                " WHERE t1.yrd_gkey IS NULL";
      } else if (_dbHelper.isDatabaseType(DatabaseType.SQLSERVER)) {
        // The SQL Server and Postgres forms join instead, so they touch only rows that have a
        // matching xps_che row.
        yardUpdateQuery = "UPDATE ctl_che_swap " +
                "SET yrd_gkey = t2.yard " +
                "FROM ctl_che_swap t1 " +
                "INNER JOIN XPS_CHE t2  " +
                "ON t1.to_che_gkey = t2.gkey " +
                "where t1.yrd_gkey IS NULL";
      } else if (_dbHelper.isDatabaseType(DatabaseType.POSTGRES)) {
          yardUpdateQuery = "UPDATE ctl_che_swap " +
                  "SET yrd_gkey = yard " +
                  "FROM xps_che " +
                  "where CTL_CHE_SWAP.TO_CHE_GKEY = XPS_CHE.GKEY " +
                  "AND  CTL_CHE_SWAP.YRD_GKEY IS NULL";
      } else {
        LOGGER.error(String.format("...unsupported database type >%s<", _dbHelper.databaseType()));
      }
      _dbHelper.jtUpdate(yardUpdateQuery);
    } catch (Exception e) {
      // Errors are only collected here, so callers must check hasError on the returned collector.
      mc.registerExceptions(e);
    }
    if(mc.hasError()) {
      LOGGER.error("ControlUpgradeAction380015: Completed with errors");
    } else {
      LOGGER.info("ControlUpgradeAction380015: Completed successfully");
    }
    return mc;
  }
}
