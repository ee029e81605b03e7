/*
 * Adds two queries to the inherited AssertionCollector, both answered from getFailures: whether
 * any failure has been recorded, and the failures themselves.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.optimization.portal.solver.util.AssertionCollector;

import java.util.Collection;

/**
 * Collects the failed assertions about the advanced calculators of a scheduling problem.
 */
public class AgvAssertionCollectorAdvanced extends AssertionCollector {

    /**
     * @return whether any assertion failed so far
     */
    public boolean hasErrors() {
        // True once at least one failure is recorded, and false while none is.
        return !getFailures().isEmpty();
    }

    /**
     * @return a copy of the failures collected so far
     */
    public Collection<Throwable> getErrors() {
        return getFailures();
    }
}
