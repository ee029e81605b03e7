/*
 * Makes a checklist wait in the scheduler integration tests fail the test with a readable report
 * when it does not finish in time.
 */
package com.talbero.control.integration.yardcrane;

import com.talbero.control.integration.BaseAutoJobExecutionTestCase;
import com.talbero.control.integration.SchedulerIntegrationTestCase;
import com.talbero.control.util.ExceptionUtils;
import com.talbero.framework.util.BizFailure;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

abstract class YcSchedulerIntegrationTestCase extends SchedulerIntegrationTestCase {

    YcSchedulerIntegrationTestCase(String inS) {

        super(inS);
    }


    @Override
    protected void waitForCheckListItem(BaseAutoJobExecutionTestCase.ICheckListItem inItemToWaitFor, long inTimeOutSecs) {
        try {
            // Blocks for at most inTimeOutSecs seconds on the item's value; a BizFailure from the
            // wait is treated as a timeout, logged as ignored, and turned into a failure naming
            // the awaited item and the first incomplete one.
            getCheckListItem(inItemToWaitFor).getValue(inTimeOutSecs, TimeUnit.SECONDS);
        } catch (final BizFailure e) {
            ExceptionUtils.traceIgnoredException(LOGGER, e);
            reportCheckList();
            fail("Timed out waiting for " + inItemToWaitFor + ", first incomplete checklist item: "
                    + getFirstUncompletedCheckListItem() + getCheckListAsString(null));
        }
    }

    private static final Logger LOGGER = Logger.getLogger(YcSchedulerIntegrationTestCase.class);

}
