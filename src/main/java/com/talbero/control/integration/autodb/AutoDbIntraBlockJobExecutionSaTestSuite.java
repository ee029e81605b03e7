/*
 * Runs the inherited intra-block job execution tests unchanged; it only defines a constructor that
 * passes the test name through.
 */
package com.talbero.control.integration.autodb;

import com.talbero.control.integration.BaseIntraBlockJobExecutionTestCase;

import org.jetbrains.annotations.NotNull;

public class AutoDbIntraBlockJobExecutionSaTestSuite extends BaseIntraBlockJobExecutionTestCase {

    public AutoDbIntraBlockJobExecutionSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }
}
