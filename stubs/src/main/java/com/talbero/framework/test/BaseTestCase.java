package com.talbero.framework.test;

import junit.framework.TestCase;

/** Stand-in for the host platform's base test case: a JUnit 3 test case with a name. */
public abstract class BaseTestCase extends TestCase {

    /** Makes a test case without a name. */
    protected BaseTestCase() {
    }

    /** @param inName the test's name */
    protected BaseTestCase(final String inName) {
        super(inName);
    }
}
