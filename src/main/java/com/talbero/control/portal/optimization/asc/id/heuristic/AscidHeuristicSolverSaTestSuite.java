/*
 * Runs AscidHeuristicSolver as JUnit 3 style tests, named through the constructor with setUp and
 * tearDown overrides, on the default model read from a spreadsheet. One test builds the snapshot
 * in memory; the other writes the model to the database and reads the snapshot back, using a time
 * seven minutes in the past. Both check the results with AscModelAssertions. Logging for the
 * schedule builder and sim worker is raised to DEBUG for each test and set to WARN afterwards.
 */
package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.talbero.control.business.asc.AbstractAscDataProvider;
import com.talbero.control.business.asc.AscTestUtils;
import com.talbero.control.portal.optimization.asc.BaseAscDataTestCase;
import com.talbero.control.portal.optimization.asc.calculators.IAscCalculators;
import com.talbero.control.portal.optimization.asc.snapshot.AscModelAssertions;
import com.talbero.control.portal.optimization.asc.snapshot.CompositeAscSnapshot;
import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;
import com.talbero.control.portal.optimization.asc.util.AscModelPrintStreamWriter;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AscidHeuristicSolverSaTestSuite extends BaseAscDataTestCase {

	public AscidHeuristicSolverSaTestSuite( String inS ) {
		super( inS );
	}

	@Override
	public void setUp() throws Exception {
		super.setUp();
		AscTestUtils.setLogsMoreVerbose();
		// Turns on detailed tracing for the builder and sim workers; tearDown sets WARN rather
		// than restoring the earlier level.
		Logger.getLogger( BasicScheduleBuilder.class.getName() ).setLevel( Level.DEBUG );
		Logger.getLogger( BasicSimWorker.class.getName() ).setLevel( Level.DEBUG );
	}

	@Override
	public void tearDown() throws Exception {
		super.tearDown();
		Logger.getLogger( BasicScheduleBuilder.class.getName() ).setLevel( Level.WARN );
		Logger.getLogger( BasicSimWorker.class.getName() ).setLevel( Level.WARN );
	}

	public void testSolve() throws Exception {
		String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
		IAscModel model = AscTestUtils.readImminentDispatchModel( filepath );
		IAscCalculators calculators = AbstractAscDataProvider.createDefaultImminentDispatchCalculators( model, AscTestUtils.getDefaultAscModelConfiguration() );
		// The snapshot is built directly from the model and the default imminent dispatch
		// calculators, without a data provider.
		IAscProblemSnapshot snapshot = new CompositeAscSnapshot( model, calculators );

		AscidHeuristicSolver solver = new AscidHeuristicSolver();
		// Injecting the snapshot makes executeStrategy take its copy path instead of asking a data
		// provider.
		solver.setSnapshot( snapshot );
		solver.executeStrategy();

		IAscModel results = solver.getResults();

		new AscModelAssertions( results ).doAssert();
		// Writes the solved model to standard output for inspection; nothing here asserts on that
		// output.
		new AscModelPrintStreamWriter( results ).writeTo( System.out );

	}
	
	/**
	 * Verifies that the solver produces valid results for a model read
	 * with a time seven minutes in the past and written to the database.
	 * 
	 * @throws Exception
	 */
	public void testOngoingMoveInPast() throws Exception {
		String filepath = "testdata/ascdata/id/defaultModels/02XY default model.xlsx";
		
		// Seven minutes is 420000 milliseconds before the current time.
		Date sevenMinutesAgo = new Date( System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(7L));

		IAscModel excelModel = AscTestUtils.readImminentDispatchModel(
				filepath,
				sevenMinutesAgo,
				false);
		
		// Round-trips the model through the database so the solver works on a snapshot read from
		// persisted data.
		Serializable blockGkey = writeModelToDatabase(excelModel);
		IAscProblemSnapshot snapshot = readAscidSnapshotFromDatabase(blockGkey);

		AscidHeuristicSolver solver = new AscidHeuristicSolver();
		solver.setSnapshot(snapshot);
		solver.executeStrategy();

		IAscModel results = solver.getResults();

		new AscModelAssertions(results).doAssert();
		
	}

}
