/*
 * Combines a basic and an advanced AGV assertion collector behind one object: callers reach each
 * collector through its getter to record failures, then check or gather them together, with the
 * basic collector consulted before the advanced one in every combined call.
 */
package com.talbero.control.portal.optimization.agv.util;

import com.talbero.optimization.portal.solver.util.AssertionCollectorException;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Semi-compound assertion collector.
 */
public class AgvAssertionCollector {

    private AgvAssertionCollectorBasic _basicAssertionCollector = new AgvAssertionCollectorBasic();
    private AgvAssertionCollectorAdvanced _advancedAssertionCollector = new AgvAssertionCollectorAdvanced();

    public AgvAssertionCollectorBasic getBasic() {
        return _basicAssertionCollector;
    }

    public AgvAssertionCollectorAdvanced getAdvanced() {
        return _advancedAssertionCollector;
    }

    public boolean hasErrors() {
        return _basicAssertionCollector.hasErrors() || _advancedAssertionCollector.hasErrors();
    }

    /**
     * If the basic doAssert throws, the advanced doAssert is never reached.
     */
    public void doAssert() throws AssertionCollectorException {
        getBasic().doAssert();
        getAdvanced().doAssert();
    }

    /**
     * Builds a new list on each call, with basic errors ahead of advanced ones.
     */
    public Collection<Throwable> getErrors() {
        Collection<Throwable> errors = new LinkedList();

        errors.addAll(_basicAssertionCollector.getErrors());
        errors.addAll(_advancedAssertionCollector.getErrors());

        return errors;
    }
}
