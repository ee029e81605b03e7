/*
 * Base class for the AHT tests, with shared helpers. createShell wraps the problem data in
 * AhtProblemSetup and a RiseTestShell that uses a checked solution service. runSearch runs a tabu
 * search with the balanced objective, starting from an empty hashed state. formatScore and
 * formatAssignments build the log lines for a score and for the best solution. DEBUG logging for
 * the aht package is switched on before each test.
 */
package com.talbero.control.rise.aht;

import com.talbero.control.rise.aht.model.IAhtProblemData;
import com.talbero.control.rise.aht.search.nbhd.AssignmentNbhdStrategy;
import com.talbero.control.rise.aht.search.results.AhtCheckedResultsBuilder;
import com.talbero.control.rise.aht.search.results.IAhtResults;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.optimization.rise.BaseRiseTest;
import com.talbero.optimization.rise.RiseResources;
import com.talbero.optimization.rise.RiseTestShell;
import com.talbero.optimization.rise.dv.DecisionState;
import com.talbero.optimization.rise.objective.Objective;
import com.talbero.optimization.rise.objective.ObjectiveFields;
import com.talbero.optimization.rise.objective.ObjectiveScore;
import com.talbero.optimization.rise.search.SearchResources;
import com.talbero.optimization.rise.search.counts.NeverStopCondition;
import com.talbero.optimization.rise.search.engine.BasicSearchCommand;
import com.talbero.optimization.rise.search.future.SearchResult;
import com.talbero.optimization.rise.search.iteration.EveryIterationLogger;
import com.talbero.optimization.rise.search.iteration.NewHighScoreLogger;
import com.talbero.optimization.rise.search.tabu.SingleThreadedFastEvaluator;
import com.talbero.optimization.rise.soln.CheckedSolutionService;
import com.talbero.optimization.rise.soln.Solution;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Before;

public class BaseAhtSchedulerTest extends BaseRiseTest {
	private static final Logger LOGGER = Logger.getLogger( BaseAhtSchedulerTest.class );

	/**
	 * Both runSearch and formatScore depend on this name: one passes it to the search command, the
	 * other looks the objective up by it.
	 */
	private static final String OBJECTIVE_NAME = "ahtBalancedObjective";

	@Before
	public void configureLogs() {
		_loggerControl.setLevel( "com.talbero.control.rise.aht", Level.DEBUG );
	}

	protected SearchResult runSearch( final RiseTestShell inShell ) {
		// The start state is empty and gets a hash before it is handed to the command as its start
		// option.
		final DecisionState start = inShell.getDecisionVariableService().createNewState();
		inShell.getDecisionVariableService().createHasher().assignHash( start );

		final BasicSearchCommand command = new BasicSearchCommand( "tabu search", OBJECTIVE_NAME );
		command.withStartOption( start );
		command.withStopCondition( new NeverStopCondition() );
		// The assignment neighbourhood strategy and a single-threaded evaluator are plugged in
		// through resource keys. The two loggers are keyed by their own class.
		command.putValue( SearchResources.NBHD_STRATEGY, new AssignmentNbhdStrategy() );
		command.putValue( SearchResources.NBHD_EVALUATOR, new SingleThreadedFastEvaluator() );
		command.putValue( TypedKey.forClass( NewHighScoreLogger.class ), new NewHighScoreLogger() );
		command.putValue( TypedKey.forClass( EveryIterationLogger.class ), new EveryIterationLogger( 1 ) );

		// Execute the search command
		final SearchResult result = inShell.execute( command );

		// The best score and the assignment count are logged before the result is returned to the
		// test.
		LOGGER.info( formatScore( inShell, result.getBestScore() ) );
		LOGGER.info( formatAssignments( inShell, result.getBestSolution() ) );

		return result;
	}

	protected String formatScore( final RiseTestShell inShell, final ObjectiveScore inScore ) {
		final StringBuilder sb = new StringBuilder();
		final Objective objective = inShell.getObjective( OBJECTIVE_NAME );

		final ObjectiveFields<ObjectiveScore> fields = objective.getFields();
		// Each objective field is appended as name=value followed by ", ", and the aggregate score
		// comes last. For example, with fields a and b the line reads "a=..., b=...,
		// aggregate=...".
		for ( final TypedKey k : fields.getKeys() ) {
			sb.append( k.getName() ).append( '=' );
			sb.append( fields.getFieldValue( k, inScore ).toString() ).append( ", " );
		}
		sb.append( "aggregate=" ).append( inScore.getScore() );

		return sb.toString();
	}

	protected String formatAssignments( final RiseTestShell inShell, final Solution inSolution ) {
		final IAhtProblemData data = (IAhtProblemData) inShell.getProblemData();
		final IAhtResults results = (IAhtResults) inSolution.getResults();

		// For example, two workers assigned out of three produces "assignedAhts=2 of 3".
		return "assignedAhts=" + results.getAssignedAhtCount() + " of " + data.getWorkers().size();
	}

	/*
	 * Create a test shell to use in testing.
	 */
	protected RiseTestShell createShell( final IAhtProblemData inProblemData ) {
		final AhtProblemSetup setup = new AhtProblemSetup( inProblemData );
		final RiseTestShell shell = new RiseTestShell( setup );

		// For testing, use the checked version of the solution service.
		shell.withOverride( RiseResources.SOLN_SERVICE, new CheckedSolutionService( AhtCheckedResultsBuilder::new ) );
		return shell;
	}

}
