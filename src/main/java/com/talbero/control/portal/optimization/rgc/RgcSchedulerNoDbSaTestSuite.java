package com.talbero.control.portal.optimization.rgc;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.RgcRailcarWaypoint;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcKinematicConstants;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineSegment;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.NotNull;

/**
 * Each test builds an RgcProblemSnapshot in memory and hands it to the scheduler through the solve
 * context. It then checks the per-RGC status in the completion event: row ranges, start position,
 * direction of travel and id order.
 */
public class RgcSchedulerNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

	public RgcSchedulerNoDbSaTestSuite(@NotNull String _testName) {
		super(_testName);
	}

	public void testRgcSchedulerStrategyWithIncreasingPriorMoves() throws Exception {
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
		// The same provider is also passed to the data initializer, so the override and the
		// generated data share one configuration.
		solveContext.setConfigProviderOverride(configProvider);

		// Passing true lays the prior scheduled moves out in increasing order. The assertions
		// expect a start at y = 0 with y growing along the route.
		initializeTestDataWithPriorScheduledMoves(model, numTracks, numRgcs, numRows, configProvider, "RDSC", true, rowSpacing);

		// Calculators are attached after the test data exists, since they are built against the
		// filled model.
		setCalculators(model, problemSnapshot, configProvider, null);

		// The scheduler receives this snapshot under this key. Data and calculators must already
		// be in place before runRgcScheduler is called.
		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		assertTrue("Worker should start at head end of the track",
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y == 0.0);

		// This compares the first route segment with the fourth, so the route must have at least
		// four segments. A negative difference means y increases as the worker proceeds.
		assertTrue("Worker should work towards the tail of the track",
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y -
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(3)).getCoordinate(0).y < 0.0);
	}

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
		for(final IRgcMove move : model.getRgcMoves()) {
			// Every move is pinned to the single worker before the scheduler runs.
			move.getMutator().setAssignedWorker(model.getWorkers().getByIndex(0));
			// Clearing the estimated move time makes every assigned move have none. The run must
			// still succeed and produce a route starting at y = 0.
			move.getMutator().setEstimatedMoveTime(null);
			assignedMoves.add(move);
		}
		// The worker's move list is set after each move points at it, so both sides of the
		// assignment agree.
		model.getWorkers().getByIndex(0).getMutator().setAssignedMoves(assignedMoves);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		assertTrue("Worker should start at position 0 on the track",
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y == 0.0);

		assertTrue("Worker should work towards the tail of the track",
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y -
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(3)).getCoordinate(0).y < 0.0);
	}

	public void testRgcSchedulerStrategyAllAssignedMovesInSameVirtualBay() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		final IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs   = 1;
		final int numRows   = 10;
		// Rows here are packed 1.0 apart instead of the 100.0 used elsewhere. All moves are then
		// expected to collapse into one virtual bay, checked below as a move matrix with one row.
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
		// The move side and the worker side of the assignment are kept consistent, as in the test
		// without estimated move times.
		model.getWorkers().getByIndex(0).getMutator().setAssignedMoves(assignedMoves);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);
		// The move matrix is read from the rail alignment calculator of the original snapshot.
		assertEquals("There should be only one virtual bay",
			((RailAlignmentCalculator)completionEvent.getOriginalSnapshot().getCalculators().getByName(RailAlignmentCalculator.NAME_KEY)).getMoveMatrix().getNumRows(), 1);

		assertTrue("Worker should start at position 0 on the track",
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y == 0.0);
	}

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

		// Passing false orders the prior moves the other way from the increasing case. The worker
		// is then expected to start at the tail and move toward the head.
		initializeTestDataWithPriorScheduledMoves(model, numTracks, numRgcs, numRows, configProvider, "RDSC", false, rowSpacing);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		// The tail row is (10 - 1) * 100.0 = 900 when the head row is at y = 0 and rows are 100.0
		// apart.
		assertEquals("Worker should start at tail end of the track",
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y, 900, 0.000001);

		// A positive difference between the first and fourth segments means y decreases, so the
		// worker is heading back toward y = 0.
		assertTrue("Worker should work toward the head of the track",
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(0)).getCoordinate(0).y -
			((LineSegment)completionEvent.getRgcStatusList().get(0).getLineList().get(3)).getCoordinate(0).y > 0.0);
	}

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

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configProvider, "RDSC", rowSpacing);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		final RgcStatus rgc0 = completionEvent.getRgcStatusList().get(0);
		final RgcStatus rgc1 = completionEvent.getRgcStatusList().get(1);
		final RgcStatus rgc2 = completionEvent.getRgcStatusList().get(2);

		// Row bounds are inclusive. 100 rows split over 3 RGCs gives 33, 33 and 34 rows, so the
		// last RGC takes the remainder (66..99).
		assertTrue("RGC0 should assigned rows 0 to 32",   rgc0.getRowStart() == 0  && rgc0.getRowEnd() == 32);
		assertTrue("RGC1 should assigned rows 33 to 65",  rgc1.getRowStart() == 33 && rgc1.getRowEnd() == 65);
		assertTrue("RGC2 should assigned rows 66 to 99",  rgc2.getRowStart() == 66 && rgc2.getRowEnd() == 99);
	}

	// order of workers should not affect the scheduler, even if one worker is "behind" another
	public void testRgcSchedulerStrategyInconsistentWorkerOrdering() throws Exception {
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

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configProvider, "RDSC", rowSpacing);

		int i = 0;
		for(final IRgcWorker worker : model.getWorkers()) {
			final RgcRailcarWaypoint waypoint = new RgcRailcarWaypoint(Integer.toString(i));
			// Workers get x = 2, 1, 0, the reverse of their index order. The assertions below
			// expect the status list to still come back in id order 0, 1, 2.
			waypoint.setCentroid(_geometryFactory.createPoint(new Coordinate(2-i, 0)));
			worker.getMutator().setLastKnownWaypoint(waypoint);
			i++;
		}

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent solveStatusEvent = runRgcScheduler(solveContext);

		final RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent)solveStatusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", solveStatusEvent.isSuccess());
		// Ids are compared by list position. The ordering must not follow the reversed waypoint x
		// positions set above.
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

		final int numTracks = 10;
		final int numRgcs   = 5;
		final int numRows   = 100;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		configProvider.setBoundingBoxWidthInCm(10);
		// Only this test sets a minimum separation. It goes with the even-split expectation of
		// exactly 20 rows per RGC.
		configProvider.setMinSeparationDistanceInCm(10);
		solveContext.setConfigProviderOverride(configProvider);

		initializeTestDataWithSingleMoveType(model, numTracks, numRgcs, numRows, configProvider, "RDSC", rowSpacing);

		setCalculators(model, problemSnapshot, configProvider, null);

		solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);
		final ISolveStatusEvent statusEvent = runRgcScheduler(solveContext);

		RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
		assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());

		runAssertions(completionEvent, false);

		// The row-count check applies only to available RGCs.
		for(final RgcStatus rgc : completionEvent.getRgcStatusList()) {
			if(rgc.isAvailable()) {
				// Row bounds are inclusive, so 20 rows span end - start = 19. With 100 rows and 5
				// RGCs, each available RGC gets 100 / 5 = 20. RGCs that are not available are left
				// out of the check.
				assertTrue("Each rgc should get exactly 20 rows", (rgc.getRowEnd()-rgc.getRowStart()) == 19);
			}
		}
	}

	// This is a test where there is only one RGC and we just run the basic strategy and make sure it produces a valid solution
	public void testRgcSchedulerStrategyOnlyOneRGC() throws Exception {
		// Extend the problem model
		final RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
		final IRgcModel model = problemSnapshot.getModel();

		final int numTracks = 10;
		final int numRgcs   = 1;
		final int numRows   = 100;
		final double rowSpacing = 100.0;

		// Fill up the context
		final RgcSchedulerSolveContext solveContext = createSolveContext(model);

		final RgcTestConfigurationProvider configProvider = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
		configProvider.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
		// Only this test overrides the kinematic constants. With a single RGC it checks just that
		// the run succeeds and the general assertions hold.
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

}
