/*
 * Supplies the ASC workload filter to the base calculator by loading the extension library named
 * AscWorkloadFilter for the current thread's user context.
 */
package com.talbero.control.business.workload;

import com.talbero.argo.ContextHelper;
import com.talbero.control.portal.optimization.asc.IAscSchedulerSolution;
import com.talbero.external.framework.util.ExtensionUtils;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.IProblemSolver;

import org.apache.log4j.Logger;

public class AscWorkloadCalculator extends AbstractCheWorkloadCalculator {
    private static final Logger LOGGER = Logger.getLogger(AscWorkloadCalculator.class);
    private static final String ASC_WORKLOAD_FILTER = "AscWorkloadFilter";

    public AscWorkloadCalculator(IAscSchedulerSolution inSolution, IProblemSolver inProblemSolver) {
        super(inSolution, inProblemSolver);
    }

    @Override
    public Object getWorkloadFilter() {
        Object extension = null;
        try {
            // A missing library and a BizViolation are both only logged and leave the result null,
            // which updateCheWorkload then replaces with the default filter.
            extension = ExtensionUtils.getLibrary(ContextHelper.getThreadUserContext(), ASC_WORKLOAD_FILTER);
            if (extension == null) {
                LOGGER.error("Could not load library: " + ASC_WORKLOAD_FILTER);
            }
        }
        catch (BizViolation bv) {
            LOGGER.error(bv);
        }
        return extension;
    }
}
