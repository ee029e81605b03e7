package com.talbero.argo;

import junit.framework.TestCase;

/** Stand-in for the host platform's base test of a module's entity getters and setters: only what this module uses. */
public abstract class CheckOverrideOfGetterSetterTestCase extends TestCase {

    /**
     * Creates the test.
     *
     * @param inName the test name
     */
    protected CheckOverrideOfGetterSetterTestCase(final String inName) {
        super(inName);
    }

    /**
     * The part of the package name that marks the module's classes, e.g. ".control.".
     *
     * @return the module name
     */
    public abstract String getModuleName();
}
