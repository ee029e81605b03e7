/*
 * Runs the RGC scheduler on problems built entirely in memory and checks what it returns. Most
 * tests follow the same path. They create an RgcProblemSnapshot and take its model, then create a
 * solve context. They wrap the default scheduler configuration in an RgcTestConfigurationProvider
 * with per-test overrides and fill the model with tracks, trains, railcars, moves and workers.
 * They attach calculators with setCalculators, store the snapshot under the PREPOPULATED_SNAPSHOT
 * property and call runRgcScheduler. The RgcSchedulerSolveCompletionEvent is then checked for
 * success, passed to runAssertions or platformsOrMovesNotAssignedAssertion, and probed for row
 * ranges, boundary indices, line coordinates, move counts or EMT order. CHE ranges come from
 * setCheRangesForTest, whose map is keyed by worker, so they are built after createWorkers and
 * before setCalculators.
 */
package com.talbero.control.portal.optimization.rgc;
import com.talbero.argo.business.api.ArgoUtils;
import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.DistanceBasedMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcMoveTimeCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.calculators.RgcCompositeMoveData;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcRailcarWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcKinematicConstants;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Each test builds an RgcProblemSnapshot in memory and hands it to the scheduler through the solve
 * context. It then checks the per-RGC status in the completion event: row ranges, start position,
 * direction of travel and id order.
 * <p>
 * Scheduler scenarios run without a database: each test builds an RgcProblemSnapshot in memory and
 * hands it to the solver through the solve context.
 * <p>
 * Test methods that build an RGC scheduling problem, run the scheduler, and check the resulting row
 * assignments and move distances.
 * <p>
 * Scheduler scenarios built fully in memory and handed to the solver as a prepopulated snapshot.
 * <p>
 * Tests that build RGC scheduler problems with trains, railcars and moves, run the scheduler
 * without a database, and check the resulting row assignments and boundary indices.
 * <p>
 * Each test builds an RgcProblemSnapshot in memory, hands it to the scheduler through the
 * PREPOPULATED_SNAPSHOT property, and then checks the row range each RGC ends up with. The
 * expected ranges depend on every geometry and configuration value set in the test, so a change to
 * any of them needs new expected rows.
 * <p>
 * Tests for the RGC scheduler. The tests build models with railcars, moves and workers, run the
 * scheduler, and check the resulting assignments, positions and separation distances.
 * <p>
 * Scheduler scenarios built without a database: three tracks of rows at fixed spacing, with loads
 * whose units start in the transfer zone. Each test checks the EMT order of composite moves in the
 * rail alignment move matrix.
 * <p>
 * Scheduler solve tests that build an RGC problem snapshot in memory and hand it to the solve
 * through the PREPOPULATED_SNAPSHOT property. Each test builds its tracks, railcars, moves and
 * workers with seeded or fixed values, so every run gets the same input.
 * <p>
 * This class contains the tests that do not have dependency on the DB and can run with SA.
 * <p>
 * Scheduler tests that build the whole problem snapshot in memory, solve it, and check how moves
 * are assigned and ordered among rgcs.
 */
@SuppressWarnings({"unchecked", "Duplicates", "unused"})
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

	// Passes the name up to the base test case. Each test later calls getTestName() and hands it
	// to RgcTestUtils.getDefaultOutputPath, so the output path set on the configuration is derived
	// from the running test's name.
	public RgcSchedulerNoDbSaTestSuite(@NotNull String _testName) {
		super(_testName);
	}

	// One RGC on 10 tracks of 10 rows spaced 100 apart, built by
	// initializeTestDataWithPriorScheduledMoves with the flag true. That flag is the only input
	// that differs from testRgcSchedulerStrategyWithDecreasingPriorMoves, and it flips the
	// expected result. Here the first line must start at y 0 and later lines must lie at larger y.
	// The false case must start at y 900 and head the other way.
	public void testRgcSchedulerStrategyWithIncreasingPriorMoves() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		// The model belongs to the snapshot, so everything added to it below travels with the
		// snapshot when it is stored as the PREPOPULATED_SNAPSHOT property.
		final IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs   = 1;
		final int numRows   = 10;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Wraps the default scheduler configuration so single values can be overridden. Apart from
		// the output path, the bounding box width of 10 is the only setting changed in this test.
		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configProvider.setBoundingBoxWidthInCm(10);
		// The override is attached to the context before the model is filled. The same provider
		// object is also passed to the data initializer and to setCalculators, so all three see
		// one set of values.
		solveContext.setConfigProviderOverride(configProvider);

		// The string "RDSC" is passed through unchanged as the move-type code for the generated
		// moves. The true flag is what separates this test from the decreasing-order test; the row
		// spacing of 100 sets the y values the assertions compare against.
		initializeTestDataWithPriorScheduledMoves(model, numTracks, numRgcs, numRows, configProvider, "RDSC", true, rowSpacing);

		// setCalculators receives the finished model, the snapshot and the configuration. The null
		// last argument means no CHE ranges are supplied, unlike tests that pass the map built by
		// setCheRangesForTest.
		setCalculators(model, problemSnapshot, configProvider, null);

		// The solver is given the in-memory snapshot through this property. It is set only after
		// the model and the calculators are complete.
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		// The cast runs before isSuccess is checked. A completion event of another type therefore
		// ends the test with a ClassCastException instead of the assertion message below.
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		// runAssertions applies the general result checks to the completion event. The false
		// argument is the value used by every caller in this suite, and the scenario-specific
		// checks follow it.
		runAssertions(completionEvent, false);

		// Exact double comparison. The first point of the first line must be at y 0.0, the
		// position of row 0 (0 × 100).
		assertTrue("Worker should start at head end of the track",
			completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 0.0);

		assertTrue("Worker should work towards the tail of the track",
			completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
			completionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0.0);
	}

	// Same data as the increasing-order test, after which every move is handed to worker 0 with no
	// estimated move time. The expectations are unchanged: the RGC starts at y 0 and moves toward
	// larger y. Clearing the EMTs of moves that are already assigned must not change the route.
	public void testRgcSchedulerStrategyAllAssignedMovesHaveNoEmts() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		final IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs   = 1;
		final int numRows   = 10;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configProvider.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configProvider);

		initializeTestDataWithPriorScheduledMoves(model, numTracks, numRgcs, numRows, configProvider, "RDSC", true, rowSpacing);

		final List<IRgcMove> assignedMoves = new ArrayList<IRgcMove>();
		// Writes the assignment on both sides. Each move names worker 0 here, and after the loop
		// worker 0's assigned-move list is replaced by the list collected in this loop.
		for(final IRgcMove move : model.getRgcMoves()) {
			move.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0));
			// Setting the estimated move time to null is what this loop adds over the loop in
			// testRgcSchedulerStrategyAllAssignedMovesInSameVirtualBay. That test keeps whatever
			// times the initializer set.
			move.getMutator().setEstimatedMoveTime(null);
			assignedMoves.add(move);
		}
		model.getWorkers().getByIndex(0).getMutator().setAssignedMoves(assignedMoves);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		assertTrue("Worker should start at position 0 on the track",
			completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 0.0);

		assertTrue("Worker should work towards the tail of the track",
			completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
			completionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0.0);
	}

	// Rows are spaced 1.0 apart, so the ten rows span only 0 to 9, less than the bounding box
	// width of 10 set below. With every move pre-assigned to worker 0, the test expects the rail
	// alignment move matrix to hold a single row and the RGC to start at y 0.
	public void testRgcSchedulerStrategyAllAssignedMovesInSameVirtualBay() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		final IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs   = 1;
		final int numRows   = 10;
		final double rowSpacing = 1.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configProvider.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configProvider);

		initializeTestDataWithPriorScheduledMoves(model, numTracks, numRgcs, numRows, configProvider, "RDSC", true, rowSpacing);

		final List<IRgcMove> assignedMoves = new ArrayList<IRgcMove>();
		for(final IRgcMove move : model.getRgcMoves()) {
			move.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0));
			assignedMoves.add(move);
		}
		model.getWorkers().getByIndex(0).getMutator().setAssignedMoves(assignedMoves);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
		// Fetches the RailAlignmentCalculator by its name key from the calculators on the
		// completion event's original snapshot, casts it, and requires its move matrix to report
		// exactly one row.
		assertEquals("There should be only one virtual bay",
			((RailAlignmentCalculator)completionEvent.getOriginalSnapshot().getCalculators().getByName(RailAlignmentCalculator.NAME_KEY)).getMoveMatrix().getNumRows(), 1);

		assertTrue("Worker should start at position 0 on the track",
			completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 0.0);
	}

	// Mirror of the increasing-order test with the initializer flag set to false: one RGC, ten
	// tracks, ten rows at spacing 100, and the same bounding box width of 10.
	public void testRgcSchedulerStrategyWithDecreasingPriorMoves() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		final IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs   = 1;
		final int numRows   = 10;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configProvider.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configProvider);

		// false here is the only input change from
		// testRgcSchedulerStrategyWithIncreasingPriorMoves. It is what moves the expected start
		// from y 0 to y 900.
		initializeTestDataWithPriorScheduledMoves(model, numTracks, numRgcs, numRows, configProvider, "RDSC", false, rowSpacing);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		// 900 is the position of the last row, 9 × 100, so the RGC must begin at the far end. The
		// check uses a tolerance of 0.000001 rather than exact equality.
		assertEquals("Worker should start at tail end of the track",
			completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y, 900, 0.000001);

		assertTrue("Worker should work toward the head of the track",
			completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
			completionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y > 0.0);
	}

	// Three RGCs share 100 rows on 10 tracks with a single move type. The expected ranges are 0 to
	// 32, 33 to 65 and 66 to 99, which are 33, 33 and 34 rows long. Together they cover all 100
	// rows with no gap or overlap, and the last RGC takes the extra row.
	public void testRgcSchedulerStrategy() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		final IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs   = 3;
		final int numRows   = 100;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configProvider.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configProvider);

		// initializeTestDataWithSingleMoveType builds the tracks, railcars, moves and workers from
		// the counts passed in. This test only chooses those counts, the spacing and the move-type
		// code.
		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configProvider, "RDSC", rowSpacing);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		// Statuses are read by list position. The checks assume position i holds RGC i, which
		// testRgcSchedulerStrategyInconsistentWorkerOrdering checks through getId.
		final RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		final RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		final RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

		// Both ends of each range must match exactly, so a shift of a single row at any boundary
		// fails the test.
		assertTrue("RGC0 should assigned rows 0 to 32",   rgc0.getRowStart() == 0  && rgc0.getRowEnd() == 32);
		assertTrue("RGC1 should assigned rows 33 to 65",  rgc1.getRowStart() == 33 && rgc1.getRowEnd() == 65);
		assertTrue("RGC2 should assigned rows 66 to 99",  rgc2.getRowStart() == 66 && rgc2.getRowEnd() == 99);
	}

	// order of workers should not affect the scheduler, even if one worker is "behind" another
	public void testRgcSchedulerStrategyInconsistentWorkerOrdering() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		final IRgcModel model = problemSnapshot.getModel();

		// Same three-RGC, 100-row, single-move-type setup as testRgcSchedulerStrategy. The
		// difference is that the last known waypoints set below run in the reverse order of the
		// worker indices.
		final int numTracks = 10;
		final int numRgcs   = 3;
		final int numRows   = 100;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configProvider.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configProvider);

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configProvider, "RDSC", rowSpacing);

		// Overrides each worker's last known waypoint after the initializer has run. The centroid
		// x is 2 − i, so workers 0, 1 and 2 sit at x 2, 1 and 0. Worker 0 comes first in the list
		// but is placed furthest along x. The waypoint name is the loop index written as a string.
		int i = 0;
		for(final IRgcWorker worker : model.getWorkers()) {
			final RgcRailcarWaypoint waypoint = new RgcRailcarWaypoint(Integer.toString(i));
			waypoint.setCentroid(_geometryFactory.createPoint(new Coordinate(2-i, 0)));
			worker.getMutator().setLastKnownWaypoint(waypoint);
			i++;
		}

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);

		final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());
		// The status list must still be ordered by id 0, 1, 2, so reversed starting positions must
		// not reorder the RGC statuses.
		assertTrue("Rgc0 should have id of 0", completionEvent.getRgcStatusList().get(0).getId() == 0);
		assertTrue("Rgc0 should have id of 1", completionEvent.getRgcStatusList().get(1).getId() == 1);
		assertTrue("Rgc0 should have id of 2", completionEvent.getRgcStatusList().get(2).getId() == 2);
	}

	// Run a test where there are 5 RGCs, 10 tracks and 100 rows
	// each RGC should get exactly 20 rows
	public void testRgcSchedulerStrategyEvenSplit() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		final IRgcModel model = problemSnapshot.getModel();

		// Five RGCs over 100 rows divide evenly into 20 rows each. A minimum separation distance
		// of 10 is set in addition to the bounding box width of 10.
		final int numTracks = 10;
		final int numRgcs   = 5;
		final int numRows   = 100;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configProvider.setBoundingBoxWidthInCm(10);
		configProvider.setMinSeparationDistanceInCm(10);
		solveContext.setConfigProviderOverride(configProvider);

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configProvider, "RDSC", rowSpacing);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		// Only statuses that report isAvailable are checked. rowEnd − rowStart equal to 19 is an
		// inclusive range of 20 rows, for example 0 to 19, and five such ranges cover the 100
		// rows.
		for(final RgcStatus rgc : completionEvent.getRgcStatusList()) {
			if(rgc.isAvailable()) {
				assertTrue("Each rgc should get exactly 20 rows", (rgc.getRowEnd()-rgc.getRowStart()) == 19);
			}
		}
	}

	// This is a test where there is only one RGC and we just run the basic strategy and make sure it produces a valid solution
	public void testRgcSchedulerStrategyOnlyOneRGC() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		// A single RGC over 100 rows on ten tracks. The test requires only a successful solve that
		// passes runAssertions; it checks no rows or positions.
		final IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs   = 1;
		final int numRows   = 100;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		// Kinematic constants are replaced with the same eight arguments used in
		// testRgcSchedulerStrategyWithUnitKinematics. The bounding box width of 10 is unchanged.
		configProvider.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 1000.0, 1000.0, 1.0, 1.0, 1.0, null));
		configProvider.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configProvider);

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configProvider, "RDSC", rowSpacing);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
	}

	// Two RGCs over 3 tracks of 100 rows at spacing 1. Every row gets a LOADBOTTOM move, and rows
	// 51 to 99 also get a DISCHARGEBOTTOM, so work is uneven along the track. The expected split
	// is 0 to 62 for RGC0 and 63 to 99 for RGC1. RGC0's first line must reach y 51, the first row
	// that carries a discharge.
	public void testRgcSchedulerStrategyDifferentTiersPerTrain() throws Exception {
		
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 3;
		final int numRgcs = 2;
		final int numRows = 100;
		// With one row per platform, the counter below resets after every row. Each row therefore
		// gets its own railcar holding one or two moves.
		final int movesPerPlatform = 1;
		final double rowSpacing = 1;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(
				0.5, 0.5,
				0.33, 0.67,
				0.5, 0.5,
				1.0,
				null));
		configOverride.setMinSeparationDistanceInCm(10);
		// A bounding box width of 0, where most tests in this suite use 10. The minimum separation
		// distance is set to 10.
		configOverride.setBoundingBoxWidthInCm(0);
		solveContext.setConfigProviderOverride(configOverride);
		// One counter is passed to every creation call below, for tracks, trains, railcars and
		// moves alike. Adding or reordering any of those calls changes the values it hands out
		// afterwards.
		AtomicInteger atomicInteger = new AtomicInteger();
		setUpModel(model);
		
		// assignTrainsToTracks gets the track count, the spacing of 1 and the shared counter. The
		// railcars created below refer to the tracks by index 0 to 2.
		assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

		IRgcRailcar theRailCar = null;
		int moveCountPerPlatform = 0;
		IndexSet<IRgcMove> movesForRailcar = null;

		for(int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
			for(int i = 0; i < numRows; i++) {
				// In-track points use x = row × spacing and y = track × spacing. The transfer-zone
				// point keeps the same x with y = (numTracks + 1) × spacing = 4, beyond the tracks
				// at y 0, 1 and 2.
				Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
				Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));
				// A new railcar and a fresh move set are started whenever the per-platform counter
				// is back at 0.
				if(moveCountPerPlatform == 0) {
					theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
					movesForRailcar = new IndexSet<>(0);
				}
				RgcMoveType moveType = RgcMoveType.LOADBOTTOM;
				IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord,1);
				movesForRailcar.add(theMove);
				// The condition is i > 50, so row 50 gets only the load. Rows 51 to 99, 49 rows
				// per track, also get a discharge on the same railcar.
				if (i > 50){
					moveType = RgcMoveType.DISCHARGEBOTTOM;
					theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord,1);
					movesForRailcar.add(theMove);

				}
				moveCountPerPlatform++;

				// The collected moves are attached only when the counter reaches movesPerPlatform.
				// They go to the railcar created at the start of the current platform.
				if(moveCountPerPlatform == movesPerPlatform) {
					theRailCar.getMutator().setMoves(movesForRailcar);
					moveCountPerPlatform = 0;
				}
			}
		}
		//distribute worker start positions evenly along the rows
		Coordinate[] coordinates = new Coordinate[numRgcs];
		// Start positions use integer division: 100 / 2 = 50. The two RGCs therefore start at x 0
		// and x 50 (× spacing 1).
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			coordinates[workerIdx] = new Coordinate(((numRows/numRgcs) * workerIdx) * rowSpacing, 0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		// The null fourth argument gives the workers no moves as already assigned. The two tests
		// near the end that preset estimated move times pass their list of such moves here
		// instead.
		createWorkers(numRgcs, configOverride, startPositions,null, model);
		
		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		// Rows 0 to 50 in RGC0's range carry only a load, while every row from 51 carries a load
		// and a discharge. The expected ranges are 63 rows for RGC0 and 37 for RGC1.
		assertTrue("RGC0 should assigned rows 0 to 62", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 62);
		assertTrue("RGC1 should assigned rows 63 to 99", rgc1.getRowStart() == 63 && rgc1.getRowEnd() == 99);
		// Point 1 of RGC0's first line must have y 51, the first row with a discharge. The
		// tolerance is 0.000001.
		assertEquals("RGC0 should start working at 51", rgc0.getLineList().get(0).getCoordinate(1).y, 51,  0.000001d);

	}
	// Three RGCs over 10 tracks of 100 rows at spacing 100 with replaced kinematic constants. The
	// data comes from the same initializer and code as testRgcSchedulerStrategy, yet the expected
	// split is 0 to 31, 32 to 63 and 64 to 99 (32, 32 and 36 rows). The first two ranges are
	// shorter than in that test.
	public void testRgcSchedulerStrategyWithUnitKinematics() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs = 3;
		final int numRows = 100;

		double rowSpacing = 100;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(
				0.5, 0.5,
				1000 ,1000,
				1, 1,
				1.0,
				null));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configOverride, "RDSC", rowSpacing);

		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		assertTrue("RGC0 should assigned rows 0 to 31", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 31);
		assertTrue("RGC1 should assigned rows 32 to 63", rgc1.getRowStart() == 32 && rgc1.getRowEnd() == 63);
		assertTrue("RGC2 should assigned rows 64 to 99", rgc2.getRowStart() == 64 && rgc2.getRowEnd() == 99);
		// Double.compare returning 0 demands exact equality with 11.00002 for the x of point 1 of
		// RGC0's first line, the value the message reports in seconds. Any change to the geometry,
		// the spacing or the constants above can break it.
		assertTrue("RGC0 should complete first discharge by 11.00002 sec", Double.compare(rgc0.getLineList().get(0).getCoordinate(1).x, 11.00002) == 0);

	}
	// Same layout as testRgcSchedulerStrategy, with move-type code "RLOD" instead of "RDSC" and
	// the default kinematic constants. The expected row split of 0 to 32, 33 to 65 and 66 to 99 is
	// identical.
	public void testRgcSchedulerStrategyWithLoads() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs = 3;
		final int numRows = 100;
		
		double rowSpacing = 100;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configOverride, "RLOD", rowSpacing);
		
		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);

		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		assertTrue("RGC0 should assigned rows 0 to 32", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 32);
		assertTrue("RGC1 should assigned rows 33 to 65", rgc1.getRowStart() == 33 && rgc1.getRowEnd() == 65);
		assertTrue("RGC2 should assigned rows 66 to 99", rgc2.getRowStart() == 66 && rgc2.getRowEnd() == 99);

	}
	// initializeTestDataWithDualMoveType takes no move-type code. With the same counts and
	// spacing, the expected split again matches testRgcSchedulerStrategy: 0 to 32, 33 to 65 and 66
	// to 99.
	public void testRgcSchedulerStrategyWithLoadsAndDischarges() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs = 3;
		final int numRows = 100;
		
		double rowSpacing = 100;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithDualMoveType(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);
		
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		assertTrue("RGC0 should assigned rows 0 to 32", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 32);
		assertTrue("RGC1 should assigned rows 33 to 65", rgc1.getRowStart() == 33 && rgc1.getRowEnd() == 65);
		assertTrue("RGC2 should assigned rows 66 to 99", rgc2.getRowStart() == 66 && rgc2.getRowEnd() == 99);

	}

	// Ten RGCs over 5000 rows at spacing 100 with both move types and per-worker CHE ranges. The
	// expected ranges are 503 rows each except the first, 0 to 501 (502 rows), and the last, 4526
	// to 4999 (474 rows). The total is 502 + 8 × 503 + 474 = 5000.
	public void testRgcSchedulerStrategyWithLoadsAndDischargesLarge() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs = 10;
		final int numRows = 5000;
		
		double rowSpacing = 100;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithDualMoveType(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);
		// One CHE row per RGC. Lower bounds 0 to 9 differ by one unit. Every upper bound is 500000
		// = 5000 rows × 100, above every row position up to 499900, so each range spans the whole
		// row set.
		double[][] cheZones ={{0,500000},{1,500000},{2,500000}, {3,500000}, {4,500000}, {5,500000}, {6,500000},{7,500000},{8,500000},{9,500000}};
		// The returned map is keyed by IRgcWorker, so it can only be built once the initializer
		// has created the workers. It is then handed to setCalculators.
		Map<IRgcWorker, List<Double>> cheRangeforTest = setCheRangesForTest(model, cheZones);
		//add che
		setCalculators(model, problemSnapshot, configOverride,cheRangeforTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);
		
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = completionEvent.getRgcStatusList().get(4);
		RgcStatus rgc5 = completionEvent.getRgcStatusList().get(5);
		RgcStatus rgc6= completionEvent.getRgcStatusList().get(6);
		RgcStatus rgc7 = completionEvent.getRgcStatusList().get(7);
		RgcStatus rgc8 = completionEvent.getRgcStatusList().get(8);
		RgcStatus rgc9 = completionEvent.getRgcStatusList().get(9);
		// Boundaries advance by 503 rows from 502 onward. For example, 1005 + 503 = 1508 is RGC3's
		// start and 1508 + 502 = 2010 is its end.
		assertTrue("RGC0 should assigned rows 0 to 501", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 501);
		assertTrue("RGC1 should assigned rows 502 to 1004", rgc1.getRowStart() == 502 && rgc1.getRowEnd() == 1004);
		assertTrue("RGC2 should assigned rows 1005 to 1507", rgc2.getRowStart() == 1005 && rgc2.getRowEnd() == 1507);
		assertTrue("RGC3 should assigned rows 1509 to 2010", rgc3.getRowStart() == 1508 && rgc3.getRowEnd() == 2010);
		assertTrue("RGC4 should assigned rows 2011 to 2513", rgc4.getRowStart() == 2011 && rgc4.getRowEnd() == 2513);
		assertTrue("RGC5 should assigned rows 2514 to 3016", rgc5.getRowStart() == 2514 && rgc5.getRowEnd() == 3016);
		assertTrue("RGC6 should assigned rows 3017 to 3519", rgc6.getRowStart() == 3017 && rgc6.getRowEnd() == 3519);
		assertTrue("RGC7 should assigned rows 3520 to 4022", rgc7.getRowStart() == 3520 && rgc7.getRowEnd() == 4022);
		assertTrue("RGC8 should assigned rows 4023 to 4525", rgc8.getRowStart() == 4023 && rgc8.getRowEnd() == 4525);
		assertTrue("RGC9 should assigned rows 4526 to 4999", rgc9.getRowStart() == 4526 && rgc9.getRowEnd() == 4999);

	}

	// The smallest full-worked case: one track, one RGC and ten rows at spacing 100, with every
	// move type from the regular-spacing initializer. Only success and runAssertions are checked.
	public void testRgcSchedulerStrategyFullWorkedSingleTrain() throws Exception {

		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 1;
		final int numRgcs = 1;
		final int numRows = 10;
		
		double rowSpacing = 100;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(
				0.5, 0.5,
				1000 ,1000,
				1, 1,
				1.0,
				null));
		configOverride.setBoundingBoxWidthInCm(10);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);

		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);
		
	}

	// Three curved tracks 300 apart with maximum radius 10000, built counterclockwise (last
	// initializer argument false). Besides success, the test checks cross-track distances between
	// the start waypoint of move 0 and those of moves 77 and 117. The distances are measured by
	// the distance-based move time calculator.
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsCurveTrackCounterClockwise() throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 3;
		final int numRgcs = 1;
		final int numRows = 10;
		final double trackSpacing = 300;
		final double maxRadius = 10000;
		
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(
				1, 1,
				1000 ,1000,
				1, 1,
				1.0,
				null));
		// Bounding box width 1 instead of 10, together with the replaced kinematic constants
		// above.
		configOverride.setBoundingBoxWidthInCm(1);
		solveContext.setConfigProviderOverride(configOverride);

		initializeTestDataWithAllMoveTypesWithRegularSpacingCurvedTrack(model, numTracks, numRgcs, numRows,
				configOverride, trackSpacing, maxRadius, false);

		setCalculators(model, problemSnapshot, configOverride,null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		boolean cheOutput = false;
		runAssertions(completionEvent, cheOutput);

		// The calculator is looked up by DistanceBasedMoveTimeCalculator.NAME_KEY and assigned to
		// the interface type without a cast. The unchecked warning from that generic lookup is
		// suppressed on this declaration.
		@SuppressWarnings("unchecked")
		final IRgcMoveTimeCalculator moveTimeCalculator = completionEvent.getOriginalSnapshot().getCalculators().getByName(DistanceBasedMoveTimeCalculator.NAME_KEY);
		// Moves are read by their index in the input model. Indices 77 and 117 must stay tied to
		// the same moves, so changing the order in which the initializer creates moves changes
		// what is measured.
		IRgcMove move0 = model.getRgcMoves().getByIndex(0);
		IRgcMove move1 = model.getRgcMoves().getByIndex(77);
		IRgcMove move2 = model.getRgcMoves().getByIndex(117);

		// The expected distances scale with trackSpacing: about 3 and 6 here with spacing 300, and
		// about 5 and 10 in the clockwise test with spacing 500. Here each must be within 0.5.
		assertTrue("Cross Track distance between move 0 and move 1 is about 3 meters",
				Math.abs(moveTimeCalculator.computeCrossTrackDistanceInMeters(
						move0.getStartWaypoint(),
						move1.getStartWaypoint()) - 3) < 0.5);

		assertTrue("Cross Track distance between move 0 and move 2 is about 6 meters",
				Math.abs(moveTimeCalculator.computeCrossTrackDistanceInMeters(
						move0.getStartWaypoint(),
						move2.getStartWaypoint()) - 6) < 0.5);
	}

	// Clockwise counterpart (last initializer argument true) with tracks 500 apart and maximum
	// radius 20000. The same move indices are measured, with a wider tolerance of 1.
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsCurveTrackClockwise() throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 3;
		int numRgcs = 1;
		int numRows = 10;
		double trackSpacing = 500;
		double maxRadius = 20000;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		// Same constants as the counterclockwise test, written as doubles.
		configOverride.setKinematicConstants(new RgcKinematicConstants(1d, 1d, 1000d, 1000d, 1.0, 1.0, 1.0, null));
		configOverride.setBoundingBoxWidthInCm(1d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacingCurvedTrack(model, numTracks, numRgcs, numRows,
				configOverride, trackSpacing, maxRadius, true);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		// Here the calculator is cast explicitly to IRgcMoveTimeCalculator rather than relying on
		// an unchecked assignment.
		IRgcMoveTimeCalculator moveTimeCalculator = (IRgcMoveTimeCalculator) completionEvent
				.getOriginalSnapshot().getCalculators()
				.getByName(DistanceBasedMoveTimeCalculator.NAME_KEY);
		IRgcMove move0 = model.getRgcMoves().getByIndex(0);
		IRgcMove move1 = model.getRgcMoves().getByIndex(77);
		IRgcMove move2 = model.getRgcMoves().getByIndex(117);
		// Expects about 5 and about 10 for spacing 500, the same ratio as 3 for spacing 300 in the
		// counterclockwise test.
		assertTrue(
				"Cross Track distance between move 0 and move 1 is about 3 meters",
				Math.abs(moveTimeCalculator.computeCrossTrackDistanceInMeters(
						move0.getStartWaypoint(), move1.getStartWaypoint()) - 5) < 1);
		assertTrue(
				"Cross Track distance between move 0 and move 2 is about 6 meters",
				Math.abs(moveTimeCalculator.computeCrossTrackDistanceInMeters(
						move0.getStartWaypoint(), move2.getStartWaypoint()) - 10) < 1);
	}

	// Ten RGCs over 1000 rows at spacing 100 with every move type. Logging is lowered to WARN for
	// this run and raised to DEBUG after the checks. The rows divide exactly, so RGC k must own
	// the block from 100k to 100k + 99; for example, RGC3 owns 300 to 399.
	public void testRgcSchedulerStrategyFullWorkedMultipleTrains()
			throws Exception {
		setLoggingLevels(Level.WARN);
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 10;
		int numRows = 1000;
		double rowSpacing = 100;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks,
				numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = completionEvent.getRgcStatusList().get(4);
		RgcStatus rgc5 = completionEvent.getRgcStatusList().get(5);
		RgcStatus rgc6 = completionEvent.getRgcStatusList().get(6);
		RgcStatus rgc7 = completionEvent.getRgcStatusList().get(7);
		RgcStatus rgc8 = completionEvent.getRgcStatusList().get(8);
		RgcStatus rgc9 = completionEvent.getRgcStatusList().get(9);
		assertTrue("RGC0 should assigned rows 0 to 99",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 99);
		assertTrue("RGC1 should assigned rows 100 to 199",
				rgc1.getRowStart() == 100 && rgc1.getRowEnd() == 199);
		assertTrue("RGC2 should assigned rows 200 to 299",
				rgc2.getRowStart() == 200 && rgc2.getRowEnd() == 299);
		assertTrue("RGC3 should assigned rows 300 to 399",
				rgc3.getRowStart() == 300 && rgc3.getRowEnd() == 399);
		assertTrue("RGC4 should assigned rows 400 to 499",
				rgc4.getRowStart() == 400 && rgc4.getRowEnd() == 499);
		assertTrue("RGC5 should assigned rows 500 to 599",
				rgc5.getRowStart() == 500 && rgc5.getRowEnd() == 599);
		assertTrue("RGC6 should assigned rows 600 to 699",
				rgc6.getRowStart() == 600 && rgc6.getRowEnd() == 699);
		assertTrue("RGC7 should assigned rows 700 to 799",
				rgc7.getRowStart() == 700 && rgc7.getRowEnd() == 799);
		assertTrue("RGC8 should assigned rows 800 to 899",
				rgc8.getRowStart() == 800 && rgc8.getRowEnd() == 899);
		assertTrue("RGC9 should assigned rows 900 to 999",
				rgc9.getRowStart() == 900 && rgc9.getRowEnd() == 999);
		// Sets DEBUG once every row check above has passed.
		setLoggingLevels(Level.DEBUG);
	}

	// Ten RGCs over ten rows spaced 2500 apart, one row per RGC. RGC k must own exactly row k,
	// with start and end both equal to k.
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsSparse()
			throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 10;
		int numRows = 10;
		// Rows sit at 0, 2500, …, 22500, much further apart than the spacing of 100 used in the
		// dense variant above.
		double rowSpacing = 2500;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks,
				numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = completionEvent.getRgcStatusList().get(4);
		RgcStatus rgc5 = completionEvent.getRgcStatusList().get(5);
		RgcStatus rgc6 = completionEvent.getRgcStatusList().get(6);
		RgcStatus rgc7 = completionEvent.getRgcStatusList().get(7);
		RgcStatus rgc8 = completionEvent.getRgcStatusList().get(8);
		RgcStatus rgc9 = completionEvent.getRgcStatusList().get(9);
		assertTrue("RGC0 should assigned rows 0 to 0",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 0);
		assertTrue("RGC1 should assigned rows 1 to 1",
				rgc1.getRowStart() == 1 && rgc1.getRowEnd() == 1);
		assertTrue("RGC2 should assigned rows 2 to 2",
				rgc2.getRowStart() == 2 && rgc2.getRowEnd() == 2);
		assertTrue("RGC3 should assigned rows 3 to 3",
				rgc3.getRowStart() == 3 && rgc3.getRowEnd() == 3);
		assertTrue("RGC4 should assigned rows 4 to 4",
				rgc4.getRowStart() == 4 && rgc4.getRowEnd() == 4);
		assertTrue("RGC5 should assigned rows 5 to 5",
				rgc5.getRowStart() == 5 && rgc5.getRowEnd() == 5);
		assertTrue("RGC6 should assigned rows 6 to 6",
				rgc6.getRowStart() == 6 && rgc6.getRowEnd() == 6);
		assertTrue("RGC7 should assigned rows 7 to 7",
				rgc7.getRowStart() == 7 && rgc7.getRowEnd() == 7);
		assertTrue("RGC8 should assigned rows 8 to 8",
				rgc8.getRowStart() == 8 && rgc8.getRowEnd() == 8);
		assertTrue("RGC9 should assigned rows 9 to 9",
				rgc9.getRowStart() == 9 && rgc9.getRowEnd() == 9);
	}

	// Two RGCs, two rows 100 apart, and a minimum separation of 200, twice the gap between the
	// rows. The test expects RGC0 to take both rows, 0 to 1.
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsTwoRows()
			throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 2;
		int numRows = 2;
		double rowSpacing = 100;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setMinSeparationDistanceInCm(200);
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks,
				numRgcs, numRows, configOverride, rowSpacing);
		// Ten CHE ranges with lower bounds −1000 to −991 and upper bound 1000. Both row positions,
		// 0 and 100, lie between every lower and upper bound.
		double[][] cheZones = new double[][] { { -1000, 1000 },
				{ -999, 1000 }, { -998, 1000 }, { -997, 1000 }, { -996, 1000 },
				{ -995, 1000 }, { -994, 1000 }, { -993, 1000 }, { -992, 1000 },
				{ -991, 1000 } };
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(
				model, cheZones);
		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		assertTrue("RGC0 should assigned rows 0 to 1",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 1);
	}

	// Five RGCs over 100 rows with transfer zones on both sides of the tracks. Only three RGCs
	// receive rows: 0 to 33, 34 to 67 and 68 to 99. RGC3 and RGC4 report −1 for both row start and
	// row end, which this suite reads as no rows assigned.
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsTzOnBothSides()
			throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 5;
		int numRows = 100;
		double rowSpacing = 100;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacingTwoTz(model,
				numTracks, numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = completionEvent.getRgcStatusList().get(4);
		assertTrue("RGC0 should assigned rows 0 to 34",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 33);
		assertTrue("RGC1 should assigned rows 34 to 67",
				rgc1.getRowStart() == 34 && rgc1.getRowEnd() == 67);
		assertTrue("RGC2 should assigned rows 68 to 99",
				rgc2.getRowStart() == 68 && rgc2.getRowEnd() == 99);
		assertTrue("RGC3 should assigned not work",
				rgc3.getRowStart() == -1 && rgc3.getRowEnd() == -1);
		assertTrue("RGC4 should assigned no work",
				rgc4.getRowStart() == -1 && rgc4.getRowEnd() == -1);
	}

	// Same two-sided data with ten RGCs. The checks cover the first five statuses and expect
	// exactly the five-RGC result, so adding RGCs must not change the split or give work to RGC3
	// or RGC4.
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsTzOnBothSidesTenRgcs()
			throws Exception {
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 10;
		int numRows = 100;
		double rowSpacing = 100;
		RgcSchedulerSolveContext solveContext = createSolveContext(model);
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
				RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils
				.getDefaultOutputPath(getTestName()));
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5d, .5d, 1000d, 1000d, 1, 1, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0d);
		solveContext.setConfigProviderOverride(configOverride);
		initializeTestDataWithAllMoveTypesWithRegularSpacingTwoTz(model,
				numTracks, numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty(
				"PREPOPULATED_SNAPSHOT",
				problemSnapshot);

		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent
				.getCompletionEvent();

		assertTrue("The scheduler should have successfully run",
				statusEvent.isSuccess());
		runAssertions(completionEvent, false);
		RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
		RgcStatus rgc3 = completionEvent.getRgcStatusList().get(3);
		RgcStatus rgc4 = completionEvent.getRgcStatusList().get(4);
		assertTrue("RGC0 should assigned rows 0 to 34",
				rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 33);
		assertTrue("RGC1 should assigned rows 34 to 67",
				rgc1.getRowStart() == 34 && rgc1.getRowEnd() == 67);
		assertTrue("RGC2 should assigned rows 68 to 99",
				rgc2.getRowStart() == 68 && rgc2.getRowEnd() == 99);
		assertTrue("RGC3 should assigned not work",
				rgc3.getRowStart() == -1 && rgc3.getRowEnd() == -1);
		assertTrue("RGC4 should assigned no work",
				rgc4.getRowStart() == -1 && rgc4.getRowEnd() == -1);
	}

	/**
	 * This test makes 5 RGCs and 10 tracks with 100 rows each, spaced 100.0 apart, with transfer zones on both sides
	 * and all move types on the railcars.  The bounding box width is configured to 10 cm.  Checks the rows that each
	 * RGC is assigned.
	 *
	 * @throws Exception
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsTzOnBothSidesCollisionAvoidance() throws Exception {
		// Make a new model and load it in.
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		// Same two-sided layout as testRgcSchedulerStrategyFullWorkedMultipleTrainsTzOnBothSides,
		// with only the kinematic constants replaced.
		IRgcModel model = problemSnapshot.getModel();

		// Initial Parameters
		final int numTracks = 10;     // How many rail tracks
		final int numRgcs = 5;
		final int numRows = 100;
		final double rowSpacing = 100.0;


		RgcSchedulerSolveContext solveContext = createSolveContext(model);


		// Config Provider Overrides.
		final RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		// These constants are the only input that differs from the other two-sided test. The
		// expected split moves to 0 to 32, 33 to 65 and 66 to 99, while RGC3 and RGC4 again get no
		// rows.
		configOverride.setKinematicConstants(new RgcKinematicConstants(2.33, 2.33, 2, 2, 0.5, 0.5, 1219.2, null));
		configOverride.setBoundingBoxWidthInCm(10.0);

		// Assign this config override back into the solve context.
		solveContext.setConfigProviderOverride(configOverride);

		// Add tracks, trains, railcars and moves of all types with transfer zones on both sides.
		initializeTestDataWithAllMoveTypesWithRegularSpacingTwoTz(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Now run the scheduler and get a good completion event.
		final ISolveStatusEvent completionEventWrapper = runRgcScheduler(solveContext);
		final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) completionEventWrapper.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", completionEventWrapper.isSuccess());

		runAssertions(completionEvent, false);

		// Validate what RGCs we have and which have work and which do not....
		RgcStatus rgcStatus0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgcStatus1 = completionEvent.getRgcStatusList().get(1);
		RgcStatus rgcStatus2 = completionEvent.getRgcStatusList().get(2);
		RgcStatus rgcStatus3 = completionEvent.getRgcStatusList().get(3);
		RgcStatus rgcStatus4 = completionEvent.getRgcStatusList().get(4);

		// Ranges of 33, 33 and 34 rows, against the 34, 34 and 32 split expected with the other
		// constants.
		assertTrue("RGC0 should assigned rows 0 to 32", rgcStatus0.getRowStart() == 0 && rgcStatus0.getRowEnd() == 32);
		assertTrue("RGC1 should assigned rows 33 to 65", rgcStatus1.getRowStart() == 33 && rgcStatus1.getRowEnd() == 65);
		assertTrue("RGC2 should assigned rows 66 to 99", rgcStatus2.getRowStart() == 66 && rgcStatus2.getRowEnd() == 99);
		assertTrue("RGC3 should assigned rows 74 to 97", rgcStatus3.getRowStart() == -1 && rgcStatus3.getRowEnd() == -1);
		assertTrue("RGC4 should assigned no work", rgcStatus4.getRowStart() == -1 && rgcStatus4.getRowEnd() == -1);
	}

	/**
	 * This method uses a leveling off and sees if work assignment works, with 3 RGCs over 10 tracks where the
	 * discharge-top move is only on every fourth row.
	 *
	 * @throws Exception
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsLevelingOffTest() throws Exception {
		// Make a new model and load it in.
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();

		// Initial Parameters
		final int numTracks = 10;     // How many rail tracks
		final int numRgcs = 3;
		final int numRows = 10;
		final double rowSpacing = 100.0;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);


		// Config Provider Overrides.
		final RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configOverride.setMinSeparationDistanceInCm(10.0);
		configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, 1000.0, 1000.0, 1.0, 1.0, 1, null));
		configOverride.setBoundingBoxWidthInCm(10.0);

		// Assign this config override back into the solve context.
		solveContext.setConfigProviderOverride(configOverride);

		// Add tracks, assign each train to a track, add railcars and their moves.
		final AtomicInteger railcarIndex = new AtomicInteger();

		// setUpModel prepares the model before any track exists. assignTrainsToTracks then sets up
		// the ten tracks and their trains, using the same counter that the railcars and moves draw
		// from below.
		setUpModel(model);

		assignTrainsToTracks(numTracks, model, rowSpacing, railcarIndex);

		// Having assigned trains to tracks, now assign railcars to trains and moves to railcars...
		for (int trackNbr = 0; trackNbr < numTracks; trackNbr++) {
			// Each row on each track gets its own railcar, so this test needs no per-platform
			// counter.
			for (int rowNbr = 0; rowNbr < numRows; rowNbr++) {
				// Create the rail car
				Coordinate railCarLoc = new Coordinate(rowSpacing * rowNbr, rowSpacing * trackNbr);
				Coordinate transferZoneLoc = new Coordinate(rowSpacing * rowNbr, rowSpacing * (numTracks + 1));
				IRgcRailcar railcar = createRailcar(model, trackNbr, trackNbr, railcarIndex, railCarLoc);
				IndexSet<IRgcMove> moveList = new IndexSet<IRgcMove>(0);
				// Walks the enum in declaration order and stops at NONE with break, so every
				// constant declared after NONE is skipped along with NONE itself.
				for (RgcMoveType moveType : RgcMoveType.values()) {
					if (moveType == RgcMoveType.NONE) {
						break;
					}
					// DISCHARGETOP moves exist only where rowNbr % 4 == 0, that is rows 0, 4 and 8
					// of every track. All other move types appear on all ten rows.
					if (moveType == RgcMoveType.DISCHARGETOP && rowNbr % 4 != 0) {
						continue;
					}

					final IRgcMove move = createMove(model, moveType, railcar, railcarIndex, railCarLoc, transferZoneLoc, 1L);
					moveList.add(move);
				}
				railcar.getMutator().setMoves(moveList);
			}
		}
		// Create N rgcs;
		Coordinate[] coordArray = new Coordinate[numRgcs];
		// Integer division gives 10 / 3 = 3, so the RGCs start at x 0, 300 and 600.
		for (int i = 0; i < numRgcs; i++) {
			// Assign them to the end of tracks
			coordArray[i] = new Coordinate((numRows / numRgcs) * i * rowSpacing, 0.0);
		}

		final CoordinateSequence coordSeq = new CoordinateArraySequence(coordArray);

		createWorkers(numRgcs, configOverride, coordSeq, null, model);
		setCalculators(model, problemSnapshot, configOverride, null);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Now run the scheduler and get a good completion event.
		final ISolveStatusEvent completionEventWrapper = runRgcScheduler(solveContext);
		final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) completionEventWrapper.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", completionEventWrapper.isSuccess());

		runAssertions(completionEvent, false);

		// RGC2 should start at 600.0 and its first line should end at 800.0.
		RgcStatus rgcStatus2 = completionEvent.getRgcStatusList().get(2);
		// The y values 600 and 800 match 6 × 100 and 8 × 100. Row 8 is the first row after 6 that
		// carries a DISCHARGETOP move; row 4 at y 400 lies below RGC2's start.
		assertTrue("RGC2 should start at location 600", rgcStatus2.getLineList().get(0).getCoordinate(0).y == 600);
		assertTrue("RGC2 should immediately move to location 800 for the leveling off discharge", rgcStatus2.getLineList().get(0).getCoordinate(1).y == 800);
	}


	/**
	 * This is for testing leveling off with widely spaced railcars on tracks 3 and 6, including twin moves and CHE
	 * ranges, and checks the row boundaries of both RGCs.
	 *
	 * @throws Exception
	 */
	public void testRgcSchedulerStrategyFullWorkedMultipleTrainsLevelingOffTestNullPointer() throws Exception {
		// Make a new model and load it in.
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		// Two RGCs over seven tracks spaced 2000 apart, with six railcars placed by hand on tracks
		// 3 and 6, two twin pairs among their moves, and overlapping CHE ranges. The checks read
		// the start and end row boundary indices per track.
		IRgcModel model = problemSnapshot.getModel();


		// Initial Parameters
		final int numTracks = 7;     // How many rail tracks
		final int numRgcs = 2;
		final int numRows = 10;
		final double rowSpacing = 2000.0;

		RgcSchedulerSolveContext solveContext = createSolveContext(model);


		// Config Provider Overrides.
		final RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		solveContext.setConfigProviderOverride(configOverride);

		// Add tracks, assign each train to a track, add railcars and their moves.
		final AtomicInteger railcarIndex = new AtomicInteger();

		setUpModel(model);

		// Tracks and trains are built by hand here instead of through assignTrainsToTracks. Their
		// ids therefore follow the order of the getAndIncrement calls below.
		IndexSet<IRgcRailTrack> railTracks = model.getRailTracks();
		IndexSet<IRgcTrain> trains = model.getTrains();
		// This is a dummy train so the index starts at 1
		RgcTrain train = new RgcTrain((long) railcarIndex.getAndIncrement());

		for (int i = 0; i < numTracks; i++) {
			// After the first train takes id 0, each pass takes two ids, track first and then
			// train. Pass 0 gives track 1 and train 2; pass 6 gives track 13 and train 14.
			RgcRailTrack rt = new RgcRailTrack((long) railcarIndex.getAndIncrement());
			railTracks.add(rt);

			// Also make a train for this train/track pair...
			train = new RgcTrain((long) railcarIndex.getAndIncrement());
			train.getRailTracks().add(rt);
			trains.add(train);

			// Looks the track up by loop index i, so it relies on the track added in this pass
			// sitting at index i of the model's track set.
			railTracks.getByIndex(i).getMutator().getTrains().add(train);
		}

		// setTrackLineStrings gives the seven tracks their geometry using the spacing of 2000.
		setTrackLineStrings(numTracks, model, rowSpacing);

		// Now that we have our tracks, add railcars with their moves on tracks 3 and 6.
		Coordinate railCarLocation = new Coordinate(3562.239999999990690, 4000.0);
		Coordinate tzLocation = new Coordinate(3502.100000000006, 0);
		IRgcRailcar railcar = createRailcar(model, 6, 6, railcarIndex, new Coordinate(3562.239999999990690, 4000.0));
		IndexSet<IRgcMove> movelist = new IndexSet<IRgcMove>(0);
		IRgcMove move = createMove(model, RgcMoveType.LOADTOP, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move.getUnit().getMutator().setUnitInTransferZone();
		movelist.add(move);
		railcar.getMutator().setMoves(movelist);


		railCarLocation = new Coordinate(5095.000000000000000000, 3000.000000000000000000);
		tzLocation = new Coordinate(5330.9000000000233, 0);
		// The railcar point at x 5400 is the midpoint of its two twin moves at 5095 and 5705:
		// (5095 + 5705) / 2 = 5400.
		railcar = createRailcar(model, 3, 3, railcarIndex, new Coordinate(5400, 3000.0));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		// Twins are flagged on both moves and linked in both directions. In this pair only the
		// first move's unit is in the transfer zone, while in the pair at 9861.72 and 10471.72 it
		// is the second.
		move.getMutator().setMoveIsTwin();
		railCarLocation = new Coordinate(5705.000000000000000000, 3000.000000000000000000);
		IRgcMove move2 = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move2.getMutator().setMoveIsTwin();
		move.getUnit().getMutator().setUnitInTransferZone();
		movelist.add(move);
		movelist.add(move2);
		// Assign twin to the other.
		move.getMutator().setTwinMove(move2);
		move2.getMutator().setTwinMove(move);
		railcar.getMutator().setMoves(movelist);


		// Another single LOADTOP on track 6 whose unit is already in the transfer zone.
		railCarLocation = new Coordinate(16018.339999999997, 4000.000000000000000000);
		tzLocation = new Coordinate(15938, 0);
		railcar = createRailcar(model, 6, 6, railcarIndex, new Coordinate(16018.339999999997, 4000.000000000000000000));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADTOP, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move.getUnit().getMutator().setUnitInTransferZone();
		movelist.add(move);
		railcar.getMutator().setMoves(movelist);


		// A single LOADBOTTOM on track 3 whose unit is not marked in the transfer zone. The
		// railcar point at 7835 is separate from the move point at 7530.
		railCarLocation = new Coordinate(7530, 3000.000000000000000000);
		tzLocation = new Coordinate(7891.3000000000175, 0);
		railcar = createRailcar(model, 3, 3, railcarIndex, new Coordinate(7835, 3000.0));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		movelist.add(move);
		railcar.getMutator().setMoves(movelist);


		railCarLocation = new Coordinate(9861.7200000000011, 3000.000000000000000000);
		tzLocation = new Coordinate(10085.800000000017, 0);
		// The railcar point 10166.72 is again the midpoint of its twin move points: (9861.72 +
		// 10471.72) / 2 = 10166.72.
		railcar = createRailcar(model, 3, 3, railcarIndex, new Coordinate(10166.720000000000, 3000.000000000000000000));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move.getMutator().setMoveIsTwin();
		railCarLocation = new Coordinate(10471.720000000001, 3000.000000000000000000);
		move2 = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		move2.getMutator().setMoveIsTwin();
		move2.getUnit().getMutator().setUnitInTransferZone();
		movelist.add(move);
		movelist.add(move2);
		// Assign twin to the other.
		move.getMutator().setTwinMove(move2);
		move2.getMutator().setTwinMove(move);
		railcar.getMutator().setMoves(movelist);


		// Last railcar, on track 6, with a plain LOADBOTTOM whose transfer-zone x of 20327.1 lies
		// below its in-track x of 20913.32.
		railCarLocation = new Coordinate(20913.320000000007, 4000.000000000000000000);
		tzLocation = new Coordinate(20327.099999999977, 0);
		railcar = createRailcar(model, 6, 6, railcarIndex, new Coordinate(20913.320000000007, 4000.000000000000000000));
		movelist = new IndexSet<IRgcMove>(0);
		move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, railcarIndex, railCarLocation, tzLocation, 1L);
		movelist.add(move);
		railcar.getMutator().setMoves(movelist);


		Coordinate[] coordArray = new Coordinate[numRgcs];
		// 10 / 2 = 5, so the RGCs start at x 0 and 5 × 2000 = 10000.
		for (int i = 0; i < numRgcs; i++) {
			// Assign them to the end of tracks
			coordArray[i] = new Coordinate((numRows / numRgcs) * i * rowSpacing, 0.0);
		}

		final CoordinateSequence coordSeq = new CoordinateArraySequence(coordArray);


		createWorkers(numRgcs, configOverride, coordSeq, null, model);
		// Two CHE ranges that overlap between 12463 and 23801. Every move x, from about 3562 to
		// 20913, lies between the first range's bounds. Those from 12463 upward, 16018.34 and
		// 20913.32, also lie within the second.
		double[][] cheZones = new double[][]{
			{0.000000000000000000000, 23801.000000000000000000000,},
			{12463.00000000000000000, 30385.000000000000000000000,},
		};
		Map<IRgcWorker, List<Double>> cheRanges = setCheRangesForTest(model, cheZones);
		setCalculators(model, problemSnapshot, configOverride, cheRanges);
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Now run the scheduler and get a good completion event.
		final ISolveStatusEvent completionEventWrapper = runRgcScheduler(solveContext);
		final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) completionEventWrapper.getCompletionEvent();

		assertTrue("The scheduler should have successfully run", completionEventWrapper.isSuccess());

		runAssertions(completionEvent, false);

		// Check the start and end row boundaries on tracks 3 and 6 for both RGCs.
		RgcStatus rgcStatus0 = completionEvent.getRgcStatusList().get(0);
		RgcStatus rgcStatus1 = completionEvent.getRgcStatusList().get(1);


		// Boundary indices are read for tracks 3 and 6, the only tracks with railcars. RGC0 covers
		// rows 1 to 3 on track 3 and only row 0 on track 6, while RGC1 covers rows 4 to 5 on both.
		assertTrue("RGC0 should start at row 1 on track 3 and row 0 on track 6", rgcStatus0.getStartRowBoundaryIndices().get(3) == 1 && rgcStatus0.getStartRowBoundaryIndices().get(6) == 0);
		assertTrue("RGC1 should start at row 4 on track 3 and row 4 on track 6", rgcStatus1.getStartRowBoundaryIndices().get(3) == 4 && rgcStatus1.getStartRowBoundaryIndices().get(6) == 4);


		assertTrue("RGC0 should end at row 3 on track 3 and row 0 on track 6", rgcStatus0.getEndRowBoundaryIndices().get(3) == 3 && rgcStatus0.getEndRowBoundaryIndices().get(6) == 0);
		assertTrue("RGC1 should end at row 5 on track 3 and row 5 on track 6", rgcStatus1.getEndRowBoundaryIndices().get(3) == 5 && rgcStatus1.getEndRowBoundaryIndices().get(6) == 5);
	}


    // Two RGCs over seven tracks of 11 rows at spacing 2000, with eleven single-move railcars,
    // nine on track 6 and two on track 5. The CHE ranges are 0 to 16103 and 12453 to 29973.
    // Boundaries are checked for every track 0 to 6, even those with no railcars. RGC0 must cover
    // rows 0 to 5 and RGC1 rows 6 to 10 everywhere except track 5.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsExtendingCheRangeTestNullPointer() throws Exception {
        RgcProblemSnapshot snapshot = new RgcProblemSnapshot();
        IRgcModel model = snapshot.getModel();

        int nTracks = 7;
        int nRgcs = 2;
        int nRows = 11;
        double trackSpacing = 2000.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configurationProviderOverrides = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configurationProviderOverrides.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        solveContext.setConfigProviderOverride(configurationProviderOverrides);

        // Set up model data
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);

        // Set up rail tracks and trains
        IndexSet<IRgcRailTrack> railTracks = model.getRailTracks();
        IndexSet<IRgcTrain> trains = model.getTrains();

        // As in the previous test, this first train only consumes id 0 and is replaced inside the
        // loop. Each pass then takes one id for the track and one for its train.
        RgcTrain train = new RgcTrain((long) atomicInteger.getAndIncrement());

        for (int i = 0; i < nTracks; ++i) {
            // Set up railtracks
            RgcRailTrack railTrack = new RgcRailTrack(Long.valueOf(atomicInteger.getAndIncrement()));
            railTracks.add(railTrack);

            // Set up trains
            train = new RgcTrain((long) atomicInteger.getAndIncrement());
            train.getRailTracks().add(railTrack); // link the track to the train
            trains.add(train);

            // go add train to rail
            railTracks.getByIndex(i).getMutator().getTrains().add(train);
        }

        setTrackLineStrings(nTracks, model, trackSpacing);

        // Each block below creates one railcar with one move, with the railcar placed at the
        // move's in-track point. y 7000 is used with track index 6 and y 6000 with track index 5.
        Coordinate xyLoc = new Coordinate(2100, 7000);
        Coordinate yzLoc = new Coordinate(2051.01, 0);

        IRgcRailcar railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(2100, 7000));
        IndexSet<IRgcMove> moves = new IndexSet<>(0);

        IRgcMove move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(3650.38, 7000);
        yzLoc = new Coordinate(3511.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(3650.38, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(5200.76, 7000);
        yzLoc = new Coordinate(5336.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(5200.76, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);
        // Only the moves at x 5200.76 and 8301.52 have their units marked in the transfer zone.
        move.getUnit().getMutator().setUnitInTransferZone();

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        // Track 5 gets only two moves, at x 6200.76 and 11182.28. Its expected boundaries are
        // single rows: 3 for RGC0 and 7 for RGC1.
        xyLoc = new Coordinate(6200.76, 6000);
        yzLoc = new Coordinate(3146.01, 0);

        railcar = createRailcar(model, 5, 5, atomicInteger, new Coordinate(6200.76, 6000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(6751.14, 7000);
        yzLoc = new Coordinate(6796, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(6751.14, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        // Transfer-zone x 9351.01 lies about 1050 beyond the in-track x 8301.52. Some later moves
        // differ more, for example 12185.76 against 18476.01, and 14109.8 against 8621.01.
        xyLoc = new Coordinate(8301.52, 7000);
        yzLoc = new Coordinate(9351.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(8301.52, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);
        move.getUnit().getMutator().setUnitInTransferZone();

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(10219.79, 7000);
        yzLoc = new Coordinate(9716.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(10219.79, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(11182.28, 6000);
        yzLoc = new Coordinate(11176.01, 0);

        railcar = createRailcar(model, 5, 5, atomicInteger, new Coordinate(11182.28, 6000));
        moves = new IndexSet<>(0);

        // The only LOADBOTTOM in this test; every other move is LOADTOP.
        move = createMove(model, RgcMoveType.LOADBOTTOM, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(11870.76, 7000);
        yzLoc = new Coordinate(11906.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(11870.76, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(12185.76, 7000);
        yzLoc = new Coordinate(18476.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(12185.76, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        xyLoc = new Coordinate(14109.8, 7000);
        yzLoc = new Coordinate(8621.01, 0);

        railcar = createRailcar(model, 6, 6, atomicInteger, new Coordinate(14109.8, 7000));
        moves = new IndexSet<>(0);

        move = createMove(model, RgcMoveType.LOADTOP, railcar, atomicInteger, xyLoc, yzLoc, 1l);

        moves.add(move);

        railcar.getMutator().setMoves(moves);

        Coordinate[] startPoints = new Coordinate[nRgcs];
        for (int i = 0; i < nRgcs; i++) {
            // 11 / 2 = 5 with integer division, so the RGCs start at x 0 and 5 × 2000 = 10000.
            startPoints[i] = new Coordinate((nRows / nRgcs) * i * trackSpacing, 0);
        }

        CoordinateSequence startCoordinates = new CoordinateArraySequence(startPoints);
        createWorkers(nRgcs, configurationProviderOverrides, startCoordinates, null, model);

        // The two ranges overlap between 12453 and 16103.
        double[][] cheZones = {
                {0, 16103},
                {12453, 29973}
        };

        // setting range the RGC can dig
        Map<IRgcWorker, List<Double>> cheRanges = setCheRangesForTest(model, cheZones);

        // setting class being used to generate snapshot
        setCalculators(model, snapshot, configurationProviderOverrides, cheRanges);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", snapshot);

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());

        runAssertions(completionEvent, false);

        RgcStatus rgc1Status = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2Status = completionEvent.getRgcStatusList().get(1);


        // Start and end boundary indices are looked up by track index. On tracks 0 to 4 and 6,
        // RGC0 must span rows 0 to 5.
        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(0) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(0) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(1) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(1) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(2) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(2) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(3) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(3) == 5);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(4) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(4) == 5);

        // Track 5 is the exception: RGC0 gets only row 3 there, and RGC1 below gets only row 7.
        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(5) == 3
                && rgc1Status.getEndRowBoundaryIndices().get(5) == 3);

        assertTrue("Row Boundary Index Error", rgc1Status.getStartRowBoundaryIndices().get(6) == 0
                && rgc1Status.getEndRowBoundaryIndices().get(6) == 5);


        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(0) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(0) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(1) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(1) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(2) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(2) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(3) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(3) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(4) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(4) == 10);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(5) == 7
                && rgc2Status.getEndRowBoundaryIndices().get(5) == 7);

        assertTrue("Row Boundary Index Error", rgc2Status.getStartRowBoundaryIndices().get(6) == 6
                && rgc2Status.getEndRowBoundaryIndices().get(6) == 10);
    }

    // Ten RGCs but only five tracks of five rows at spacing 100, with minimum separation and
    // bounding box both 10. Only the second half of the RGC list is checked. Each of RGC5 to RGC9
    // must report −1 for both row start and row end.
    public void testRgcSchedulerStrategyWithLoadsAndDischargesMoreRGCsThanNeeded() throws Exception {
        RgcProblemSnapshot snapshot = new RgcProblemSnapshot();
        IRgcModel model = snapshot.getModel();

        int nTracks = 5;
        int nRgcs = 10;
        int nLoadsDischargesPerTrack = 5;
        double trackSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configurationProviderOverrides = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configurationProviderOverrides.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configurationProviderOverrides.setMinSeparationDistanceInCm(10.0);
        configurationProviderOverrides.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configurationProviderOverrides);

        initializeTestDataWithDualMoveType(model, nTracks, nRgcs, nLoadsDischargesPerTrack, configurationProviderOverrides, trackSpacing);

        setCalculators(model, snapshot, configurationProviderOverrides, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", snapshot);

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());

        runAssertions(completionEvent, false);
        
        RgcStatus rgc5 = completionEvent.getRgcStatusList().get(5);
        RgcStatus rgc6 = completionEvent.getRgcStatusList().get(6);
        RgcStatus rgc7 = completionEvent.getRgcStatusList().get(7);
        RgcStatus rgc8 = completionEvent.getRgcStatusList().get(8);
        RgcStatus rgc9 = completionEvent.getRgcStatusList().get(9);

        assertTrue("RGC5 should not be assigned any work", rgc5.getRowStart() == -1 && rgc5.getRowEnd() == -1);
        assertTrue("RGC6 should not be assigned any work", rgc6.getRowStart() == -1 && rgc6.getRowEnd() == -1);
        assertTrue("RGC7 should not be assigned any work", rgc7.getRowStart() == -1 && rgc7.getRowEnd() == -1);
        assertTrue("RGC8 should not be assigned any work", rgc8.getRowStart() == -1 && rgc8.getRowEnd() == -1);
        assertTrue("RGC9 should not be assigned any work", rgc9.getRowStart() == -1 && rgc9.getRowEnd() == -1);
    }


    // One track, two RGCs and ten rows at spacing 10, with a single transfer zone placed by the
    // last initializer argument, 45. The expected split is even: rows 0 to 4 and 5 to 9.
    // testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlySingleTzAtStart changes only that
    // argument, to 0, and expects RGC0 to take all ten rows.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlySingleTz() throws Exception {
        RgcProblemSnapshot snapshot = new RgcProblemSnapshot();
        IRgcModel model = snapshot.getModel();

        int nTracks = 1;
        int nRgcs = 2;
        int nLoadsDischargesPerTrack = 10;
        double trackSpacing = 10;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configurationProviderOverrides = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configurationProviderOverrides.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configurationProviderOverrides.setMinSeparationDistanceInCm(10.0);
        configurationProviderOverrides.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configurationProviderOverrides.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configurationProviderOverrides);

        // Rows lie at x 0 to 90, so 45 is midway between the first and the last row.
        double loadOffsetDist = 45;

        initializeTestDataWithAllMoveTypesWithRegularSpacingAndSingleTz(model, nTracks, nRgcs, nLoadsDischargesPerTrack, configurationProviderOverrides, trackSpacing, loadOffsetDist);

        setCalculators(model, snapshot, configurationProviderOverrides, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", snapshot);

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());

        runAssertions(completionEvent, false);
        
        RgcStatus rgc1Status = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2Status = completionEvent.getRgcStatusList().get(1);

        assertTrue("RGC0 should assigned rows 0 to 4", rgc1Status.getRowStart() == 0 && rgc1Status.getRowEnd() == 4);
        assertTrue("RGC1 should assigned rows 5 to 9", rgc2Status.getRowStart() == 5 && rgc2Status.getRowEnd() == 9);
    }
    
    // Same as the previous test with the offset 0, at the first row. The whole track goes to RGC0,
    // rows 0 to 9, and RGC1 reports −1 for both ends.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlySingleTzAtStart() throws Exception {
        RgcProblemSnapshot snapshot = new RgcProblemSnapshot();
        IRgcModel model = snapshot.getModel();

        int nTracks = 1;
        int nRgcs = 2;
        int nLoadsDischargesPerTrack = 10;
        double trackSpacing = 10;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configurationProviderOverrides = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configurationProviderOverrides.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configurationProviderOverrides.setMinSeparationDistanceInCm(10.0);
        configurationProviderOverrides.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configurationProviderOverrides.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configurationProviderOverrides);

        double loadOffsetDist = 0;

        initializeTestDataWithAllMoveTypesWithRegularSpacingAndSingleTz(model, nTracks, nRgcs, nLoadsDischargesPerTrack, configurationProviderOverrides, trackSpacing, loadOffsetDist);

        setCalculators(model, snapshot, configurationProviderOverrides, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", snapshot);

        ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) solveStatusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());

        runAssertions(completionEvent, false);
        
        RgcStatus rgc1Status = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2Status = completionEvent.getRgcStatusList().get(1);

        assertTrue("RGC0 should assigned rows 0 to 9", rgc1Status.getRowStart() == 0 && rgc1Status.getRowEnd() == 9);
        assertTrue("RGC1 should not be assigned any work", rgc2Status.getRowStart() == -1 && rgc2Status.getRowEnd() == -1);
    }

    // One track of ten rows at spacing 10 and two RGCs, with a single transfer zone at offset 0 as
    // in the AtStart test. Here the track line string is then replaced and CHE ranges are added.
    // The expected outcome reverses: RGC0 gets no rows and RGC1 gets rows 0 to 9.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlySingleTzAtEnd() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 1;
        int numRgcs = 2;
        int numRows = 10;
        double rowSpacing = 10.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(100);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, 0.50, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(10.0);
        solveContext.setConfigProviderOverride(configOverride);

        //Generate All Possible Move Types
        double tzDistanceAlongTrack = 0;
        initializeTestDataWithAllMoveTypesWithRegularSpacingAndSingleTz(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, tzDistanceAlongTrack);

        //Set The Line String For Each Track
        for (int trackIdx = 0 ; trackIdx < model.getRailTracks().size() ; trackIdx++)
        {
            // Replaces each track's line string with 21 points from x −5000 to 5000 in steps of
            // 500, at y = rowSpacing × track index. The array index i + 10 maps i = −10 to slot 0
            // and i = 10 to slot 20.
            Coordinate[] coordinates = new Coordinate[21];

            for (int i = -10; i <= 10 ; i++)
            {
                coordinates[i+10] = new Coordinate(500*i,rowSpacing*trackIdx);
            }

            LineString ls = _geometryFactory.createLineString(coordinates);
            // The new line string is set after the initializer has run and before setCalculators,
            // so the calculators are created against this geometry.
            model.getRailTracks().getByIndex(trackIdx).getMutator().setLineString(ls);
        }

        // Measured from the first vertex at x −5000, rows at x 0 to 90 lie 5000 to 5090 along the
        // track. RGC0's range ends at 5089, one short of row 9, while RGC1's range reaches 5090.
        double[][] cheZones =
                {
                        {0.0, 5089.0},
                        {1.0, 5090.0}
                };

        Map<IRgcWorker, List<Double>> cheRanges = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRanges);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);

        //No RGC will Be Assigned Moves With X Axis Less Than SegmentStartX
        assertTrue("RGC0 should assigned rows -1 to -1", rgc0.getRowStart() == -1 && rgc0.getRowEnd() == -1);
        assertTrue("RGC1 should not be assigned any work", rgc1.getRowStart() == 0 && rgc1.getRowEnd() == 9);
    }

    // Two RGCs on one track of ten rows at spacing 10, with railcars placed one by one and every
    // move type on each. Rows 0 to 4 use a transfer zone at x 40 and rows 5 to 9 one at x 50. The
    // expected split follows that grouping: 0 to 4 and 5 to 9.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlyTwoTz() throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 1;
        int numRgcs = 2;
        int numRows = 10;
        double rowSpacing = 10.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, 0.50, 0.33, 0.67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(0.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger idGenerator = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, idGenerator);

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0 ; i < numRows ; i++)
            {
                // With a single track, y is rowSpacing rather than rowSpacing × track index, so
                // every in-track point sits at y 10.
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing);
                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, idGenerator, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                        break;

                    Coordinate tzCoordinate;

                    // The transfer-zone point depends only on the row: x 40 for rows 0 to 4 and x
                    // 50 for rows 5 to 9, with y = (1 + 1) × 10 = 20.
                    if (i < 5)
                        tzCoordinate = new Coordinate(40.0, rowSpacing * (numTracks + 1));
                    else
                        tzCoordinate = new Coordinate(50.0,rowSpacing * (numTracks + 1));


                    IRgcMove theMove = createMove(model, moveType, theRailCar, idGenerator, inTrackCoord,tzCoordinate,1);
                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0 ; workerIdx < numRgcs ; workerIdx++)
        {
            // 10 / 2 = 5, so the RGCs start at x 0 and 50.
            coordinates[workerIdx] = new Coordinate(((numRows/numRgcs)*workerIdx)*rowSpacing,0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        String[] moveTypes = null;
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);

        assertTrue("RGC0 should assigned rows 0 to 4", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 4);
        assertTrue("RGC1 should assigned rows 5 to 9", rgc1.getRowStart() == 5 && rgc1.getRowEnd() == 9);
    }

    // Three RGCs over ten tracks of 100 rows at spacing 1, with three transfer zones by row band:
    // x 20 for rows 0 to 19, x 30 for rows 20 to 59 and x 80 for rows 60 to 99. The expected split
    // of 0 to 43, 44 to 61 and 62 to 99 does not coincide with those bands.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsOnlyThreeTz() throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 3;
        int numRows = 100;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, 0.50, 0.33, 0.67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(0.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger idGenerator = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, idGenerator);

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0 ; i < numRows ; i++)
            {
                // With spacing 1, in-track x equals the row and y equals the track index.
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, idGenerator, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                        break;

                    Coordinate tzCoordinate;

                    // The bands are chosen by i < 20 and i < 60, so row 20 belongs to the x 30
                    // zone and row 60 to the x 80 zone.
                    if (i < 20)
                        tzCoordinate = new Coordinate(20.0, rowSpacing * (numTracks + 1));
                    else if (i < 60)
                        tzCoordinate = new Coordinate(30.0,rowSpacing * (numTracks + 1));
                    else
                        tzCoordinate = new Coordinate(80.0,rowSpacing * (numTracks + 1));

                    IRgcMove theMove = createMove(model, moveType, theRailCar, idGenerator, inTrackCoord,tzCoordinate,1);
                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0 ; workerIdx < numRgcs ; workerIdx++)
        {
            // 100 / 3 = 33, so the RGCs start at x 0, 33 and 66.
            coordinates[workerIdx] = new Coordinate(((numRows/numRgcs)*workerIdx)*rowSpacing,0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        String[] moveTypes = null;
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

        assertTrue("RGC0 should assigned rows 0 to 43", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 43);
        assertTrue("RGC1 should assigned rows 44 to 61", rgc1.getRowStart() == 44 && rgc1.getRowEnd() == 61);
        assertTrue("RGC2 should assigned rows 62 to 99", rgc2.getRowStart() == 62 && rgc2.getRowEnd() == 99);
    }

    // Same layout as the three-zone test, except that rows 0 to 29 share one transfer zone at x 29
    // while each row from 30 onward has its own transfer-zone point at its own x. The expected
    // split is 0 to 9, 10 to 38 and 39 to 99.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsReasonableCollisions() throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 3;
        int numRows = 100;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, 0.50, 0.33, 0.67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(0.0);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger idGenerator = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, idGenerator);

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0 ; i < numRows ; i++)
            {
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, idGenerator, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                        break;

                    Coordinate tzCoordinate;

                    // Rows 0 to 29 all point to x 29, the in-track x of row 29. From row 30
                    // onward, the transfer-zone x equals the row's in-track x.
                    if (i < 30)
                        tzCoordinate = new Coordinate(29.0, rowSpacing * (numTracks + 1));
                    else
                        tzCoordinate = new Coordinate(rowSpacing * i,rowSpacing * (numTracks + 1));


                    IRgcMove theMove = createMove(model, moveType, theRailCar, idGenerator, inTrackCoord,tzCoordinate,1);
                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0 ; workerIdx < numRgcs ; workerIdx++)
        {
            coordinates[workerIdx] = new Coordinate(((numRows/numRgcs)*workerIdx)*rowSpacing,0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        String[] moveTypes = null;
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

        assertTrue("RGC0 should assigned rows 0 to 9", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 9);
        assertTrue("RGC1 should assigned rows 10 to 38", rgc1.getRowStart() == 10 && rgc1.getRowEnd() == 38);
        assertTrue("RGC2 should assigned rows 61 to 99", rgc2.getRowStart() == 39 && rgc2.getRowEnd() == 99);
    }

    // Three RGCs over ten tracks of 100 rows at spacing 1, with ten rows per platform from the
    // multiple-moves-per-platform initializer. The CHE ranges run from 5 up to 93, 94 and 95. The
    // expected boundaries on track 0 all begin at multiples of ten, the platform size passed to
    // the initializer: 0 to 39, 40 to 69 and 70 to 99.
    public void testRgcSchedulerStrategyPotentiallyOverlappingPlatform() throws Exception {

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 3;
        int numRows = 100;
        int movesPerPlatform = 10;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        //Scheduler Configuration (Override Default Values)
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(.50, .50, 0.33, 0.67, 0.5, 0.5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setBoundingBoxWidthInCm(1.0);
        solveContext.setConfigProviderOverride(configOverride);

        initializeTestDataWithAllMoveTypesWithRegularSpacingMultipleMovesPerPlatform(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, movesPerPlatform);

        //Expected Worker Plan:
        //RGC 1 Start Row Is 0 And End Row Is 39
        //RGC 2 Start Row Is 40 And End Row Is 69
        //RGC 3 Start Row Is 70 And End Row Is 99
        double[][] cheZones =
                {
                        {5.0, 93.0},
                        {5.0, 94.0},
                        {5.0, 95.0}
                };

        // The ranges differ only in their upper bounds, 93, 94 and 95. Every lower bound is 5,
        // above rows 0 to 4, yet RGC0's expected range still starts at row 0.
        Map<IRgcWorker, List<Double>> cheRanges = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRanges);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //True Indicates a Robust But Slower Assertion For Input Validation for Debugging Purposes
        runAssertions(completionEvent, false);

        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

        // Checks the boundary indices for track 0 rather than getRowStart and getRowEnd.
        assertTrue("RGC0 should assigned have rows rounded to 0 to 39", rgc0.getStartRowBoundaryIndices().get(0) == 0 && rgc0.getEndRowBoundaryIndices().get(0) == 39);
        assertTrue("RGC1 should assigned have rows rounded to 40 to 69", rgc1.getStartRowBoundaryIndices().get(0) == 40 && rgc1.getEndRowBoundaryIndices().get(0) == 69);
        assertTrue("RGC2 should assigned have rows rounded to 70 to 99", rgc2.getStartRowBoundaryIndices().get(0) == 70 && rgc2.getEndRowBoundaryIndices().get(0) == 99);
    }

    /**
     * Run a single worker over ten tracks with a narrow CHE zone and check the number of moves it performs.
     */
    public void testRgcSchedulerStrategyRepeatedExtensionOfCheZone() throws Exception {
        // One RGC covers ten tracks, and each track's rows are shifted 5 further along x than the
        // previous track's: x = row + 5 × track, so track 9 spans x 45 to 144. The test expects
        // exactly 160 moves assigned to the worker in the results model.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 1;
        int numRows = 100;
        int movesPerPlatform = 10;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, .5, .5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(1.0); //the bounding box containing the TP is a very small square
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();

        //initialise the test data
        IRgcRailcar theRailCar = null;
        // The platform counter is not reset between tracks. 100 rows per track is a multiple of
        // 10, so each track closes its last platform exactly at its last row and no platform spans
        // two tracks.
        int moveCountPerPlatform = 0; //the counter for moves per platform
        IndexSet<IRgcMove> movesForRailcar = null;
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            //create moves on that track
            for (int i = 0; i < numRows; i++) {
                // The in-track point and the transfer-zone point carry the same shifted x and
                // differ only in y.
                Coordinate inTrackCoord = new Coordinate((rowSpacing * i) + (5 * railTrackIdx), rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate((rowSpacing * i) + (5 * railTrackIdx), rowSpacing * (numTracks + 1));

                if (moveCountPerPlatform == 0) {
                    theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                    movesForRailcar = new IndexSet<IRgcMove>(0);
                }

                //add an example of each destination type to the test
                for (RgcMoveType moveType : RgcMoveType.values()) {
                    if (moveType == RgcMoveType.NONE) {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord,
                            inTzCoord, 1);
                    movesForRailcar.add(theMove);
                }

                moveCountPerPlatform++;

                // The move set is attached only after ten rows, so each railcar holds the moves of
                // ten consecutive rows, with one move per type declared before NONE in every row.
                if (moveCountPerPlatform == movesPerPlatform) {
                    IRgcRailcar.IMutator railCarMutator = theRailCar.getMutator();
                    railCarMutator.setMoves(movesForRailcar);
                    moveCountPerPlatform = 0;

                }
            }
        }

        //init workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // (100 / 1) × 0 × 1 = 0, so the single RGC starts at x 0.
            coordinates[workerIdx] = new Coordinate((numRows / numRgcs) * workerIdx * rowSpacing, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        //setup the che range 
        double[][] cheZones = {
                {0, 10},
                {5, 93},
                {5, 94}};

        // Three ranges, 0 to 10, 5 to 93 and 5 to 94, are supplied while the model has a single
        // worker.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        //Test that the worker performed 160 moves
        IndexSet<IRgcWorker> listOfWorkers = completionEvent.getResultsModel().getWorkers();
        // Counts the moves on worker 0 of the results model, not the input model, and requires
        // exactly 160.
        assertTrue("Worker should have performed exactly 160 moves", listOfWorkers.getByIndex(0).getAssignedMoves().size() == 160);
    }

    /**
     * Check the unassigned platforms and moves and the row ranges of each RGC when some moves lie outside
     * every CHE zone.
     */
    public void testRgcSchedulerStrategyInaccessibleMovesOnPlatforms() throws Exception {
        // Three RGCs over ten tracks of 100 rows at spacing 1, ten rows per platform, bounding box
        // 0. The CHE ranges are −11 to 9, 21 to 1000 and 31 to 1000. Rows 10 to 20 lie between the
        // first upper bound, 9, and the next lower bound, 21. The test expects 10 platforms and
        // 400 moves to be reported unassigned.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 10;
        int numRgcs = 3;
        int numRows = 100;
        int movesPerPlatform = 10;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, .5, .5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(0); //only the train position counts
        solveContext.setConfigProviderOverride(configOverride);

        initializeTestDataWithAllMoveTypesWithRegularSpacingMultipleMovesPerPlatform(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, movesPerPlatform);

        //setup the che range 
        double[][] cheZones = {
                {-11, 9},
                {21, 1000.0},
                {31, 1000.0}};

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Used instead of runAssertions. The helper runs the result assertions itself and then
        // requires exact counts of platform and move messages.
        platformsOrMovesNotAssignedAssertion(completionEvent, 10, 400);
        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

        // RGC0 must end at row 9 and RGC1 must start at row 20, one below its own lower bound of
        // 21. Rows 10 to 19 fall in neither expected range.
        assertTrue("RGC0 should assigned rows 0 to 9", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 9);
        assertTrue("RGC1 should assigned rows 20 to 59", rgc1.getRowStart() == 20 && rgc1.getRowEnd() == 59);
        assertTrue("RGC2 should assigned rows 60 to 99", rgc2.getRowStart() == 60 && rgc2.getRowEnd() == 99);

    }

    /**
     * Test minimum separation distance using last known position. Note the RGCs are still able to move so they may shift
     * whilst still being on correct path.
     */
    public void testRgcSchedulerStrategyRgcLastKnownPositionWithinMinSeparationDistance() throws Exception {
        //NOTE THIS TEST CAN RESULT IN THE RGCs SHIFTING TO ACCESS MOVES
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        // Four RGCs on one track of 100 rows at spacing 1, with last known waypoints set one unit
        // apart, inside the minimum separation distance of 10. Beyond a successful run, the status
        // must report a minimum separation of 10, and the input model's waypoints must still be at
        // x 0 to 3.
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        int numRgcs = 4;
        int numRows = 100;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(0);
        solveContext.setConfigProviderOverride(configOverride);

        String rgcTypeDsc = "RDSC";
        // A single move type over one track; the workers are then given new last known waypoints.
        initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configOverride, rgcTypeDsc, rowSpacing);

        int workerIndex = 0;
        //assign last known positions one row apart, within the minimum separation distance
        for (IRgcWorker worker : model.getWorkers()) {
            // workerIndex++ runs inside the coordinate expression, so worker k gets x k: 0, 1, 2
            // and 3. The waypoint name is read before the increment and matches that x.
            RgcRailcarWaypoint waypoint = new RgcRailcarWaypoint(Integer.toString(workerIndex));
            waypoint.setCentroid(_geometryFactory.createPoint(new Coordinate(workerIndex++, 0.0)));
            worker.getMutator().setLastKnownWaypoint(waypoint);
        }

        //setup the che range 
        double[][] cheZones = {
                {0, 100},
                {0, 101},
                {0, 102},
                {0, 103}};

        // Every range starts at 0 and ends between 100 and 103, so each covers all row positions 0
        // to 99.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
        // Double.compare returning 0 requires the reported minimum separation to be exactly 10.0,
        // the value set on the configuration.
        assertTrue("Minimum separation distance is 10", Double.compare(completionEvent.getRgcStatusList().get(0).getMinSeparationDistance(), 10.0) == 0);
        // These read the model that was passed in, checking after the solve that the waypoint
        // positions set on it are still 0, 1, 2 and 3.
        assertTrue("Last known waypoint of worker 0 is at 0", model.getWorkers().getByIndex(0).getLastKnownWaypoint().getCentroid().getCoordinate().x == 0);
        assertTrue("Last known waypoint of worker 1 is at 1", model.getWorkers().getByIndex(1).getLastKnownWaypoint().getCentroid().getCoordinate().x == 1);
        assertTrue("Last known waypoint of worker 2 is at 2", model.getWorkers().getByIndex(2).getLastKnownWaypoint().getCentroid().getCoordinate().x == 2);
        assertTrue("Last known waypoint of worker 3 is at 3", model.getWorkers().getByIndex(3).getLastKnownWaypoint().getCentroid().getCoordinate().x == 3);

    }

    /**
     * Spread the last known positions of four RGCs ten apart and give one of them a last time, so that it
     * anchors the placement of the other RGCs.
     */
    public void testRgcSchedulerStrategyRgcLastKnownPositionAnchoredByRgc2() throws Exception {
        //NOTE THIS TEST CAN RESULT IN THE RGCs SHIFTING TO ACCESS MOVES
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        // Four RGCs on one track, with last known waypoints 10 apart in decreasing order (40, 30,
        // 20, 10) and a last time on one of them. The expected start positions run the other way:
        // each worker's first line must start more than 10 below the next worker's.
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 1;
        int numRgcs = 4;
        int numRows = 100;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(0);
        solveContext.setConfigProviderOverride(configOverride);

        String rgcTypeDsc = "RDSC";
        initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configOverride, rgcTypeDsc, rowSpacing);

        int workerIndex = 0;
        //assign last known positions 40, 30, 20 and 10
        for (IRgcWorker worker : model.getWorkers()) {
            RgcRailcarWaypoint waypoint = new RgcRailcarWaypoint(Integer.toString(workerIndex));
            // Trace: the first pass uses index 0 for x 40 and leaves workerIndex at 1. The second
            // pass uses 1 for x 30 and leaves 2, so the check below is true on the second pass and
            // the worker at x 30 gets the current time.
            waypoint.setCentroid(_geometryFactory.createPoint(new Coordinate(40 - (10 * workerIndex++), 0.0)));
            worker.getMutator().setLastKnownWaypoint(waypoint);
            if (workerIndex == 2) {
                //set the time for the second worker to ensure that the system sees it first
                worker.getMutator().setLastTime(new Date());
            }

        }

        //setup the che range 
        double[][] cheZones = {
                {0, 100},
                {20, 101},
                {40, 102},
                {80, 103}};

        // Lower bounds 0, 20, 40 and 80 rise with the worker index, the opposite of the waypoint
        // order. The upper bounds of 100 to 103 all reach past the last row.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
        assertTrue("Minimum separation distance is 10", Double.compare(completionEvent.getRgcStatusList().get(0).getMinSeparationDistance(), 10.0) == 0);
        assertTrue("Initial last known waypoint of worker 0 is at 40", model.getWorkers().getByIndex(0).getLastKnownWaypoint().getCentroid().getCoordinate().x == 40);
        assertTrue("Initial last known waypoint of worker 1 is at 30", model.getWorkers().getByIndex(1).getLastKnownWaypoint().getCentroid().getCoordinate().x == 30);
        assertTrue("Initial last known waypoint of worker 2 is at 20", model.getWorkers().getByIndex(2).getLastKnownWaypoint().getCentroid().getCoordinate().x == 20);
        assertTrue("Initial last known waypoint of worker 3 is at 10", model.getWorkers().getByIndex(3).getLastKnownWaypoint().getCentroid().getCoordinate().x == 10);
        // Each comparison requires a gap greater than 10, the minimum separation, between the
        // starting y of consecutive workers.
        assertTrue("Worker zero should start prior to worker 1", completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y < completionEvent.getRgcStatusList().get(1).getLineList().get(0).getCoordinate(0).y - 10);
        assertTrue("Worker 1 should start prior to worker 2", completionEvent.getRgcStatusList().get(1).getLineList().get(0).getCoordinate(0).y < completionEvent.getRgcStatusList().get(2).getLineList().get(0).getCoordinate(0).y - 10);
        assertTrue("Worker 2 should start prior to worker 3", completionEvent.getRgcStatusList().get(2).getLineList().get(0).getCoordinate(0).y < completionEvent.getRgcStatusList().get(3).getLineList().get(0).getCoordinate(0).y - 10);

    }

    /**
     * Check that when the optimiser assigns two RGCs on two trains, that they can process the trains
     * separately
     */
    public void testRgcSchedulerStrategyOneTrainPerRgc() throws Exception {
        // Two RGCs on two tracks, one railcar each, with DISCHARGEBOTTOM moves at x 0, 100, 200
        // and 350 on track 0 and at 50, 300 and 400 on track 1. The CHE ranges are −11 to 200 and
        // 250 to 1000. Each RGC must take every move of one train, 4 and 3, although x 350 lies
        // above the first range and x 50 below the second.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 2;
        int numRgcs = 2;
        int numRows = 1;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, .5, .5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10.0);
        configOverride.setBoundingBoxWidthInCm(10);
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();

        //initialise the test data
        IndexSet<IRgcMove> movesForRailcar = null;
        setUpModel(model);
        // Tracks are set up with spacing 1.0; numRows is used only for the start positions.
        assignTrainsToTracks(numTracks, model, 1.0, atomicInteger);

        // START TRAIN 0
        movesForRailcar = new IndexSet<IRgcMove>(0);
        // The railcar point (200, 0) is separate from its move points, and all four moves below
        // share this railcar.
        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(200, 0));
        RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
        // The transfer-zone y is numTracks + 1 = 3 for every move in this test.
        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(0, 0),
                new Coordinate(0, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(100, 0),
                new Coordinate(100, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(200, 0),
                new Coordinate(200, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(350, 0),
                new Coordinate(350, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        IRgcRailcar.IMutator railCarMutator = theRailCar.getMutator();
        railCarMutator.setMoves(movesForRailcar);
        // END TRAIN 0
        // START TRAIN 1 - EXPECT 3 ASSIGNMENT TO RGC1
        movesForRailcar = new IndexSet<IRgcMove>(0);
        // Track 1's railcar point is (250, 0), while its moves sit at y 1.
        theRailCar = createRailcar(model, 1, 1, atomicInteger, new Coordinate(250, 0));
        moveType = RgcMoveType.DISCHARGEBOTTOM;
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(50, 1),
                new Coordinate(50, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(300, 1),
                new Coordinate(300, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(400, 1),
                new Coordinate(400, numTracks + 1), 1);
        movesForRailcar.add(theMove);
        railCarMutator = theRailCar.getMutator();
        railCarMutator.setMoves(movesForRailcar);

        // END TRAIN 1
        
        //init workers 
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // numRows / numRgcs is 1 / 2 = 0 in integer arithmetic, so both RGCs start at x 0.
            coordinates[workerIdx] = new Coordinate((numRows / numRgcs) * workerIdx, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        //setup the che range 
        double[][] cheZones = {
                {-11, 200},
                {250, 1000.0}};

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
        // The counts are read from the worker held by each status, not from the results model's
        // worker list.
        assertTrue("Second rgc should have been assigned 3 moves", completionEvent.getRgcStatusList().get(1).getWorker().getAssignedMoves().size() == 3);
        assertTrue("First rgc should should have been assigned 4 moves", completionEvent.getRgcStatusList().get(0).getWorker().getAssignedMoves().size() == 4);
    }

	// Logger used by platformsOrMovesNotAssignedAssertion, which writes every collected assertion
	// message at WARN.
	private static final Logger LOGGER = Logger.getLogger(RgcSchedulerNoDbSaTestSuite.class);

	// Ten tracks where only tracks 5 to 9 get a train and only tracks 0 to 4 get railcars and
	// moves, so no track has both. Three RGCs, 30 rows and one row per platform. The test needs
	// only a successful solve that passes runAssertions.
	public void testRgcSchedulerStrategySomeRailsHaveNoTrains() throws Exception
	{
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 3;
		int numRows = 30;
		int movesPerPlatform = 1;
		double rowSpacing = 1.00;

		// Instantiate scheduler solve context
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Create test configuration
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
			RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

		configOverride.setKinematicConstants(
			new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 0.5, 0.5, 1.0, null));

		configOverride.setMinSeparationDistanceInCm( 10.0);
		configOverride.setBoundingBoxWidthInCm( 1.0 );
		solveContext.setConfigProviderOverride(configOverride);


		AtomicInteger atomicInteger = new AtomicInteger();

		setUpModel(model);

		// Create the rail tracks; only tracks from index 5 on get a train
		for (int i = 0; i < numTracks; i++)
		{
			// Tracks 0 to 4 take one id each, and tracks from 5 on take two, track then train.
			// Trace: tracks 0 to 4 get ids 0 to 4, track 5 gets 5 and its train 6, and track 6
			// gets 7 and its train 8.
			RgcRailTrack railTrack = new RgcRailTrack((long) atomicInteger.getAndIncrement());
			model.getRailTracks().add(railTrack);
			if (i >= 5) {
				RgcTrain train = new RgcTrain((long)atomicInteger.getAndIncrement());
				train.getRailTracks().add(railTrack);
				model.getTrains().add(train);
				// The train is added to the track found by loop index i, which assumes the track
				// added in this pass sits at index i.
				model.getRailTracks().getByIndex(i).getMutator().getTrains().add(train);
			}
		}

		setTrackLineStrings(numTracks, model, rowSpacing);
		
		int moveCountPerPlatform = 0;
		IndexSet<IRgcMove> movesForRailcar = null;
		IRgcRailcar theRailCar = null;
		for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
		{
			// Skips tracks 5 to 9, which are the only tracks with trains.
			if (railTrackIdx > 4) {
				continue;
			}

			// Create railcars and their moves along the rail track
			for (int i = 0; i < numRows; i++) {
				Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
				Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

				if (moveCountPerPlatform == 0) {
					theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
					movesForRailcar = new IndexSet<IRgcMove>(0);
				}

				for (final RgcMoveType moveType : RgcMoveType.values()) {
					if (moveType == RgcMoveType.NONE) {
						break;
					}

					IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
					movesForRailcar.add(theMove);
				}
				moveCountPerPlatform++;

				if (moveCountPerPlatform == movesPerPlatform) {
					theRailCar.getMutator().setMoves(movesForRailcar);
					moveCountPerPlatform = 0;
				}
			}
		}

		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			// workerIdx × (30 / 3) × 1 gives starts at x 0, 10 and 20.
			coordinates[workerIdx] = new Coordinate(workerIdx *
				(numRows / numRgcs) * rowSpacing, 0.0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions, null, model);

		// The ranges end at 30, 31 and 32 and all start at 0, covering every row position 0 to 29.
		double[][] cheZones = {
			{0, 30},
			{0, 31},
			{0, 32}
		};
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Invoke the scheduler
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
	}
	
	// Every track has a train, but only tracks 0 to 5 get moves, so tracks 6 to 9 carry trains
	// without railcars. Ten rows per platform over 30 rows gives three railcars per populated
	// track. Only success and runAssertions are required.
	public void testRgcSchedulerStrategyAllRailsHaveTrainsButSomeTrainsHaveNoMoves() throws Exception
	{
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 10;
		int numRgcs = 3;
		int numRows = 30;
		int movesPerPlatform = 10;
		double rowSpacing = 1.00;

		// Instantiate scheduler solve context
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Create test configuration
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
			RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

		configOverride.setKinematicConstants(
			new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 0.5, 0.5, 1.0, null));

		configOverride.setMinSeparationDistanceInCm( 10.0);
		configOverride.setBoundingBoxWidthInCm( 1.0 );
		solveContext.setConfigProviderOverride(configOverride);


		AtomicInteger atomicInteger = new AtomicInteger();

		setUpModel(model);

		// Create the rail tracks, each with a train
		assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
		
		int moveCountPerPlatform = 0;
		IndexSet<IRgcMove> movesForRailcar = null;
		IRgcRailcar theRailCar = null;
		for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
		{
			// Skips tracks 6 to 9 (index greater than 5).
			if (railTrackIdx > 5) {
				continue;
			}

			// Create railcars and their moves along the rail track
			for (int i = 0; i < numRows; i++) {
				Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
				Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

				if (moveCountPerPlatform == 0) {
					theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
					movesForRailcar = new IndexSet<IRgcMove>(0);
				}

				for (final RgcMoveType moveType : RgcMoveType.values()) {
					if (moveType == RgcMoveType.NONE) {
						break;
					}

					IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
					movesForRailcar.add(theMove);
				}
				moveCountPerPlatform++;

				// 30 rows per track is a multiple of 10, so the platform counter is back at 0 at
				// the end of every track and no railcar straddles two tracks.
				if (moveCountPerPlatform == movesPerPlatform) {
					theRailCar.getMutator().setMoves(movesForRailcar);
					moveCountPerPlatform = 0;
				}
			}
		}

		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			coordinates[workerIdx] = new Coordinate(workerIdx *
				(numRows / numRgcs) * rowSpacing, 0.0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions, null, model);

		double[][] cheZones = {
			{0, 30},
			{0, 31},
			{0, 32}
		};
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Invoke the scheduler
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
	}


	// Runs the protected and optional result assertions on the results model, using the original
	// snapshot's calculators, then counts the collected messages by prefix. Messages starting "No
	// moves on platform" count as unassigned platforms and those starting "Move is unassigned" as
	// unassigned moves. Others are only logged. Both counts must equal the expected values
	// exactly, so too few or too many fails.
	private void platformsOrMovesNotAssignedAssertion(
		RgcSchedulerSolveCompletionEvent inCompletionEvent,
		int inNumUnassignedPlatforms,
		int inNumUnassignedMoves
	)
	{
		RgcResultsAssertions rgcResultsAssertions = new RgcResultsAssertions(
			inCompletionEvent.getResultsModel(),
			inCompletionEvent.getOriginalSnapshot().getCalculators());

		// doAssertProtected runs before doOptionalAsserts, and the messages are read afterwards
		// through getAssertions.
		rgcResultsAssertions.doAssertProtected();
		rgcResultsAssertions.doOptionalAsserts();

		Collection<Throwable> assertions = rgcResultsAssertions.getAssertions();

		int platformAssertionCount = 0;
		int moveAssertionCount = 0;
		for (Throwable t : assertions) {
			LOGGER.warn(t.getMessage());
			if (t.getMessage().startsWith("No moves on platform")) {
				platformAssertionCount++;
			}
			if (t.getMessage().startsWith("Move is unassigned")) {
				moveAssertionCount++;
			}

		}

		assertTrue("Expect to have " + inNumUnassignedPlatforms + " platform moves not assigned.", platformAssertionCount == inNumUnassignedPlatforms);
		assertTrue("Expect to have " + inNumUnassignedMoves + " moves not assigned", moveAssertionCount == inNumUnassignedMoves);

	}

	// Two tracks, three RGCs and one row. Only track 0 gets a railcar, with a single
	// DISCHARGEBOTTOM move and two platform geometries given by hand. The test checks that a solve
	// with one move succeeds and passes runAssertions.
	public void testRgcSchedulerStrategyOnlyOneMove() throws Exception
	{
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 2;
		int numRgcs = 3;
		int numRows = 1;
		double rowSpacing = 1.00;

		// Instantiate scheduler solve context
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Create test configuration
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
			RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

		configOverride.setKinematicConstants(
			new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 0.5, 0.5, 1.0, null));

		configOverride.setMinSeparationDistanceInCm( 10.0);
		configOverride.setBoundingBoxWidthInCm( 0.0 );
		solveContext.setConfigProviderOverride(configOverride);


		AtomicInteger atomicInteger = new AtomicInteger();

		setUpModel(model);

		// Create the rail tracks, each with a train
		assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
		
		for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
		{
			// Only track 0 is populated; track 1 keeps its train with no railcar.
			if (railTrackIdx > 0) {
				continue;
			}

			// Create the railcar
			IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, new Coordinate(0, 0));
			
			// Create the platform geometries
			Coordinate coord = new Coordinate(10, 0);
			// Platform 2 is a closed 2 × 2 square centred on (10, 0). The first and last
			// coordinates are equal, as a JTS LinearRing requires.
			Point point = _geometryFactory.createPoint( coord);	  
			Coordinate[] coordinates = new Coordinate[5];
			coordinates[0] = new Coordinate( 9, 1);
			coordinates[1] = new Coordinate( 11, 1);
			coordinates[2] = new Coordinate( 11, -1);
			coordinates[3] = new Coordinate( 9, -1);
			coordinates[4] = new Coordinate( 9, 1);
			LinearRing lr = _geometryFactory.createLinearRing(coordinates);
			// Checks the ring's centroid against the stored centre point to within 1E-6 before the
			// ring is used.
			assertTrue("Polygon centroid to equal coordinate " + coord, lr.getCentroid().getCoordinate().distance(coord) < 1E-6);

			// The centre point and the ring are stored under the same key, 2L. The geometry map is
			// written through a raw Map cast, which bypasses its declared generic types.
			theRailCar.getPlatformCentroidMap().put(2L,  point);
			((Map) theRailCar.getPlatformToTpGeometryMap()).put(2L,  lr);			
			
			// Platform 3 is the same square shifted to centre (20, 0), stored under key 3L.
			coord = new Coordinate(20, 0);
			point = _geometryFactory.createPoint( coord);	  
			coordinates = new Coordinate[5];
			coordinates[0] = new Coordinate( 19, 1);
			coordinates[1] = new Coordinate( 21, 1);
			coordinates[2] = new Coordinate( 21, -1);
			coordinates[3] = new Coordinate( 19, -1);
			coordinates[4] = new Coordinate( 19, 1);
			lr = _geometryFactory.createLinearRing(coordinates);
			assertTrue("Polygon centroid to equal coordinate " + coord, lr.getCentroid().getCoordinate().distance(coord) < 1E-6);

			theRailCar.getPlatformCentroidMap().put(3L,  point);
			((Map) theRailCar.getPlatformToTpGeometryMap()).put(3L, lr);			
			
			IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);
			RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
			// The move sits at x 10, the centre of platform 2, and its last argument 2L equals
			// that platform's key. The transfer-zone point is (12, 1 × 3) = (12, 3).
			IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(10, rowSpacing * railTrackIdx), new Coordinate(12, rowSpacing * (numTracks + 1)), 2L);
			movesForRailcar.add(theMove);
			theRailCar.getMutator().setMoves(movesForRailcar);
		}

		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			// 1 / 3 = 0, so all three RGCs start at x 0.
			coordinates[workerIdx] = new Coordinate(workerIdx *
				(numRows / numRgcs) * rowSpacing, 0.0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions, null, model);

		double[][] cheZones = {
			{0, 30},
			{0, 31},
			{0, 32}
		};
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Invoke the scheduler
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
	}


	// Three tracks of two rows, two RGCs and one row per platform: track 1 carries LOADBOTTOM
	// moves and tracks 0 and 2 carry DISCHARGEBOTTOM moves. After the solve, each load's first EMT
	// in the rail alignment move matrix must be earlier than that of the discharges at the same
	// row index.
	public void testRgcSchedulerStrategyPreferLoadsToDischarges() throws Exception
	{
		RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		IRgcModel model = problemSnapshot.getModel();
		int numTracks = 3;
		int numRgcs = 2;
		int numRows = 2;
		int movesPerPlatform = 1;
		double rowSpacing = 1.00;

		// Instantiate scheduler solve context
		RgcSchedulerSolveContext solveContext = createSolveContext(model);

		// Create test configuration
		RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(
			RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

		configOverride.setKinematicConstants(
			new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 0.5, 0.5, 1.0, null));

		// Minimum separation 1 and bounding box 0.
		configOverride.setMinSeparationDistanceInCm( 1.0);
		configOverride.setBoundingBoxWidthInCm( 0.0 );
		solveContext.setConfigProviderOverride(configOverride);


		AtomicInteger atomicInteger = new AtomicInteger();

		setUpModel(model);

		// Create the rail tracks, each with a train
		assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
		
		int moveCountPerPlatform = 0;
		IndexSet<IRgcMove> movesForRailcar = null;
		IRgcRailcar theRailCar = null;
		List<IRgcMove> firstMoves = new ArrayList<>();
		for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
		{
			// Create railcars and their moves along the rail track; track 1 gets loads, the others discharges
			for (int i = 0; i < numRows; i++) {
				Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);

				if (moveCountPerPlatform == 0) {
					theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
					movesForRailcar = new IndexSet<IRgcMove>(0);
				}

				// The move type is chosen per track, so loads appear on track 1 only.
				final RgcMoveType moveType = (railTrackIdx == 1) ? RgcMoveType.LOADBOTTOM : RgcMoveType.DISCHARGEBOTTOM;

				IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger,
					new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx),
					new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1)), 1L);
				movesForRailcar.add(theMove);

				// Only the loads are collected, so the loop at the end checks two moves, one per
				// row.
				if (moveType == RgcMoveType.LOADBOTTOM) {
					firstMoves.add(theMove);
				}

				moveCountPerPlatform++;

				if (moveCountPerPlatform == movesPerPlatform) {
					theRailCar.getMutator().setMoves(movesForRailcar);
					moveCountPerPlatform = 0;
				}
			}
		}

		Coordinate[] coordinates = new Coordinate[numRgcs];
		for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
			// 2 / 2 = 1, so the RGCs start at x 0 and 1.
			coordinates[workerIdx] = new Coordinate(workerIdx *
				(numRows / numRgcs) * rowSpacing, 0.0);
		}
		CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
		createWorkers(numRgcs, configOverride, startPositions, null, model);

		double[][] cheZones = {
			{0, 30},
			{0, 31},
			{0, 32}
		};
		Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

		setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

		// Invoke the scheduler
		ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		// Check that each load move starts before the discharge moves on tracks 0 and 2 in the same row
		runAssertions(completionEvent, false);
		RailAlignmentCalculator railAlignmentCalculator = (RailAlignmentCalculator) completionEvent.getOriginalSnapshot().getCalculators().getByName(IRailAlignmentCalculator.NAME_KEY);
		IRgcSchedulerMoveMatrix moveMatrix = railAlignmentCalculator.getMoveMatrix();
		for (IRgcMove firstMove : firstMoves) {
			// lookupCompositeMove returns the matrix entry that holds the load, and its row index
			// selects the discharges to compare against.
			final RgcCompositeMoveData compositeFirstMoveData = railAlignmentCalculator.getMoveMatrix().lookupCompositeMove(firstMove);
			final int rowIdx = compositeFirstMoveData.getRowIndex();
			final double firstMoveEmt = compositeFirstMoveData.getFirstEmt();
			// The second argument is the same 0 and 2 used as track indices when the moves were
			// built. The strict < means equal EMTs fail.
			final double dischargeEmt1 = moveMatrix.getCompositeMove(rowIdx,0,RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
			assertTrue("Load move in Tz must occur first", firstMoveEmt < dischargeEmt1);

			final double dischargeEmt2 = moveMatrix.getCompositeMove(rowIdx,2,RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
			assertTrue("Load move in Tz must occur first", firstMoveEmt < dischargeEmt2);

		}
	}
    
    /**
     * Tests that a load move whose unit starts in the transfer zone is scheduled before the discharge and the
     * other load move of its row.
     */
    public void testRgcSchedulerStrategyUnitsAlreadyInTransferZone()
            throws Exception {

        // Three tracks of two rows: track 0 discharges, track 1 loads whose units are already in
        // the transfer zone, and track 2 ordinary loads. For each row the required order is the
        // in-zone load, then the discharge, then the other load.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 3;
        int numRgcs = 2;
        int numRows = 2;
        int movesPerPlatform = 1;
        double rowSpacing = 1.0;
        
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
      
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        
        //Set kinematic constants
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5,0.5,0.33,0.67,
                0.5,0.5,1.0,null));
        
        configOverride.setMinSeparationDistanceInCm(1);
        configOverride.setBoundingBoxWidthInCm(00.0);
 
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
        
        IRgcRailcar theRailCar = null;
        int moveCountPerPlatform = 0;
        IndexSet<IRgcMove> movesForRailcar = null;
        List<IRgcMove> firstMoves = new ArrayList<IRgcMove>();
        
        // Create positions and moves. INBOUND AND OUTBOUND TRAINS.  Create moves one track at a time.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i=0; i < numRows; i++) {                
                Coordinate inTrackCoord = new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1));
                
                //Create a rail car at the beginning of every platform.
                if (moveCountPerPlatform == 0){
                    theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
        
                    movesForRailcar = new IndexSet<IRgcMove>(0);
                }
           
                RgcMoveType moveType;
                IRgcMove theMove;
                
                if (railTrackIdx == 1) {
                    moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    // Marks the unit of each track-1 load as already in the transfer zone. Track-2
                    // loads are left unmarked, which is the contrast the assertions check.
                    theMove.getUnit().getMutator().setUnitInTransferZone();
                }
                else if (railTrackIdx == 2) {
                    moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                }
                else {
                    moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                }
              
                movesForRailcar.add(theMove);
                
                // Collects the in-zone loads, two of them, one per row.
                if (railTrackIdx == 1) {
                    firstMoves.add(theMove);
                }
                
                moveCountPerPlatform++;
                if (moveCountPerPlatform == movesPerPlatform) {
                    theRailCar.getMutator().setMoves(movesForRailcar);
                    moveCountPerPlatform = 0;
                }
            }
        }
        
        // Create workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // (2 / 2) × idx × 1 gives starts at x 0 and 1.
            coordinates[workerIdx] = new Coordinate((numRows/numRgcs)*workerIdx*rowSpacing,0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        
        createWorkers(numRgcs, configOverride, startPositions, null, model);
     
        // Create max/min heights for CHEs
        double[][] cheZones = {{0,30},{0,31},{0,32}};
        
        Map<IRgcWorker, List<Double>> cheRangesForTest =setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
        
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        
        RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Perform assertions
        runAssertions(completionEvent, false);
        
        RailAlignmentCalculator railAlignmentCalculator =
                (RailAlignmentCalculator)completionEvent.getOriginalSnapshot().getCalculators().getByName(
                        IRailAlignmentCalculator.NAME_KEY);
        
        IRgcSchedulerMoveMatrix moveMatrix = railAlignmentCalculator.getMoveMatrix();
        
        for (IRgcMove firstMove : firstMoves) {
            RgcCompositeMoveData compositeFirstMoveData =
                    railAlignmentCalculator.getMoveMatrix().lookupCompositeMove(firstMove);
            
            int rowIdx = compositeFirstMoveData.getRowIndex();
        
            double firstMoveEmt = compositeFirstMoveData.getFirstEmt();
            double dischargeEmt = moveMatrix.getCompositeMove(rowIdx, 0, RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
            
            assertTrue("Load move in Tz must occur first", firstMoveEmt < dischargeEmt);
            
            double loadEmt = moveMatrix.getCompositeMove(rowIdx, 2, RgcMoveType.LOADBOTTOM).getFirstEmt();
            // Requires both the in-zone load and the discharge to come before the track-2 load,
            // with strict < on every pair.
            assertTrue("Load move in Tz must occur first", (firstMoveEmt < loadEmt) && (dischargeEmt < loadEmt));
        }
    }

    
    /**
     * Tests that twin load moves whose units start in the transfer zone are scheduled before the discharge and the
     * other load move of their row.
     */
    public void testRgcSchedulerStrategyTwinLoadsAlreadyInTransferZone()
            throws Exception {

        // Like the units-in-zone test, but each track-1 row has a pair of twin loads at x i and i
        // + 0.5, both with units in the transfer zone and linked as twins. For each row the later
        // of the pair's two EMTs must still precede the discharge, and both must precede the
        // track-2 load.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 3;
        int numRgcs = 2;
        int numRows = 2;
        int movesPerPlatform = 1;
        double rowSpacing = 1.0;
        
        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        
        //Set kinematic constants
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5,0.5,0.33,0.67,
                0.5,0.5,1.0,null));
        
        configOverride.setMinSeparationDistanceInCm(1);
        configOverride.setBoundingBoxWidthInCm(00.0); 
        
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailCar = null;
        int moveCountPerPlatform = 0;
        IndexSet<IRgcMove> movesForRailcar = null;
        List<IRgcMove> firstMoves = new ArrayList<IRgcMove>();
        
        // Create positions and moves. INBOUND AND OUTBOUND TRAINS.  Create moves one track at a time.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i=0; i < numRows; i++) {                
                Coordinate inTrackCoord = new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1));
                
                //Create a rail car at the beginning of every platform.
                if (moveCountPerPlatform == 0){
                    theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
        
                    movesForRailcar = new IndexSet<IRgcMove>(0);
                }
           
                IRgcMove theMove;
                
                if (railTrackIdx == 1) {
                    RgcMoveType moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    theMove.getUnit().getMutator().setUnitInTransferZone();
                    
                    // The twin sits 0.5 further along x and shares the transfer-zone point; for
                    // example, row 0 has moves at x 0 and 0.5.
                    IRgcMove twinMove = createMove(
                            model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing*i + 0.5, rowSpacing*railTrackIdx), 
                            inTzCoord, 1);
                    
                    twinMove.getUnit().getMutator().setUnitInTransferZone();
                    
                    // Both moves are flagged as twins and point at each other, so either one leads
                    // to the pair.
                    theMove.getMutator().setMoveIsTwin();
                    twinMove.getMutator().setMoveIsTwin();
                    theMove.getMutator().setTwinMove(twinMove);
                    twinMove.getMutator().setTwinMove(theMove);
                    
                    // The twin is added here, before the main move, which is added after the
                    // branch.
                    movesForRailcar.add(twinMove);
                }
                else if (railTrackIdx == 2) {
                    RgcMoveType moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx),
                            new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1)), 1);
                }
                else {
                    RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx),
                            new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1)), 1);
                }
              
                movesForRailcar.add(theMove);
                
                if (railTrackIdx == 1) {
                    // Both members of the pair are collected, so each row's composite move is
                    // looked up twice, once through each member.
                    firstMoves.add(theMove);
                    firstMoves.add(theMove.getTwinMove());
                }
                                
                moveCountPerPlatform++;
                if (moveCountPerPlatform == movesPerPlatform) {
                    theRailCar.getMutator().setMoves(movesForRailcar);
                    moveCountPerPlatform = 0;
                }
            }
        }
        
        // Create workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            coordinates[workerIdx] = new Coordinate((numRows/numRgcs)*workerIdx*rowSpacing, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        
        createWorkers(numRgcs, configOverride, startPositions, null, model);
     
        // Create max/min heights for CHEs
        double[][] cheZones = {{0,30},{0,31},{0,32}};
        
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
        
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        
        RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Perform assertions
        runAssertions(completionEvent, false);
        
        RailAlignmentCalculator railAlignmentCalculator =
                (RailAlignmentCalculator)completionEvent.getOriginalSnapshot().getCalculators().getByName(
                        IRailAlignmentCalculator.NAME_KEY);
        
        IRgcSchedulerMoveMatrix moveMatrix = railAlignmentCalculator.getMoveMatrix();
        
        for (IRgcMove firstMove : firstMoves) {
            RgcCompositeMoveData compositeFirstMoveData =
                    railAlignmentCalculator.getMoveMatrix().lookupCompositeMove(firstMove);
            
            int rowIdx = compositeFirstMoveData.getRowIndex();
            
            // Math.max takes the later of the pair's first and second EMT, so both twin EMTs must
            // be earlier than the discharge.
            double firstMoveEmt = Math.max(compositeFirstMoveData.getFirstEmt(), compositeFirstMoveData.getSecondEmt()); 
            double dischargeEmt = moveMatrix.getCompositeMove(rowIdx, 0, RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
            
            assertTrue("Load move in Tz must occur first", firstMoveEmt < dischargeEmt);
            
            double loadEmt = moveMatrix.getCompositeMove(rowIdx, 2, RgcMoveType.LOADBOTTOM).getFirstEmt();
            assertTrue("Load move in Tz must occur first", (firstMoveEmt < loadEmt) && (dischargeEmt < loadEmt));
        }
    }
    
    /**
     * Tests that the RGC scheduler's selected assignment and solution respect the leveling off constraint
     * when a load unit starts in the transfer zone.
     */
    public void testRgcSchedulerStrategyUnitsAlreadyInTransferZoneButInvalidDueToLevelingOffConstraint()
            throws Exception {

        // One RGC and three tracks of two rows: track 1 loads with units in the transfer zone and
        // tracks 0 and 2 discharges. Track 1's row-1 railcar also gets a discharge. The assertions
        // are inverted with assertFalse, so the in-zone load must not come before the discharges
        // in its row.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 2;
        int movesPerPlatform = 1;
        double rowSpacing = 1.0;
        
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
      
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        
        //Set kinematic constants
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5,0.5,0.33,0.67,
                0.5,0.5,1.0,null));
        
        configOverride.setMinSeparationDistanceInCm(1);
        configOverride.setBoundingBoxWidthInCm(00.0);
 
        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);
        
        IRgcRailcar theRailCar = null;
        int moveCountPerPlatform = 0;
        IndexSet<IRgcMove> movesForRailcar = null;
        List<IRgcMove> firstMoves = new ArrayList<IRgcMove>();
        
        // Create positions and moves. INBOUND AND OUTBOUND TRAINS.  Create moves one track at a time.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i=0; i < numRows; i++) {                
                Coordinate inTrackCoord = new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1));
                
                //Create a rail car at the beginning of every platform.
                if (moveCountPerPlatform == 0){
                    theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
        
                    movesForRailcar = new IndexSet<IRgcMove>(0);
                }
           
                RgcMoveType moveType;
                IRgcMove theMove;
                
                if (railTrackIdx == 1) {
                    moveType = RgcMoveType.LOADBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    theMove.getUnit().getMutator().setUnitInTransferZone();
                    
                }
                else {
                    moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                }
              
                movesForRailcar.add(theMove);
                
                // Adds a discharge to the same railcar as the row-1 load. It also reassigns
                // moveType, so the LOADBOTTOM check below is false for row 1 and only the row-0
                // load is collected.
                if (railTrackIdx == 1 && i == 1) {
                    moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(model, moveType, theRailCar, atomicInteger, new Coordinate(rowSpacing*i, rowSpacing*railTrackIdx),
                            new Coordinate(rowSpacing*i, rowSpacing*(numTracks+1)), 1);
                    movesForRailcar.add(theMove);
                }
                
                if (moveType == RgcMoveType.LOADBOTTOM) {
                    firstMoves.add(theMove);
                }
                
                moveCountPerPlatform++;
                if (moveCountPerPlatform == movesPerPlatform) {
                    theRailCar.getMutator().setMoves(movesForRailcar);
                    moveCountPerPlatform = 0;
                }
            }
        }
        
        // Create workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // (2 / 1) × 0 = 0, so the single RGC starts at x 0.
            coordinates[workerIdx] = new Coordinate((numRows/numRgcs)*workerIdx*rowSpacing,0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        
        createWorkers(numRgcs, configOverride, startPositions, null, model);
     
        // Create max/min heights for CHEs
        double[][] cheZones = {{0,30},{0,31},{0,32}};
        
        Map<IRgcWorker, List<Double>> cheRangesForTest =setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);
        
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        
        RgcSchedulerSolveCompletionEvent completionEvent =
                (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Perform assertions
        runAssertions(completionEvent, false);
        
        RailAlignmentCalculator railAlignmentCalculator =
                (RailAlignmentCalculator)completionEvent.getOriginalSnapshot().getCalculators().getByName(
                        IRailAlignmentCalculator.NAME_KEY);
        
        IRgcSchedulerMoveMatrix moveMatrix = railAlignmentCalculator.getMoveMatrix();
        
        for (IRgcMove firstMove : firstMoves) {
            RgcCompositeMoveData compositeFirstMoveData =
                    railAlignmentCalculator.getMoveMatrix().lookupCompositeMove(firstMove);
            
            int rowIdx = compositeFirstMoveData.getRowIndex();
        
            double firstMoveEmt = compositeFirstMoveData.getFirstEmt();
            double dischargeEmt1 = moveMatrix.getCompositeMove(rowIdx, 0, RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
        
            // assertFalse passes only when the in-zone load's first EMT is equal to or later than
            // the discharge's.
            assertFalse("Load move in Tz must occur first", firstMoveEmt < dischargeEmt1);
            
            double dischargeEmt2 = moveMatrix.getCompositeMove(rowIdx, 2, RgcMoveType.DISCHARGEBOTTOM).getFirstEmt();
            assertFalse("Load move in Tz must occur first", firstMoveEmt < dischargeEmt2);
        }
    }

    // Three RGCs over ten tracks, with moves only on rows 0 to 9 and 91 to 99 of each track, and
    // CHE ranges −11 to 9, 30 to 60 and 80 to 1000. The middle range contains no row with moves.
    // RGC1 must therefore end with no assigned moves in the results model and be reported
    // unavailable.
    public void testRgcSchedulerStrategyInvalidCheZoneMapping() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 10;     // num tracks
        int numRgcs = 3;       // num rgc's on a track
        int numRows = 100;      // num rows per a track
        int movesPerPlatform = 10;
        double rowSpacing = 1.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 0.5, 0.5, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setBoundingBoxWidthInCm(0);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);


        // Create the railcar and moves
        IRgcRailcar theRailCar = null;
        IndexSet<IRgcMove> movesForRailcar = null;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            // The platform counter is declared inside the track loop, so it restarts at 0 for
            // every track.
            int moveCountPerPlatform = 0;

            // Only rows with i ≤ 9 or i ≥ 91 receive railcars: 10 + 9 = 19 rows per track.
            for (int i = 0; i < numRows; i++)
            {
                // this filters out coords in the middle of the track
                if (!((i > 9) && (i < 91)))
                {
                    Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                    Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

                    if (moveCountPerPlatform == 0)
                    {
                        theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                        movesForRailcar = new IndexSet<>(0);
                    }

                    for (RgcMoveType moveType : RgcMoveType.values())
                    {
                        if (moveType == RgcMoveType.NONE)
                        {
                            break;
                        }
                        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                        movesForRailcar.add(theMove);
                    }

                    moveCountPerPlatform++;

                    if (moveCountPerPlatform == movesPerPlatform)
                    {
                        theRailCar.getMutator().setMoves(movesForRailcar);
                        moveCountPerPlatform = 0;
                    }
                }
            }
        }

        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            // numRows / numRgcs is evaluated first as integer division, 100 / 3 = 33, giving
            // starts at x 0, 33 and 66.
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        double[][] cheZones = new double[][]
                {{-11, 9}, {30, 60}, {80, 1000}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Checked on the results model's worker at index 1 and on status 1. In this test
        // runAssertions comes after these checks.
        assertTrue("Rgc 1 should not have any scheduled moves", completionEvent.getResultsModel().getWorkers().getByIndex(1).getAssignedMoves().isEmpty());
        assertFalse("Rgc 1 should be deactivated by the scheduler", completionEvent.getRgcStatusList().get(1).isAvailable());

        runAssertions(completionEvent, false);
    }

    // Two tracks of ten rows at spacing 100 and three RGCs. Every move on track 0 gets a preset
    // estimated move time and is handed to createWorkers as already assigned, while track 1 is new
    // work. Only success and runAssertions are required.
    public void testRgcSchedulerStrategyOneRgcHasWorkWhileNewTrainAndWorkersComeOn() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 10;
        double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setMinSeparationDistanceInCm(1);
        // Minimum separation 1 here. The reverse-direction variant uses 150 with otherwise the
        // same constants.
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(10);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Create the railcar and moves
        List<IRgcMove> movesAlreadyAssigned = new ArrayList<>();

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0; i < numRows; i++)
            {
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                    {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

                    if (railTrackIdx == 0)
                    {
                        // java.util.Date takes milliseconds, so the times rise by 10 seconds per
                        // row: row 0 gets the base value and row 9 gets base + 90000.
                        theMove.getMutator().setEstimatedMoveTime(new Date(999999999 + i * 10000));
                    }

                    // Both blocks test railTrackIdx == 0, so every move of track 0 gets a time and
                    // is collected for the workers.
                    if (railTrackIdx == 0)
                    {
                        movesAlreadyAssigned.add(theMove);
                    }

                    movesForRailcar.add(theMove);
                }
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }


        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            // 10 / 3 = 3, so the starts are x 0, 300 and 600.
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        // The list of preset moves is passed where most tests pass null.
        createWorkers(numRgcs, configOverride, startPositions, movesAlreadyAssigned, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
    }

    // Same as the previous test, except that track 0's times fall by 10 seconds per row and the
    // minimum separation is 150, larger than the row spacing of 100.
    public void testRgcSchedulerStrategyOneRgcReverseDirectionHasWorkWhileNewTrainAndWorkersComeOn() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 10;
        double rowSpacing = 100.0;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setMinSeparationDistanceInCm(150);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(10);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Create the railcar and moves
        List<IRgcMove> movesAlreadyAssigned = new ArrayList<>();

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            for (int i = 0; i < numRows; i++)
            {
                Coordinate inTrackCoord = new Coordinate(rowSpacing * i, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(rowSpacing * i, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                    {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);

                    if (railTrackIdx == 0)
                    {
                        // Row 0 gets the base value and row 9 gets base − 90000 milliseconds, the
                        // reverse of the previous test's order along x.
                        theMove.getMutator().setEstimatedMoveTime(new Date(999999999 - i * 10000));
                    }

                    if (railTrackIdx == 0)
                    {
                        movesAlreadyAssigned.add(theMove);
                    }

                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, movesAlreadyAssigned, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
    }

    // Two tracks, three RGCs and ten railcars per track at pseudo-random positions, with every
    // move type on each. Random is seeded with 1, so every run builds the same positions. Only
    // success and runAssertions are checked.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsRandomAlignment() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 10;
        double rowSpacing = 100.0;

        Random generator = new Random(1);

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(10);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);



        // Create the railcar and moves
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            // The running distance restarts for each track, but the generator continues, so the
            // two tracks get different positions.
            double distanceAlongTrack = 0.0;

            for (int i = 0; i < numRows; i++)
            {
                double value = generator.nextDouble();
                // Each step adds nextDouble() × 100, a value in [0, 100); a draw of 0.73, for
                // example, places the next railcar 73 further on. Positions never decrease along a
                // track.
                distanceAlongTrack = distanceAlongTrack + value * rowSpacing;

                Coordinate inTrackCoord = new Coordinate(distanceAlongTrack, rowSpacing * railTrackIdx);
                // The transfer-zone point keeps the in-track x, at y (2 + 1) × 100 = 300.
                Coordinate inTzCoord = new Coordinate(distanceAlongTrack, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                    {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    movesForRailcar.add(theMove);
                }
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
    }

    // Like the random-alignment test, except that each row's transfer-zone x is derived from the
    // same draw as its step along the track. Only success and runAssertions are checked.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsRandomTZ() throws Exception
    {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Create the snapshot and related config provider
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 10;
        double rowSpacing = 100.0;

        Random generator = new Random(1);

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        // Set an output path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        // Set the kinematics
        configOverride.setMinSeparationDistanceInCm(10);
        configOverride.setKinematicConstants(new RgcKinematicConstants(.5, .5, .33, .67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(10);

        solveContext.setConfigProviderOverride(configOverride);

        // Generate the trains
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Create the railcar and moves
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++)
        {
            double distanceAlongTrack = 0.0;

            for (int i = 0; i < numRows; i++)
            {
                double value = generator.nextDouble();
                distanceAlongTrack = distanceAlongTrack + value * rowSpacing;

                // Invert the tz position
                double tzDistance = (1 - value) * 1000;

                // A draw of 0.2 gives a step of 20 and a transfer-zone x of (1 − 0.2) × 1000 =
                // 800. A draw near 1 gives a long step and a zone near x 0.
                Coordinate inTrackCoord = new Coordinate(distanceAlongTrack, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(tzDistance, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                for (RgcMoveType moveType : RgcMoveType.values())
                {
                    if (moveType == RgcMoveType.NONE)
                    {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
                    movesForRailcar.add(theMove);
                }
                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // generate the Rgcs
        Coordinate[] coordinates = new Coordinate[numRgcs];

        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++)
        {
            coordinates[workerIdx] = new Coordinate(numRows / numRgcs * workerIdx * rowSpacing, 0.0);  // make sure the start coordinates are spaced apart
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);
    }

    /**
     * This test is just a slight modification of the test
     * testRgcSchedulerStrategyFullWorkedMultipleTrainsRandomTZ, using two workers.
     */
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsRandomTZTwoWorkers() throws Exception {
        // Two tracks, two RGCs and ten rows, with the seeded random spacing and the mirrored
        // transfer-zone x of the previous test. Only success and runAssertions are checked.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 2;
        int numRgcs = 2;
        int numRows = 10; // 10 rows should be manageable solve-time-wise. You might start to find some issues with 100 or 1000 rows.
        double rowSpacing = 100;
        Random generator = new Random(1); // Set this equal to any positive long value to get a deterministic result run after run.


        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10.0); // Just a ring point away
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(10.0);

        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Add railcars and moves.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            double distanceAlongTrack = 0.0;
            for (int i = 0; i < numRows; i++) {

                // Make TZ lengths random, but in the opposite order of the trains length to force having both short rows and long rows.
                // The algorithm starts with the longest rows and moves to the shortest ones, so the TZ lengths should be the opposite of that to make a worst case solve.
                // Picking random numbers between 0 and some multiple of the train length, and then scale them up for "outliers" would also be reasonable, instead of
                // making it as crazy bad as I did.
                double value = generator.nextDouble();
                distanceAlongTrack += value * rowSpacing;
                // tzDistance comes from the same draw, so a long step along the track pairs with a
                // transfer zone near x 0.
                double tzDistance = 1000 * (1 - value);

                Coordinate inTrackCoord = new Coordinate(distanceAlongTrack, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(tzDistance, rowSpacing * (numTracks + 1));

                IRgcRailcar theRailCar = createRailcar(model, railTrackIdx, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                // Add one of each to make a very thorough test.
                for (RgcMoveType moveType : RgcMoveType.values()) {
                    if (moveType == RgcMoveType.NONE) {
                        break;
                    }
                    IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
                    movesForRailcar.add(theMove);
                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // Add RGCS
        Coordinate[] coordinates = new Coordinate[numRgcs];
        // Spread out the RGCS along the tracks: they start at row 0/numRows = 0, 2/10 etc, and the RGC is positioned at that x coordinate.
        for (int i = 0; i < numRgcs; i++) {
            // (10 / 2) × i × 100 places the two RGCs at x 0 and 500.
            coordinates[i] = new Coordinate((numRows / numRgcs) * i * rowSpacing, 0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);
        setCalculators(model, problemSnapshot, configOverride, null);

        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
    }

    /**
     * The data has one train which stretches across all the tracks.
     */
    public void testRgcSchedulerStrategyOneTrainAcrossMultipleTracks() throws Exception {
        // Ten tracks share a single train. Each track gets ten railcars at spacing 100 with every
        // move type, but DISCHARGETOP only on rows 0, 4 and 8. There is one RGC, and success and
        // runAssertions are the only checks.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 10;
        int numRgcs = 1;
        int numRows = 10; // 10 rows should be manageable solve-time-wise. You might start to find some issues with 100 or 1000 rows.
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10.0); // Just a ring point away
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(10.0);

        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        // Add one train, which connects all the tracks.
        RgcTrain train = new RgcTrain((long) atomicInteger.getAndIncrement());
        // The single train takes id 0, so the tracks take ids 1 to 10.
        model.getTrains().add(train);

        // Set up the RgcRailTracks and add them to the train.
        for (int i = 0; i < numTracks; i++) {
            RgcRailTrack rgcRailTrack = new RgcRailTrack(Long.valueOf(atomicInteger.getAndIncrement()));
            model.getRailTracks().add(rgcRailTrack);

            // Associate it with the train and vice versa.
            train.getRailTracks().add(rgcRailTrack);
            // Links both directions: the track goes into the train's tracks and the train into the
            // track's trains.
            model.getRailTracks().getByIndex(i).getMutator().getTrains().add(train);
        }

        // Set up the linestrings for the tracks,
        setTrackLineStrings(numTracks, model, rowSpacing);

        // Add railcars and moves.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                Coordinate inTrackCoord = new Coordinate(i * rowSpacing, rowSpacing * railTrackIdx);
                Coordinate inTzCoord = new Coordinate(i * rowSpacing, rowSpacing * (numTracks + 1));

                // The first index argument is 0 for every railcar, matching the single train's
                // position in the model, while the second still follows the track index.
                IRgcRailcar theRailCar = createRailcar(model, 0, railTrackIdx, atomicInteger, inTrackCoord);
                IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);

                // Add one of each to make a very thorough test.
                for (RgcMoveType moveType : RgcMoveType.values()) {
                    if (moveType == RgcMoveType.NONE) {
                        break;
                    }

                    // Keeps every move type except DISCHARGETOP on rows where i % 4 != 0.
                    if (moveType != RgcMoveType.DISCHARGETOP || i % 4 == 0) {
                        IRgcMove theMove = createMove(model, moveType, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1L);
                        movesForRailcar.add(theMove);
                    }

                }

                theRailCar.getMutator().setMoves(movesForRailcar);
            }
        }

        // Add RGCS
        Coordinate[] coordinates = new Coordinate[numRgcs];
        // Spread out the RGCS along the tracks: they start at row 0/numRows = 0, 2/10 etc, and the RGC is positioned at that x coordinate.
        for (int i = 0; i < numRgcs; i++) {
            coordinates[i] = new Coordinate((numRows / numRgcs) * i * rowSpacing, 0.0);
        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);
        setCalculators(model, problemSnapshot, configOverride, null);

        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
    }

    /**
     * There are two RGCs and two tracks. The test verifies that the first RGC is assigned rows 0 to 15
     * and the second RGC rows 16 to 19.
     */
    public void testRgcSchedulerStrategyReassignRowsToPriorRgc() throws Exception {
        // Two RGCs on two tracks of 20 rows at spacing 100, with CHE ranges 0 to 2000 and 1600 to
        // 2200 that overlap between 1600 and 2000. Rows at x 1600 to 1900, rows 16 to 19, lie in
        // both ranges. The test expects RGC1 to take exactly those rows and RGC0 rows 0 to 15.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 2;
        int numRgcs = 2;
        int numRows = 20; // 10 rows should be manageable solve-time-wise. You might start to find some issues with 100 or 1000 rows.
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 1000.0, 1000.0, 1.0, 1.0, 1.0, null));
        // A minimum separation of 100 equals one row spacing.
        configOverride.setMinSeparationDistanceInCm(100.0);
        configOverride.setBoundingBoxWidthInCm(10.0);

        solveContext.setConfigProviderOverride(configOverride);

        initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);


        // Create two che zones
        double[][] cheDistanceRanges = new double[][]{
                {0, 2000}, {1600, 2200}
        };

        Map<IRgcWorker, List<Double>> railcarDistanceMap = setCheRangesForTest(model, cheDistanceRanges);
        setCalculators(model, problemSnapshot, configOverride, railcarDistanceMap);


        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        // Verify the rows assigned to each RGC
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(1);
        assertTrue("First rgc should be assigned rows 0 to 15", rgc1.getRowStart() == 0 && rgc1.getRowEnd() == 15);
        assertTrue("Second rgc should be assigned rows 16 to 19", rgc2.getRowStart() == 16 && rgc2.getRowEnd() == 19);
        // Here runAssertions runs after the row checks.
        runAssertions(completionEvent, false);
    }

    /**
     * One train with two railcars, one which discharges bottom loads, and the other which loads on a virtual bay on the
     * same track position, using one RGC on one track.
     */
    public void testRgcSchedulerStrategyDischargeLoadToSameTPButDifferentVirtualBay() throws Exception {
        // One RGC on one track with two railcars: a DISCHARGEBOTTOM at x 0 and a LOADBOTTOM at x
        // 10, both using the transfer-zone point (10, 10). Only success and runAssertions are
        // checked.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 1;
        int numRgcs = 1;
        double rowSpacing = 1; // Except for the threshold, CHE/truck/train row distance don't share the linestring between the tracks and tzs, so this distance doesn't matter except for TP row index calculation.


        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(10.0); // Just a ring point away
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(0.0); // No bounding box for this test (another bounding being within the bounding box of another is impossible mathematically, this is needed only for the boundings on the Tpanels/discharge onto the ship)

        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Add railcars and moves.
        // For the first and second railcars - intentionally place the discharge move on a virtual bay that comes earlier location-wise.
        IRgcMove theMove;
        // First railcar: discharge bottom load.
        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(0, 0));
        // The in-track y is rowSpacing × 0 = 0 and the transfer-zone y is rowSpacing × 10 = 10.
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(0, rowSpacing * 0), new Coordinate(10, rowSpacing * 10), 1L);
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);


        // Second railcar: load bottom load.
        theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(10, 0));
        theMove = createMove(model, RgcMoveType.LOADBOTTOM, theRailCar, atomicInteger, new Coordinate(10, rowSpacing * 0), new Coordinate(10, rowSpacing * 10), 1L);
        movesForRailcar = new IndexSet<>(0);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);

        // Add RGCS
        Coordinate[] coordinates = new Coordinate[numRgcs];
        // Spread out the RGCS along the tracks, 10 units apart.
        for (int i = 0; i < numRgcs; i++) {
            // With one RGC the loop runs once and places it at x 0.
            coordinates[i] = new Coordinate(i * 10, 0.0);

        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        // Create two che zones
        double[][] cheDistanceRanges = new double[][]{
                {0, 14}, {20, 22}
        };

        // Two ranges, 0 to 14 and 20 to 22, are supplied for the single worker. Both move x
        // values, 0 and 10, lie within the first.
        Map<IRgcWorker, List<Double>> railcarDistanceMap = setCheRangesForTest(model, cheDistanceRanges);
        setCalculators(model, problemSnapshot, configOverride, railcarDistanceMap);

        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
    }

    /**
     * There are 3 RGCs and two tracks. The test verifies that the rows are split between the RGCs as
     * 0 to 11, 12 to 23 and 24 to 29.
     */
    public void testRgcSchedulerStrategyReassignRowsToPriorRgcWithThreeRgcs() throws Exception {
        // Three RGCs on two tracks of 30 rows at spacing 100, with ranges 0 to 2000, 1000 to 2900
        // and 2300 to 3000. The expected rows are 0 to 11, 12 to 23 and 24 to 29, that is x 0 to
        // 1100, 1200 to 2300 and 2400 to 2900.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 2;
        int numRgcs = 3;
        int numRows = 30; // 10 rows should be manageable solve-time-wise. You might start to find some issues with 100 or 1000 rows.
        double rowSpacing = 100;

        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 1000.0, 1000.0, 1.0, 1.0, 1.0, null));
        configOverride.setMinSeparationDistanceInCm(100.0);
        configOverride.setBoundingBoxWidthInCm(10.0);

        solveContext.setConfigProviderOverride(configOverride);

        initializeTestDataWithAllMoveTypesWithRegularSpacing(model, numTracks, numRgcs, numRows, configOverride, rowSpacing);


        // Create three che zones
        double[][] cheDistanceRanges = new double[][]{
                {0, 2000}, {1000, 2900}, {2300, 3000}
        };

        Map<IRgcWorker, List<Double>> railcarDistanceMap = setCheRangesForTest(model, cheDistanceRanges);
        setCalculators(model, problemSnapshot, configOverride, railcarDistanceMap);


        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc3 = completionEvent.getRgcStatusList().get(2);
        // Every range is checked before runAssertions.
        assertTrue("First rgc should be assigned rows 0 to 11", rgc1.getRowStart() == 0 && rgc1.getRowEnd() == 11);
        assertTrue("Second rgc should be assigned rows 12 to 23", rgc2.getRowStart() == 12 && rgc2.getRowEnd() == 23);
        assertTrue("Third rgc should be assigned rows 24 to 29", rgc3.getRowStart() == 24 && rgc3.getRowEnd() == 29);


        runAssertions(completionEvent, false);
    }

    /**
     * In this test we set up a case in which the discharge moves on one track are located at large distances along the
     * track while the discharge moves on the other track are at small distances along the track and the CHE zone coverage
     * is complementary between the two destination CHE zones.
     */
    public void testRgcSchedulerStrategyCheZoneCoverageOnDistanceAlongTrackDiffersByTrack() throws Exception {
        // Two RGCs on two tracks. Track 0's railcar has discharges at x 5 and 15, track 1's at 5,
        // 15, 25 and 35. The ranges are 0 to 10 and 20 to 22, and the RGCs start at x 0 and 10.
        // Each RGC must take every move of one railcar, although x 15 lies outside the first range
        // and every track-1 x lies outside the second.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();

        // Define the problem parameters.
        int numTracks = 2;
        int numRgcs = 2;
        double rowSpacing = 1; // Except for the threshold, CHE/truck/train row distance don't share the linestring between the tracks and tzs, so this distance doesn't matter except for TP row index calculation.


        RgcSchedulerSolveContext solveContext = createSolveContext(model);

        // Configure other configuration constants.
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(5.0); // Just a ring point away
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1.0, 1.0, 1.0, null));
        configOverride.setBoundingBoxWidthInCm(0.0); // No bounding box for this test (another bounding being within the bounding box of another is impossible mathematically, this is needed only for the boundings on the Tpanels/discharge onto the ship)

        solveContext.setConfigProviderOverride(configOverride);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        // Add railcars and moves.
        // For the first and second RGC place a discharge moves for the first che zone stretching beyond the 2nd che zone.
        IRgcMove theMove;
        // The first RGC starts in the first platform.
        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(10, 0));
        IndexSet<IRgcMove> movesForRailcar1 = new IndexSet<>(0);
        // Each transfer-zone point shares its move's x, with y 10.
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(5, rowSpacing * 0), new Coordinate(5, rowSpacing * 10), 1L);
        movesForRailcar1.add(theMove);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(15, rowSpacing * 0), new Coordinate(15, rowSpacing * 10), 1L);
        movesForRailcar1.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar1);

        // Second railcar: discharge bottom load.
        // The second RGC starts in the second platform.
        theRailCar = createRailcar(model, 1, 1, atomicInteger, new Coordinate(20, 0));
        IndexSet<IRgcMove> movesForRailcar2 = new IndexSet<>(0);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(5, rowSpacing * 1), new Coordinate(5, rowSpacing * 10), 1L);
        movesForRailcar2.add(theMove);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(15, rowSpacing * 1), new Coordinate(15, rowSpacing * 10), 1L);
        movesForRailcar2.add(theMove);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(25, rowSpacing * 1), new Coordinate(25, rowSpacing * 10), 1L);
        movesForRailcar2.add(theMove);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(35, rowSpacing * 1), new Coordinate(35, rowSpacing * 10), 1L);
        movesForRailcar2.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar2);

        // Locate the RGCs parallel to the railcars in the various platforms.
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int i = 0; i < numRgcs; i++) {
            // The RGCs start 10 apart, at x 0 and 10.
            coordinates[i] = new Coordinate(i * 10, 0.0);

        }

        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);

        // Create two che zones
        double[][] cheDistanceRanges = new double[][]{
                {0, 10}, {20, 22}
        };

        Map<IRgcWorker, List<Double>> railcarDistanceMap = setCheRangesForTest(model, cheDistanceRanges);
        setCalculators(model, problemSnapshot, configOverride, railcarDistanceMap);

        ISolveStatusEvent statusEvent;
        RgcSchedulerSolveCompletionEvent completionEvent;

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        statusEvent = runRgcScheduler(solveContext);
        completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
        // Make sure the moves were assigned to the correct RGCs.
        for (IRgcMove move : movesForRailcar1) {
            // Checks membership in each status's sequenced move list, not in the results model.
            assertTrue("First rgc should be assigned moves on the first platform", completionEvent.getRgcStatusList().get(0).getSequencedMoveList().contains(move));
        }
        for (IRgcMove move : movesForRailcar2) {
            assertTrue("Second rgc should be assigned moves on the second platform", completionEvent.getRgcStatusList().get(1).getSequencedMoveList().contains(move));
        }

    }

    // Extends the previous case with a second railcar on track 0 at x 25, with moves at 20 and 30,
    // and ranges 0 to 10 and 20 to 30. The first track-0 railcar must go to RGC0, while the
    // track-1 railcar and the second track-0 railcar go to RGC1.
    public void testRgcSchedulerStrategyCheZoneCoverageOnDistanceAlongTrackDiffersByTrack2() throws Exception {
        //Moves should be assigned to the rgcs according to the che zones set up below.
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 2;
        int numRgcs = 2;
        double rowSpacing = 1.0;
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setMinSeparationDistanceInCm(5);
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 0.33, 0.67, 1, 1, 1, null));
        configOverride.setBoundingBoxWidthInCm(0);
        solveContext.setConfigProviderOverride(configOverride);
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        //First railcar on track 0
        //move0
        IRgcRailcar theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(10, 0));
        IndexSet<IRgcMove> movesForRailcar1 = new IndexSet<IRgcMove>(0);
        IRgcMove theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(5, rowSpacing * 0),  new Coordinate(5, rowSpacing * 10), 1);
        movesForRailcar1.add(theMove);
        //move1
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM,  theRailCar, atomicInteger,new Coordinate(15, rowSpacing * 0),  new Coordinate(15, rowSpacing * 10), 1);
        movesForRailcar1.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar1);

        //Railcar on track 1
        theRailCar = createRailcar(model, 1, 1, atomicInteger, new Coordinate(20, 0));
        IndexSet<IRgcMove> movesForRailcar2 = new IndexSet<IRgcMove>(0);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(5, rowSpacing * 1),  new Coordinate(5, rowSpacing * 10), 1);
        movesForRailcar2.add(theMove);
        //move1
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(15, rowSpacing * 1), new Coordinate(15, rowSpacing * 10), 1);
        movesForRailcar2.add(theMove);
        //move2
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(25, rowSpacing * 1), new Coordinate(25, rowSpacing * 10), 1);
        movesForRailcar2.add(theMove);
        //move3
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(35, rowSpacing * 1), new Coordinate(35, rowSpacing * 10), 1);
        movesForRailcar2.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar2);

        // This railcar's moves at x 20 and 30 both lie inside the second range, 20 to 30.
        theRailCar = createRailcar(model, 0, 0, atomicInteger, new Coordinate(25, 0));
        IndexSet<IRgcMove> movesForRailcar3 = new IndexSet<IRgcMove>(0);
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, new Coordinate(20, rowSpacing * 0), new Coordinate(20, rowSpacing * 10),  1);
        movesForRailcar3.add(theMove);
        //move1
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger,new Coordinate(30, rowSpacing * 0),  new Coordinate(30, rowSpacing * 10), 1);
        movesForRailcar3.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar3);


        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; ++workerIdx) {
            coordinates[workerIdx] = new Coordinate(workerIdx * 10, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);

        //Che zones: rgc 0 covers 0 to 10, rgc 1 covers 20 to 30.
        double[][] cheZones = new double[][]{{0, 10}, {20, 30}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

        runAssertions(completionEvent, false);

        //Verify the assignments
        //rgc0
        for (IRgcMove move : movesForRailcar1) {
            assertTrue("First rgc should be assigned moves on the first platform on first track",
                    completionEvent.getRgcStatusList().get(0).getSequencedMoveList().contains(move));
        }

        //rgc1 should be assigned the moves on the second track
        for (IRgcMove move : movesForRailcar2) {
            assertTrue("Second rgc should be assigned moves on the first platform on second track",
                    completionEvent.getRgcStatusList().get(1).getSequencedMoveList().contains(move));
        }
        //rgc1 should also be assigned the second platform on the first track
        for (IRgcMove move : movesForRailcar3) {
            // Looks in status 1's sequence for the moves of the second track-0 railcar.
            assertTrue("First rgc should be assigned moves on the second platform on first track",
                    completionEvent.getRgcStatusList().get(1).getSequencedMoveList().contains(move));
        }

    }

    // Ten RGCs over ten tracks of 100 rows, with one EMT per move from the initializer, move 4 in
    // progress and every move assigned to worker 0. Each RGC must still get its own block of ten
    // rows. RGC0 must start at y 100 and work toward larger y, and finish times must fall inside
    // set windows.
    public void testRgcSchedulerStrategyFullWorkedMultipleTrainsRgcShouldNotEntangle() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 10;
        int numRgcs = 10;
        int numRows = 100;
        double rowSpacing = 100;
        // Passes null instead of the model. The model still reaches the solver inside the snapshot
        // stored as PREPOPULATED_SNAPSHOT below.
        RgcSchedulerSolveContext solveContext = createSolveContext(null);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setKinematicConstants(new RgcKinematicConstants(0.5, 0.5, 1000, 1000, 1, 1,  1, null));
        configOverride.setBoundingBoxWidthInCm(10);
        configOverride.setMinSeparationDistanceInCm(200);
        // Sets the different-in-work tolerance to 0.001; no other test in this suite sets it.
        configOverride.setDifferentInWorkTolerance(0.001);
        solveContext.setConfigProviderOverride(configOverride);
        int numberOfEmts = 1;
        // true and numberOfEmts = 1 are passed to the EMT-producing initializer, together with the
        // usual counts and spacing.
        initializeTestDataWithAllMoveTypesWithRegularSpacingAndEmts(model, numTracks, numRgcs, numRows, configOverride, rowSpacing, true, numberOfEmts);

        List<IRgcMove> assignedMoves = new ArrayList<IRgcMove>();
        IRgcMove inProgressMove = model.getRgcMoves().getByIndex(4);
        // The move at index 4 of the input model is flagged as in progress before the assignments
        // are made.
        inProgressMove.getMutator().setMoveInProgress();

        // Assigns every move to worker 0, and the list gathers those that already have an
        // estimated move time.
        for (IRgcMove move : model.getRgcMoves()) {
            move.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0));
            if (move.getEstimatedMoveTime() != null) {
                assignedMoves.add(move);
            }
        }

        // Registers worker 0 in the model's set of assigned workers.
        model.getAssignedWorkers().add(model.getWorkers().getByIndex(0));

        setCalculators(model, problemSnapshot, configOverride, null);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);

        //Assert that each rgc is assigned its own block of rows
        RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
        RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
        RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);
        RgcStatus rgc3 = completionEvent.getRgcStatusList().get(3);
        RgcStatus rgc4 = completionEvent.getRgcStatusList().get(4);
        RgcStatus rgc5 = completionEvent.getRgcStatusList().get(5);
        RgcStatus rgc6 = completionEvent.getRgcStatusList().get(6);
        RgcStatus rgc7 = completionEvent.getRgcStatusList().get(7);
        RgcStatus rgc8 = completionEvent.getRgcStatusList().get(8);
        RgcStatus rgc9 = completionEvent.getRgcStatusList().get(9);

        assertTrue("RGC0 should assigned rows 0 to 9", rgc0.getRowStart() == 0 && rgc0.getRowEnd() == 9);
        assertTrue("RGC1 should assigned rows 10 to 19", rgc1.getRowStart() == 10 && rgc1.getRowEnd() == 19);
        assertTrue("RGC2 should assigned rows 20 to 29", rgc2.getRowStart() == 20 && rgc2.getRowEnd() == 29);
        assertTrue("RGC3 should assigned rows 30 to 39", rgc3.getRowStart() == 30 && rgc3.getRowEnd() == 39);
        assertTrue("RGC4 should assigned rows 40 to 49", rgc4.getRowStart() == 40 && rgc4.getRowEnd() == 49);
        assertTrue("RGC5 should assigned rows 50 to 59", rgc5.getRowStart() == 50 && rgc5.getRowEnd() == 59);
        assertTrue("RGC6 should assigned rows 60 to 69", rgc6.getRowStart() == 60 && rgc6.getRowEnd() == 69);
        assertTrue("RGC7 should assigned rows 70 to 79", rgc7.getRowStart() == 70 && rgc7.getRowEnd() == 79);
        assertTrue("RGC8 should assigned rows 80 to 89", rgc8.getRowStart() == 80 && rgc8.getRowEnd() == 89);
        assertTrue("RGC9 should assigned rows 90 to 99", rgc9.getRowStart() == 90 && rgc9.getRowEnd() == 99);


        //Assert that the path of the first rgc starts at position 100 and then moves towards the tail of the track.
        assertTrue("Worker should start at position 100 on the track", completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y == 100);
        assertTrue("Worker should work towards the tail of the track", completionEvent.getRgcStatusList().get(0).getLineList().get(0).getCoordinate(0).y -
                completionEvent.getRgcStatusList().get(0).getLineList().get(3).getCoordinate(0).y < 0);
        //Assert that the rgcs complete their work within the expected time ranges
        for (RgcStatus rgc : completionEvent.getRgcStatusList()) {
            // Branch order: any id above 1 must finish between 5100 and 5300, and id 0 between
            // 5100 and 5200. The else branch leaves only id 1, which must finish between 5600 and
            // 5700.
            if (rgc.getId() > 1) {
                assertTrue("RGC" + rgc.getId() + " should finish around time 5100 to 5300", rgc.getFinishTime() > 5100 && rgc.getFinishTime() < 5300);
            } else if (rgc.getId() == 0) {
                assertTrue("RGC0 should finish around time 5100 to 5200", rgc.getFinishTime() > 5100 && rgc.getFinishTime() < 5200);
            } else {
                assertTrue("RGC1 should finish around time 5600 to 5700", rgc.getFinishTime() > 5600 && rgc.getFinishTime() < 5700);
            }
        }
    }

    // One RGC on seven tracks spaced 2000 apart, with three DISCHARGEBOTTOM moves on track 2, each
    // flagged to be locked, and one CHE range from about 1868 to 27054. The solve must order the
    // three moves by EMT in creation order. A second run with the same context must keep that
    // order with all three moves locked.
    public void testRgcSchedulerLockedMoveOutsideCheRange() throws Exception {
        // Turns on more verbose logging for this test.
        AgvTestUtils.setMoreVerboseLogging(true);

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 7;
        int numRgcs = 1;
        int numRows = 10;
        double rowSpacing = 2000;
        RgcSchedulerSolveContext solveContext = createSolveContext(model);
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());

        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));

        solveContext.setConfigProviderOverride(configOverride);
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);

        IndexSet<IRgcRailTrack> railTracks = model.getRailTracks();
        IndexSet<IRgcTrain> trains = model.getTrains();

        RgcTrain train = new RgcTrain((long) atomicInteger.getAndIncrement());
	    List<Serializable> moveGkeys = new ArrayList<Serializable>();
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);

        for (int i = 0; i < numTracks; i++) {
            RgcRailTrack railTrack = new RgcRailTrack(Long.valueOf(atomicInteger.getAndIncrement()));
            railTracks.add(railTrack);
            train = new RgcTrain((long) atomicInteger.getAndIncrement());
            train.getRailTracks().add(railTrack);
            trains.add(train);
            railTracks.getByIndex(i).getMutator().getTrains().add(train);
        }

        setTrackLineStrings(numTracks, model, rowSpacing);

        // The current time is given below as the first move's EMT, but every EMT is cleared later,
        // before setCalculators.
        Date timeNow = ArgoUtils.timeNow();

        // The first move's in-track x, about 1500, is below the range's lower bound of about 1868.
        // Its railcar point is at about 2100.
        Coordinate inTrackCoord = new Coordinate(1499.9999999996799, 2000);
        Coordinate inTzCoord = new Coordinate(2416.01857305452, 0);
        IRgcRailcar theRailCar = createRailcar(model, 2, 2, atomicInteger, new Coordinate(2099.99999999968, 2000));
        IRgcMove theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, inTrackCoord,  inTzCoord, 1);
	    theMove.getMutator().setEstimatedMoveTime(timeNow);
	    theMove.getMutator().setInMoveStageToBeLocked(true);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);
	    // Gkeys are recorded in creation order, and the assertions compare them by position with
	    // the EMT-sorted results.
	    moveGkeys.add(theMove.getGkey());

        inTrackCoord = new Coordinate(3067.736666666344, 2000);
	    inTzCoord = new Coordinate(3146.018553332484, 0);
        theRailCar = createRailcar(model, 2, 2, atomicInteger, new Coordinate(3067.736666666344, 2000));
        // The same move set is cleared and refilled for each of the three railcars.
        movesForRailcar.clear();
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
	    theMove.getMutator().setInMoveStageToBeLocked(true);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);
	    moveGkeys.add(theMove.getGkey());

        inTrackCoord = new Coordinate(4067.736666666344, 2000);
        inTzCoord = new Coordinate(3511.018543471466, 0);
        theRailCar = createRailcar(model, 2, 2, atomicInteger, new Coordinate(4067.736666666344, 2000));
        movesForRailcar.clear();
        theMove = createMove(model, RgcMoveType.DISCHARGEBOTTOM, theRailCar, atomicInteger, inTrackCoord, inTzCoord, 1);
	    theMove.getMutator().setInMoveStageToBeLocked(true);
        movesForRailcar.add(theMove);
        theRailCar.getMutator().setMoves(movesForRailcar);
	    moveGkeys.add(theMove.getGkey());

        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; ++workerIdx) {
            // With one RGC, the start is x 0.
            coordinates[workerIdx] = new Coordinate((numRows / numRgcs) * workerIdx * rowSpacing, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);

        createWorkers(numRgcs, configOverride, startPositions, null, model);
	    double[][] cheZones = new double[][]{{1868.40236325, 27053.634132036008}};
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);

	    // Clears every move's estimated move time, including the current time given to the first
	    // move, so the order checked below cannot come from preset times.
	    for (IRgcMove move : model.getRgcMoves()) {
		    move.getMutator().setEstimatedMoveTime(null);
	    }

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();

        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        runAssertions(completionEvent, false);
	    IRgcModel resultsModel = completionEvent.getResultsModel();
	    List<IRgcMove> resultMoves = new ArrayList<IRgcMove>(resultsModel.getIncludedRgcMoves());
	    // RgcMoveEmtComparator sorts the included moves of the results model by EMT. Positions 0
	    // to 2 must carry the recorded gkeys in creation order.
	    Collections.sort(resultMoves, new RgcMoveEmtComparator());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(0) + " is not first scheduled move", moveGkeys.get(0), resultMoves.get(0).getGkey());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(1) + " is not second scheduled move", moveGkeys.get(1), resultMoves.get(1).getGkey());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(2) + " is not third scheduled move", moveGkeys.get(2), resultMoves.get(2).getGkey());

        // Calculators are set again on the same snapshot, and the solve repeats with the unchanged
        // context, which still holds the PREPOPULATED_SNAPSHOT property.
        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

	    statusEvent = runRgcScheduler(solveContext);
	    completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
	    resultMoves = new ArrayList<IRgcMove>(completionEvent.getResultsModel().getIncludedRgcMoves());
	    Collections.sort(resultMoves, new RgcMoveEmtComparator());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(0) + " is not first scheduled move", moveGkeys.get(0), resultMoves.get(0).getGkey());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(1) + " is not second scheduled move", moveGkeys.get(1), resultMoves.get(1).getGkey());
	    assertEquals(" Move with Gkey: " + moveGkeys.get(2) + " is not third scheduled move", moveGkeys.get(2), resultMoves.get(2).getGkey());
	    // After the second run, each of the three moves must report isLocked.
	    assertTrue("Move: " + resultMoves.get(0) + " is not locked", resultMoves.get(0).isLocked());
	    assertTrue("Move: " + resultMoves.get(1) + " is not locked", resultMoves.get(1).isLocked());
	    assertTrue("Move: " + resultMoves.get(2) + " is not locked", resultMoves.get(2).isLocked());
    }

}
