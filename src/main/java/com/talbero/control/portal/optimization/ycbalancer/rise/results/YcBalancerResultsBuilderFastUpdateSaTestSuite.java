/*
 * Checks that incremental result updates in the yard-crane balancer accept every move from the
 * assignment neighbourhood, each applied and then rolled back, and runs timed tabu searches on a
 * larger generated yard. Each test first sets the crane, lane and blocks-per-lane fields.
 * createBuilder then builds a model on the layout from createBlockGroupLayout, with random demand
 * time frames and random transition costs. createShell wraps that model in a RiseTestShell. Next,
 * either evaluateNbhd replays the generated moves through a CheckedResultsBuilder, or
 * createSearchCommand configures a search. The fields are shared instance state read during
 * building, so they must be assigned before createBuilder is called.
 */
package com.talbero.control.portal.optimization.ycbalancer.rise.results;

import com.google.common.base.Preconditions;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.ycbalancer.YcBalancerMixin;
import com.talbero.control.business.ycbalancer.YcBalancerModelBuilder;
import com.talbero.control.portal.optimization.ycbalancer.model.DemandTimeFrame;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerBlock;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerCrane;
import com.talbero.control.portal.optimization.ycbalancer.model.IYcBalancerModel;
import com.talbero.control.portal.optimization.ycbalancer.model.transitions.UserConfiguredTransitionCosts;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemData;
import com.talbero.control.portal.optimization.ycbalancer.rise.YcBalancerProblemSetup;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerAssignMove;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerAssignNbhd;
import com.talbero.control.portal.optimization.ycbalancer.rise.dv.YcBalancerDv;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.nbhd.strategy.SingleNbhdStrategy;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.PredicateStopCondition;
import com.talbero.optimization.rise.search.counts.StopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.iteration.IterationRecord;
import com.talbero.optimization.rise.search.tabu.MultiThreadedFastEvaluator;
import com.talbero.optimization.rise.search.tabu.SingleThreadedFastEvaluator;
import com.talbero.optimization.rise.soln.CheckedResultsBuilder;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.tabu.TabuRestriction;
import com.talbero.optimization.rise.tabu.TabuStrategy;
import com.talbero.optimization.rise.tabu.TabuStructure;
import com.talbero.yard.business.atoms.YardBlockTypeEnum;
import com.talbero.yard.business.layout.BasicBlock;
import com.talbero.yard.business.layout.BasicBlockGroup;
import com.talbero.yard.business.layout.BasicBlockRange;
import com.talbero.yard.business.layout.IBlock;
import com.talbero.yard.business.layout.IBlockGroup;
import com.talbero.yard.business.layout.IBlockGroupLayout;
import com.talbero.yard.testharness.YardModelFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.junit.Test;

public class YcBalancerResultsBuilderFastUpdateSaTestSuite extends BaseN4Test implements YcBalancerMixin {

	/**
	 * Passed to createShell; only CHECKS_ENABLED makes it call withAllChecksEnabled on the shell.
	 */
	private static final boolean CHECKS_DISABLED = false;
	private static final boolean CHECKS_ENABLED  = true;

	/**
	 * Unseeded, so demand time frames and transition costs differ on every run, and a failure may
	 * not repeat with the same model.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * Defaults only; every test overwrites all three before building, and both createBuilder and
	 * createBlockGroupLayout read them.
	 */
	int _craneCount = 5;
	int _laneCount = 5;
	int _blocksPerLane = 9;

	/**
	 * One lane "A" with blocks A1 to A9 and one crane starting in A1. It gives each time frame T0
	 * to T5 a different block, A1 to A6, so no move leaves the lane.
	 */
	@Test
	public void testUpdate_SingleCrane_NoLaneChanges() throws Exception {
		_craneCount = 1;
		_laneCount = 1;
		_blocksPerLane = 9;

		YcBalancerModelBuilder builder = createBuilder();
		RiseTestShell shell = createShell(builder, CHECKS_ENABLED);

		CheckedResultsBuilder b = (CheckedResultsBuilder)shell.createResultsBuilder();
		YcBalancerDv dv = (YcBalancerDv)shell.createDecisionVariable();
		dv.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T0);
		dv.setAssignedBlock(builder.getBalancerBlock("A2"), DemandTimeFrame.T1);
		dv.setAssignedBlock(builder.getBalancerBlock("A3"), DemandTimeFrame.T2);
		dv.setAssignedBlock(builder.getBalancerBlock("A4"), DemandTimeFrame.T3);
		dv.setAssignedBlock(builder.getBalancerBlock("A5"), DemandTimeFrame.T4);
		dv.setAssignedBlock(builder.getBalancerBlock("A6"), DemandTimeFrame.T5);
		Solution previousSolution = shell.buildSolution(dv);
		evaluateNbhd(shell, previousSolution);
	}

	@Test
	public void testUpdate_SingleCrane_MultipleLanes() throws Exception {
		_craneCount = 1;
		_laneCount = 2;
		_blocksPerLane = 9;

		YcBalancerModelBuilder builder = createBuilder();
		RiseTestShell shell = createShell(builder, CHECKS_ENABLED);

		CheckedResultsBuilder b = (CheckedResultsBuilder)shell.createResultsBuilder();
		YcBalancerDv dv = (YcBalancerDv)shell.createDecisionVariable();
		dv.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T0);
		dv.setAssignedBlock(builder.getBalancerBlock("B2"), DemandTimeFrame.T1);
		dv.setAssignedBlock(builder.getBalancerBlock("B3"), DemandTimeFrame.T2);
		dv.setAssignedBlock(builder.getBalancerBlock("B4"), DemandTimeFrame.T3);
		dv.setAssignedBlock(builder.getBalancerBlock("B5"), DemandTimeFrame.T4);
		dv.setAssignedBlock(builder.getBalancerBlock("B6"), DemandTimeFrame.T5);
		Solution previousSolution = shell.buildSolution(dv);
		evaluateNbhd(shell, previousSolution);

		YcBalancerDv dv1 = (YcBalancerDv)shell.createDecisionVariable();
		// Confirms that building and evaluating the earlier solution left the crane's recorded
		// start position at A1.
		Assert.assertEquals("A1", builder.crane(0).getLastKnownPosition().getBlockName());
		// Passing null leaves T0 with no block, so the crane's first assigned block, B1, comes at
		// T1.
		dv1.setAssignedBlock(null, DemandTimeFrame.T0);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T1);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T2);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T3);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T4);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T5);
		Solution previousSolution1 = shell.buildSolution(dv1);
		evaluateNbhd(shell, previousSolution1);

		YcBalancerDv dv2 = (YcBalancerDv)shell.createDecisionVariable();
		Assert.assertEquals("A1", builder.crane(0).getLastKnownPosition().getBlockName());
		dv2.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T0);
		dv2.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T1);
		dv2.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T2);
		dv2.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T3);
		// The null gap at T4 sits between the stay in A1 and the move to B1 at T5.
		dv2.setAssignedBlock(null, DemandTimeFrame.T4);
		dv2.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T5);
		Solution previousSolution2 = shell.buildSolution(dv2);
		evaluateNbhd(shell, previousSolution2);

		YcBalancerDv dv3 = (YcBalancerDv)shell.createDecisionVariable();
		Assert.assertEquals("A1", builder.crane(0).getLastKnownPosition().getBlockName());
		dv3.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T0);
		dv3.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T1);
		dv3.setAssignedBlock(null, DemandTimeFrame.T2);
		dv3.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T3);
		dv3.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T4);
		dv3.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T5);
		Solution previousSolution3 = shell.buildSolution(dv3);
		evaluateNbhd(shell, previousSolution3);

		// Goes A1, gap, B1, B1, gap, then back to A1, so the schedule leaves the starting lane and
		// returns to it.
		YcBalancerDv dv4 = (YcBalancerDv)shell.createDecisionVariable();
		dv4.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T0);
		dv4.setAssignedBlock(null, DemandTimeFrame.T1);
		dv4.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T2);
		dv4.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T3);
		dv4.setAssignedBlock(null, DemandTimeFrame.T4);
		dv4.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T5);
		Solution previousSolution4 = shell.buildSolution(dv4);
		evaluateNbhd(shell, previousSolution4);
	}

	@Test
	public void testUpdate_MultipleCranes_MultipleLanes() throws Exception {
		_craneCount = 2;
		_laneCount = 2;
		_blocksPerLane = 9;

		YcBalancerModelBuilder builder = createBuilder();
		RiseTestShell shell = createShell(builder, CHECKS_ENABLED);

		CheckedResultsBuilder b = (CheckedResultsBuilder)shell.createResultsBuilder();
		DecisionState state = shell.createDefaultDecisionState();
		YcBalancerDv dv = (YcBalancerDv)state.get(0);
		dv.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T0);
		dv.setAssignedBlock(builder.getBalancerBlock("B2"), DemandTimeFrame.T1);
		dv.setAssignedBlock(builder.getBalancerBlock("B3"), DemandTimeFrame.T2);
		dv.setAssignedBlock(builder.getBalancerBlock("B4"), DemandTimeFrame.T3);
		dv.setAssignedBlock(builder.getBalancerBlock("B5"), DemandTimeFrame.T4);
		dv.setAssignedBlock(builder.getBalancerBlock("B6"), DemandTimeFrame.T5);
		Solution previousSolution = shell.buildSolution(state);
		evaluateNbhd(shell, previousSolution);

		// A new default state is created for each case, so assignments made on earlier states do
		// not carry into this solution.
		DecisionState state1 = shell.createDefaultDecisionState();
		YcBalancerDv dv1 = (YcBalancerDv)state1.get(1);
		dv1.setAssignedBlock(null, DemandTimeFrame.T0);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T1);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T2);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T3);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T4);
		dv1.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T5);
		Solution previousSolution1 = shell.buildSolution(state1);
		evaluateNbhd(shell, previousSolution1);

		DecisionState state2 = shell.createDefaultDecisionState();
		YcBalancerDv dv2 = (YcBalancerDv)state2.get(0);
		dv2.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T0);
		dv2.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T1);
		dv2.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T2);
		dv2.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T3);
		dv2.setAssignedBlock(null, DemandTimeFrame.T4);
		dv2.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T5);
		Solution previousSolution2 = shell.buildSolution(state2);
		evaluateNbhd(shell, previousSolution2);

		DecisionState state3 = shell.createDefaultDecisionState();
		YcBalancerDv dv3 = (YcBalancerDv)state3.get(1);
		dv3.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T0);
		dv3.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T1);
		dv3.setAssignedBlock(null, DemandTimeFrame.T2);
		dv3.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T3);
		dv3.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T4);
		dv3.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T5);
		Solution previousSolution3 = shell.buildSolution(state3);
		evaluateNbhd(shell, previousSolution3);

		DecisionState state4 = shell.createDefaultDecisionState();
		YcBalancerDv dv4 = (YcBalancerDv)state4.get(1);
		dv4.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T0);
		dv4.setAssignedBlock(null, DemandTimeFrame.T1);
		dv4.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T2);
		dv4.setAssignedBlock(builder.getBalancerBlock("B1"), DemandTimeFrame.T3);
		dv4.setAssignedBlock(null, DemandTimeFrame.T4);
		dv4.setAssignedBlock(builder.getBalancerBlock("A1"), DemandTimeFrame.T5);
		Solution previousSolution4 = shell.buildSolution(state4);
		evaluateNbhd(shell, previousSolution4);
	}

	/**
	 * Generates all assignment moves for the given solution and checks that there are enough of
	 * them. It then seeds one CheckedResultsBuilder with that solution and applies every move in
	 * random order, rolling each one back before the next.
	 */
	void evaluateNbhd(RiseTestShell inShell, Solution inPreviousSolution) {
		YcBalancerProblemData problemData = (YcBalancerProblemData)inShell.getProblemData();
		YcBalancerAssignNbhd nbhd = new YcBalancerAssignNbhd(problemData);
		List<YcBalancerAssignMove> moves = nbhd.generateMoves(inPreviousSolution);

		// Worked example: one crane with 18 blocks (2 lanes of 9) gives 1 * 17 * 4 - 1 = 67, so at
		// least 68 moves are required. The "> 0" part fails the test if there is only one block,
		// since 1 * 0 * 4 - 1 = -1.
		int atLeastThisManyMoves = problemData.getCraneCount() * (problemData.getBlocks().length - 1) * 4 - 1;
		Assert.assertTrue(moves.size() > atLeastThisManyMoves && atLeastThisManyMoves > 0);

		// Collections.shuffle uses its own random source, not RANDOM, so move order also varies
		// per run.
		Collections.shuffle(moves);
		CheckedResultsBuilder b = (CheckedResultsBuilder)inShell.createResultsBuilder();
		b.setPreviousSolution(inPreviousSolution);

		// Rolling back right after each update means every move is applied to the same previous
		// solution rather than to a pile of earlier moves.
		for (Move m : moves) {
			b.update(m);
			b.rollback(m);
		}
	}

	/**
	 * 40 cranes on 5 lanes of 9 blocks, with all checks on. It searches for 20 seconds using the
	 * multi-threaded evaluator and a tabu strategy that reports 90% of moves as tabu at random.
	 */
	@Test
	public void testLargerProblemChecksEnabled() {
		_craneCount = 40;
		_laneCount = 5;
		_blocksPerLane = 9;

		YcBalancerModelBuilder builder = createBuilder();
		RiseTestShell shell = createShell(builder, CHECKS_ENABLED);

		SearchCommand command = createSearchCommand(shell, 20, TimeUnit.SECONDS);
		// Overrides any default tabu strategy for this run only; the benchmarks below set no tabu
		// strategy.
		command.with(SearchResources.TABU_STRATEGY,  new RandomTabuStrategy(0.9));
		command.with(SearchResources.NBHD_EVALUATOR, new MultiThreadedFastEvaluator());

		shell.execute(command);
	}

	public void testBenchmarkMultiThreaded() {
		// With Java assertions enabled (-ea) this throws an AssertionError at once, so the
		// benchmark runs only when assertions are off.
		assert false : "asserts should be disabled in benchmark tests";

		_craneCount = 40;
		_laneCount = 5;
		_blocksPerLane = 9;

		YcBalancerModelBuilder builder = createBuilder();
		RiseTestShell shell = createShell(builder, CHECKS_DISABLED);

		SearchCommand command = createSearchCommand(shell, 30, TimeUnit.SECONDS);
		command.with(SearchResources.NBHD_EVALUATOR, new MultiThreadedFastEvaluator());

		shell.execute(command);
	}

	/**
	 * Same as the multi-threaded benchmark except for the evaluator, so the two timings can be
	 * compared.
	 */
	public void testBenchmarkSingleThreaded() {
		assert false : "asserts should be disabled in benchmark tests";

		_craneCount = 40;
		_laneCount = 5;
		_blocksPerLane = 9;

		YcBalancerModelBuilder builder = createBuilder();
		RiseTestShell shell = createShell(builder, CHECKS_DISABLED);

		SearchCommand command = createSearchCommand(shell, 30, TimeUnit.SECONDS);
		command.with(SearchResources.NBHD_EVALUATOR, new SingleThreadedFastEvaluator());

		shell.execute(command);
	}


	/**
	 * Serves as its own tabu structure. The tabu answer is a random draw on each call, and nothing
	 * is recorded between iterations or moves, so the same move can be tabu on one call and
	 * allowed on the next.
	 */
	class RandomTabuStrategy implements TabuStrategy, TabuStructure {

		double _percent;

		RandomTabuStrategy(double inPercentTabu) {
			// Allowed range is 0 to 1. Because nextDouble returns values in [0, 1), a value of 0
			// makes no move tabu and 1 makes every move tabu; 0.9 marks about nine moves in ten.
			Preconditions.checkArgument(inPercentTabu >= 0 && inPercentTabu <= 1);
			_percent = inPercentTabu;
		}

		@Override
		public TabuStructure getTabuStructure() {
			return this;
		}

		@Override
		public void afterIteration(IterationRecord inRecord) {
			// noop
		}

		@Override
		public boolean isTabu(Move inMove, Solution inSolution) {
			// ThreadLocalRandom gives each calling thread its own generator, so calls from the
			// multi-threaded evaluator do not share one Random.
			return ThreadLocalRandom.current().nextDouble() < _percent;
		}

		@Override
		public void setTabu(Move inMove, Solution inSolution) {
			// noop
		}

		@NotNull
		@Override
		public Iterator<TabuRestriction> iterator() {
			// Any caller that iterates the tabu restrictions gets an
			// UnsupportedOperationException.
			throw new UnsupportedOperationException();
		}
	}


	/**
	 * Builds problem data from the model builder and wraps it in a problem setup and a test shell.
	 * Checks are switched on only when asked.
	 */
	RiseTestShell createShell(YcBalancerModelBuilder inBuilder, boolean inChecksEnabled) {
		YcBalancerProblemData problemData = createYcBalancerProblemData(inBuilder);
		YcBalancerProblemSetup setup = new YcBalancerProblemSetup(problemData);

		RiseTestShell shell = new RiseTestShell(setup);
		if (inChecksEnabled) {
			shell.withAllChecksEnabled();
		}
		return shell;
	}

	/**
	 * Takes the shell's default solution as both the model's baseline and the search start,
	 * searches only the assignment neighbourhood, and stops once the given runtime is exceeded.
	 * Callers add the evaluator and any tabu strategy afterwards.
	 */
	SearchCommand createSearchCommand(RiseTestShell inShell, long inTime, TimeUnit inUnit) {
		YcBalancerProblemData problemData = (YcBalancerProblemData)inShell.getProblemData();
		IYcBalancerModel model = problemData.getModel();
		Solution baselineSolution = inShell.createDefaultSolution();
		// The baseline is set on the shared model here, before the search is executed.
		model.setBaselineSolution(baselineSolution);

		Objective objective = inShell.getOnlyObjective();
		SingleNbhdStrategy strategy = new SingleNbhdStrategy(new YcBalancerAssignNbhd(problemData));

		SearchCommand command = new BasicSearchCommand("tabu search", objective.getObjectiveName());
		command.withStartOption(baselineSolution);
		command.withStopCondition(new PredicateStopCondition(StopCondition.runtimeExceeds(inTime, inUnit)));
		command.with(SearchResources.NBHD_STRATEGY,  strategy);
		return command;
	}


	/**
	 * Builds the model from the current field values. Every crane has capacity 4.0 and starts on a
	 * stack in block A1, so every layout must contain lane A.
	 */
	YcBalancerModelBuilder createBuilder() {
		YcBalancerModelBuilder builder = new YcBalancerModelBuilder(createBlockGroupLayout());
		for (int i = 0; i < _craneCount; i++) {
			builder.createCrane()
					.withCapacity(4.0)
					.withLastKnownPosition(builder.stack("A1", 1, 1));
		}

		// Each block gets one demand source of 5, placed in a random time frame. nextInt(count)
		// yields an index from 0 to count - 1, which forIndex maps to a frame.
		for (IBlock block : builder) {
			int timeFrame = RANDOM.nextInt(DemandTimeFrame.count());
			builder.createDemandSource(5).distributeToRange(block).withTimeFrame(DemandTimeFrame.forIndex(timeFrame));
		}

		// Transition costs are set up only after coverage functions and indices exist, as the cost
		// loops below read the builder's blocks and cranes.
		builder.generateBasicCoverageFunctions();
		builder.setIndices();

		// Sets a random cost from 0 to 999 for every crane and every ordered pair of blocks,
		// including a block to itself, all under the 1000 maximum. With 45 blocks and 40 cranes
		// that is 45 * 45 * 40 = 81,000 entries. The same cost object serves as both travel and
		// configuration costs.
		UserConfiguredTransitionCosts costs = new UserConfiguredTransitionCosts(builder);
		costs.setMaxTransitionCost(1000);
		for (IYcBalancerBlock fromBlock : builder.getBalancerBlocks().values()) {
			for (IYcBalancerBlock toBlock : builder.getBalancerBlocks().values()) {
				for (IYcBalancerCrane crane : builder.getCranes()) {
					costs.setCost(crane, fromBlock, toBlock, RANDOM.nextInt(1000));
				}
			}
		}
		builder.setTravelCosts(costs);
		builder.setConfigurationCosts(costs);

		return builder;
	}

	IBlockGroupLayout createBlockGroupLayout() {
		// Lane names are consecutive letters from 'A'; for example, _laneCount = 5 gives 'A' + 0
		// to 'A' + 4, that is "A" to "E".
		String[] lanes = IntStream.range('A', 'A' + _laneCount).mapToObj(i -> (char)i).map(Object::toString).toArray(String[]::new);
		// Block numbers run from "1" to _blocksPerLane, so with 9 per lane, lane B holds B1 to B9.
		String[] blocks = IntStream.range(1, _blocksPerLane + 1).mapToObj(String::valueOf).toArray(String[]::new);
		List<IBlockGroup> blockGroups = new ArrayList<>(_laneCount);
		for (String laneName : lanes) {
			BasicBlockGroup blockGroup = new BasicBlockGroup(laneName);

			for (String b : blocks) {
				// Every block is named lane plus number, such as "A1", which is the name the tests
				// look up through getBalancerBlock; each has the same range and block type.
				BasicBlock block = new BasicBlock(new BasicBlockRange(laneName + b, 1, 10, 1, 4, 1, 4, null), YardBlockTypeEnum.TRANSFER_ZONE_TRANSTAINER);
				blockGroup.registerBlock(block);
			}

			blockGroups.add(blockGroup);
		}
		return YardModelFactory.createModelForBlockGroups(blockGroups);
	}
}
