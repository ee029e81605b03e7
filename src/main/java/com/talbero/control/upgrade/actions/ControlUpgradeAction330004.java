/*
 * Runs the build 330004 upgrade step, which removes system-seeded optimization data through
 * ControlUpgradeAction330004Helper inside one system-user persistence callback. For each problem
 * solution the helper selects, a solution that is not system provided has its problem type and its
 * solve strategy, configuration, status handler and data provider extensions passed to the helper
 * for update. A system-provided solution is deleted instead. After a flush, the helper deletes the
 * system-seeded extensions and then the system-seeded problem type.
 */
package com.talbero.control.upgrade.actions;

import com.talbero.framework.persistence.HibernateApi;
import com.talbero.framework.persistence.hibernate.CarinaPersistenceCallback;
import com.talbero.framework.persistence.hibernate.PersistenceTemplate;
import com.talbero.framework.portal.context.UserContextUtils;
import com.talbero.framework.upgrade.AbstractUpgradeAction;
import com.talbero.framework.util.message.MessageCollector;
import com.talbero.optimization.business.model.ProblemSolution;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * This class deletes the references of system seeded problem solutions and also removes the system seeded problem type.
 */

public class ControlUpgradeAction330004 extends AbstractUpgradeAction {

    private static final Integer BUILD_NUMBER = 330004;

    public Integer getBuildNumber() {
        return BUILD_NUMBER;
    }

    @Nullable
    public MessageCollector upgradeTask() {

        LOGGER.info("Upgrade " + BUILD_NUMBER + " has begun: ");

        // Declared final so the anonymous callback can use it; the helper gets the same instance,
        // so their changes share one session.
        final HibernateApi hibernateApi = HibernateApi.getInstance();

        final ControlUpgradeAction330004Helper helper = new ControlUpgradeAction330004Helper(hibernateApi);

        PersistenceTemplate pt = new PersistenceTemplate(UserContextUtils.getSystemUserContext());
        MessageCollector messageCollector = pt.invoke(new CarinaPersistenceCallback() {
            protected void doInTransaction() {
                try {
                    List<ProblemSolution> allAscProblemSolutions = helper.getProblemSolutionsToModify();

                    for (ProblemSolution problemSolution : allAscProblemSolutions) {
                        // The system-provided flag picks the branch: user-created solutions are
                        // kept and repointed, while seeded ones are removed.
                        if(!problemSolution.getSolutionSystemProvided()) {
                            helper.updateProblemType(problemSolution.getSolutionProblemType());
                            helper.updateFrmExtensions(problemSolution.getSolutionSolveStrategy());
                            helper.updateFrmExtensions(problemSolution.getSolutionConfiguration());
                            helper.updateFrmExtensions(problemSolution.getSolutionStatusHandler());
                            helper.updateFrmExtensions(problemSolution.getSolutionDataProvider());
                        } else{
                            helper.deleteSystemSeededProblemSolution(problemSolution);
                        }
                    }
                    // Flushing writes the solution updates and deletes to the database before the
                    // seeded extensions and problem type are deleted, so those deletes run after
                    // the solutions handled above have changed.
                    hibernateApi.flush();

                    // Delete system seeded extensions.
                    helper.deleteSystemSeededExtensions();

                    // Delete system seeded problem type.
                    helper.deleteSystemSeededProblemType();

                } catch (Exception deleteException) {
                    // Any exception skips the remaining steps. It is logged and rethrown so the
                    // transaction fails and the failure reaches the returned collector.
                    LOGGER.error("Throws exception while updating code extension " + deleteException, deleteException);
                    throw new RuntimeException(deleteException);
                }
            }
        });
        LOGGER.info("Upgrade " + BUILD_NUMBER + " finished ");
        return messageCollector;
    }

    private static final Logger LOGGER = Logger.getLogger(ControlUpgradeAction330004.class);
}
