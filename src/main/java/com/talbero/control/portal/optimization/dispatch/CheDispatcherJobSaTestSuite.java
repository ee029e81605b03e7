/*
 * Runs the CHE dispatcher job in continuous mode with a test configuration set to five seconds,
 * and checks that the call returns only after more than five seconds; logging is made more verbose
 * around each test.
 */
package com.talbero.control.portal.optimization.dispatch;

import com.talbero.control.business.atoms.ControlProblemTypeEnum;
import com.talbero.control.portal.dispatch.CheDispatchSolveCompletionEvent;
import com.talbero.control.portal.dispatch.ICheDispatchConfigurationProvider;
import com.talbero.control.portal.dispatch.TestCheDispatchConfigurationProvider;
import com.talbero.control.portal.solver.context.DefaultCheDispatchSolveContext;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class CheDispatcherJobSaTestSuite extends BaseDispatchTestCase {

	public CheDispatcherJobSaTestSuite(@NotNull String inS) {
		super(inS);
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		setLogsMoreVerbose();
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
		// Verbosity is reduced only after the base class tear-down has run.
		setLogsLessVerbose();
	}

	public void testCheDispatcherJob(){
		TestCheDispatchConfigurationProvider testCheDispatchConfigurationProvider = new TestCheDispatchConfigurationProvider();
		testCheDispatchConfigurationProvider.setRunMode(ICheDispatchConfigurationProvider.RunMode.CONTINUOUS);
		testCheDispatchConfigurationProvider.setCheDispatcherSecondsToRun(5);

		long jobStartTime = System.currentTimeMillis();

		try {
			runCheDispatchProblem(testCheDispatchConfigurationProvider);
			// Elapsed time must exceed the configured five seconds. A failed assertion is an
			// Error, so the catch below does not wrap it.
			assertTrue("Che Dispatcher job failed to stop after ", (System.currentTimeMillis() - jobStartTime) > TimeUnit.SECONDS.toMillis(5));
		} catch (Exception e){
			// Exceptions from the job run fail the test
			throw new RuntimeException(e);
		}
	}

	protected CheDispatchSolveCompletionEvent runCheDispatchProblem(TestCheDispatchConfigurationProvider inTestCheDispatchConfigurationProvider) throws Exception {
		// Wraps the provider in a default solve context and runs it as the CHE_DISPATCHER problem
		// type through the inherited overload.
		return runCheDispatchProblem(ControlProblemTypeEnum.CHE_DISPATCHER.getId(), new DefaultCheDispatchSolveContext(inTestCheDispatchConfigurationProvider));
	}



}
