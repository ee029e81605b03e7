/*
 * Tests the baseline solve strategy on small models built with YcBalancerModelBuilder over the
 * yard from YardModelFactory.twoRtgLanesWithoutTzs, whose blocks A1, A2, B1 and B2 are used here.
 * The scheduling check uses an EasyMock model with no cranes. The optimization tests run the whole
 * strategy through runYcBalancerSolveStrategy and check the baseline and recommended solutions,
 * iteration counts, stop reasons, decision HTML and block coverage. The objective tests supply a
 * test config provider through a mocked problem solver and call configureObjective directly, once
 * with a known node name and once with an unknown one that must be logged. Tests assign the
 * strategy's protected _model directly, which works because this suite shares the strategy's
 * package.
 */
package com.talbero.control.business.ycbalancer;

import com.google.common.collect.ImmutableMap;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.RtgTestUtils;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.portal.optimization.ycbalancer.config.YcBalancerTestConfigProvider;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemSetup;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.control.portal.optimization.ycbalancer.rise.objective.YcBalancerDefaultObjective;
import com.talbero.control.portal.optimization.ycbalancer.rise.results.YcBalancerResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.junit.Test;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.createMock;
import static org.easymock.EasyMock.expect;
import static org.easymock.EasyMock.expectLastCall;
import static org.easymock.EasyMock.replay;
import static org.easymock.EasyMock.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Yc Balancer solve strategy tests.
 *
 */
public class BaseYcBalancerSolveStrategySaTestSuite extends BaseN4Test implements YcBalancerMixin, RtgMixin {

    @Test
    public void testIsSchedulingRequired() {
        IYcBalancerModel model = createMock(IYcBalancerModel.class);

        // getCranes is expected once, so verify fails if isSchedulingRequired reads the crane list
        // a different number of times.
        expect(model.getCranes()).andReturn(Collections.<IYcBalancerCrane>emptyList());
        // putValue is allowed any number of times with any key, since the DECISION_HTML write is
        // not what this test checks.
        model.putValue(anyObject(TypedKey.class), anyObject());
        expectLastCall().anyTimes();
        replay(model);

        BaseYcBalancerSolveStrategy strategy = new BaseYcBalancerSolveStrategy();

        // Assigned directly because executeStrategy, which normally sets it, would need a problem
        // solver and a data provider.
        strategy._model = model;
        assertFalse(strategy.isSchedulingRequired());

        verify(model);
    }

    @Test
    public void testRunOptimizationOneCraneChangesBlock() throws Exception {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

        // One crane starts in A1 while all demand lies in A2, so the search is expected to move
        // it.
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createDemandSource(1.0)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(builder.block("A2"));

        YcBalancerOutput balancerOutput = runYcBalancerSolveStrategy(builder);
        SearchResult searchResult = balancerOutput.getSearchResult();
        Solution bestSolution = searchResult.getBestSolution();

        assertNotNull(builder.getBaselineSolution());
        assertNotNull(builder.getRecommendedSolution());
        assertCranesHaveImpact(builder.getCranes(), balancerOutput.getModel());

        // The builder's recommended solution must be the very object the search returned as best,
        // not merely an equal one.
        assertSame(builder.getRecommendedSolution(), bestSolution);
        assertNotEquals("expecting different solutions", builder.getBaselineSolution().getHashCode(), bestSolution.getHashCode());

        // The exact count ties this test to the current neighbourhood, tabu tenure and stop
        // condition set up in createSearchCommand.
        assertEquals("unexpected iteration count", 5, searchResult.getCounters().getIterationCount());
        // The search here ends on a repeated solution rather than on the runtime limit.
        assertTrue(searchResult.getStopCondition().getStopReason().contains("visited repeat solution"));

        assertTrue(builder.containsKey(IYcBalancerModel.DECISION_HTML));

        YcBalancerDv dv = (YcBalancerDv) bestSolution.getDecisionState().get(0);

        // With demand only in A2 at T0, decision variable 0, the only crane, must be assigned to
        // A2 in that frame.
        assertSame(builder.getBalancerBlock("A2"), dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
    }

    @Test
    public void testRunOptimizationOneCraneStaysInBlock() throws Exception {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createDemandSource(1.0)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(builder.block("A1"));

        YcBalancerOutput balancerOutput = runYcBalancerSolveStrategy(builder);
        SearchResult searchResult = balancerOutput.getSearchResult();
        Solution bestSolution = searchResult.getBestSolution();

        assertNotNull(builder.getBaselineSolution());
        assertNotNull(builder.getRecommendedSolution());

        // single crane, there should not be any impact because solution stays the same
        assertEquals(0.0, (double) builder.crane(0).getValue(IYcBalancerCrane.INDIVIDUAL_IMPACT), 0);

        // Equal hash codes are taken to mean that the best solution matches the baseline.
        assertEquals("expecting same solutions", builder.getBaselineSolution().getHashCode(), bestSolution.getHashCode());

        // One more iteration than in the case where the crane moves; the count is exact for this
        // setup.
        assertEquals("unexpected iteration count", 6, searchResult.getCounters().getIterationCount());
        assertTrue(searchResult.getStopCondition().getStopReason().contains("visited repeat solution"));

        assertTrue(builder.containsKey(IYcBalancerModel.DECISION_HTML));

        YcBalancerDv dv = (YcBalancerDv) bestSolution.getDecisionState().get(0);

        assertSame(builder.getBalancerBlock("A1"), dv.getAssignedBlockAtTime(DemandTimeFrame.T0));
    }

    /**
     * Cumulative coverage of each block should match its demand.
     */
    @Test
    public void testMultipleCranesWithHighDemand() throws Exception {
        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

        // All four cranes start in A1 at different stacks, while demand moves between blocks from
        // one time frame to the next.
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 2, 1));
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 3, 1));
        builder.createCrane().withLastKnownPosition(builder.stack("A1", 4, 1));

        // Frame totals are 10, 10, 10 and 20 for T0 to T3, and in each frame the second arguments
        // of distributeToRange add up to that total, for example 1 + 1 + 1 + 7 = 10 here.
        builder.createDemandSource(10)
                .withTimeFrame(DemandTimeFrame.T0)
                .distributeToRange(builder.block("A1"), 1)
                .distributeToRange(builder.block("A2"), 1)
                .distributeToRange(builder.block("B1"), 1)
                .distributeToRange(builder.block("B2"), 7);
        builder.createDemandSource(10)
                .withTimeFrame(DemandTimeFrame.T1)
                .distributeToRange(builder.block("A1"), 7)
                .distributeToRange(builder.block("A2"), 1)
                .distributeToRange(builder.block("B1"), 1)
                .distributeToRange(builder.block("B2"), 1);
        builder.createDemandSource(10)
                .withTimeFrame(DemandTimeFrame.T2)
                .distributeToRange(builder.block("A1"), 1)
                .distributeToRange(builder.block("B1"), 2)
                .distributeToRange(builder.block("B2"), 7);
        builder.createDemandSource(20)
                .withTimeFrame(DemandTimeFrame.T3)
                .distributeToRange(builder.block("A1"), 15)
                .distributeToRange(builder.block("A2"), 5);

        YcBalancerOutput balancerOutput = runYcBalancerSolveStrategy(builder);
        SearchResult searchResult = balancerOutput.getSearchResult();
        Solution bestSolution = searchResult.getBestSolution();

        assertNotNull(builder.getBaselineSolution());
        assertNotNull(builder.getRecommendedSolution());
        assertCranesHaveImpact(builder.getCranes(), balancerOutput.getModel());
        assertNotEquals("expecting same solutions", builder.getBaselineSolution().getHashCode(), bestSolution.getHashCode());

        assertTrue(searchResult.getStopCondition().getStopReason().contains("visited repeat solution"));

        assertTrue(builder.containsKey(IYcBalancerModel.DECISION_HTML));

        YcBalancerResults results = (YcBalancerResults) bestSolution.getResults();

        // Every block from the builder is checked, including A2, which has no demand in T2.
        for (IYcBalancerBlock block : builder.getBalancerBlocks().values()) {
            IBlockCoverage blockCoverage = results.getCoverage(block);
            // Values are read at the last time frame's ordinal, so the check compares cumulative
            // coverage with cumulative demand up to that frame, within 1e-6.
            double coverage = blockCoverage.getCumulativeCoverage(DemandTimeFrame.lastTimeFrame().ordinal());
            double demand = blockCoverage.getBlockDemand().getCumulativeDemand(DemandTimeFrame.lastTimeFrame().ordinal());

            assertEquals(coverage, demand, 1e-6);
        }
    }

    @Test
    public void testConfigureObjective() {
        double testValue = 80.4;
        // crane movement must be a node name that the default objective's getNode resolves, or the
        // assertion below could not read it.
        Map<String, Double> objectiveOverrides = ImmutableMap.of("crane movement", testValue);
        YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();

        configProvider.setObjectiveOverrides(objectiveOverrides);

        IProblemSolver problemSolver = createMock(IProblemSolver.class);

        // Expected once, matching the single getConfigProvider call made by configureObjective, so
        // verify passes only if the config is read exactly once.
        expect(problemSolver.getConfigurationProvider()).andReturn(configProvider);
        replay(problemSolver);

        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createDemandSource(1.0)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(builder.block("A1"));

        YcBalancerProblemData problemData = createYcBalancerProblemData(builder);
        YcBalancerProblemSetup problemSetup = new YcBalancerProblemSetup(problemData);

        BaseYcBalancerSolveStrategy solveStrategy = new BaseYcBalancerSolveStrategy();

        solveStrategy.setProblemSolver(problemSolver);
        // The builder is assigned as the model, so it has to be an IYcBalancerModel.
        solveStrategy._model = builder;

        solveStrategy.configureObjective(problemSetup);

        YcBalancerDefaultObjective objective = problemSetup.getObjective();

        // The override sets the node's relative weight to exactly 80.4, hence a delta of 0.
        assertEquals(testValue, objective.getNode("crane movement").getRelativeWeight(), 0);
        verify(problemSolver);
    }

    @Test
    public void testConfigureObjectiveUnknownName() {
        // A name meant to match no objective node, so that configureObjective takes its catch
        // branch.
        String unknown = "oifjewoij";
        Map<String, Double> objectiveOverrides = ImmutableMap.of(unknown, 100.0);
        YcBalancerTestConfigProvider configProvider = YcBalancerMixin.getConfigProviderForTests();

        configProvider.setObjectiveOverrides(objectiveOverrides);

        IProblemSolver problemSolver = createMock(IProblemSolver.class);

        expect(problemSolver.getConfigurationProvider()).andReturn(configProvider);
        replay(problemSolver);

        YcBalancerModelBuilder builder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

        builder.createCrane().withLastKnownPosition(builder.stack("A1", 1, 1));
        builder.createDemandSource(1.0)
                .withTimeFrame(DemandTimeFrame.T0)
                .withMoveKind(WiMoveKindEnum.VeslLoad)
                .distributeToRange(builder.block("A1"));

        YcBalancerProblemData problemData = createYcBalancerProblemData(builder);
        YcBalancerProblemSetup problemSetup = new YcBalancerProblemSetup(problemData);

        BaseYcBalancerSolveStrategy solveStrategy = new BaseYcBalancerSolveStrategy();

        solveStrategy.setProblemSolver(problemSolver);
        solveStrategy._model = builder;

        // The test expects an ERROR from the strategy's logger whose message includes the unknown
        // name; configureObjective logs the exception message, so that message must carry the
        // name.
        _loggers.expect(BaseYcBalancerSolveStrategy.class)
                .withMessage(unknown, Level.ERROR);
        // No exception may escape here, because the catch in configureObjective skips the bad
        // entry.
        solveStrategy.configureObjective(problemSetup);

        // Confirms the config provider was read exactly once even though the override failed.
        verify(problemSolver);
    }

    @Test
    public void testProtectedFieldsAndMethods() {
        RtgTestUtils.checkInstanceFields(BaseYcBalancerSolveStrategy.class);
        RtgTestUtils.checkDeclaredMethods(BaseYcBalancerSolveStrategy.class);
    }

    /**
     * Passes when every listed crane has an INDIVIDUAL_IMPACT value of any size, including 0.0.
     */
    public void assertCranesHaveImpact(List<IYcBalancerCrane> inCranes, IYcBalancerModel inModel) {
        for (IYcBalancerCrane crane : inCranes) {
            assertNotNull(crane.getValue(IYcBalancerCrane.INDIVIDUAL_IMPACT));
        }
    }
}
