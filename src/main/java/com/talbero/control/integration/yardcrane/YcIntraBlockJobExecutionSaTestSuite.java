package com.talbero.control.integration.yardcrane;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.integration.BaseTranstainerBlockJobExecutionTestCase;

import org.jetbrains.annotations.NotNull;

/**
 * Tests an intra block auto job execution. Automated scheduler starts an E2E job execution.
 */
public class YcIntraBlockJobExecutionSaTestSuite extends BaseTranstainerBlockJobExecutionTestCase {

    public YcIntraBlockJobExecutionSaTestSuite(@NotNull String inTestName) {

        super(inTestName);
    }

    @Override
    public void setUp() throws Exception {

        super.setUp();
        // JMS polling threads are restarted after the base setup, as in the other yard crane
        // suites.
        ControlTestUtils.restartJmsPollingThreads();
    }
}
