/*
 * Runs the RGC scheduler once through the base test case with an argument of zero and asserts that
 * the returned status event reports success.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Tests that the scheduler runs successfully.
 *
 */
public class BasicRgcSchedulerTestSuite extends BaseRgcSchedulerTestCase {
	public BasicRgcSchedulerTestSuite(@NotNull final String inTestName) {
		super(inTestName);
	}

	public void testSingleRunOfScheduler() throws Exception {
		final ISolveStatusEvent statusEvent = runRgcScheduler(Long.valueOf(0L));
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
	}
}
