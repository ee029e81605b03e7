/*
 * Runs the build 330001 upgrade step, which detaches and then removes the code extension named
 * CheDispatchSolveStatusHandler. Inside an outer system-user persistence callback, it first sets
 * status_handler_gkey to NULL in every opt_problem_solution row that points at that extension. It
 * then deletes the extension row from frm_extension. Each step runs its SQL through its own
 * PersistenceTemplate callback with a JdbcTemplate on the upgrade data source, and the method
 * returns the collector from the outer invoke.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * This class deletes references of extension and updates problem solution with null values for the removed extension.
 */
public class ControlUpgradeAction330001 extends AbstractUpgradeAction {

    private static final Integer BUILD_NUMBER = 330001;

    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    public MessageCollector upgradeTask() {

        LOGGER.info("Upgrade " + BUILD_NUMBER + " has begun: ");

        PersistenceTemplate cb = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        // Unlike the other upgrade actions here, this method does not change the logger level and
        // has no try block of its own, so errors travel only through the template collectors.
        MessageCollector messageCollector = cb.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                // Order matters: references are cleared before the delete, so no problem solution
                // is left holding the gkey of a removed extension.
                updateStatusHandlerGkeyInProblemSolution();
                deleteUnwantedExtension();
            }
        });

        LOGGER.info("Upgrade " + BUILD_NUMBER + " finished ");
        return messageCollector;
    }

    private void updateStatusHandlerGkeyInProblemSolution(){
        // Declared final so the anonymous callback below can use it.
        final JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());
        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    //Update the Status Handler gkey to NULL from opt_problem_solution table.
                    String updateStatusHandlerGkey = "UPDATE opt_problem_solution SET status_handler_gkey = NULL where status_handler_gkey in (select ext_gkey from frm_extension where ext_name like 'CheDispatchSolveStatusHandler')";
                    jt.update(updateStatusHandlerGkey);
                } catch (Exception deleteException) {
                    // Failures here are logged and rethrown, so they skip the delete and reach the
                    // collector returned by upgradeTask.
                    LOGGER.error("Throws exception while updating code extension " + deleteException.getMessage());
                    throw new RuntimeException(deleteException);
                }
            }
        });
        // The template is checked after invoke, so an error recorded during the callback is raised
        // here rather than left only in that template.
        pt.throwIfError();
    }
    private void deleteUnwantedExtension() {
        final JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());
        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction()
            {
                try {
                    // Every frm_extension row with exactly this name is removed; if none exists,
                    // the statement affects nothing.
                    String extensionToDelete ="DELETE FROM frm_extension where ext_name = 'CheDispatchSolveStatusHandler'";
                    jt.execute(extensionToDelete);
                }catch (Exception deleteException)
                {
                    // As with the update, a failed delete is logged and rethrown, so it shows in
                    // the upgrade result.
                    LOGGER.error("Throws exception while deleting code extension " + deleteException.getMessage());
                    throw new RuntimeException(deleteException);
                }
            }
        });
        pt.throwIfError();
    }

    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction330001.class);
}
