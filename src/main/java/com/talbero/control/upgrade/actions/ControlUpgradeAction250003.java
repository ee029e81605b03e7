/*
 * Removes the system-provided problem solutions and the system-seeded optimization extensions for
 * build 250003, but only when no ProblemSolution has its system-provided flag set to false.
 * upgradeTask creates a fresh message collector, runs the user-created check, and then runs either
 * a warning banner or the two delete steps in order. Both delete steps add their failures to that
 * shared collector, so they depend on upgradeTask having created it first. The logger is raised to
 * INFO for the run and restored in a finally block.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.extension.business.Extension;
import com.talbero.framework.ExtensionField;
import com.talbero.framework.persistence.DatabaseType;
import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.QueryUtils;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.portal.query.DomainQuery;
import com.talbero.framework.portal.query.PredicateFactory;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.internationalization.UserMessage;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.framework.util.message.MessageCollectorImpl;
import com.talbero.optimization.OptimizationField;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Removes the system provided problem solutions and optimization code extensions, unless user created
 * problem solutions are found.
 */
public class ControlUpgradeAction250003 extends AbstractUpgradeAction {

    /**
     * Set to a new collector at the start of each upgradeTask run and returned at the end. Both
     * delete helpers append to it, so calling them before upgradeTask has run would find it null.
     */
    private MessageCollector _messageCollector;

    /* (non-Javadoc)
     * @see com.talbero.framework.upgrade.AbstractUpgradeAction#getBuildNumber()
     */
    @Override
    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    /* (non-Javadoc)
     * @see com.talbero.framework.upgrade.AbstractUpgradeAction#upgradeTask()
     */
    @Override
    public MessageCollector upgradeTask() {

        LOGGER.warn("UpgradeAction " + BUILD_NUMBER + " action is started");
        // The configured level is saved so that the finally block can put it back. Raising the
        // level to INFO lets the WARN lines from the delete helpers appear even when the logger is
        // set more strictly.
        Level previousLevel = LOGGER.getLevel();
        LOGGER.setLevel(Level.INFO);

        _dbHelper.databaseType();
        _messageCollector = new MessageCollectorImpl();
        try {
            // When user-created solutions exist, nothing is deleted and only the banner is logged.
            // The returned collector then holds no messages.
            if (checkUserCreatedProblemSolutions()) {
                LOGGER.error("###############################################################################################");
                LOGGER.error("## You are running this upgrade although you should have run it already                      ##");
                LOGGER.error("## Update your system provided Code Extensions manually by consulting to Acmex support!!!    ##");
                LOGGER.error("## Update your system provided Problem Solutions manually by consulting to Acmex support!!!  ##");
                LOGGER.error("###############################################################################################");
            } else {
                // Problem solutions are removed first with plain SQL, and the extensions are
                // removed afterwards in a separate transaction. The first helper catches its own
                // failures, so a failed delete there does not stop the extension step.
                deleteExistingSystemProvidedProblemSolutions();
                deleteExistingSystemProvidedOptimizationCodeExtensions();
            }
        } catch (Exception e) {
            // Any exception from the check or the delete steps is logged here and added to the
            // collector.
            LOGGER.error("Problem in generating GID for BLs : " + e);
            // Only the exception type and text are logged. The wrapped failure then goes into the
            // collector that the caller receives.
            _messageCollector.appendMessage(BizFailure.wrap(e));
        } finally {
            // This runs on success, on the banner path and after a caught exception, so the logger
            // never keeps INFO past this run.
            LOGGER.setLevel(previousLevel);
        }
        LOGGER.warn("UpgradeAction " + BUILD_NUMBER + " action is done");
        return _messageCollector;
    }

    /**
     * Returns true when at least one ProblemSolution is not system provided. The query runs in its
     * own transaction under the system user context. The one-element array lets the anonymous
     * callback pass its result back out. A failed query is thrown, so nothing is deleted.
     */
    private boolean checkUserCreatedProblemSolutions() {
        final boolean[] userCreatedProblemSolutionsExist = {false};
        final PersistenceTemplate pt = new PersistenceTemplate(com.talbero.framework.portal.context.UserContextUtils.getSystemUserContext());
        pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                DomainQuery dq = QueryUtils.createDomainQuery("ProblemSolution");
                // The filter is system-provided equal to false, so any single such row is enough
                // to make the check return true.
                dq.addDqPredicate(PredicateFactory.eq(OptimizationField.SOLUTION_SYSTEM_PROVIDED, false));
                List results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
                if (!results.isEmpty()) {
                    userCreatedProblemSolutionsExist[0] = true;
                }
            }
        });
        pt.throwIfError();
        return userCreatedProblemSolutionsExist[0];
    }

    /**
     * Deletes rows by direct JDBC, outside Hibernate, and only when the database is SQL Server,
     * MySQL or Oracle. For any other type, this method does nothing and adds no message.
     */
    private void deleteExistingSystemProvidedProblemSolutions() {
        LOGGER.warn("ControlUpgradeAction250003: Remove all System Seeded Problem Solutions.");
        DatabaseType dbType = _dbHelper.databaseType();
        if (DatabaseType.SQLSERVER.equals(dbType) || DatabaseType.MYSQL.equals(dbType) || DatabaseType.ORACLE.equals(dbType)) {
            JdbcTemplate jt = new JdbcTemplate(_dbHelper.getDataSource());
            try {
                // The system-provided flag is matched as the number 1. Running the statement again
                // deletes nothing further.
                String updateSql = "DELETE FROM opt_problem_solution WHERE system_provided = 1";
                jt.update(updateSql);
            } catch (BadSqlGrammarException e) {
                // A grammar error is recorded without being logged. Neither catch rethrows, so
                // upgradeTask goes on to the extension step.
                _messageCollector.appendMessage(BizFailure.wrap(e));
            } catch (Exception e) {
                LOGGER.warn("ControlUpgradeAction250003: Problem in removing records in ProblemSolution table: " + e);
                _messageCollector.appendMessage(BizFailure.wrap(e));
            }
        }
    }

    /**
     * In one transaction under the system user, this method loads every extension that is seeded,
     * not deprecated and whose type matches OPT_%. It logs each match and deletes it.
     */
    private void deleteExistingSystemProvidedOptimizationCodeExtensions() {
        final PersistenceTemplate pt = new PersistenceTemplate(com.talbero.framework.portal.context.UserContextUtils.getSystemUserContext());
        MessageCollector collector = pt.invoke(new CarinaPersistenceCallback() {
            @Override
            protected void doInTransaction() {
                DomainQuery dq = QueryUtils.createDomainQuery("Extension")
                        .addDqPredicate(PredicateFactory.eq(ExtensionField.EXT_SYS_SEEDED, true))
                        .addDqPredicate(PredicateFactory.eq(ExtensionField.IS_EXTENSION_DEPRECATED, false))
                        .addDqPredicate(PredicateFactory.like(ExtensionField.EXT_TYPE, "OPT_%"));
                List results = HibernateApi.getInstance().findEntitiesByDomainQuery(dq);
                for (Object result : results) {
                    Extension ex = (Extension) result;
                    LOGGER.warn("Deleting Optimization Extension : " + ex.getExtensionName() + ":" + ex.getExtType());
                    HibernateApi.getInstance().delete(ex);
                }
            }
        });
        // Messages from the transaction's collector are copied into the shared collector. Only
        // objects that are UserMessage instances are copied, and the others are dropped.
        if (collector != null) {
            for (Object msgObj : collector.getMessages()) {
                if (msgObj instanceof UserMessage) {
                    UserMessage msg = (UserMessage) msgObj;
                    _messageCollector.appendMessage(msg);
                }
            }
        }
    }

    /**
     * Returned by getBuildNumber and written into the start and done log lines.
     */
    private static final Integer BUILD_NUMBER = 250003;
    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction250003.class);

}
