/*
 * Runs the inter-block job execution scenarios of BaseInterBlockJobExecutionTestCase unchanged,
 * adding only a constructor that passes the name.
 */
package com.talbero.control.integration.autodb;

import com.talbero.control.integration.BaseInterBlockJobExecutionTestCase;

import org.jetbrains.annotations.NotNull;

public class AutoDbInterBlockJobExecutionSaTestSuite extends BaseInterBlockJobExecutionTestCase {

    public AutoDbInterBlockJobExecutionSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }
}
