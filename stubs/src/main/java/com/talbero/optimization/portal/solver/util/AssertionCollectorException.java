package com.talbero.optimization.portal.solver.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Stand-in for the optimisation library's exception carrying the failures an {@link AssertionCollector} gathered. */
public class AssertionCollectorException extends Exception {

    /**
     * @param inName the name of the collector
     * @param inFailures the failures gathered
     */
    public AssertionCollectorException(final String inName, final Collection<? extends Throwable> inFailures) {
        super(inName + ": " + inFailures.size() + " failure(s)" + (inFailures.isEmpty() ? "" : ", first: " + inFailures.iterator().next()));
        _failures = new ArrayList<>(inFailures);
        for (Throwable failure : _failures) {
            addSuppressed(failure);
        }
    }

    /**
     * @return the failures gathered
     */
    public Collection<Throwable> getFailures() {
        return Collections.unmodifiableList(_failures);
    }

    private final List<Throwable> _failures;
}
