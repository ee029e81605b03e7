/*
 * Example scenarios that build small AHT problems with AhtProblemDataBuilder and wrap them in a
 * test shell through createShell. Each test then either evaluates a decision state filled in by
 * hand or runs the search from runSearch. The checks are on the actions each worker's decision
 * variable holds and on the coverage and first-choice counts in the results. Position i of a
 * decision state holds the variable for the i-th worker added. Several scenarios write
 * myAhtSummary.html into the working directory, and one also opens it on the desktop.
 */
package com.talbero.control.rise.aht;

import com.talbero.control.rise.aht.model.AhtProblemDataBuilder;
import com.talbero.control.rise.aht.model.BasicDistanceProvider;
import com.talbero.control.rise.aht.model.IDemandModel;
import com.talbero.control.rise.aht.model.IDispatchAction;
import com.talbero.control.rise.aht.model.IExpMove;
import com.talbero.control.rise.aht.model.IExpWorker;
import com.talbero.control.rise.aht.model.PriorityLevelEnum;
import com.talbero.control.rise.aht.search.dv.AhtActionsDv;
import com.talbero.control.rise.aht.search.nbhd.AssignFirstChoiceNbhd;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.control.rise.aht.visualization.AhtHtmlBuilder;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.dv.hash.DecisionStateHasher;
import com.talbero.optimization.rise.nbhd.Move;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.soln.Solution;
import com.talbero.optimization.rise.soln.SolutionService;

import java.awt.Desktop;
import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.Assert;
import org.junit.Test;

/**
 * Each test represents an example of using the AHT scheduling model.
 *
 */
public class AhtSchedulerExampleScenarios extends BaseAhtSchedulerTest {
	private static final Logger LOGGER = Logger.getLogger( AhtSchedulerExampleScenarios.class );

	@Test
	public void testEvaluateEmptySolution() throws Exception {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();

		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );
		builder.addWorker().withAvailability( 1 );

		final RiseTestShell shell = createShell( builder );

		// A new state has no assignments, so its single decision variable holds no actions, as the
		// first assertion checks.
		final DecisionState empty = shell.getDecisionVariableService().createNewState();

		final Solution s = shell.buildSolution( empty );
		final IAhtResults results = (IAhtResults) s.getResults();
		final AhtActionsDv dv = (AhtActionsDv) s.getDecisionState().get( 0 );
		Assert.assertEquals( 0, dv.getActions().size() );
		// Even with a worker at availability 1, nothing is assigned, so the first-choice count and
		// the HIGH coverage at QC101 are both zero.
		Assert.assertEquals( 0, results.getFirstChoiceCount( builder.lastMove() ) );
		Assert.assertEquals( 0, results.getCoverage( builder.queue( "QC101" ), PriorityLevelEnum.HIGH ), 0.0 );
	}

	@Test
	public void testEvaluateSingleAssignment() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();

		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );
		builder.addWorker();

		final RiseTestShell shell = createShell( builder );

		final DecisionState state = shell.getDecisionVariableService().createNewState();
		final AhtActionsDv dv = (AhtActionsDv) state.get( 0 );

		// The only worker's first feasible action is chosen. With a single move in the problem, it
		// is expected to serve that move, as the first-choice count of 1 confirms.
		final IDispatchAction myAction = builder.lastWorker().getFeasibleActions().get( 0 );
		// The variable is changed in place inside the state before buildSolution, so the built
		// solution sees the added action.
		dv.getActions().add( myAction );

		final Solution s = shell.buildSolution( state );
		final IAhtResults results = (IAhtResults) s.getResults();

		Assert.assertEquals( 1, results.getFirstChoiceCount( builder.lastMove() ) );
		Assert.assertEquals( 1.0, results.getCoverage( builder.queue( "QC101" ), PriorityLevelEnum.HIGH ), 0.0 );
	}

	@Test
	public void testSearchSingleAssignment() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );

		builder.addWorker();

		final RiseTestShell shell = createShell( builder );

		final Solution solution = runSearch( shell ).getBestSolution();
		final IAhtResults results = (IAhtResults) solution.getResults();
		final AhtActionsDv dv = (AhtActionsDv) solution.getDecisionState().get( 0 );

		// After the search, the one worker should hold exactly one action, and that action must
		// refer to the only move.
		Assert.assertEquals( 1, dv.getActions().size() );
		Assert.assertSame( builder.lastMove(), dv.getActions().get( 0 ).getRelatedMove() );
		Assert.assertEquals( 1.0, results.getCoverage( builder.queue( "QC101" ), PriorityLevelEnum.HIGH ), 0.0 );
		Assert.assertEquals( 1, results.getFirstChoiceCount( builder.lastMove() ) );
	}

	@Test
	public void testSearchMultipleAssignments() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.MEDIUM );
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.URGENT );

		// AGV0 keeps the builder's default availability, while AGV1 and AGV2 are set to 0.5 each.
		builder.addWorker( "AGV0" );
		builder.addWorker( "AGV1" ).withAvailability( 0.5 );
		builder.addWorker( "AGV2" ).withAvailability( 0.5 );

		final RiseTestShell shell = createShell( builder );

		final Solution solution = runSearch( shell ).getBestSolution();
		final IAhtResults results = (IAhtResults) solution.getResults();
		final AhtActionsDv dv0 = (AhtActionsDv) solution.getDecisionState().get( 0 );

		// The expected outcome is that AGV0 takes the URGENT move (index 2), both half-available
		// workers pick the HIGH move (first-choice count 2), and the MEDIUM move is no one's first
		// choice.
		Assert.assertEquals( 1, dv0.getActions().size() );
		Assert.assertSame( builder.move( 2 ), dv0.getActions().get( 0 ).getRelatedMove() );

		Assert.assertEquals( 2, results.getFirstChoiceCount( builder.move( 0 ) ) );
		Assert.assertEquals( 0, results.getFirstChoiceCount( builder.move( 1 ) ) );
		Assert.assertEquals( 1, results.getFirstChoiceCount( builder.move( 2 ) ) );
	}

	@Test
	public void testPriorityWeights() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.MEDIUM );
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.LOW );

		builder.addWorker( "AGV0" );

		// LOW is weighted twice as heavily as HIGH and MEDIUM, and only one worker is available to
		// cover the three moves.
		builder.setPriorityWeight( PriorityLevelEnum.HIGH, 1 );
		builder.setPriorityWeight( PriorityLevelEnum.MEDIUM, 1 );
		builder.setPriorityWeight( PriorityLevelEnum.LOW, 2 );

		final RiseTestShell shell = createShell( builder );

		final Solution solution = runSearch( shell ).getBestSolution();
		final IAhtResults results = (IAhtResults) solution.getResults();

		// The third argument is the tolerance, so this assertion accepts any LOW coverage from 0
		// to 2.
		Assert.assertEquals( 1, results.getCoverage( builder.queue( "QC101" ), PriorityLevelEnum.LOW ), 1.0 );
	}

	@Test
	public void testWithDistances() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );

		builder.addWorker( "AGV0" );
		// The two moves have equal priority, but move 1 is closer (2 against 3), so the single
		// worker is expected to choose move 1.
		builder.setDistance( builder.lastWorker(), builder.move( 0 ), 3 );
		builder.setDistance( builder.lastWorker(), builder.move( 1 ), 2 );

		final RiseTestShell shell = createShell( builder );

		final Solution solution = runSearch( shell ).getBestSolution();
		final AhtActionsDv dv0 = (AhtActionsDv) solution.getDecisionState().get( 0 );

		Assert.assertSame( builder.move( 1 ), dv0.getActions().get( 0 ).getRelatedMove() );
	}

	@Test
	public void testChooseCloserTwin() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		// A twin move has two units, and each unit can be served separately.
		builder.addTwinMove().toQueue( "myQueue" ).withPriority( PriorityLevelEnum.HIGH );

		builder.addWorker().withAvailability( 0.5 );
		builder.addWorker();

		// Distances are set only for the second worker, which is the last one added. Its second
		// unit is closer, at 2 against 3.
		builder.setDistance( builder.lastWorker(), builder.lastMove().firstUnit(), 3 );
		builder.setDistance( builder.lastWorker(), builder.lastMove().secondUnit(), 2 );

		final RiseTestShell shell = createShell( builder );

		final Solution solution = runSearch( shell ).getBestSolution();
		final AhtActionsDv dv0 = (AhtActionsDv) solution.getDecisionState().get( 0 );
		final AhtActionsDv dv1 = (AhtActionsDv) solution.getDecisionState().get( 1 );

		// The full-availability second worker should take the closer second unit, and the
		// half-available first worker is expected to stay unassigned.
		Assert.assertSame( builder.lastMove().secondUnit(), dv1.getActions().get( 0 ).getRelatedUnit() );
		Assert.assertEquals( 0, dv0.getActions().size() );
	}

	@Test
	public void testOngoingMoves() throws Exception {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );

		// The only worker is already busy with an earlier move and has availability 0.5.
		builder.addWorker( "AGV0" ).busyWithPreviousMove().withAvailability( 0.5 );

		final RiseTestShell shell = createShell( builder );

		final SearchResult searchResult = runSearch( shell );
		final Solution solution = searchResult.getBestSolution();
		final IAhtResults results = (IAhtResults) solution.getResults();
		final AhtActionsDv dv0 = (AhtActionsDv) solution.getDecisionState().get( 0 );

		Assert.assertEquals( 1, dv0.getActions().size() );
		Assert.assertSame( builder.move( 0 ), dv0.getActions().get( 0 ).getRelatedMove() );

		// The expected HIGH coverage of 1.5 comes with the worker taking move 0 as its sole first
		// choice, while move 1 gets no first choice.
		Assert.assertEquals( 1.5, results.getCoverage( builder.queue( "QC101" ), PriorityLevelEnum.HIGH ), 0.0 );
		Assert.assertEquals( 1.0, results.getFirstChoiceCount( builder.move( 0 ) ), 0.0 );
		Assert.assertEquals( 0.0, results.getFirstChoiceCount( builder.move( 1 ) ), 0.0 );

		// The relative path resolves against the working directory, and every test that writes
		// this name overwrites the same file.
		final File targetFile = new File( "myAhtSummary.html" );

		new AhtHtmlBuilder( shell, searchResult ).write( targetFile );
	}

	@Test
	public void testDemandModel() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );
		builder.addSingleMove().toQueue( "QC102" ).withPriority( PriorityLevelEnum.MEDIUM );

		// init must run before getDemandModel. The expected demand is 2.0 for the two HIGH moves
		// at QC101 and 1.0 for the one MEDIUM move at QC102.
		builder.init();

		final IDemandModel demand = builder.getDemandModel();

		Assert.assertEquals( 2.0, demand.getDemand( builder.queue( "QC101" ), PriorityLevelEnum.HIGH ), 0.0 );
		Assert.assertEquals( 1.0, demand.getDemand( builder.queue( "QC102" ), PriorityLevelEnum.MEDIUM ), 0.0 );
	}

	@Test
	public void testLargerModel() throws Exception {
		final AhtProblemDataBuilder builder = AhtProblemDataBuilder.random( 30, 30, 6 );

		// Node weights are addressed by their name strings, and the first queue by index gets a
		// queue weight of 9.
		builder.setNodeWeight( "opposition to work", 0.5 );
		builder.setNodeWeight( "unladen travel", 0.5 );
		builder.setQueueWeight( builder.getQueues().getByIndex( 0 ), 9 );

		final RiseTestShell shell = createShell( builder );

		final SearchResult result = runSearch( shell );

		final File targetFile = new File( "myAhtSummary.html" );
		
		new AhtHtmlBuilder( shell, result ).write( targetFile );
		// Desktop.getDesktop throws a HeadlessException when no display is available, so this test
		// only completes on a machine with a desktop.
		Desktop.getDesktop().open( targetFile );
	}

	@Test
	public void testVisualization() throws Exception {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );

		builder.addWorker();

		final RiseTestShell shell = createShell( builder );

		final SearchResult result = runSearch( shell );

		final File targetFile = new File( "myAhtSummary.html" );

		new AhtHtmlBuilder( shell, result ).write( targetFile );
	}

	@Test
	public void testPrintChoices() {
		final AhtProblemDataBuilder problemData = new AhtProblemDataBuilder();

		// One worker, plus one QC101 move for every pair of priority level and listed distance.
		// The number of moves is therefore the number of priorities times the number of distances.
		final IExpWorker worker = problemData.addWorker();
		for ( final PriorityLevelEnum p : PriorityLevelEnum.values() ) {

			for ( final int d : BasicDistanceProvider.getDistances() ) {
				final IExpMove move = problemData.addSingleMove().toQueue( "QC101" ).withPriority( p );

				problemData.setDistance( worker, move, d );
			}
		}

		final RiseTestShell shell = createShell( problemData );
		final Objective o = shell.getObjective( "ahtBalancedObjective" );
		final SolutionService solutionService = shell.getSolutionService();

		final DecisionStateHasher hasher = shell.getDecisionVariableService().createHasher();

		// Create an empty solution.
		DecisionState state = shell.getDecisionVariableService().createNewState();
		// The state is given a hash before it is built and added, because solutions are fetched
		// again later by score.getHashCode().
		hasher.assignHash( state );
		Solution s = solutionService.buildAndAdd( state );
		// evaluateAndAdd records the score in the objective, and getTopScores reads those records
		// back below.
		o.evaluateAndAdd( s );

		final AssignFirstChoiceNbhd n = new AssignFirstChoiceNbhd( problemData );
		n.isProductive( s );
		// Moves are generated from the empty solution s, before s is reassigned inside the loop.
		final Iterable<? extends Move> moves = n.generateMoves( s );

		// Populate the objective by applying all possible AssignFirstChoiceNbhd moves.
		for ( final Move m : moves ) {
			// Each move is applied to a fresh clone of the still-empty state. Every recorded
			// solution therefore differs from the empty one by a single move, and state stays
			// empty.
			final DecisionState copy = (DecisionState) state.safeClone();
			m.executeMove( copy );

			hasher.assignHash( copy );

			s = solutionService.buildAndAdd( copy );

			o.evaluateAndAdd( s );
		}

		// Print all solutions.
		final List<ObjectiveScore> scores = o.getTopScores( Integer.MAX_VALUE );
		for ( final ObjectiveScore score : scores ) {
			s = solutionService.getSolution( score.getHashCode() );

			final AhtActionsDv dv = (AhtActionsDv) s.getDecisionState().get( 0 );
			final List<IDispatchAction> actions = dv.getActions();
			// An empty action list is the empty starting solution.
			if ( actions.isEmpty() ) {
				LOGGER.debug( "no assignment" );
			}
			else {
				final IDispatchAction myAction = actions.get( 0 );
				// The distance is looked up for this worker and action, so each logged score can
				// be paired with a priority and a distance.
				final int distance = problemData.getDistanceProvider().getDistance( dv.getWorker(), myAction );
				LOGGER.debug( "priority=" + myAction.getRelatedMove().getPriority().getNameKey() + ", distance="
						+ distance );
			}

			LOGGER.debug( formatScore( shell, score ) );
		}
	}

	@Test
	public void testSearchNoWorkers() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addSingleMove().toQueue( "QC101" ).withPriority( PriorityLevelEnum.HIGH );

		try {
			// Without workers no decision variable is defined, so loading the problem is expected
			// to throw. The AssertionError from Assert.fail is not an IllegalStateException, so it
			// escapes the catch and fails the test.
			final RiseTestShell shell = createShell( builder );
			shell.loadProblem();
			Assert.fail( "should have thrown exception" );
		}
		catch ( final IllegalStateException e ) {
			Assert.assertTrue( e.getMessage().contains( "no decision variables have been defined" ) );
		}
	}

	@Test
	public void testSearchNoMoves() {
		final AhtProblemDataBuilder builder = new AhtProblemDataBuilder();
		builder.addWorker();
		final RiseTestShell shell = createShell( builder );

		// With a worker but no moves, the test passes as long as the search finishes without
		// throwing.
		runSearch( shell );
	}
}
