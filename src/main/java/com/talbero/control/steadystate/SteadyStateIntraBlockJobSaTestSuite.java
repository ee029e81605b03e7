/*
 * Runs the intra-block steady-state scenario as a test with one Quartz dispatch job. setUp loads
 * XML test data before the base setup. The test activates the event-bus test component, starts the
 * job and has the test data run the scenario with MAX_TESTCOMPLETION_TIME_SECS (60), then deletes
 * the job and deactivates the component.
 */
package com.talbero.control.steadystate;

import com.talbero.control.steadystate.autodb.SteadyStateIntraBlockJobTestData;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.quartz.QuartzJobDetail;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SteadyStateIntraBlockJobSaTestSuite extends BaseSteadyStateJobExecutionTestCase {
    private static final Logger LOGGER = Logger.getLogger(SteadyStateIntraBlockJobSaTestSuite.class);

	private static final String TEST_DATA_XML = "testdata/steadystate/IntraBlockTestData.xml";
	/**
	 * Seconds value handed to the test data's performScenario; it is used only there.
	 */
	private static final int MAX_TESTCOMPLETION_TIME_SECS = 60;
	
    public SteadyStateIntraBlockJobSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    public void testSteadyStateIntraBlockJobExecution() throws Exception {
    	if (!isEciInitialized()) {
    		LOGGER.debug("skipping");
    		return;
    	}
    	initTestData();
    	
        // pre-scenario setup
        final MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        final QuartzJobDetail ascScheduleJob = startAscAutoDispatch();

        try {
            // Only the single dispatch job started above runs here, since no second job or
            // dispatcher is started for this scenario.
            _testData.performScenario(MAX_TESTCOMPLETION_TIME_SECS);
        } finally {
            // Read first so that deleteJob is tried only for a job that is still scheduled, and a
            // job that already ended passes the assertion.
            boolean result = ascScheduleJob.isJobScheduled();
            assertTrue("AscManagerScheduleJob has not been deleted.", !result || ascScheduleJob.deleteJob());
            muleComponent.setActive(false);
         }
    }

    @Override
    protected void setUp() throws Exception {
        Logger.getLogger(SteadyStateIntraBlockJobTestData.class.getName()).setLevel(Level.INFO);
        _testData = SteadyStateIntraBlockJobTestData.getTestData(TEST_DATA_XML);
        super.setUp();
    }

    @Override
    protected SteadyStateTestData getTestData() {
        return _testData;
    }

}
