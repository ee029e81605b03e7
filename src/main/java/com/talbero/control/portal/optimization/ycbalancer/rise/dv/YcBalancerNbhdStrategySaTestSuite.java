package com.talbero.control.portal.optimization.ycbalancer.rise.dv;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.app.AppContext;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Optional;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Unit tests for YcBalancerNbhdStrategy.
 */
@SuppressWarnings("unchecked")
public class YcBalancerNbhdStrategySaTestSuite extends BaseN4Test implements YcBalancerMixin {

    /**
     * Tests that any nbhd returned by the strategy is productive
     */
    @Test
    public void testNextNbhd_IsProductive() {
        final YcBalancerModelBuilder builder = createBuilder();
        final RiseTestShell shell = createYcBalancerShell(builder);
        final YcBalancerProblemData problemData = (YcBalancerProblemData)shell.getProblemData();

        final YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
        final Solution solution = shell.createDefaultSolution();
        final YcBalancerNbhdStrategy strategy = new YcBalancerNbhdStrategy();
        // _iterationRecord is left unset here; only the unproductive path of nextNbhd logs through
        // it.
        strategy._nbhd = nbhd;

        // strategy should return the one nbhd it's got
        Assert.assertSame(nbhd, strategy.nextNbhd(solution));
    }

    /**
     * Tests what happens when there are no productive nbhds.
     */
    @Test
    public void testNextNbhd_NotProductive() {
        final YcBalancerModelBuilder builder = createBuilder();
        final RiseTestShell shell = createYcBalancerShell(builder);
        final YcBalancerProblemData problemData = (YcBalancerProblemData)shell.getProblemData();

        // create a solution where every demand source has at least one crane nearby
        final YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
        final Solution solution = shell.createDefaultSolution();

        // A nice mock with no expectations answers any call with defaults, so a debug log line may
        // read the iteration number without failing. Verify only confirms that replay happened.
        final IterationRecord iterationRecord = EasyMock.createNiceMock(IterationRecord.class);
        EasyMock.replay(iterationRecord);

        final YcBalancerNbhdStrategy strategy = new YcBalancerNbhdStrategy();
        strategy._nbhd = nbhd;
        strategy._iterationRecord = iterationRecord;
        // With the only demand at the crane's own block, phase one is expected to yield no moves.
        // The test passes only if nextNbhd then lifts the restriction and phase two is productive.
        nbhd.setRestrictMovesToBlocksWithDeficit(true);

        Assert.assertSame(nbhd, strategy.nextNbhd(solution));
        Assert.assertFalse(nbhd.isRestrictMovesToBlocksWithDeficit());

        EasyMock.verify(iterationRecord);
    }

    @Test
    public void testAfterIteration_NotAlreadyVisited() {
        final YcBalancerModelBuilder builder = createBuilder();
        final RiseTestShell shell = createYcBalancerShell(builder);
        final YcBalancerProblemData problemData = (YcBalancerProblemData)shell.getProblemData();
        final YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
        final YcBalancerNbhdStrategy strategy = new YcBalancerNbhdStrategy();
        strategy._nbhd = nbhd;

        // set up an iteration record that says the newly evaluated solution not yet visited
        final IterationRecord iterationRecord = EasyMock.createMock(IterationRecord.class);
        // A strict mock: any call other than this single isAlreadyVisited fails. This proves a
        // fresh solution neither switches phase nor touches the stop condition.
        EasyMock.expect(iterationRecord.isAlreadyVisited()).andReturn(false);
        EasyMock.replay(iterationRecord);

        strategy.afterIteration(iterationRecord);

        EasyMock.verify(iterationRecord);
    }

    @Test
    public void testAfterIteration_EntersPhaseTwo() {
        final YcBalancerModelBuilder builder = createBuilder();
        final RiseTestShell shell = createYcBalancerShell(builder);
        final YcBalancerProblemData problemData = (YcBalancerProblemData)shell.getProblemData();
        final YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
        // The restriction starts on, so a repeat must switch phases. No app context is set, so
        // reaching the stop path would fail this test.
        nbhd.setRestrictMovesToBlocksWithDeficit(true);
        final YcBalancerNbhdStrategy strategy = new YcBalancerNbhdStrategy();
        strategy._nbhd = nbhd;

        // set up an iteration record that says the newly evaluated solution has been visisted
        final IterationRecord iterationRecord = EasyMock.createMock(IterationRecord.class);
        EasyMock.expect(iterationRecord.isAlreadyVisited()).andReturn(true);
        EasyMock.replay(iterationRecord);

        // strategy should enter phase two at this point
        strategy.afterIteration(iterationRecord);

        Assert.assertFalse("search should have switched to phase two", nbhd.isRestrictMovesToBlocksWithDeficit());

        EasyMock.verify(iterationRecord);
    }

    @Test
    public void testAfterIteration_StopSearch() {
        final YcBalancerModelBuilder builder = createBuilder();
        final RiseTestShell shell = createYcBalancerShell(builder);
        final YcBalancerProblemData problemData = (YcBalancerProblemData)shell.getProblemData();

        // set up an iteration record that says the newly evaluated solution has been visisted
        final IterationRecord iterationRecord = EasyMock.createMock(IterationRecord.class);
        EasyMock.expect(iterationRecord.isAlreadyVisited()).andReturn(true);

        final Capture<String> stopMessage = new Capture<>();
        final StopCondition stopCondition = EasyMock.createMock(StopCondition.class);
        stopCondition.setStopFlag(EasyMock.capture(stopMessage));
        EasyMock.expectLastCall();

        // the strategy will try to access the stop condition through the app context
        final AppContext context = EasyMock.createMock(AppContext.class);
        // findResource on the strategy goes through the context's findResourceOptional; the strict
        // mock expects exactly one lookup.
        EasyMock.expect(context.findResourceOptional(SearchResources.STOP_CONDITION)).andReturn(Optional.of(stopCondition));
        EasyMock.replay(iterationRecord, stopCondition, context);

        // The nbhd is not put in phase one here. The test relies on a new YcBalancerAssignNbhd
        // starting unrestricted, so switchToPhaseTwo fails and the stop path runs.
        final YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
        final YcBalancerNbhdStrategy strategy = new YcBalancerNbhdStrategy();
        strategy._nbhd = nbhd;
        strategy.setAppContext(context);

        // strategy should tell stop condition to stop the search
        strategy.afterIteration(iterationRecord);

        // The exact message is checked, so changing the string in afterIteration breaks this test.
        Assert.assertEquals("visited repeat solution", stopMessage.getValue());
        EasyMock.verify(iterationRecord, stopCondition, context);
    }

    @Test
    public void testSwitchToPhaseTwo() {
        final YcBalancerModelBuilder builder = createBuilder();
        final RiseTestShell shell = createYcBalancerShell(builder);
        final YcBalancerProblemData problemData = (YcBalancerProblemData)shell.getProblemData();
        final YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
        final YcBalancerNbhdStrategy strategy = new YcBalancerNbhdStrategy();
        strategy._nbhd = nbhd;

        // strategy should be able to switch from phase one to phase two
        nbhd.setRestrictMovesToBlocksWithDeficit(true);
        Assert.assertTrue("should be allowed to switch to phase two", strategy.switchToPhaseTwo());
        Assert.assertFalse("unexpected value for _restrictMovesToBlocksWithDeficit", nbhd.isRestrictMovesToBlocksWithDeficit());

        // there are no other phase possible, strategy should report failure
        Assert.assertFalse("should not be able to switch to phase two", strategy.switchToPhaseTwo());
    }

    /**
     * Creates a simple builder with one YC at block A1 and demand distributed to the range of block A1.
     *
     * @return builder preconfigured with one YC and one demand source
     */
    final YcBalancerModelBuilder createBuilder() {
        final YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());
        builder.createCrane().withLastKnownPosition(builder.block("A1"));
        // Demand of 1.0 in time frame T0 only, spread over block A1 where the crane starts.
        builder.createDemandSource(1.0).withTimeFrame(DemandTimeFrame.T0).distributeToRange(builder.block("A1"));
        return builder;
    }
}
