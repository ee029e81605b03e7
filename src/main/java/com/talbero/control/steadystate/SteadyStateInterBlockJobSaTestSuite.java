/*
 * Runs the inter-block steady-state scenario as a test. setUp loads its data from an XML resource
 * before the base setup. The test then activates the event-bus test component, starts two Quartz
 * dispatch jobs and a dispatcher, and runs the scenario, after which it removes each of them and
 * deactivates the component.
 */
package com.talbero.control.steadystate;

import com.talbero.control.steadystate.autodb.SteadyStateInterBlockJobTestData;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.quartz.QuartzJobDetail;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SteadyStateInterBlockJobSaTestSuite extends BaseSteadyStateJobExecutionTestCase {
    private static final Logger LOGGER = Logger.getLogger(SteadyStateInterBlockJobSaTestSuite.class);

	private static final String TEST_DATA_XML = "testdata/steadystate/InterBlockTestData.xml";
	
    public SteadyStateInterBlockJobSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    public void testSteadyStateInterBlockJobExecution() throws Exception {
    	// Without ECI the test returns before starting anything, so there is nothing to clean up.
    	if (!isEciInitialized()) {
    		LOGGER.debug("skipping");
    		return;
    	}
    	initTestData();
    	
        // pre-scenario setup
        final MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        final QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        final QuartzJobDetail agvScheduleJob = startAhtAutoDispatch();
        final ExecutorTestHelper cheDispatcher = startCheDispatcher();

        // The finally block runs even if the scenario throws, and a failing assertion in it skips
        // the steps after it.
        try {
            performScenario();
        } finally {
            // deleteJob runs only while the job is still scheduled, so the check passes if the job
            // already ended or if deletion returns true.
            assertTrue("AscManagerScheduleJob has not been deleted.",
                    !ascScheduleJob.isJobScheduled() || ascScheduleJob.deleteJob());
            assertTrue("AgvManagerScheduleJob has not been deleted.",
                    !agvScheduleJob.isJobScheduled() || agvScheduleJob.deleteJob());
            assertTrue("CheDispatcher has not been stopped",
                    cheDispatcher.shutdownAndAwaitTermination(10, TimeUnit.SECONDS));
            muleComponent.setActive(false);
         }
    }

    @Override
    protected void setUp() throws Exception {
        Logger.getLogger(SteadyStateInterBlockJobTestData.class.getName()).setLevel(Level.INFO);
        // Assigned before super.setUp(), so getTestData() already returns it during the base
        // setup.
        _testData = SteadyStateInterBlockJobTestData.getTestData(TEST_DATA_XML);
        super.setUp();
    }

    @Override
    protected SteadyStateTestData getTestData() {
        return _testData;
    }

}
