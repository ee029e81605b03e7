/*
 * Checks the configuration cost measure with EasyMock doubles. The bound test injects mocked
 * transition costs into the builder and checks that the upper bound is the product of the maximum
 * expected transitions and the mocked maximum cost. The evaluate test mocks a solution and a
 * partly mocked results object and checks that evaluate passes the stored cost through.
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

public class ConfigurationCostMeasureSaTestSuite extends BaseN4Test implements YcBalancerMixin {

    @Test
    public void testBounds() {
        int maxTransitionCost = 111;
        IYcTransitionCosts costs = EasyMock.createMock(IYcTransitionCosts.class);
        // The value 111 is only a distinct factor, so that the expected upper bound can be checked
        // as a plain product.
        EasyMock.expect(costs.getMaxTransitionCost()).andReturn(maxTransitionCost);
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.setConfigurationCosts(costs);

        // Replay must run before the measure's constructor calls getMaxTransitionCost; in record
        // state the mock would not return 111.
        EasyMock.replay(costs);

        YcBalancerProblemData problemData = createYcBalancerProblemData(builder);
        ConfigurationCostMeasure measure = new ConfigurationCostMeasure(problemData);

        Assert.assertEquals(0.0, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(problemData.getMaxExpectedTransitions() * maxTransitionCost,
                measure.getSuggestedUpperBound(), 0.0);

        // Verify fails unless the recorded getMaxTransitionCost call was made.
        EasyMock.verify(costs);
    }

    @Test
    public void testEvaluate() {
        Solution soln = EasyMock.createMock(Solution.class);
        // Only getConfigurationCost is mocked; the rest of YcBalancerResults keeps its real
        // behaviour, and the object is built through its no-argument constructor.
        YcBalancerResults results = EasyMock.createMockBuilder(YcBalancerResults.class)
                .addMockedMethod("getConfigurationCost").withConstructor().createMock();

        EasyMock.expect(results.getConfigurationCost()).andReturn(4000L);
        EasyMock.expect(soln.getResults()).andReturn(results);
        EasyMock.replay(soln, results);
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));

        YcBalancerProblemData problemData = createYcBalancerProblemData(builder);
        ConfigurationCostMeasure measure = new ConfigurationCostMeasure(problemData);
        // The long 4000L from the mocked results comes back from evaluate as the double 4000.0.
        Assert.assertEquals(4000.0, measure.evaluate(soln), 0.0);

        EasyMock.verify(soln, results);
    }
}
