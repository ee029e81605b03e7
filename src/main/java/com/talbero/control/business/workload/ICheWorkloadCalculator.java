package com.talbero.control.business.workload;

/**
 * Calculates the workload of CHEs.
 */
public interface ICheWorkloadCalculator {
    /** @return the workload filter */
    abstract Object getWorkloadFilter();

    /** Updates the che workload. */
    void updateCheWorkload();
}
