package com.talbero.control.portal.optimization.asc.id.objective;

import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.AscSolveCompletionEvent;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.id.heuristic.AscidHeuristicSolver;
import com.talbero.control.portal.optimization.asc.snapshot.CompositeAscSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.util.AscidCollisionFinder;
import com.talbero.control.portal.optimization.asc.util.AscidResultsDirectoryWriter;
import com.talbero.control.portal.optimization.objective.MultiCriteriaObjective;
import com.talbero.control.portal.optimization.objective.MultiCriteriaObjectiveScore;
import com.talbero.control.portal.optimization.objective.ObjectiveWriter;

import java.io.File;

import junit.framework.TestCase;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Runs the heuristic on the default imminent dispatch model, writes the schedule files, and prints
 * the objective score. Nothing is asserted, so the test fails only if an exception is thrown.
 */
public class AscidObjectiveTestCase extends TestCase {

	@Override
	public void setUp() throws Exception {
		super.setUp();
		// Turns on DEBUG logging for the collision finder so its output shows up when the test
		// runs.
		Logger.getLogger(AscidCollisionFinder.class.getName()).setLevel(Level.DEBUG);
	}
	
	public void testObjectiveOne() throws Exception {

		// Set up the calculators.
		IAscModel model = AscTestUtils.readDefaultImminentDispatchModel();
		// The calculators must be built from the same model as the snapshot, because the measures
		// look up the move time calculator through the snapshot.
		IAscCalculators calculators = AbstractAscDataProvider.createDefaultImminentDispatchCalculators(
			model, AscTestUtils.getDefaultAscModelConfiguration());
		
		// Create a snapshot to hold stuff.
		IAscProblemSnapshot snapshot = new CompositeAscSnapshot(model, calculators);

		// create our objective.  This gets used by all solutions to tell us how good they are.
		MultiCriteriaObjective objective = AscidObjectiveFactory.createObjectiveOne(snapshot);

		// run our heuristic
		AscidHeuristicSolver solver = new AscidHeuristicSolver();
		solver.setSnapshot(snapshot);
		// The objective is created before solving, so its bounds reflect the unsolved model.
		AscSolveCompletionEvent solution = solver.executeStrategy();

		// get our results
		IAscModel results = solver.getResults();

		// write the schedule files so we can look at them.
		File outputDir = new File("build/testresults/objectiveTest");
		// The path is relative to the working directory, so the files land under whatever
		// directory the test is started from.
		new AscidResultsDirectoryWriter(outputDir, solution).writeResults();

		// evaluate the solution using our objective and print out the results.
		MultiCriteriaObjectiveScore score = objective.evaluate(results);
		new ObjectiveWriter().writeObjectiveScore(score, System.out);
		
	}
	

}
