package com.talbero.framework.persistence;

import junit.framework.TestCase;

/** Stand-in for the host platform's base of the Hibernate mapping tests: only what this module extends and overrides. */
public abstract class HibernateMappingSaCommonTestSuite extends TestCase {

    /** Creates the named test. */
    protected HibernateMappingSaCommonTestSuite(final String inName) {
        super(inName);
    }

    /** @return whether the mapped class is left out of the checks */
    protected abstract boolean isClassHasToBeSkipped(String inClassName);

    /** @return whether the table is left out of the checks */
    public abstract boolean isTableHasToBeSkipped(String inTableName);
}
