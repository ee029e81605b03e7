/*
 * Tests how YcBalancerResults are built from a RISE decision state for a yard of four blocks (A1
 * and A2 in one lane, B1 and B2 in the other), using two cranes that start on A1 and B1. Each test
 * builds the same model through createModel, wraps it in a RiseTestShell and either asks the
 * shell's solution service for a ResultsBuilder or constructs a YcBalancerResultsBuilder directly
 * from the shell's problem data. Decision variables are edited per time frame before results are
 * built. The tests then check per-block crane capacity arrays, demand coverage, and transition
 * counts and costs against hand-computed values.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IBlockCoverage;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.IYcTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.soln.ResultsBuilder;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.yard.testharness.YardModelFactory;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

public class YcBalancerResultsBuilderSaTestSuite extends BaseN4Test implements YcBalancerMixin {


    @Test
    public void testCreateNewResults() {
        // Both cranes start with the default capacity that the capacity assertions below show as
        // about 6.67 per time frame.
        YcBalancerModelBuilder modelBuilder = createModel();

        RiseTestShell shell = createYcBalancerShell(modelBuilder);
        ResultsBuilder<YcBalancerResults> resultsBuilder = shell.getSolutionService().createResultsBuilder();
        YcBalancerResults results = resultsBuilder.createNewResults();

        // The model defines exactly four balancer blocks, so every per-block array is sized 4.
        Assert.assertEquals("dimension must match number of blocks", 4, results._blockCoverage.length);

        Assert.assertNotNull("crane distribution cannot be null", results._craneDistribution);
        Assert.assertEquals("dimension must match number of blocks", 4, results._craneDistribution._craneCount.length);
        Assert.assertEquals("dimension must match number of blocks", 4, results._craneDistribution._craneCapacity.length);
        // Crane count rows are indexed by block, then by time frame, so row 0 must span all demand
        // time frames.
        Assert.assertEquals("dimension must match time frames", DemandTimeFrame.count(), results._craneDistribution._craneCount[0].length);

        // Each block gets its own coverage object, and that object must wrap the very same block
        // instance (assertSame), not an equal copy.
        for (IYcBalancerBlock ycBalancerBlock : modelBuilder.getBalancerBlocks().values()) {
            IBlockCoverage coverage = results.getCoverage(ycBalancerBlock);
            Assert.assertNotNull(coverage);
            Assert.assertSame(ycBalancerBlock.getBlock(), coverage.getBlockDemand().getBlock());
        }
    }

    @Test
    public void testBuildResultsOverwritesPrevious() {
        YcBalancerModelBuilder modelBuilder = createModel();

        RiseTestShell shell = createYcBalancerShell(modelBuilder);
        ResultsBuilder<YcBalancerResults> resultsBuilder = shell.getSolutionService().createResultsBuilder();
        // The same results instance is reused across all three builds below, so each set of
        // assertions also proves that the previous build left nothing behind.
        YcBalancerResults results = resultsBuilder.createNewResults();

        IYcBalancerBlock blockA1 = modelBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = modelBuilder.getBalancerBlock("A2");
        IYcBalancerBlock blockB1 = modelBuilder.getBalancerBlock("B1");
        IYcBalancerBlock blockB2 = modelBuilder.getBalancerBlock("B2");

        DecisionState decisionState;
        YcBalancerDv dv;

        // calculate result from mixed solution including unassigned crane
        decisionState = shell.createDefaultDecisionState();
        dv = (YcBalancerDv) decisionState.get(0);
        dv.setAssignedBlock(null, DemandTimeFrame.T1);
        dv.setAssignedBlock(blockB1, DemandTimeFrame.T2);
        dv.setAssignedBlock(blockB1, DemandTimeFrame.T3);
        dv.setAssignedBlock(blockB1, DemandTimeFrame.T4);
        dv.setAssignedBlock(blockB1, DemandTimeFrame.T5);

        resultsBuilder.buildResults(decisionState, results);
        // Capacity arrays hold six entries, one per frame from T0 to T5. A1 has 6.67 only in T0
        // because crane 0 is unassigned in T1, and an unassigned crane adds capacity to no block.
        Assert.assertArrayEquals(new double[] { 6.67, 0, 0, 0, 0, 0 }, results.getCraneCapacity(blockA1.getIndex()), 1e-1);
        Assert.assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 0 }, results.getCraneCapacity(blockA2.getIndex()), 0.);
        // From T2 both cranes sit on B1, so their capacities add: 6.67 + 6.67 ≈ 13.3.
        Assert.assertArrayEquals(new double[] { 6.67, 6.67, 13.3, 13.3, 13.3, 13.3 }, results.getCraneCapacity(blockB1.getIndex()), 1e-1);
        Assert.assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 0 }, results.getCraneCapacity(blockB2.getIndex()), 0.);

        Assert.assertEquals(6.67, results.getCoverage(blockA1).getCoverageForDemandFrom(DemandTimeFrame.T0.ordinal()), 1e-1);
        // B1's T0 demand of 5 is fully covered, since the 6.67 available in T0 exceeds it; the
        // tolerance of 0 requires the exact demand value.
        Assert.assertEquals(5, results.getCoverage(blockB1).getCoverageForDemandFrom(DemandTimeFrame.T0.ordinal()), 0.);
        // B1 has no demand starting in T1 (the T1 source of 7 goes to B2), so its coverage there
        // is zero.
        Assert.assertEquals(0, results.getCoverage(blockB1).getCoverageForDemandFrom(DemandTimeFrame.T1.ordinal()), 0);
        Assert.assertEquals(0, results.getCoverage(blockB2).getCoverageForDemandFrom(DemandTimeFrame.T0.ordinal()), 0);
        // The total is the sum of the coverages just checked: A1's 6.67 (20/3) plus B1's 5 gives
        // 11.6666…, and no other block has a crane while it has open demand.
        Assert.assertEquals(11.6666666, results.getTotalCoverage(), 1e-6);

        // calculate result from solution moving the crane to another block in its lane
        decisionState = shell.createDefaultDecisionState();
        dv = (YcBalancerDv) decisionState.get(0);
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T2);
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T3);
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T4);
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T5);

        resultsBuilder.buildResults(decisionState, results);
        // A1 index 1 now reads 6.67 where the previous build gave 0, and B1 falls from 13.3 back
        // to 6.67, so each build fully replaces the old figures.
        Assert.assertArrayEquals(new double[] { 6.67, 6.67, 0, 0, 0, 0 }, results.getCraneCapacity(blockA1.getIndex()), 1e-1);
        Assert.assertArrayEquals(new double[] { 0, 0, 6.67, 6.67, 6.67, 6.67 }, results.getCraneCapacity(blockA2.getIndex()), 1e-1);
        Assert.assertArrayEquals(new double[] { 6.67, 6.67, 6.67, 6.67, 6.67, 6.67 }, results.getCraneCapacity(blockB1.getIndex()), 1e-1);
        Assert.assertArrayEquals(new double[] { 0, 0, 0, 0, 0, 0 }, results.getCraneCapacity(blockB2.getIndex()), 0);

        // A1 now has crane capacity in T0 and T1, so coverage of its T0 demand doubles to about
        // 13.33.
        Assert.assertEquals(13.33, results.getCoverage(blockA1).getCoverageForDemandFrom(DemandTimeFrame.T0.ordinal()), 1e-1);
        // A2's T1 demand of 11 is fully covered by the crane working A2 from T2 onward, so demand
        // can be served in later frames than the one it starts in.
        Assert.assertEquals(11, results.getCoverage(blockA2).getCoverageForDemandFrom(DemandTimeFrame.T1.ordinal()), 0.);
        Assert.assertEquals(5, results.getCoverage(blockB1).getCoverageForDemandFrom(DemandTimeFrame.T0.ordinal()), 0.);
        Assert.assertEquals(0, results.getCoverage(blockB1).getCoverageForDemandFrom(DemandTimeFrame.T1.ordinal()), 0.);
        Assert.assertEquals(0, results.getCoverage(blockB2).getCoverageForDemandFrom(DemandTimeFrame.T0.ordinal()), 0.);

        // calculate result from baseline solution
        decisionState = shell.createDefaultDecisionState();
        resultsBuilder.buildResults(decisionState, results);
        IBlockCoverage blockCoverage = results.getCoverage(modelBuilder.getBalancerBlock("A1"));
        // With 6.67 available in each of six frames, A1's T0 demand of 25 is covered in full.
        // Coverage is therefore capped at the demand and does not grow to the total capacity.
        Assert.assertEquals(25, blockCoverage.getCoverageForDemandFrom(DemandTimeFrame.T0.ordinal()), 1e-1);
        Assert.assertEquals(2, blockCoverage.getCoverageForDemandFrom(DemandTimeFrame.T1.ordinal()), 0.);
        // getCoverage takes the demand frame first and the serving frame second. Here T0 demand
        // receives the full 6.67 of both T0 and T1.
        Assert.assertEquals(6.67, blockCoverage.getCoverage(DemandTimeFrame.T0.ordinal(), DemandTimeFrame.T0.ordinal()), 1e-1);
        Assert.assertEquals(6.67, blockCoverage.getCoverage(DemandTimeFrame.T0.ordinal(), DemandTimeFrame.T1.ordinal()), 1e-1);
        // Nothing from A1's T1 demand is served in T2; the two units of that demand are taken from
        // other frames.
        Assert.assertEquals(0, blockCoverage.getCoverage(DemandTimeFrame.T1.ordinal(), DemandTimeFrame.T2.ordinal()), 0.);

        double[] craneState = results.getCraneCapacity(modelBuilder.getBalancerBlock("B1").getIndex());
        Assert.assertArrayEquals(new double[] { 6.67, 6.67, 6.67, 6.67, 6.67, 6.67 }, craneState, 1e-1);
    }

    @Test
    public void testCalculateCapacityCraneRemainsAtStartBlock() {
        YcBalancerModelBuilder modelBuilder = createModel();

        // Capacities are set on the model before the shell is built, so the shell and its results
        // see 32 and 4 instead of the default.
        modelBuilder.crane(0).setCraneCapacity(32);
        modelBuilder.crane(1).setCraneCapacity(4);

        IYcBalancerBlock blockA1 = modelBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockB1 = modelBuilder.getBalancerBlock("B1");

        RiseTestShell shell = createYcBalancerShell(modelBuilder);
        // createDefaultSolution builds results along with the default decision state, so no
        // explicit buildResults call is needed here.
        Solution solution = shell.createDefaultSolution();
        YcBalancerResults results = (YcBalancerResults) solution.getResults();

        // Each crane stays on its start block, so each block receives that crane's capacity in all
        // six frames.
        Assert.assertArrayEquals(new double[] { 32, 32, 32, 32, 32, 32 }, results.getCraneCapacity(blockA1.getIndex()), 0);
        Assert.assertArrayEquals(new double[] { 4, 4, 4, 4, 4, 4 }, results.getCraneCapacity(blockB1.getIndex()), 0);
    }

    @Test
    public void testCalculateCapacityCraneMovesToNewLane() {
        YcBalancerModelBuilder modelBuilder = createModel();

        // Non-integer capacities, with a delta of 0, show that capacities are summed without
        // rounding.
        modelBuilder.crane(0).setCraneCapacity(32.5);
        modelBuilder.crane(1).setCraneCapacity(4.1);

        IYcBalancerBlock blockA1 = modelBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockB1 = modelBuilder.getBalancerBlock("B1");

        RiseTestShell shell = createYcBalancerShell(modelBuilder);
        DecisionState decisionState = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv) decisionState.get(0);
        dv.setAssignedBlock(null, DemandTimeFrame.T1);
        dv.setAssignedBlock(blockB1, DemandTimeFrame.T2);
        dv.setAssignedBlock(blockB1, DemandTimeFrame.T3);
        dv.setAssignedBlock(blockB1, DemandTimeFrame.T4);
        dv.setAssignedBlock(blockB1, DemandTimeFrame.T5);

        Solution solution = shell.buildSolution(decisionState);
        YcBalancerResults results = (YcBalancerResults) solution.getResults();

        Assert.assertArrayEquals(new double[] { 32.5, 0, 0, 0, 0, 0 }, results.getCraneCapacity(blockA1.getIndex()), 0);
        // Crane 0 joins B1 from T2, so B1 holds 4.1 + 32.5 = 36.6 in T2 to T5. A1 keeps 32.5 only
        // in T0, because T1 is unassigned.
        Assert.assertArrayEquals(new double[] { 4.1, 4.1, 36.6, 36.6, 36.6, 36.6 }, results.getCraneCapacity(blockB1.getIndex()), 0);
    }

    @Test
    public void testCalculateCapacityCraneMovesSameLane() {
        YcBalancerModelBuilder modelBuilder = createModel();

        modelBuilder.crane(0).setCraneCapacity(32);
        modelBuilder.crane(1).setCraneCapacity(4);

        IYcBalancerBlock blockA1 = modelBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = modelBuilder.getBalancerBlock("A2");
        IYcBalancerBlock blockB1 = modelBuilder.getBalancerBlock("B1");

        RiseTestShell shell = createYcBalancerShell(modelBuilder);
        DecisionState decisionState = shell.createDefaultDecisionState();
        YcBalancerDv dv = (YcBalancerDv) decisionState.get(0);
        // Crane 0 leaves A1 right after T0, so A1 is left with capacity only in index 0.
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T1);
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T2);
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T3);
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T4);
        dv.setAssignedBlock(blockA2, DemandTimeFrame.T5);

        Solution solution = shell.buildSolution(decisionState);
        YcBalancerResults results = (YcBalancerResults) solution.getResults();

        Assert.assertArrayEquals(new double[] { 32, 0, 0, 0, 0, 0 }, results.getCraneCapacity(blockA1.getIndex()), 0);
        Assert.assertArrayEquals(new double[] { 0, 32, 32, 32, 32, 32 }, results.getCraneCapacity(blockA2.getIndex()), 0);
        // Crane 1 is never touched, so B1 keeps the constant 4 regardless of crane 0's moves.
        Assert.assertArrayEquals(new double[] { 4, 4, 4, 4, 4, 4 }, results.getCraneCapacity(blockB1.getIndex()), 0);
    }

    @Test
    public void testCalculateTransitionsResetsFields() {
        YcBalancerModelBuilder modelBuilder = createModel();
        modelBuilder.generateBasicCoverageFunctions();

        modelBuilder.getBalancerBlock("A1");
        modelBuilder.getBalancerBlock("A2");
        modelBuilder.getBalancerBlock("B1");
        modelBuilder.getBalancerBlock("B1");

        RiseTestShell shell = createYcBalancerShell(modelBuilder);
        YcBalancerResultsBuilder builder = new YcBalancerResultsBuilder((YcBalancerProblemData) shell.getProblemData());

        DecisionState state = shell.createDefaultDecisionState();
        YcBalancerResults results = builder.createNewResults();

        // Every cost field is filled with a sentinel of 9999 to show that calculateTransitionCosts
        // resets the totals before it adds anything up.
        CraneCosts craneCosts = results._totalCosts;
        craneCosts._blockTransitionCount = 9999;
        craneCosts._laneTransitionCount = 9999;
        craneCosts._illegalTransitions = 9999;
        craneCosts._travelCost = 9999;
        craneCosts._configCost = 9999;

        builder.calculateTransitionCosts(state, results);

        // The default state has no transitions, so every counter and cost must come back as
        // exactly 0 rather than 9999.
        Assert.assertEquals(0, results.getBlockTransitions());
        Assert.assertEquals(0, results.getLaneTransitions());
        Assert.assertEquals(0, results.getIllegalTransitions());
        Assert.assertEquals(0, results.getTravelCost());
        Assert.assertEquals(0, results.getConfigurationCost());
    }

    @Test
    public void testCalculateTransitionsCosts() {
        // These are plain EasyMock mocks: each expected getTransitionCost call may happen once,
        // and verify at the end fails if any of them was never made.
        IYcTransitionCosts travelCosts = (IYcTransitionCosts) EasyMock.createMock("travelCosts", IYcTransitionCosts.class);
        IYcTransitionCosts configCosts = (IYcTransitionCosts) EasyMock.createMock("configCosts", IYcTransitionCosts.class);

        YcBalancerModelBuilder modelBuilder = createModel();

        // Crane 0's position is restated as a coordinate on A1, so its first move to A2 in T0
        // counts as a transition from A1.
        IYcBalancerCrane crane = modelBuilder.crane(0).withLastKnownPosition(modelBuilder.coordinate("A1", 1, 1, 1));
        modelBuilder.crane(1).withLastKnownPosition(modelBuilder.coordinate("B1", 1, 1, 1));
        modelBuilder.generateBasicCoverageFunctions();

        IYcBalancerBlock blockA1 = modelBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = modelBuilder.getBalancerBlock("A2");
        modelBuilder.getBalancerBlock("B1");
        // blockB2 holds the block looked up as B1, so the last move is from A1 into lane B.
        IYcBalancerBlock blockB2 = modelBuilder.getBalancerBlock("B1");

        EasyMock.expect(travelCosts.getTransitionCost(crane, blockA1, blockA2)).andReturn(40);
        EasyMock.expect(travelCosts.getTransitionCost(crane, blockA2, blockA1)).andReturn(400);
        EasyMock.expect(travelCosts.getTransitionCost(crane, blockA1, blockB2)).andReturn(4000);
        // getMaxTransitionCost may be queried any number of times, or not at all, without breaking
        // verify.
        EasyMock.expect(travelCosts.getMaxTransitionCost()).andReturn(10).anyTimes();

        EasyMock.expect(configCosts.getTransitionCost(crane, blockA1, blockA2)).andReturn(80);
        EasyMock.expect(configCosts.getTransitionCost(crane, blockA2, blockA1)).andReturn(800);
        EasyMock.expect(configCosts.getTransitionCost(crane, blockA1, blockB2)).andReturn(8000);
        EasyMock.expect(configCosts.getMaxTransitionCost()).andReturn(10).anyTimes();

        EasyMock.replay(travelCosts, configCosts);
        modelBuilder.setTravelCosts(travelCosts);
        modelBuilder.setConfigurationCosts(configCosts);

        RiseTestShell shell = createYcBalancerShell(modelBuilder);
        YcBalancerResultsBuilder builder = new YcBalancerResultsBuilder((YcBalancerProblemData) shell.getProblemData());

        DecisionState decisionState = shell.createDefaultDecisionState();
        YcBalancerDv ycBalancerDv = (YcBalancerDv) decisionState.get(0);
        // The moves give the path A1→A2 at T0, A2→A1 at T2 and A1→(B1) at T3. That is three
        // transitions, and each one is priced through the mocks with the crane and the from and to
        // blocks.
        ycBalancerDv.moveCraneToBlock(blockA2, DemandTimeFrame.T0);
        ycBalancerDv.moveCraneToBlock(blockA1, DemandTimeFrame.T2);
        ycBalancerDv.moveCraneToBlock(blockB2, DemandTimeFrame.T3);

        YcBalancerResults results = builder.createNewResults();

        builder.calculateTransitionCosts(decisionState, results);

        // The two moves inside lane A count as block transitions, and the move into lane B counts
        // only as a lane transition.
        Assert.assertEquals(2, results.getBlockTransitions());
        Assert.assertEquals(1, results.getLaneTransitions());
        Assert.assertEquals(0, results.getIllegalTransitions());
        // Travel cost is the sum of the three mocked costs: 40 + 400 + 4000 = 4440. Configuration
        // cost is 80 + 800 + 8000 = 8880.
        Assert.assertEquals(4440, results.getTravelCost());
        Assert.assertEquals(8880, results.getConfigurationCost());

        EasyMock.verify(travelCosts, configCosts);
    }

    @Test
    public void testCalculateTransitionsIllegalValues() {
        IYcTransitionCosts travelCosts = (IYcTransitionCosts) EasyMock.createMock("travelCosts", IYcTransitionCosts.class);
        IYcTransitionCosts configCosts = (IYcTransitionCosts) EasyMock.createMock("configCosts", IYcTransitionCosts.class);

        YcBalancerModelBuilder modelBuilder = createModel();

        // Crane 1's start is moved from B1 to A2, so its first move crosses lanes.
        IYcBalancerCrane crane = modelBuilder.crane(1).withLastKnownPosition(modelBuilder.coordinate("A2", 1, 1, 1));
        modelBuilder.generateBasicCoverageFunctions();

        modelBuilder.getBalancerBlock("A1");
        IYcBalancerBlock blockA2 = modelBuilder.getBalancerBlock("A2");
        IYcBalancerBlock blockB1 = modelBuilder.getBalancerBlock("B1");
        IYcBalancerBlock blockB2 = modelBuilder.getBalancerBlock("B2");

        // A return of -1 marks a transition as illegal for that cost type. Travel marks two of the
        // three moves this way.
        EasyMock.expect(travelCosts.getTransitionCost(crane, blockA2, blockB1)).andReturn(-1);
        EasyMock.expect(travelCosts.getTransitionCost(crane, blockB1, blockB2)).andReturn(-1);
        EasyMock.expect(travelCosts.getTransitionCost(crane, blockB2, blockB1)).andReturn(4444);
        EasyMock.expect(travelCosts.getMaxTransitionCost()).andReturn(10).anyTimes();

        EasyMock.expect(configCosts.getTransitionCost(crane, blockA2, blockB1)).andReturn(-1);
        EasyMock.expect(configCosts.getTransitionCost(crane, blockB1, blockB2)).andReturn(1111);
        EasyMock.expect(configCosts.getTransitionCost(crane, blockB2, blockB1)).andReturn(5555);
        EasyMock.expect(configCosts.getMaxTransitionCost()).andReturn(10).anyTimes();

        EasyMock.replay(travelCosts, configCosts);
        modelBuilder.setTravelCosts(travelCosts);
        modelBuilder.setConfigurationCosts(configCosts);

        RiseTestShell shell = createYcBalancerShell(modelBuilder);
        YcBalancerResultsBuilder builder = new YcBalancerResultsBuilder((YcBalancerProblemData) shell.getProblemData());

        DecisionState decisionState = shell.createDefaultDecisionState();
        // Index 1 selects crane 1's decision variable, matching the crane whose transitions are
        // mocked.
        YcBalancerDv ycBalancerDv = (YcBalancerDv) decisionState.get(1);
        // The path is A2→B1 at T0, B1→B2 at T2 and B2→B1 at T4: one lane transition followed by
        // two block transitions inside lane B.
        ycBalancerDv.moveCraneToBlock(blockB1, DemandTimeFrame.T0);
        ycBalancerDv.moveCraneToBlock(blockB2, DemandTimeFrame.T2);
        ycBalancerDv.moveCraneToBlock(blockB1, DemandTimeFrame.T4);

        YcBalancerResults results = builder.createNewResults();

        builder.calculateTransitionCosts(decisionState, results);

        Assert.assertEquals(2, results.getBlockTransitions());
        Assert.assertEquals(1, results.getLaneTransitions());
        // Each -1 counts separately: two from travel and one from configuration make 3, even
        // though only two moves are affected.
        Assert.assertEquals(3, results.getIllegalTransitions());
        // Illegal -1 values are left out of the sums. Travel keeps only 4444, and configuration
        // keeps 1111 + 5555 = 6666.
        Assert.assertEquals(4444, results.getTravelCost());
        Assert.assertEquals(6666, results.getConfigurationCost());

        EasyMock.verify(travelCosts, configCosts);
    }

    YcBalancerModelBuilder createModel() {
        // The yard factory supplies the A and B lanes with blocks A1, A2, B1 and B2, which the
        // tests look up by name.
        YcBalancerModelBuilder modelBuilder = new YcBalancerModelBuilder(YardModelFactory.twoRtgLanesWithoutTzs());

        // Creation order sets the crane indices: crane 0 starts on A1 and crane 1 on B1, matching
        // crane(0), crane(1) and decisionState.get(0)/get(1) in the tests.
        modelBuilder.createCrane().withLastKnownPosition(modelBuilder.stack("A1", 1, 1));
        modelBuilder.createCrane().withLastKnownPosition(modelBuilder.stack("B1", 1, 1));

        // Demand per block and starting frame: A1 has 25 at T0 and 2 at T1, A2 has 11 at T1 and 8
        // at T2, B1 has 5 at T0 and B2 has 7 at T1. The coverage assertions are worked out from
        // these values.
        modelBuilder.createDemandSource(25.).withTimeFrame(DemandTimeFrame.T0).distributeToRange(modelBuilder.block("A1"));
        modelBuilder.createDemandSource(2.).withTimeFrame(DemandTimeFrame.T1).distributeToRange(modelBuilder.block("A1"));

        modelBuilder.createDemandSource(11.).withTimeFrame(DemandTimeFrame.T1).distributeToRange(modelBuilder.block("A2"));
        modelBuilder.createDemandSource(8.).withTimeFrame(DemandTimeFrame.T2).distributeToRange(modelBuilder.block("A2"));

        modelBuilder.createDemandSource(5.).withTimeFrame(DemandTimeFrame.T0).distributeToRange(modelBuilder.block("B1"));
        modelBuilder.createDemandSource(7.).withTimeFrame(DemandTimeFrame.T1).distributeToRange(modelBuilder.block("B2"));

        modelBuilder.generateBasicCoverageFunctions();

        return modelBuilder;
    }

}
