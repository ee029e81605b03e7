/*
 * Verifies IllegalTransitionsMeasure with EasyMock mocks: its unbounded suggested range, and that
 * evaluate passes the results' integer count through as a double.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.objective;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.optimization.rise.soln.Solution;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class IllegalTransitionsMeasureSaTestSuite extends BaseN4Test {

    @Test
    public void testBounds() {
        IllegalTransitionsMeasure measure = new IllegalTransitionsMeasure();
        Assert.assertEquals(Double.NEGATIVE_INFINITY, measure.getSuggestedLowerBound(), 0.0);
        Assert.assertEquals(Double.POSITIVE_INFINITY, measure.getSuggestedUpperBound(), 0.0);
    }

    @Test
    public void testEvaluate() {
        Solution solution = EasyMock.createMock(Solution.class);
        // A partial mock built through the no-argument constructor, so only getIllegalTransitions
        // is stubbed and every other method runs its real code.
        YcBalancerResults results = EasyMock.createMockBuilder(YcBalancerResults.class)
                .addMockedMethod("getIllegalTransitions")
                .withConstructor()
                .createMock();
        EasyMock.expect(results.getIllegalTransitions()).andReturn(1999);
        EasyMock.expect(solution.getResults()).andReturn(results);
        EasyMock.replay(solution, results);

        IllegalTransitionsMeasure measure = new IllegalTransitionsMeasure();
        Assert.assertEquals(1999.0, measure.evaluate(solution), 0.0);
        // Verification fails unless evaluate called getResults on the solution and
        // getIllegalTransitions on the results, each exactly once as recorded.
        EasyMock.verify(solution, results);
    }
}
