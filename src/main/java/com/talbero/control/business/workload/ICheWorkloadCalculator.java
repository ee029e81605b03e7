package com.talbero.control.business.workload;

import com.talbero.framework.util.resolver.N4Resolver;

/**
 * Calculates the workload of CHEs; it looks up the CHE entities through the host's resolver.
 */
public interface ICheWorkloadCalculator extends N4Resolver {
    /** @return the workload filter */
    abstract Object getWorkloadFilter();

    /** Updates the che workload. */
    void updateCheWorkload();
}
