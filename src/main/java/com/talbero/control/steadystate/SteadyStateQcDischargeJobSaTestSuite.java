/*
 * Runs the vessel-discharge steady-state scenario as a test. setUp builds its data from an XML
 * resource together with the base class's ECI emulation helper, then runs the base setup. The test
 * activates the event-bus test component, starts two Quartz dispatch jobs and a dispatcher, and
 * runs the scenario, then in a finally block removes each of them and deactivates the component.
 */
package com.talbero.control.steadystate;

import com.talbero.control.steadystate.autodb.SteadyStateVesselDischTestData;
import com.talbero.control.util.ExecutorTestHelper;
import com.talbero.framework.esb.eventbus.EventBusTestUtils;
import com.talbero.framework.esb.test.MuleTestComponent;
import com.talbero.framework.quartz.QuartzJobDetail;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SteadyStateQcDischargeJobSaTestSuite extends BaseSteadyStateJobExecutionTestCase {
    private static final Logger LOGGER = Logger.getLogger(SteadyStateQcDischargeJobSaTestSuite.class);

	private static final String TEST_DATA_XML = "testdata/steadystate/VesselDischargeTestData.xml";
	
    public SteadyStateQcDischargeJobSaTestSuite(@NotNull final String inTestName) {
        super(inTestName);
    }

    public void testSteadyStateQcDischargeJobExecution() throws Exception {
    	if (!isEciInitialized()) {
    		LOGGER.debug("skipping");
    		return;
    	}
    	// Reached only when ECI is initialized, because otherwise the test returns before any job
    	// is started.
    	initTestData();

        // pre-scenario setup
        final MuleTestComponent muleComponent = EventBusTestUtils.getTestComponent();
        muleComponent.setActive(true);
        final QuartzJobDetail ascScheduleJob = startAscAutoDispatch();
        final QuartzJobDetail agvScheduleJob = startAhtAutoDispatch();
        final ExecutorTestHelper cheDispatcher = startCheDispatcher();

        try {
            performScenario();
        } finally {
            assertTrue("AscManagerScheduleJob has not been deleted.",
                    !ascScheduleJob.isJobScheduled() || ascScheduleJob.deleteJob());
            assertTrue("AgvManagerScheduleJob has not been deleted.",
                    !agvScheduleJob.isJobScheduled() || agvScheduleJob.deleteJob());
            // Passes only if the dispatcher reports termination within 10 seconds, otherwise the
            // assertion fails and the component below stays active.
            assertTrue("CheDispatcher has not been stopped",
                    cheDispatcher.shutdownAndAwaitTermination(10, TimeUnit.SECONDS));
            muleComponent.setActive(false);
        }
    }

    @Override
    protected void setUp() throws Exception {
        // Sets this suite's own logger to INFO, not the logger of the test data class.
        Logger.getLogger(SteadyStateQcDischargeJobSaTestSuite.class.getName()).setLevel(Level.INFO);
        _testData = SteadyStateVesselDischTestData.getTestData(TEST_DATA_XML, getEciEmulationTestHelper());
        super.setUp();
    }

    @Override
    protected SteadyStateTestData getTestData() {
        return _testData;
    }

}
