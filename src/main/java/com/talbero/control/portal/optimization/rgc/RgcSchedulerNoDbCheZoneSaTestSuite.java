/*
 * Runs the RGC scheduler without a database on a one-track, one-railcar problem. It checks whether
 * moves whose TZ X lies inside or outside an RGC's CHE zone get scheduled, with zone extending on
 * or off. Each test builds RgcMoveTestData records and hands them to runTestForCheRangeExtension.
 * That method assembles the model (train, track, railcar, moves, workers, CHE ranges,
 * calculators), runs the scheduler and asserts whether the first RGC's sequenced move list is
 * empty. The short overloads fill in the default railcar position, one RGC and one zone from 1500
 * to 2500.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.agv.AgvTestUtils;
import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcRailTrack;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.RgcTrain;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.talbero.framework.util.BizViolation;
import com.talbero.optimization.portal.solver.events.ISolveStatusEvent;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Unit test suite for testing RGC CHE Zone Extending functionality in the scheduler.
 * <p/>
 */
public class RgcSchedulerNoDbCheZoneSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {

    public RgcSchedulerNoDbCheZoneSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
        // Raises this class's logger to DEBUG so each test's marker line is written.
        LOGGER.setLevel(Level.DEBUG);
    }

    /**********   CHE Zone Constants   **********/

    private final double RAILCAR_X = 2000;
    private final double RAILCAR_Y = 1000;
    private final double MOVE_TRACK_X = 2000;
    private final double MOVE_TRACK_Y = 1000;
    private final double MOVE_TZ_Y = 0;
    /**
     * Default CHE zone bounds. Tests place TZ X relative to them: CHE_ZONE_RIGHT - 900 = 1600 lies
     * inside [1500, 2500], while CHE_ZONE_RIGHT - 1100 = 1400 lies 100 outside.
     */
    private final double CHE_ZONE_LEFT = 1500;
    private final double CHE_ZONE_RIGHT = 2500;

    /**
     * Expected-result flags for runTestForCheRangeExtension; !SCHEDULED means the sequenced move
     * list must be empty.
     */
    private static final boolean SCHEDULED = true;
    private static final boolean ZONE_EXTENDING_ENABLED = true;
    private static final boolean ZONE_EXTENDING_DISABLED = false;

    /**********    Zone Extending tests **********/

    /**
     * Tests two discharges on the platform whose TZ positions fall in the CHE zones of different RGCs.
     */
    public void testTwoDischargesOnPlatformInDifferentZones() {
        LOGGER.debug("*** testTwoDischargesOnPlatformInDifferentZones()");
        // TZ X values 1900 and 2100 fall in the zones [1000, 2000] and [2000, 3000] given below,
        // with track X at 1990 and 2010. Two RGCs are created, and only the first one's list is
        // checked for exactly one move.
        RgcMoveTestData moveData1 = createRcgMoveTestData(RgcMoveType.DISCHARGETOP, CHE_ZONE_LEFT + 400, MOVE_TZ_Y, MOVE_TRACK_X - 10, MOVE_TRACK_Y);
        RgcMoveTestData moveData2 = createRcgMoveTestData(RgcMoveType.DISCHARGETOP, CHE_ZONE_RIGHT - 400, MOVE_TZ_Y, MOVE_TRACK_X + 10, MOVE_TRACK_Y);
        double cheZones[][] = {{1000, 2000}, {2000, 3000}};
    	RgcSchedulerSolveCompletionEvent completionEvent = runTestForCheRangeExtension(SCHEDULED, ZONE_EXTENDING_DISABLED,
                Arrays.asList(moveData1, moveData2), RAILCAR_X, RAILCAR_Y, 2, cheZones);
        RgcStatus rgc = completionEvent.getRgcStatusList().get(0);
        assertNotNull(rgc);
        List<IRgcMove> scheduledMoves = rgc.getSequencedMoveList();
        assertTrue(scheduledMoves.size() == 1);
    }

    /**
     * Tests that, when zone extending is disabled, the scheduler still schedules the discharge moves that are in-zone.
     */
    public void testTwoDischargesInAndOutExtendingDisabled() {
        LOGGER.debug("*** testTwoDischargesInAndOutExtendingDisabled()");
        // TZ X 1600 is inside the default zone and 1400 is outside, so with extending off the
        // first RGC is expected to sequence exactly one of the two.
        RgcMoveTestData moveData1 = createRcgMoveTestData(RgcMoveType.DISCHARGETOP, CHE_ZONE_RIGHT - 900, MOVE_TZ_Y, MOVE_TRACK_X - 10, MOVE_TRACK_Y);
        RgcMoveTestData moveData2 = createRcgMoveTestData(RgcMoveType.DISCHARGETOP, CHE_ZONE_RIGHT - 1100, MOVE_TZ_Y, MOVE_TRACK_X + 10, MOVE_TRACK_Y);
        RgcSchedulerSolveCompletionEvent completionEvent = runTestForCheRangeExtension(SCHEDULED, ZONE_EXTENDING_DISABLED,
                Arrays.asList(moveData1, moveData2));
        RgcStatus rgc = completionEvent.getRgcStatusList().get(0);
        assertNotNull(rgc);
        List<IRgcMove> scheduledMoves = rgc.getSequencedMoveList();
        assertTrue(scheduledMoves.size() == 1);
    }

    /**
     * Tests that a discharge move in-zone is scheduled when zone-extending is disabled.
     */
    public void testDischargeInCheZoneExtendingDisabled() {
        LOGGER.debug("*** testDischargeInCheZoneExtendingDisabled()");
        // TZ X 1600, inside [1500, 2500].
        RgcMoveTestData moveData = createRcgMoveTestData(RgcMoveType.DISCHARGEBOTTOM, CHE_ZONE_RIGHT - 900);
        runTestForCheRangeExtension(SCHEDULED, ZONE_EXTENDING_DISABLED, Arrays.asList(moveData));
    }

    /**
     * Tests that a discharge move out of zone is not scheduled when zone-extending is disabled.
     */
    public void testDischargeCarOutOfCheZoneExtendingDisabled() {
        LOGGER.debug("*** testDischargeCarOutOfCheZoneExtendingDisabled()");
        // TZ X 1400, 100 left of the zone, so the sequenced list must stay empty.
        RgcMoveTestData moveData = createRcgMoveTestData(RgcMoveType.DISCHARGEBOTTOM, CHE_ZONE_RIGHT - 1100);
        runTestForCheRangeExtension(!SCHEDULED, ZONE_EXTENDING_DISABLED, Arrays.asList(moveData));
    }

    /**
     * Tests that a discharge move out of zone is scheduled (because it can be zone-extended)
     * when zone-extending is enabled.
     */
    public void testDischargeCarOutOfCheZoneExtendingEnabled() {
        LOGGER.debug("*** testDischargeCarOutOfCheZoneExtendingEnabled()");
        // Same position as the disabled case; only the config flag differs, and now the move is
        // expected to be scheduled.
        RgcMoveTestData moveData = createRcgMoveTestData(RgcMoveType.DISCHARGEBOTTOM, CHE_ZONE_RIGHT - 1100);
        runTestForCheRangeExtension(SCHEDULED, ZONE_EXTENDING_ENABLED, Arrays.asList(moveData));
    }

    /**
     * Tests that a load move in-zone is scheduled when zone-extending is disabled.
     */
    public void testLoadInCheZoneExtendingDisabled() {
        LOGGER.debug("*** testLoadInCheZoneExtendingDisabled()");
        // TZ X 2400, inside the zone near its right edge.
        RgcMoveTestData moveData = createRcgMoveTestData(RgcMoveType.LOADBOTTOM, CHE_ZONE_RIGHT - 100);
        runTestForCheRangeExtension(SCHEDULED, ZONE_EXTENDING_DISABLED, Arrays.asList(moveData));
    }

    /**
     * Tests that a load move out of zone is not scheduled when zone-extending is disabled.
     */
    public void testLoadOutOfCheZoneExtendingDisabled() {
        LOGGER.debug("*** testLoadOutOfCheZoneExtendingDisabled()");
        // TZ X 2600, 100 right of the zone.
        RgcMoveTestData moveData = createRcgMoveTestData(RgcMoveType.LOADBOTTOM, CHE_ZONE_RIGHT + 100);
        runTestForCheRangeExtension(!SCHEDULED, ZONE_EXTENDING_DISABLED, Arrays.asList(moveData));
    }

    /**
     * Tests that a load move out of zone is scheduled (because it can be zone-extended) when
     * zone-extending is enabled.
     */
    public void testLoadOutOfCheZoneExtendingEnabled() {
        LOGGER.debug("*** testLoadOutOfCheZoneExtendingEnabled()");
        RgcMoveTestData moveData = createRcgMoveTestData(RgcMoveType.LOADBOTTOM, CHE_ZONE_RIGHT + 100);
        runTestForCheRangeExtension(SCHEDULED, ZONE_EXTENDING_ENABLED, Arrays.asList(moveData));
    }

    /**
     * Convenience variant of {@link #runTestForCheRangeExtension(boolean, boolean, java.util.List, double, double, int, double[][])}
     * using default values.
     */
    private RgcSchedulerSolveCompletionEvent runTestForCheRangeExtension(boolean inExpectedResult, boolean inZoneExtendingEnabled,
            List<RgcMoveTestData> inRgcMoveTestDataList) {
        // A single zone matching the default bounds, used with one RGC.
        double cheZones[][] = {{CHE_ZONE_LEFT, CHE_ZONE_RIGHT}};
        return runTestForCheRangeExtension(inExpectedResult, inZoneExtendingEnabled, inRgcMoveTestDataList,
                RAILCAR_X, RAILCAR_Y, 1, cheZones);
    }

    private RgcSchedulerSolveCompletionEvent runTestForCheRangeExtension(boolean inExpectedResult, boolean inZoneExtendingEnabled,
            List<RgcMoveTestData> inRgcMoveTestDataList, double inRailcarX, double inRailcarY, int numRgcs, double[][] inCheZones) {
        AgvTestUtils.setMoreVerboseLogging(true);

        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 1;
        int numRows = 10;
        double rowSpacing = 2000;

        // create and initialize the solve context
        RgcSchedulerSolveContext solveContext;
        try {
            // fail() throws, so the following return only satisfies the compiler, since
            // solveContext is used later.
            solveContext = createSolveContext(model);
        } catch (Exception e) {
            fail();
            return null;
        }

        // configure zone-extending
        RgcTestConfigurationProvider configOverride = new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setZoneExtendingEnabled(inZoneExtendingEnabled);
        configOverride.setMinSeparationDistanceInCm(1.0);   // all tests in this suite use a very small minimum separation distance
        solveContext.setConfigProviderOverride(configOverride);

        // The model is set up only after the override is attached to the solve context.
        setUpModel(model);
        AtomicInteger atomicIntegerIdx = new AtomicInteger();

        // Create the train and the tracks that belong to the train
        RgcTrain train = new RgcTrain((long) atomicIntegerIdx.getAndIncrement());
        RgcRailTrack railTrack = new RgcRailTrack(Long.valueOf(atomicIntegerIdx.getAndIncrement()));
        IndexSet<IRgcRailTrack> railTracks = model.getRailTracks();
        railTracks.add(railTrack);
        train.getRailTracks().add(railTrack);
        IndexSet<IRgcTrain> trains = model.getTrains();
        trains.add(train);
        // Track and train are linked both ways: the train lists the track, and the track, fetched
        // back at index 0, lists the train.
        railTracks.getByIndex(0).getMutator().getTrains().add(train);
        setTrackLineStrings(numTracks, model, rowSpacing);

        // create and place railcar
        IRgcRailcar railcar = createRailcar(model, 0, 0,
                atomicIntegerIdx, new Coordinate(inRailcarX, inRailcarY));

        // create and place moves
        IndexSet<IRgcMove> movesForRailcar = new IndexSet<IRgcMove>(0);
        // Each record becomes one move on the railcar at its track and TZ coordinates, and the
        // collected set then replaces the railcar's moves.
        for (RgcMoveTestData moveData : inRgcMoveTestDataList) {
            IRgcMove move = createMove(model, moveData.getType(), railcar, atomicIntegerIdx,
                    new Coordinate(moveData.getTrackX(), moveData.getTrackY()),
                    new Coordinate(moveData.getTzX(), moveData.getTzY()), 1L);
            movesForRailcar.add(move);
        }
        railcar.getMutator().setMoves(movesForRailcar);

        // create workers
        Coordinate[] coordinates = new Coordinate[numRgcs];
        for (int workerIdx = 0; workerIdx < numRgcs; workerIdx++) {
            // Start X is (numRows / numRgcs) * index * rowSpacing with integer division. With two
            // RGCs, 10 / 2 = 5, so the starts are 0 and 5 * 1 * 2000 = 10000; with one RGC the
            // only start is 0.
            coordinates[workerIdx] = new Coordinate((numRows / numRgcs) * workerIdx * rowSpacing, 0);
        }
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(numRgcs, configOverride, startPositions, null, model);
        // The per-worker ranges returned here are the ones handed to setCalculators below.
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, inCheZones);


        // clear any estimated move times before the calculators are set up
        for (IRgcMove rgcMove : model.getRgcMoves()) {
            rgcMove.getMutator().setEstimatedMoveTime(null);
        }

        setCalculators(model, problemSnapshot, configOverride, cheRangesForTest);

        // Stores the assembled snapshot on the context under this key before the scheduler is run.
        solveContext.setProperty("PREPOPULATED_SNAPSHOT", problemSnapshot);

        ISolveStatusEvent statusEvent;

        try {
            statusEvent = runRgcScheduler(solveContext);

        } catch (BizViolation bv) {
            fail();
            return null;
        }

        // The status event's completion event is cast to the RGC type to reach the per-RGC status
        // list.
        RgcSchedulerSolveCompletionEvent completionEvent = (RgcSchedulerSolveCompletionEvent) statusEvent.getCompletionEvent();
        assertTrue("The scheduler should have successfully run", statusEvent.isSuccess());
        RgcStatus rgc = completionEvent.getRgcStatusList().get(0);
        assertNotNull(rgc);
        List<IRgcMove> scheduledMoves = rgc.getSequencedMoveList();
        // Passes when the list is non-empty for a SCHEDULED expectation and empty for !SCHEDULED;
        // only the first RGC's status is examined.
        assertTrue(scheduledMoves.isEmpty() != inExpectedResult);
        return completionEvent;
    }

    /**
     * Short form used by single-move tests: TZ Y is 0 and the track is at (2000, 1000).
     */
    private RgcMoveTestData createRcgMoveTestData(@NotNull RgcMoveType inType, double inTzX) {
        return new RgcMoveTestData(inType, inTzX, MOVE_TZ_Y, MOVE_TRACK_X, MOVE_TRACK_Y);
    }

    private RgcMoveTestData createRcgMoveTestData(@NotNull RgcMoveType inType, double inTzX,
                                                  double inTzY, double inTrackX, double inTrackY) {
        return new RgcMoveTestData(inType, inTzX, inTzY, inTrackX, inTrackY);
    }

    /**
     * Holds one move's type, TZ coordinates and track coordinates, set once in the constructor
     * with no setters.
     */
    private class RgcMoveTestData {

        private RgcMoveType type;
        private double tzX;
        private double tzY;
        private double trackX;
        private double trackY;

        public RgcMoveTestData(@NotNull RgcMoveType inType, double inTzX,
                               double inTzY, double inTrackX, double inTrackY) {
            type = inType;
            tzX = inTzX;
            tzY = inTzY;
            trackX = inTrackX;
            trackY = inTrackY;
        }

        public RgcMoveType getType() {
            return type;
        }

        public double getTzX() {
            return tzX;
        }

        public double getTzY() {
            return tzY;
        }

        public double getTrackX() {
            return trackX;
        }

        public double getTrackY() {
            return trackY;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerNoDbCheZoneSaTestSuite.class);
}
