/*
 * Tests for BaseRtgSequencerSolveStrategy: a full dispatch-then-sequence run that checks time
 * slots and sequence numbers, createSearchCommand's stop condition and evaluator choice, error
 * logging for unknown objective overrides, and how getInitialSolution seeds crane assignments from
 * each crane's previous initial move. Each test builds a yard model with RtgModelBuilder. It then
 * either writes the model through the harness and runs the dispatcher and sequencer, or wraps it
 * in a RiseTestShell for direct calls on a new strategy instance. Where the strategy needs
 * configuration, a replayed EasyMock IProblemSolver hands it a test config provider that the test
 * may change between calls.
 */
package com.talbero.control.business.rtg;

import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.argo.testharness.BaseN4Test;
import com.talbero.control.business.rtg.builder.RtgModelBuilder;
import com.talbero.control.business.rtg.builder.RtgModelFactory;
import com.talbero.control.business.rtg.harness.RtgMixin;
import com.talbero.control.business.rtg.harness.RtgSequencerResults;
import com.talbero.control.portal.optimization.rtg.config.RtgSequencerTestConfigProvider;
import com.talbero.control.portal.optimization.rtg.model.IRtgAssignment;
import com.talbero.control.portal.optimization.rtg.model.IRtgCrane;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.control.portal.optimization.rtg.rise.YardCraneOptimizationMixin;
import com.talbero.control.portal.optimization.rtg.rise.dv.CraneAssignmentDv;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemData;
import com.talbero.control.portal.optimization.rtg.rise.problem.YardCraneProblemSetup;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.ImmutableSearchCounters;
import com.talbero.optimization.rise.search.engine.SearchCommand;
import com.talbero.optimization.rise.search.tabu.MultiThreadedFastEvaluator;
import com.talbero.optimization.rise.soln.Solution;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Test;

/**
 * Helpers called without a qualifier, such as harness(), runRtgDispatcher, runRtgSequencer,
 * createTestShell and createProblemData, are not declared here and come from BaseN4Test or the two
 * mixins.
 */
public class BaseRtgSequencerSolveStrategySaTestSuite extends BaseN4Test
		implements RtgMixin, YardCraneOptimizationMixin {

	@Test
	public void testTimeslotNotZero() {

		// TRACE on the strategy's logger makes its sequencing decisions appear in the test output.
		_loggers.setLevel(BaseRtgSequencerSolveStrategy.class, Level.TRACE);

		// Both cranes cover the whole lane and differ only in the second stack coordinate (1
		// versus 2), so either could take any move.
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane leftCrane = builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 1, 1));

		IRtgCrane rightCrane = builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 2, 1));

		// This move is already assigned to the right crane and written as an entity, so the
		// sequencer sees it as that crane's current move.
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("T1", 2, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1))
				.assignTo(rightCrane)
				.writeRtgMoveEntity();

		// This move and the next are left unassigned and differ in estimated time (1 versus 4
		// minutes from now), so the sequencer must place both.
		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 5, 1, 1))
				.to(builder.coordinate("T1", 5, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 5, 1, 1))
				.setEstimatedMoveTime(builder.nowPlus(1, TimeUnit.MINUTES).getTime());

		builder.createOutboundMove()
				.withMoveKind(WiMoveKindEnum.VeslLoad)
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("T1", 2, 1, 1))
				.withTruckArrivedAt(builder.coordinate("T1", 2, 1, 1))
				.setEstimatedMoveTime(builder.nowPlus(4, TimeUnit.MINUTES).getTime());

		// The model must be written before the dispatcher runs, because the dispatcher and
		// sequencer work from the harness's stored model.
		harness().writeModel(builder);

		// Dispatch has to succeed exactly once before sequencing, or the sequencer's results would
		// not reflect a dispatched lane.
		runRtgDispatcher().assertOneDispatchSuccess();

		RtgSequencerResults results = runRtgSequencer(builder.getLaneName());

		// Only the pre-assigned move should count as current; the other two must be planned work.
		results.assertCurrentMoveCount(1);

		IRtgMove currentMove = Iterables.getOnlyElement(results.getModel().getCurrentMoves());
		// verify our current move is correct
		Assert.assertEquals(0, currentMove.getAssignment().getTimeSlot());
		// The current move holds time slot 0 and sequence 0, so anything planned after it should
		// start at 1.
		Assert.assertEquals(0, currentMove.getAssignment().getSequence());

		IRtgMove move1 = results.getMoveForContainer(builder.move(1).getContainerId());
		IRtgAssignment move1Assignment = move1.getAssignment();
		// verify the assignment of the move 1 id correct
		Assert.assertEquals(rightCrane.getCheName(), move1Assignment.getCrane().getCheName());
		Assert.assertEquals(1, move1Assignment.getSequence());
		Assert.assertEquals(1, move1Assignment.getTimeSlot());

		// Though it runs on the other crane, which has no current move, this move is still
		// expected in time slot 1 rather than 0, which the test name points at.
		IRtgMove move2 = results.getMoveForContainer(builder.move(2).getContainerId());
		IRtgAssignment move2Assignment = move2.getAssignment();
		// verify the assignment of move 2 - the timeslot should be one here
		Assert.assertEquals(leftCrane.getCheName(), move2Assignment.getCrane().getCheName());
		Assert.assertEquals(1, move2Assignment.getSequence());
		Assert.assertEquals(1, move2Assignment.getTimeSlot());
	}

	@Test
	public void testCreateSearchCommandRuntime() {

		RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// An 800 ms runtime means the stop condition below should flip between 799 and 801 in the
		// first counter.
		configProvider.setSearchRuntimeMillis(800L);

		IProblemSolver problemSolver = EasyMock.createMock(IProblemSolver.class);
		// anyTimes lets the strategy read the provider as often as it likes; replay switches the
		// mock from recording to answering.
		EasyMock.expect(problemSolver.getConfigurationProvider())
				.andReturn(configProvider)
				.anyTimes();
		EasyMock.replay(problemSolver);

		RiseTestShell shell = createTestShell(builder);

		// create the instance we'll test
		BaseRtgSequencerSolveStrategy solveStrategy = new BaseRtgSequencerSolveStrategy();
		solveStrategy.setProblemSolver(problemSolver);

		SearchCommand searchCommand = solveStrategy.createSearchCommand(shell);

		searchCommand.getStopCondition();
		// Only the first constructor argument changes between the two checks, so the 800 ms limit
		// is compared against that value.
		ImmutableSearchCounters counts = new ImmutableSearchCounters(799L, 100L, 1000L, 10000L, 500L);

		Assert.assertFalse (searchCommand.getStopCondition().isStopped(counts));
		Assert.assertTrue(searchCommand.getStopCondition().isStopped(new ImmutableSearchCounters(801L, 100L, 1000L, 10000L, 500L)));
	}

	@Test
	public void testCreateSearchCommandThreadCount() {

		RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();

		IProblemSolver problemSolver = EasyMock.createMock(IProblemSolver.class);
		EasyMock.expect(problemSolver.getConfigurationProvider())
				.andReturn(configProvider)
				.anyTimes();
		EasyMock.replay(problemSolver);

		RiseTestShell shell = createTestShell(builder);

		// create the instance of SearchStrategy that we'll test
		BaseRtgSequencerSolveStrategy solveStrategy = new BaseRtgSequencerSolveStrategy();
		solveStrategy.setProblemSolver(problemSolver);

		SearchCommand command = solveStrategy.createSearchCommand(shell);
		// single-threaded evaluator is used by default
		Assert.assertFalse (command.containsKey(SearchResources.NBHD_EVALUATOR));

		// now test with 3 threads
		configProvider.setSearchThreadCount(3);
		// The command is rebuilt because the thread count is read when it is created; the mock
		// returns the same provider object, so the setter above takes effect.
		command = solveStrategy.createSearchCommand(shell);

		MultiThreadedFastEvaluator evaluator = (MultiThreadedFastEvaluator)command.getValue(SearchResources.NBHD_EVALUATOR);
		// Reads the evaluator's _threadCount field directly to confirm the configured 3 reached
		// it.
		Assert.assertEquals(3, evaluator._threadCount);
	}

	/**
	 * Tests that a log message is issued for a bad node name.
	 */
	@Test
	public void testInvalidNodeNameForObjectiveOverrides() {
		// The same text is expected in the logged error below, so both literals must stay
		// identical.
		String invalidName = "unrecongized objective measure name";

		//create a valid problem
		RtgModelBuilder builder = RtgModelFactory.createInboundMoves(2);
		YardCraneProblemData problemData = createProblemData(builder);
		YardCraneProblemSetup problemSetup = new YardCraneProblemSetup(problemData);

		//set up a valid problem with bad objective overrides
		RtgSequencerTestConfigProvider configProvider = RtgTestUtils.getRtgSequencerConfigForTests();
		// The 30 is arbitrary; only the key matters, because it names no known objective measure.
		configProvider.getObjectiveOverrides().put(invalidName, 30d);

		IProblemSolver problemSolver = EasyMock.createMock(IProblemSolver.class);
		EasyMock.expect(problemSolver.getConfigurationProvider()).andReturn(configProvider)
				.anyTimes();
		EasyMock.replay(problemSolver);

		//configure the objective
		BaseRtgSequencerSolveStrategy solveStrategy = new BaseRtgSequencerSolveStrategy();
		solveStrategy.setProblemSolver(problemSolver);
		// The log expectation is registered before configureObjective so that the error emitted
		// during that call can be matched.
		_loggers.expect(BaseRtgSequencerSolveStrategy.class).withMessage(
				"unrecongized objective measure name",
				Level.ERROR);

		// No assertion follows; this test's check rests entirely on the log expectation registered
		// on _loggers.
		solveStrategy.configureObjective(problemSetup);
	}

	@Test
	public void testGetInitialSolution() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 1, 1));

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 1, 1, 1));

		// Seeding the crane with a previous initial move is what getInitialSolution turns into an
		// assignment.
		crane1.setPreviousInitialMove(move1);

		RiseTestShell shell = createTestShell(builder);

		// create the instance we'll test
		BaseRtgSequencerSolveStrategy solveStrategy = new BaseRtgSequencerSolveStrategy();
		// Unlike the search-command tests, no problem solver is set before this call.
		Solution solution = solveStrategy.getInitialSolution(shell);
		DecisionState initialSolutionState = solution.getDecisionState();

		// The crane-assignment decision variable is read from index 0 of the decision state.
		CraneAssignmentDv craneAssignmentDv = initialSolutionState.get(0);
		Assert.assertTrue(craneAssignmentDv.isAssigned(0, 0, 0)); // move 0 assigned to crane 0 in sequence 0
	}

	@Test
	public void testGetInitialSolutionCraneConflict() {
		// only one of the cranes can follow the init crane move
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 1, 1));

		IRtgCrane crane2 = builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 3, 1));

		// Both previous initial moves have the same from and to coordinates, so the two cranes
		// compete for the same work.
		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 1, 1, 1));

		IRtgMove move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 1, 1, 1));

		crane1.setPreviousInitialMove(move1);
		crane2.setPreviousInitialMove(move2);

		RiseTestShell shell = createTestShell(builder);

		// create the instance we'll test
		BaseRtgSequencerSolveStrategy solveStrategy = new BaseRtgSequencerSolveStrategy();
		Solution solution = solveStrategy.getInitialSolution(shell);
		DecisionState initialSolutionState = solution.getDecisionState();

		CraneAssignmentDv craneAssignmentDv = initialSolutionState.get(0);
		// Neither move is seeded; the conflict leaves both unassigned instead of choosing one
		// crane.
		Assert.assertFalse(craneAssignmentDv.isAssigned(0));
		Assert.assertFalse(craneAssignmentDv.isAssigned(1));
	}

	@Test
	public void testGetInitialSolutionViolatePrecedence() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 1, 1));

		IRtgCrane crane2 = builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 3, 1));

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 6, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1));

		IRtgMove move2 = builder.createIntrastackMove()
				.from(builder.coordinate("A2", 2, 1, 1))
				.to(builder.coordinate("A2", 5, 1, 1));

		// move1 must precede move2, yet each is seeded on a different crane as its initial move.
		builder.addPrecedence(move1, move2);

		crane1.setPreviousInitialMove(move1);
		crane2.setPreviousInitialMove(move2);

		RiseTestShell shell = createTestShell(builder);

		// create the instance we'll test
		BaseRtgSequencerSolveStrategy solveStrategy = new BaseRtgSequencerSolveStrategy();
		Solution solution = solveStrategy.getInitialSolution(shell);
		DecisionState initialSolutionState = solution.getDecisionState();

		CraneAssignmentDv craneAssignmentDv = initialSolutionState.get(0);
		// With the precedence between the two seeds, the initial solution assigns neither move.
		Assert.assertFalse(craneAssignmentDv.isAssigned(0));
		Assert.assertFalse(craneAssignmentDv.isAssigned(1));
	}

	@Test
	public void testGetInitialSolutionWithOngoingMove() {
		RtgModelBuilder builder = RtgModelFactory.newBuilderForLaneA();
		IRtgCrane crane1 = builder.createCrane()
				.coveringEntireLane()
				.withLastKnownPosition(builder.stack("A1", 1, 1));

		IRtgMove move1 = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 6, 1, 1))
				.to(builder.coordinate("A1", 3, 1, 1));

		// The ongoing move belongs to crane1, which also has move1 as its previous initial move.
		IRtgMove currentMove = builder.createIntrastackMove()
				.from(builder.coordinate("A1", 2, 1, 1))
				.to(builder.coordinate("A1", 5, 1, 1))
				.asCurrentMoveForCrane(crane1);

		crane1.setPreviousInitialMove(move1);

		RiseTestShell shell = createTestShell(builder);

		// create the instance we'll test and verify that it assigned the ongoing move to the existing crane
		BaseRtgSequencerSolveStrategy solveStrategy = new BaseRtgSequencerSolveStrategy();
		Solution solution = solveStrategy.getInitialSolution(shell);
		DecisionState initialSolutionState = solution.getDecisionState();

		CraneAssignmentDv craneAssignmentDv = initialSolutionState.get(0);
		// The seeded move is pushed to sequence 1 on crane 0 because the ongoing move keeps
		// sequence 0.
		Assert.assertTrue(craneAssignmentDv.isAssigned(move1.getIndex(), 0, 1));
		Assert.assertTrue(craneAssignmentDv.isAssigned(currentMove.getIndex(), 0, 0));
	}

	@Test
	public void testProtectedFieldsAndMethods() {
		// Hands the strategy class to RtgTestUtils to check its declared methods and then its
		// instance fields.
		RtgTestUtils.checkDeclaredMethods(BaseRtgSequencerSolveStrategy.class);
		RtgTestUtils.checkInstanceFields(BaseRtgSequencerSolveStrategy.class);
	}
}
