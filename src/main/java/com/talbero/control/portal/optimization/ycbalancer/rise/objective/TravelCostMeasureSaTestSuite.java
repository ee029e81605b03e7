/*
 * Tests TravelCostMeasure with EasyMock. testBounds puts a mocked IYcTransitionCosts that returns
 * 111 into the model and checks that the upper bound is the problem data's expected transition
 * count times 111. testEvaluate mocks the solution and a partial YcBalancerResults and checks that
 * evaluate passes the stored travel cost through unchanged. verify at the end of each test fails
 * if an expected call never happened.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests TravelCostMeasure
 */
public class TravelCostMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

	@Test
	public void testBounds() {
		final int scalingValue = 111;
		IYcTransitionCosts travelCosts = EasyMock.createMock(IYcTransitionCosts.class);
		// By default EasyMock expects exactly one call, which matches the constructor reading the
		// maximum transition cost once.
		EasyMock.expect(travelCosts.getMaxTransitionCost()).andReturn(scalingValue);

		YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		modelBuilder.createCrane().withLastKnownPosition(modelBuilder.stack("A1", 1, 1));
		modelBuilder.setTravelCosts(travelCosts);
		// Replay switches the mock from recording to answering and must happen before the
		// measure's constructor calls it.
		EasyMock.replay(travelCosts);
		YcBalancerProblemData problemData = createYcBalancerProblemData(modelBuilder);

		TravelCostMeasure target = new TravelCostMeasure(problemData);
		Assert.assertEquals(0.0d, target.getSuggestedLowerBound(), 0.0d);
		// The expected bound is computed the same way as the constructor does, from the real
		// problem data's getMaxExpectedTransitions.
		Assert.assertEquals(problemData.getMaxExpectedTransitions() * scalingValue, target.getSuggestedUpperBound(), 0.0d);
		EasyMock.verify(travelCosts);
	}

	@Test
	public void testEvaluate() {
		Solution solution = EasyMock.createMock(Solution.class);
		// A partial mock: only getTravelCost is replaced, the rest of YcBalancerResults keeps its
		// real behaviour, and the no-argument constructor builds the instance.
		YcBalancerResults results = EasyMock.createMockBuilder(YcBalancerResults.class).addMockedMethod("getTravelCost").withConstructor().createMock();
		EasyMock.expect(results.getTravelCost()).andReturn(4000L);
		EasyMock.expect(solution.getResults()).andReturn(results);
		EasyMock.replay(solution, results);

		YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
		modelBuilder.createCrane().withLastKnownPosition(modelBuilder.stack("A1", 1, 1));
		YcBalancerProblemData problemData = createYcBalancerProblemData(modelBuilder);

		TravelCostMeasure target = new TravelCostMeasure(problemData);
		// evaluate widens the mocked 4000L to 4000.0 as a double.
		Assert.assertEquals(4000d, target.evaluate(solution), 0.0d);
		EasyMock.verify(solution, results);
	}

}
