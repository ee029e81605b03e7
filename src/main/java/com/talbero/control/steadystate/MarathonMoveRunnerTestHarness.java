package com.talbero.control.steadystate;

import com.talbero.control.business.ControlTestUtils;
import com.talbero.control.configuration.EciAdapterHelper;
import com.talbero.control.configuration.EciConfigurationHelper;
import com.talbero.control.eci.emulation.TestingOptions;
import com.talbero.control.esb.autodb.emulation.AutoDbEmulationTestHelper;
import com.talbero.control.util.AutomationTestUtils;
import com.talbero.control.util.BusinessTierInvoker;
import com.talbero.control.util.Invokable;
import com.talbero.framework.portal.UserContext;
import com.talbero.framework.util.BizFailure;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.LogUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps marathon runs inside a controlled environment that purges moves and history, creates test data,
 * starts the automation services, optionally the test schedulers, and the AutoDB emulation.
 *
 */
public class MarathonMoveRunnerTestHarness {
	private static final Logger LOGGER = Logger.getLogger(MarathonMoveRunnerTestHarness.class);

    private final AutoDbEmulationTestHelper _autodbEmulationTestHelper = new AutoDbEmulationTestHelper();

	/**
	 * Handles configuration and clean up of the marathon test harness.
	 * <p/>
	 * Test harness options:
	 * <ul>
	 *     <li>{@code inStartSchedulers} determines whether testing schedulers will be started</li>
	 * </ul>
	 * @param inTestUserContext Testing user for testing resources
	 * @param inRuntimeMillis Duration of test run
	 * @param inStartSchedulers Creates test scheduler problem solvers and starts test scheduler jobs if true.
	 */
    public void run(@NotNull final UserContext inTestUserContext, final long inRuntimeMillis, boolean inStartSchedulers) throws BizViolation, InterruptedException {
        // The emulation started in startEcsEmulation looks up the same "autodb"/"teams" adapter,
        // so the runner and the emulation share one adapter.
        final UserContext eciUserContext = EciAdapterHelper.getUserContext(EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
		final MarathonMoveRunner marathonMoveRunner = new MarathonMoveRunner(eciUserContext);

		// Both locals are final and set exactly once on each branch below, so the finally block
		// knows which scheduler resources it must undo.
		final AutomationTestUtils.ISchedulerJobsHandle schedulerJobsHandle;
		final boolean mustDeleteProblemSolvers;

		//Purge moves and history and createTestData
		{
			LogUtils.forceLogAtInfo(LOGGER, "purging moves and history...");
	    	BusinessTierInvoker.invokeInBusinessTier(eciUserContext, new Invokable<Void>() {
	    		@Nullable
	            public Void invoke() throws BizFailure {
	    			ControlTestUtils.purgeMovesAndHistory();
	    			return null;
	    		}
	        });

			LogUtils.forceLogAtInfo(LOGGER, "creating test data...");
			// Test data is created only after the purge, so the purge cannot remove it.
			marathonMoveRunner.createTestData("testdata/steadystate/MarathonRunnerTestData.xml");
		}

		//Launch automation services after the test data has been created
		{
			LogUtils.forceLogAtInfo(LOGGER, "starting automation services...");
	        AutomationTestUtils.enableAutomationFeatures();
	    	AutomationTestUtils.loadSystemAutomationServices();

			//Create and start testing jobs
			if (!inStartSchedulers) {
				//User chose not to enable schedulers
				schedulerJobsHandle = null;
				mustDeleteProblemSolvers = false;
			} else {
				//Create testing problemsolvers
				LogUtils.forceLogAtInfo(LOGGER, "creating test scheduler problem solvers...");
		    	// Problem solvers are created under the test user context, not the ECI one, and
		    	// are deleted under that same context during cleanup.
		    	BusinessTierInvoker.invokeInBusinessTier(inTestUserContext, new Invokable<Void>() {
		    		@Nullable
		            public Void invoke() throws BizFailure {
			    		try {
			    			AutomationTestUtils.createTestSchedulerProblemSolvers();
			    		} catch (final BizViolation bizViolation) {
			    			// invoke() may only throw BizFailure, so the checked BizViolation is
			    			// wrapped.
			    			throw BizFailure.wrap(bizViolation);
			    		}
		    			return null;
		    		}
		        });
		    	// This is set only after creation has returned, so cleanup never tries to delete
		    	// problem solvers that were not created.
		    	mustDeleteProblemSolvers = true;

				//Create and start kicking off testing scheduler jobs
				LogUtils.forceLogAtInfo(LOGGER, "starting test scheduler jobs...");
				// The returned handle is the only way to stop these jobs later, so it is kept for
				// the finally block.
				schedulerJobsHandle = BusinessTierInvoker.invokeInBusinessTier(eciUserContext, new Invokable<AutomationTestUtils.ISchedulerJobsHandle>() {
		    		@Nullable
		            public AutomationTestUtils.ISchedulerJobsHandle invoke() throws BizFailure {
			    		return AutomationTestUtils.startTestSchedulerJobs();
		    		}
		        });
			}
		}

		//Launch AutoDB emulation services
		startEcsEmulation();

		LogUtils.forceLogAtInfo(LOGGER, "driving units through test circuits...");
		try {
			marathonMoveRunner.run(inRuntimeMillis);
		} finally {
			// The emulation is torn down first, whether the run returned or threw.
			stopEcsEmulation();

			//Stop jobs started before
			if (schedulerJobsHandle != null) {
				LogUtils.forceLogAtInfo(LOGGER, "stopping test scheduler jobs...");
				BusinessTierInvoker.invokeInBusinessTier(eciUserContext, new Invokable<Void>() {
		    		@Nullable
		            public Void invoke() throws BizFailure {
			    		AutomationTestUtils.stopTestSchedulerJobs(schedulerJobsHandle);
			    		return null;
		    		}
		        });
			}

			// The nested finally deletes the problem solvers even if the sleep is interrupted. The
			// InterruptedException still propagates to the caller.
			try {
				LogUtils.forceLogAtInfo(LOGGER, "wait for scheduler jobs to stop...");
				// Give the scheduler jobs 5 seconds to stop.
				Thread.sleep(5000);
			} finally {
				if (mustDeleteProblemSolvers) {
					LogUtils.forceLogAtInfo(LOGGER, "deleting test scheduler problem solvers...");
			    	BusinessTierInvoker.invokeInBusinessTier(inTestUserContext, new Invokable<Void>() {
			    		@Nullable
			            public Void invoke() throws BizFailure {
				    		try {
				    			AutomationTestUtils.deleteTestSchedulerProblemSolvers();
				    		} catch (final BizViolation bizViolation) {
				    			throw BizFailure.wrap(bizViolation);
				    		}
			    			return null;
			    		}
			        });
				}
			}
		}

		LogUtils.forceLogAtInfo(LOGGER, "returning to caller...");
    }

    /**
     * Starts the emulation with scenario results published.
     */
    public void startEcsEmulation() {
        startEcsEmulation(false, true);
    }

    /**
     * A BizViolation from the helper is rethrown as a wrapped BizFailure, so callers need not
     * declare it. The adapter id matches the one used in run().
     */
    public void startEcsEmulation(final boolean inEnableDbReset, boolean inPublishScenarioResults) {
        LOGGER.debug("starting emulation from MarathonMoveRunnerTestHarness");
        try {
            if (inEnableDbReset) {
                _autodbEmulationTestHelper.setTestingOptions(TestingOptions.ENABLE_DBRESET);
            }
            _autodbEmulationTestHelper.setPublishScenarioResults(inPublishScenarioResults);
            _autodbEmulationTestHelper.setUp(getClass(), "basic",
                    EciConfigurationHelper.getRequiredUniqueAdapterIdForType("autodb", "teams"));
            _autodbEmulationTestHelper.startEmulationScenario();
        } catch (final BizViolation e) {
            throw BizFailure.wrap(e);
        }
    }

    /**
     * Tears down the emulation started by startEcsEmulation. run() calls this from its finally
     * block.
     */
    public void stopEcsEmulation() {
        LOGGER.debug("stopping emulation from MarathonMoveRunnerTestHarness");
        _autodbEmulationTestHelper.tearDown();
    }
}
