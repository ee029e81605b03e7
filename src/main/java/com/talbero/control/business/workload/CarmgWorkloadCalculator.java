/*
 * Supplies the workload filter for a CHE workload calculator by loading the CarmgWorkloadFilter
 * library extension in the current thread's user context. The constructor only passes the solution
 * and problem solver to the base class.
 */
package com.talbero.control.business.workload;

import com.talbero.argo.ContextHelper;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.IProblemSolver;

import org.apache.log4j.Logger;

/**
 * This class is used for carmg workload filter
 */
public class CarmgWorkloadCalculator extends AbstractCheWorkloadCalculator {

    private static final Logger LOGGER = Logger.getLogger(CarmgWorkloadCalculator.class);
        private static final String CARMG_WORKLOAD_FILTER = "CarmgWorkloadFilter";


    public CarmgWorkloadCalculator(IAscSchedulerSolution inSolution, IProblemSolver inProblemSolver) {
        super(inSolution,inProblemSolver);
    }

    @Override
    public Object getWorkloadFilter() {
        // A missing library and a BizViolation are both logged and yield null, so callers must
        // cope with a null filter.
        try {
            Object extension = ExtensionUtils.getLibrary(ContextHelper.getThreadUserContext(), CARMG_WORKLOAD_FILTER);
            if (extension != null) {
                return extension;
            } else {
                LOGGER.error("Could not load library: " + CARMG_WORKLOAD_FILTER);
            }
        } catch (BizViolation bv) {
            LOGGER.error(bv);
        }
            return null;
    }
}
