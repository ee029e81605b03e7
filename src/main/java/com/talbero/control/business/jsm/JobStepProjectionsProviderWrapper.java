/*
 * Builds the job step projections provider for a work assignment and finds the drive time manager
 * it should use. For an automated ITV CHE, initJspProvider takes the provider bean and, if a
 * manager is found, gives it to the provider. That lookup picks the problem type by CHE kind,
 * takes the first effective problem solution whose predicate accepts the CHE's pool, loads the
 * matching extension and reads the manager from it. Each failed step logs a warning and yields
 * null instead of throwing.
 */
package com.talbero.control.business.jsm;

import com.talbero.argo.ContextHelper;
import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.xps.model.Che;
import com.talbero.argo.business.xps.model.ChePool;
import com.talbero.argo.business.xps.model.WorkAssignment;
import com.talbero.control.business.agv.AbstractAgvSchedulerDataProvider;
import com.talbero.control.business.api.IJobStepProjectionsProviderWrapper;
import com.talbero.control.business.ash.brpriority.BaseAshBackreachPrioritySchedulerConfigProvider;
import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.dtm.IDriveTimeManager;
import com.talbero.control.portal.optimization.agv.jsm.IAhtJobStepProjectionsProvider;
import com.talbero.extension.business.Extension;
import com.talbero.extension.invocation.dynamiccode.IExtensionClassProvider;
import com.talbero.framework.business.Roastery;
import com.talbero.framework.portal.context.PortalApplicationContext;
import com.talbero.framework.portal.query.PredicateIntf;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.business.api.IProblemSolutionFinder;
import com.talbero.optimization.business.model.ProblemSolution;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JobStepProjectionsProviderWrapper implements IJobStepProjectionsProviderWrapper {

    @Override
    @Nullable
    public IAhtJobStepProjectionsProvider initJspProvider(@NotNull WorkAssignment inWorkAssignment) {
        // Null is returned for any CHE that is not an automated ITV, so callers must handle it.
        AhtJobStepProjectionsProvider provider = null;
        if(inWorkAssignment.getWorkassignmentChe().isAutomatedItv()){
            IDriveTimeManager dtm = resolveDriveTimeManager(inWorkAssignment.getWorkassignmentChe());
            provider = (AhtJobStepProjectionsProvider) Roastery.getBean("agvJobStepProjectionsProvider");
            // When no manager is resolved, the setter is skipped and the provider keeps whatever
            // manager it already holds.
            if(dtm != null) {
                provider.setDriveTimeManager(dtm);
            }
        }
        return provider;
    }

    @Nullable
    @Override
    public IDriveTimeManager resolveDriveTimeManager(@NotNull Che inItv) {

        CheKindEnum cheKind = inItv.getCheKindEnum();
        ChePool chePool = inItv.getChePool();
        // ASH CHEs are matched against the backreach priority scheduler problem type, and every
        // other kind against the AHT scheduler.
        ProblemSolution schedulerProblemSolution = CheKindEnum.ASH.equals(cheKind) ?
                findSchedulerSatisfiedByChePool(chePool, ControlProblemTypeEnum.ASH_BACKREACH_PRIORITY_SCHEDULER) :
                findSchedulerSatisfiedByChePool(chePool, ControlProblemTypeEnum.AHT_SCHEDULER);

        if (schedulerProblemSolution == null) {
            LOGGER.warn("Cannot find drive time manager, no scheduler problem solution found for " + chePool + " with CheKind[" + cheKind + "]");
            return null;
        }
        // The extension that holds the manager depends on the kind: for ASH it is the solution
        // configuration, otherwise the solution data provider.
        Extension extension = CheKindEnum.ASH.equals(cheKind) ?
                schedulerProblemSolution.getSolutionConfiguration() : schedulerProblemSolution.getSolutionDataProvider();
        return resolveDtmFromSchedulerExtension(extension);
    }

    private static ProblemSolution findSchedulerSatisfiedByChePool(@NotNull ChePool inChePool, @NotNull ControlProblemTypeEnum inProblemType) {
        IProblemSolutionFinder problemSolutionFinder = (IProblemSolutionFinder) Roastery.getBean("problemSolutionFinder");
        // The problem type id is first resolved to a gkey, and without that gkey no solutions can
        // be searched.
        Serializable problemTypeGkey = problemSolutionFinder.findProblemTypeGkey(inProblemType.getId());
        if (problemTypeGkey == null){
            LOGGER.warn("Could not find the problem type gkey for problem id[" + inProblemType.getId() + "]");
            return null;
        }
        List<ProblemSolution> solutions
                = problemSolutionFinder.findEffectiveScopedProblemSolutions(ContextHelper.getThreadUserContext(), problemTypeGkey);
        // Solutions are checked in the order the finder returns them, and the first whose
        // executable predicate is satisfied by the pool wins. Solutions without a predicate are
        // skipped, not treated as matching every pool.
        for (ProblemSolution solution : solutions) {
            if (solution.getSolutionPredicate() != null) {
                PredicateIntf predicate = solution.getSolutionPredicate().getExecutablePredicate();
                if (predicate != null && predicate.isSatisfiedBy(inChePool)) {
                    return solution;
                }
            }
        }
        LOGGER.warn(String.format("Could not find a problem solution for problem type gkey=%s and Che pool=%s", problemTypeGkey, inChePool.getPoolName()));
        return null;
    }

    private static IDriveTimeManager resolveDtmFromSchedulerExtension(@NotNull Extension inProvider) {
        try {
            Object extensionInstance = getExtensionClassProvider().getExtensionClassInstance(inProvider);
            // The type of the instance decides which getter is used, separately from the CHE kind
            // that picked the extension. Any other type yields null with a warning.
            if(extensionInstance instanceof BaseAshBackreachPrioritySchedulerConfigProvider) {
                return ((BaseAshBackreachPrioritySchedulerConfigProvider) extensionInstance).getDriveTImeManager();
            }
            else if (extensionInstance instanceof AbstractAgvSchedulerDataProvider) {
                return ((AbstractAgvSchedulerDataProvider) extensionInstance).getDriveTimeManager();
            }
            LOGGER.warn("Cannot resolve drive time manager from unexpected extension " + inProvider.getExtensionName());
            return null;
        } catch (BizViolation e) {
            LOGGER.warn("Error while retrieving drive time manager from extension " + inProvider.getExtensionName(), e);
            return null;
        }
    }

    private static IExtensionClassProvider getExtensionClassProvider() {
        return (IExtensionClassProvider) PortalApplicationContext.getBean("extensionClassProvider");
    }

    private static void logDebug(String inMessage) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(inMessage);
        }
    }

    private static final Logger LOGGER = LogManager.getLogger(JobStepProjectionsProviderWrapper.class);
}
