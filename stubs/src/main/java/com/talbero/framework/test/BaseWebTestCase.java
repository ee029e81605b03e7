package com.talbero.framework.test;

import net.sourceforge.jwebunit.junit.WebTestCase;

/** Stand-in for the host platform's base of web test cases: JWebUnit's test case with a name. */
public abstract class BaseWebTestCase extends WebTestCase {

    /** @param inName the test's name */
    protected BaseWebTestCase(final String inName) {
        super(inName);
    }
}
