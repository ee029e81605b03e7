/*
 * Runs the RTG dispatcher with two worker threads over two separate lanes, each with one crane and
 * one intrastack move. It expects exactly two dispatch requests, both successful. The
 * Parameterized runner repeats the whole test once for each entry that data() returns.
 */
package com.talbero.control.business.dispatch2.rtg;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

@RunWith(Parameterized.class)
public class RtgDispatchConcurrencySaTestSuite extends BaseN4Test implements RtgMixin {

	@Parameterized.Parameters
	public static Collection<Object[]> data() {
		// Five empty parameter rows make JUnit run the test five times with no constructor
		// arguments.
		final int Runs = 5;
		Object[][] runs = new Object[Runs][0];
		return Arrays.asList(runs);
	}

	@Test
	public void testConcurrentDispatch() {
		RtgModelBuilder modelA = RtgModelFactory.newBuilderForLaneA();
		RtgModelBuilder modelB = RtgModelFactory.newBuilderForLaneB();
		final int nThreads = 2;
		{
			modelA.createCrane().coveringEntireLane();
			modelA.createIntrastackMove()
					.from(modelA.coordinate("A1", 1, 1, 1))
					.to(modelA.coordinate("A1", 2, 1, 1))
					.assignTo(modelA.lastCrane())
					.writeRtgMoveEntity();
		}
		{
			modelB.createCrane().coveringEntireLane();
			modelB.createIntrastackMove()
					.from(modelB.coordinate("BB", 1, 1, 1))
					.to(modelB.coordinate("BB", 2, 1, 1))
					.assignTo(modelB.lastCrane())
					.writeRtgMoveEntity();
		}

		harness().writeModels(modelA, modelB);
		RtgDispatchTestConfigProvider configProvider = new RtgDispatchTestConfigProvider();
		// Two threads for two lane models, and run-once limits the dispatcher to a single cycle,
		// so the count of 2 is one request per move.
		configProvider.setWorkerThreadCount(nThreads);
		configProvider.setRunOnce(true);
		runRtgDispatcher(configProvider)
				.assertDispatchRequestCount(2)
				.assertAllSuccess();
	}
}
