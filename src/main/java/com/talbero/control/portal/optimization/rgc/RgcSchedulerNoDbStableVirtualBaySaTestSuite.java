/*
 * Builds small hand-made scheduling problems and checks how the scheduler groups discharge moves
 * on parallel tracks into rows. It runs the scheduler only as far as its Setup location, then
 * inspects the solver model and `_railAlignmentCalculator`. Each test fills one
 * `RgcProblemSnapshot` through the inherited helpers in a fixed order: `setUpModel`,
 * `assignTrainsToTracks`, `createRailcar` and `createMove` for each railcar, `createWorkers`,
 * `setCheRangesForTest` and `setCalculators`. It then builds an `RgcSchedulerSolveStrategyTester`
 * on that snapshot and the same configuration. A single `AtomicInteger` per test is handed to
 * every creation helper. The assertions check the active row count, the along-track distance of
 * each composite move by row and track, and the actual row index that each active row maps to.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.business.rgc.RgcTestUtils;
import com.talbero.control.portal.optimization.IndexSet;
import com.talbero.control.portal.optimization.rgc.calculators.RailAlignmentCalculator;
import com.talbero.control.portal.optimization.rgc.snapshot.IRgcModel;
import com.talbero.control.portal.optimization.rgc.snapshot.RgcProblemSnapshot;
import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.railcar.IRgcRailcar;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcWorker;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateSequence;
import com.vividsolutions.jts.geom.impl.CoordinateArraySequence;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * All tests share one geometry. x is the pickup position, which the assertions read back as
 * centimetres along the track. Track t lies at y = rowSpacing * t (0, 10, 20). Every move's
 * transfer-zone point keeps the pickup x and uses y = rowSpacing * (numTracks + 1) = 40. One RGC
 * starts at (11, 0) with CHE zone [0, 30]. The tests differ only in pickup positions, move types,
 * twin links and the configured box width.
 */
public class RgcSchedulerNoDbStableVirtualBaySaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {
    @Override
    protected String getStrategy() {
        // Returns `STRATEGY`, the fully qualified name of `RgcSchedulerSolveStrategyTester`, which
        // is also the class every test below instantiates directly.
        return STRATEGY;
    }

    /**
     * `RailAlignmentCalculator` variant whose `getBoundingBoxWidthCM` returns the inherited
     * `_boundingBoxWidthCM` field as stored, instead of the parent's implementation of that
     * getter.
     */
    private class RailAlignmentCalculatorTester extends RailAlignmentCalculator {
        @Override
        public double getBoundingBoxWidthCM() {
            return _boundingBoxWidthCM;
        }


    }
    /**
     * Constructor
     *
     * @param inTestName Test name
     */
    public RgcSchedulerNoDbStableVirtualBaySaTestSuite(@NotNull String inTestName) {
        // Passes the name to the base case; `getTestName()` later turns it into a per-test output
        // path through `RgcTestUtils.getDefaultOutputPath`.
        super(inTestName);
    }

    /**
     * Nine railcars, three per track at x = 11, 18 and 22, but only one bottom discharge per
     * track: track 0 at 18, track 1 at 22, track 2 at 11. 11 and 18 (7 apart) are expected to
     * share row 0, and 22 is expected alone in row 1, whose actual index is 2.
     */
    public void testStableVirtualBayScenario1() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        // Three tracks, at y = 0, 10 and 20. `numRows` is the number of railcars placed on each
        // track by the inner loop, not the number of rows the solver model reports.
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 3;
        double rowSpacing = 10.0;

        //This test depicts steady state;

        //setup
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        // The output path is derived from the test name, so each scenario's output is kept under
        // its own path.
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Configured box width of 10 cm. Here 11 and 18 (7 apart) are expected in one row, while
        // 22 (11 away from 11) lands in another.
        configOverride.setBoundingBoxWidthInCm(10);

        // One counter for every helper below (trains, railcars, moves), so all objects of this
        // test draw from one sequence; each test starts its own counter.
        AtomicInteger atomicInteger = new AtomicInteger();
        // Runs first; every later helper receives this same model and adds to it.
        setUpModel(model);

        // Receives the same `rowSpacing` that the railcar and transfer-zone coordinates below are
        // built from.
        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailcar = null;
        IndexSet<IRgcMove> movesForRailcar = null;
        IRgcMove theMove = null;

        // `xCoordPickup` keeps its value across iterations. Here every slot i has a branch, so
        // each railcar gets a fresh x; scenario 2 lacks the i == 0 branch and depends on the
        // carried value.
        double xCoordPickup = 0.0;
        Coordinate inTrackCoord = null;
        Coordinate inTzCoord = null;

        // Outer loop over tracks, inner loop over the three railcar slots: 3 x 3 = 9 railcars,
        // created in track order.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                // Slot i picks the pickup x: 11, 18 and 22 for i = 0, 1 and 2, the same on every
                // track.
                if (i == 0) {
                    xCoordPickup = 11;
                }
                else if (i == 1) {
                    xCoordPickup = 18.0;
                }
                else if (i == 2) {
                    xCoordPickup = 22;
                }

                // Railcar position (x, 10 * track); for example, track 2 with i = 0 gives (11,
                // 20).
                inTrackCoord = new Coordinate(xCoordPickup, rowSpacing * railTrackIdx);
                // The transfer-zone point keeps the same x, with y = 10 * (3 + 1) = 40, so each
                // move runs straight across the tracks.
                inTzCoord = new Coordinate(xCoordPickup, rowSpacing * (numTracks + 1));

                // The second and third arguments are both the track index, so all railcars on one
                // track get the same values for them.
                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                //create a discharge_bottom move pulling selected railcars to TZ
                if (railTrackIdx == 0 && i == 1 || railTrackIdx == 1 && i == 2 || railTrackIdx == 2 && i == 0) {
                    // `&&` binds tighter than `||`, so exactly three railcars qualify: (track 0, i
                    // 1, x 18), (track 1, i 2, x 22) and (track 2, i 0, x 11). The other six carry
                    // no moves. Each qualifying railcar gets a new set, so moves never pass from
                    // one railcar to the next.
                    movesForRailcar = new IndexSet<>(0);
                    RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                    // One bottom discharge from the railcar's track position to the transfer-zone
                    // point with the same x.
                    theMove = createMove(
                            model,
                            moveType,
                            theRailcar,
                            atomicInteger,
                            inTrackCoord,
                            inTzCoord,
                            1
                    );
                    movesForRailcar.add(theMove);
                    // Attaches the one-move set to the railcar created in this iteration.
                    theRailcar.getMutator().setMoves(movesForRailcar);
                }

            }
        }


        // One start position per RGC. Only index 0 is filled, so raising `numRgcs` also requires
        // more coordinates here and matching zones in `cheZones`.
        Coordinate[] coordinates = new Coordinate[numRgcs];
        // The RGC starts at x 11 on track 0's line, y 0.
        coordinates[0] = new Coordinate(11, 0);
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(
                numRgcs,
                configOverride,
                startPositions,
                null,
                model
        );

        //setup CHE ranges
        double[][] cheZones = new double[][]{
                new double[]{0, 30},
        };

        // `cheZones` has one entry, for the one worker created above; [0, 30] spans every pickup x
        // in this test (11 to 22).
        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        // Runs after the workers and CHE ranges exist, because it takes `cheRangesForTest`, which
        // was built from the workers in the model.
        setCalculators(
                model,
                problemSnapshot,
                configOverride, cheRangesForTest
        );

        // The tester receives the same `configOverride`, so the 10 cm box and the per-test output
        // path apply to this run.
        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);
        // Stops the scheduler at the Setup location, so the assertions read the model built there
        // rather than a solved schedule.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Setup);

        //test model details
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 2);
        // Three tracks, and two active rows (checked just above): one row for x 11 and 18, one for
        // x 22.
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 3);

        // The assertions address composite moves by (row, track, type). Row 0 holds track 0 at 18
        // and track 2 at 11; row 1 holds track 1 at 22. Exact `==` on doubles holds only because
        // the expected value is the very x given to `createMove`, so any offset or scaling would
        // fail it.
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        assertTrue(schedulerTester.getCompositeMove(0, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 11.0);
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);

        // Active row 0 maps to actual row 1, and active row 1 to actual row 2. This agrees with
        // the 10 cm spacing: 11 and 18 lie between 10 and 20, and 22 lies between 20 and 30.
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(0) == 1);
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(1) == 2);


    }


    /**
     * Two moves only: track 0 at 18 and track 1 at 22, while track 2 has none. Although 22 - 18 =
     * 4 is within the 10 cm box, the two moves are expected in separate rows, with actual indices
     * 1 and 2.
     */
    public void testStableVirtualBayScenario2() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 3;
        double rowSpacing = 10.0;

        //This test depicts a transition and steady state;

        //setup
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailcar = null;
        IndexSet<IRgcMove> movesForRailcar = null;
        IRgcMove theMove = null;

        double xCoordPickup = 0.0;
        Coordinate inTrackCoord = null;
        Coordinate inTzCoord = null;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                // There is no branch for i == 0, so the first railcar on each track takes whatever
                // x is left in `xCoordPickup`. That is 0.0 on track 0, then 22 (carried from the
                // previous track's i = 2) on tracks 1 and 2. Those railcars get no moves, so the
                // assertions do not depend on them.
                if (i == 1) {
                    xCoordPickup = 18.0;
                }
                else if (i == 2) {
                    xCoordPickup = 22;
                }

                inTrackCoord = new Coordinate(xCoordPickup, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(xCoordPickup, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                //create a discharge_bottom move pulling selected railcars to TZ
                if (railTrackIdx == 0 && i == 1 || railTrackIdx == 1 && i == 2) {
                    // Only (track 0, i 1, x 18) and (track 1, i 2, x 22) get a move; all three
                    // railcars on track 2 carry none.
                    movesForRailcar = new IndexSet<>(0);
                    RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(
                            model,
                            moveType,
                            theRailcar,
                            atomicInteger,
                            inTrackCoord,
                            inTzCoord,
                            1
                    );
                    movesForRailcar.add(theMove);
                    theRailcar.getMutator().setMoves(movesForRailcar);
                }

            }
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];
        coordinates[0] = new Coordinate(11, 0);
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(
                numRgcs,
                configOverride,
                startPositions,
                null,
                model
        );

        //setup CHE ranges
        double[][] cheZones = new double[][]{
                new double[]{0, 30},
        };

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(
                model,
                problemSnapshot,
                configOverride, cheRangesForTest
        );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Setup);

        //test model details
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 2);
        // Still three tracks, even though track 2 has no moves, and two active rows for the two
        // moves.
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 3);

        // Composite moves at (row 0, track 0) = 18 and (row 1, track 1) = 22; neither row has a
        // move on more than one track.
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);

        // Same mapping as scenario 1: 18 lies between 10 and 20 and maps to 1; 22 lies between 20
        // and 30 and maps to 2.
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(0) == 1);
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(1) == 2);


    }

    /**
     * Each of the three railcars with moves carries two moves of different types at the same
     * points. Top and bottom moves are both expected to form scenario 1's rows, at the same
     * distances.
     */
    public void testStableVirtualBayScenario3() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 3;
        double rowSpacing = 10.0;

        //This test depicts steady state; same as scenario 1 but each railcar with moves also gets a discharge_top move

        //setup
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailcar = null;
        IndexSet<IRgcMove> movesForRailcar = null;
        IRgcMove theMove = null;

        double xCoordPickup = 0.0;
        Coordinate inTrackCoord = null;
        Coordinate inTzCoord = null;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                if (i == 0) {
                    xCoordPickup = 11;
                }
                else if (i == 1) {
                    xCoordPickup = 18.0;
                }
                else if (i == 2) {
                    xCoordPickup = 22;
                }

                inTrackCoord = new Coordinate(xCoordPickup, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(xCoordPickup, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                //create a discharge_bottom and a discharge_top move pulling selected railcars to TZ
                if (railTrackIdx == 0 && i == 1 || railTrackIdx == 1 && i == 2 || railTrackIdx == 2 && i == 0) {
                    // One set per qualifying railcar, holding both its bottom and its top move.
                    movesForRailcar = new IndexSet<>(0);
                    RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(
                            model,
                            moveType,
                            theRailcar,
                            atomicInteger,
                            inTrackCoord,
                            inTzCoord,
                            1
                    );
                    movesForRailcar.add(theMove);
                    // Called before the top move is added below; both moves go into this same set
                    // instance. Scenario 4 instead calls `setMoves` after both adds.
                    theRailcar.getMutator().setMoves(movesForRailcar);

                    // Reuses `moveType` and `theMove` for the top move, built with the same track
                    // and transfer-zone points as the bottom move.
                    moveType = RgcMoveType.DISCHARGETOP;
                    theMove = createMove(
                            model,
                            moveType,
                            theRailcar,
                            atomicInteger,
                            inTrackCoord,
                            inTzCoord,
                            1
                    );
                    // Second entry in this railcar's move set; the `DISCHARGETOP` assertions below
                    // expect this move among the railcar's moves.
                    movesForRailcar.add(theMove);

                }

            }
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];
        coordinates[0] = new Coordinate(11, 0);
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(
                numRgcs,
                configOverride,
                startPositions,
                null,
                model
        );

        //setup CHE ranges
        double[][] cheZones = new double[][]{
                new double[]{0, 30},
        };

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(
                model,
                problemSnapshot,
                configOverride, cheRangesForTest
        );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Setup);

        //test model details
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 2);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 3);

        // Top moves are expected to group exactly like the bottom ones: (0,0) at 18, (0,2) at 11,
        // (1,1) at 22.
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGETOP).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        assertTrue(schedulerTester.getCompositeMove(0, 2, RgcMoveType.DISCHARGETOP).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 11.0);
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGETOP).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);

        // Bottom moves keep scenario 1's results, so a second move type per railcar must leave the
        // bottom grouping unchanged.
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        assertTrue(schedulerTester.getCompositeMove(0, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 11.0);
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);

        // The active row count stays 2, and the actual indices stay 1 and 2 with both move types
        // present.
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(0) == 1);
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(1) == 2);


    }

    /**
     * Scenario 2's layout, with both a bottom and a top move on each of the two railcars that have
     * moves; both types are expected at (0,0) = 18 and (1,1) = 22.
     */
    public void testStableVirtualBayScenario4() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 3;
        double rowSpacing = 10.0;

        //This test depicts a transition and steady state; same as scenario 2 but each railcar with moves also gets a discharge_top move

        //setup
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailcar = null;
        IndexSet<IRgcMove> movesForRailcar = null;
        IRgcMove theMove = null;

        double xCoordPickup = 0.0;
        Coordinate inTrackCoord = null;
        Coordinate inTzCoord = null;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                // As in scenario 2, i == 0 has no branch. Those railcars reuse the prior x (0.0,
                // then 22) and get no moves.
                if (i == 1) {
                    xCoordPickup = 18.0;
                }
                else if (i == 2) {
                    xCoordPickup = 22;
                }

                inTrackCoord = new Coordinate(xCoordPickup, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(xCoordPickup, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                //create a discharge_bottom and a discharge_top move pulling selected railcars to TZ
                if (railTrackIdx == 0 && i == 1 || railTrackIdx == 1 && i == 2) {
                    // Only (track 0, x 18) and (track 1, x 22) get moves; each receives a fresh
                    // set holding its bottom and its top move.
                    movesForRailcar = new IndexSet<>(0);
                    RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(
                            model,
                            moveType,
                            theRailcar,
                            atomicInteger,
                            inTrackCoord,
                            inTzCoord,
                            1
                    );

                    movesForRailcar.add(theMove);

                    // Top move with the same track and transfer-zone points as the bottom move
                    // just created.
                    moveType = RgcMoveType.DISCHARGETOP;
                    theMove = createMove(
                            model,
                            moveType,
                            theRailcar,
                            atomicInteger,
                            inTrackCoord,
                            inTzCoord,
                            1
                    );
                    movesForRailcar.add(theMove);

                    // Both moves are in the set before it is attached to the railcar.
                    theRailcar.getMutator().setMoves(movesForRailcar);
                }

            }
        }

        Coordinate[] coordinates = new Coordinate[numRgcs];
        coordinates[0] = new Coordinate(11, 0);
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(
                numRgcs,
                configOverride,
                startPositions,
                null,
                model
        );

        //setup CHE ranges
        double[][] cheZones = new double[][]{
                new double[]{0, 30},
        };

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(
                model,
                problemSnapshot,
                configOverride, cheRangesForTest
        );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Setup);

        //test model details
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 2);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 3);

        //verify top moves
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGETOP).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        // The (row 1, track 1) top move is at 22, matching scenario 2's bottom result.
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGETOP).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);

        //verify bottom moves
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        // Bottom results match scenario 2: 18 in row 0 and 22 in row 1, even though they are only
        // 4 apart.
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);

        //verify row index
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(0) == 1);
        // Actual indices 1 and 2, as in scenario 2, with both move types present.
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(1) == 2);


    }

    /**
     * Scenario 1 with the third slot moved from 22 to 33. Moves are track 0 at 18, track 1 at 33
     * and track 2 at 11. Two rows are still expected, but the second maps to actual index 3, so no
     * row maps to index 2.
     */
    public void testStableVirtualBayScenario5() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 3;
        double rowSpacing = 10.0;

        //This test depicts steady state;

        //setup
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailcar = null;
        IndexSet<IRgcMove> movesForRailcar = null;
        IRgcMove theMove = null;

        double xCoordPickup = 0.0;
        Coordinate inTrackCoord = null;
        Coordinate inTzCoord = null;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            for (int i = 0; i < numRows; i++) {
                if (i == 0) {
                    xCoordPickup = 11;
                }
                else if (i == 1) {
                    xCoordPickup = 18.0;
                }
                else if (i == 2) {
                    // At 10 cm spacing, 33 lies between 30 and 40, and it is past the CHE zone end
                    // of 30.
                    xCoordPickup = 33;
                }

                inTrackCoord = new Coordinate(xCoordPickup, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(xCoordPickup, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                //create a discharge_bottom move pulling selected railcars to TZ
                if (railTrackIdx == 0 && i == 1 || railTrackIdx == 1 && i == 2 || railTrackIdx == 2 && i == 0) {
                    // The same three railcars as in scenario 1 get moves; track 1's move is now at
                    // 33 instead of 22.
                    movesForRailcar = new IndexSet<>(0);
                    RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                    theMove = createMove(
                            model,
                            moveType,
                            theRailcar,
                            atomicInteger,
                            inTrackCoord,
                            inTzCoord,
                            1
                    );
                    movesForRailcar.add(theMove);
                    theRailcar.getMutator().setMoves(movesForRailcar);
                }

            }
        }


        Coordinate[] coordinates = new Coordinate[numRgcs];
        coordinates[0] = new Coordinate(11, 0);
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(
                numRgcs,
                configOverride,
                startPositions,
                null,
                model
        );

        //setup CHE ranges
        double[][] cheZones = new double[][]{
                new double[]{0, 30},
        };

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(
                model,
                problemSnapshot,
                configOverride, cheRangesForTest
        );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Setup);

        //test model details
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 2);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 3);

        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        assertTrue(schedulerTester.getCompositeMove(0, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 11.0);
        // (row 1, track 1) holds 33; active rows stay numbered 0 and 1 with no gap between them.
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 33.0);

        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(0) == 1);
        // Active row 1 maps to actual index 3, not 2, while active indices stay compact; 33 lies
        // between 30 and 40.
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(1) == 3);


    }

    /**
     * Each track gets exactly two railcars, each with one bottom discharge: track 0 at 18 and 29,
     * track 1 at 22 and 33, track 2 at 11 and 22. Three rows are expected, with actual indices 1,
     * 2 and 3: {18 on track 0, 11 on track 2}, {29 on track 0, 22 on tracks 1 and 2}, and {33 on
     * track 1}.
     */
    public void testStableVirtualBayScenario6() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 3;
        double rowSpacing = 10.0;

        //This test depicts steady state;

        //setup
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        configOverride.setBoundingBoxWidthInCm(10);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailcar = null;
        IndexSet<IRgcMove> movesForRailcar = null;
        IRgcMove theMove = null;

        double xCoordPickup = 0.0;
        Coordinate inTrackCoord = null;
        Coordinate inTzCoord = null;

        // No inner slot loop here: each track index has its own branch, which places two railcars
        // at fixed x values.
        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {

            //add one external move and one intact pause move
            if (railTrackIdx == 0) {
                // First railcar on track 0, at x 18 and y 0.
                inTrackCoord = new Coordinate(18.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(18.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);


                // Second railcar on track 0, at x 29. A new set is created for it below, so the
                // first railcar's set is not extended.
                inTrackCoord = new Coordinate(29.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(29.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);
                moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);
            }

            //two intacts
            if (railTrackIdx == 1) {
                // Track 1 railcars at x 22 and 33, y 10.
                inTrackCoord = new Coordinate(22.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(22.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);


                // x 33 is 11 away from 22, and it is expected alone in row 2.
                inTrackCoord = new Coordinate(33.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(33.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);
                moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);
            }

            if (railTrackIdx == 2) {
                // Track 2 railcars at x 11 and 22, y 20.
                inTrackCoord = new Coordinate(11.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(11.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);


                // This 22 is expected in row 1 with track 0's 29 and track 1's 22 (spread 7), not
                // in row 0 with this track's 11 (22 - 11 = 11).
                inTrackCoord = new Coordinate(22.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(22.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);
                moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);
            }

        }

        Coordinate[] coordinates = new Coordinate[numRgcs];
        coordinates[0] = new Coordinate(11, 0);
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(
                numRgcs,
                configOverride,
                startPositions,
                null,
                model
        );

        //setup CHE ranges
        double[][] cheZones = new double[][]{
                new double[]{0, 30},
        };

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(
                model,
                problemSnapshot,
                configOverride, cheRangesForTest
        );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Setup);

        //test model details
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 3);
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 3);

        // Three active rows and three tracks. Row 0 is {track 0 at 18, track 2 at 11}, spread 7.
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        assertTrue(schedulerTester.getCompositeMove(0, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 11.0);
        // Row 1 has a move on every track: 29, 22 and 22.
        assertTrue(schedulerTester.getCompositeMove(1, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 29.0);
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);
        assertTrue(schedulerTester.getCompositeMove(1, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);
        // Row 2 holds only track 1's 33, even though 33 lies beyond the CHE zone end of 30.
        assertTrue(schedulerTester.getCompositeMove(2, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 33.0);


        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(0) == 1);
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(1) == 2);
        // Actual indices 1, 2 and 3 agree with the 10 cm spacing: row 0's positions lie in 10 to
        // 20, row 1's in 20 to 30, and row 2's 33 in 30 to 40.
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(2) == 3);


    }


    /**
     * The same railcars and moves as scenario 6, but configured with a 20 cm box instead of 10.
     * Expected rows, distances and actual indices are identical to scenario 6. The effective box
     * width that the calculator reports after setup must be below 11 cm.
     */
    public void testStableVirtualBayScenario7() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 3;
        double rowSpacing = 10.0;

        //This test depicts steady state;
        double boundingBoxWidthInCm = 20.0; //this one is wide enough to hold 18, 22, and 11



        //setup
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // 22 - 11 = 11 is within the configured 20. The check after setup expects the calculator's
        // effective width below 11, and the expected rows keep 11 and 22 apart exactly as in
        // scenario 6.
        configOverride.setBoundingBoxWidthInCm(boundingBoxWidthInCm);

        AtomicInteger atomicInteger = new AtomicInteger();
        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailcar = null;
        IndexSet<IRgcMove> movesForRailcar = null;
        IRgcMove theMove = null;

        double xCoordPickup = 0.0;
        Coordinate inTrackCoord = null;
        Coordinate inTzCoord = null;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {
            //add one external move and one intact pause move
            if (railTrackIdx == 0) {
                // Pickup positions for all three tracks repeat scenario 6: 18 and 29, 22 and 33,
                // 11 and 22.
                inTrackCoord = new Coordinate(18.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(18.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);


                inTrackCoord = new Coordinate(29.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(29.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);
                moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);
            }

            //two intacts
            if (railTrackIdx == 1) {
                inTrackCoord = new Coordinate(22.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(22.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);


                inTrackCoord = new Coordinate(33.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(33.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);
                moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);
            }

            if (railTrackIdx == 2) {
                inTrackCoord = new Coordinate(11.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(11.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);


                inTrackCoord = new Coordinate(22.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(22.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);
                moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);
                theRailcar.getMutator().setMoves(movesForRailcar);
            }

        }

        Coordinate[] coordinates = new Coordinate[numRgcs];
        coordinates[0] = new Coordinate(11, 0);
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(
                numRgcs,
                configOverride,
                startPositions,
                null,
                model
        );

        //setup CHE ranges
        double[][] cheZones = new double[][]{
                new double[]{0, 30},
        };

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(
                model,
                problemSnapshot,
                configOverride, cheRangesForTest
        );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);
        // After this setup run, `_railAlignmentCalculator.getBoundingBoxWidthCM()` is asserted to
        // be under 11 cm, narrower than the 20 configured, which is consistent with 11 and 22
        // staying in different rows.
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Setup);

        //the effective bounding box width is narrower than the configured one
        assertTrue(schedulerTester._railAlignmentCalculator.getBoundingBoxWidthCM() < 11.0);


        //test model details
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 3);
        // Three active rows and three tracks, as in scenario 6.
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 3);

        // Every composite-move assertion repeats scenario 6, so the wider configured box must
        // change no grouping.
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        assertTrue(schedulerTester.getCompositeMove(0, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 11.0);
        assertTrue(schedulerTester.getCompositeMove(1, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 29.0);
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);
        assertTrue(schedulerTester.getCompositeMove(1, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);
        assertTrue(schedulerTester.getCompositeMove(2, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 33.0);

        // Actual indices 1, 2 and 3, as in scenario 6.
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(0) == 1);
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(1) == 2);
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(2) == 3);


    }

    /**
     * The same six pickup positions as scenario 6, but each track has one railcar whose two bottom
     * discharges are linked as twins: track 0 (18, 29), track 1 (22, 33), track 2 (11, 22). Each
     * pair is expected as one composite move with a first and a second distance, leaving two rows
     * instead of scenario 6's three.
     */
    public void testStableVirtualBayScenario8() throws Exception {
        RgcProblemSnapshot problemSnapshot = new RgcProblemSnapshot();
        IRgcModel model = problemSnapshot.getModel();
        int numTracks = 3;
        int numRgcs = 1;
        int numRows = 3;
        double rowSpacing = 10.0;

        //This test expands on steady state, however we include twin moves which should no longer be considered as possible pairings

        //setup
        RgcTestConfigurationProvider configOverride =
                new RgcTestConfigurationProvider(RgcTestUtils.getDefaultRgcSchedulerConfigProvider());
        configOverride.setOutputPath(RgcTestUtils.getDefaultOutputPath(getTestName()));
        // Back to the 10 cm box used by scenarios 1 to 6.
        configOverride.setBoundingBoxWidthInCm(10);
        AtomicInteger atomicInteger = new AtomicInteger();

        setUpModel(model);

        assignTrainsToTracks(numTracks, model, rowSpacing, atomicInteger);

        IRgcRailcar theRailcar = null;
        IndexSet<IRgcMove> movesForRailcar = null;
        IRgcMove theMove = null;

        double xCoordPickup = 0.0;
        Coordinate inTrackCoord = null;
        Coordinate inTzCoord = null;

        for (int railTrackIdx = 0; railTrackIdx < numTracks; railTrackIdx++) {

            //add one external move and one intact pause move
            if (railTrackIdx == 0) {
                // Only one railcar on track 0, created at x 18; its twin move below starts at x
                // 29.
                inTrackCoord = new Coordinate(18.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(18.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                // The main move goes in first; its twin is added after the two moves are linked.
                movesForRailcar.add(theMove);

                //adds twin move
                inTrackCoord = new Coordinate(29.0, rowSpacing * railTrackIdx);
                // `inTrackCoord` and `inTzCoord` are reassigned before the twin is built, so the
                // twin's points use x 29 while the railcar stays at 18.
                inTzCoord = new Coordinate(29.0, rowSpacing * (numTracks + 1));

                // Same railcar and move type as the first move; only the points differ.
                IRgcMove theTwinMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                //sets twin move to twin
                theTwinMove.getMutator().setTwinMove(theMove);
                // Each move is given the other as its twin and both are flagged, so the link reads
                // the same from either side.
                theTwinMove.getMutator().setMoveIsTwin();
                theMove.getMutator().setTwinMove(theTwinMove);
                theMove.getMutator().setMoveIsTwin();

                movesForRailcar.add(theTwinMove);

                // Attached once both twins are in the set.
                theRailcar.getMutator().setMoves(movesForRailcar);

            }

            //two intacts
            if (railTrackIdx == 1) {
                // Track 1's single railcar at x 22; its twin move below is at x 33.
                inTrackCoord = new Coordinate(22.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(22.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);

                //adds twin move
                inTrackCoord = new Coordinate(33.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(33.0, rowSpacing * (numTracks + 1));

                // Twin at x 33 for the railcar at 22. In scenario 6, 33 opened a row of its own;
                // here it is expected as the second distance of the (row 1, track 1) pair.
                IRgcMove theTwinMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                //sets twin move to twin
                theTwinMove.getMutator().setTwinMove(theMove);
                theTwinMove.getMutator().setMoveIsTwin();
                theMove.getMutator().setTwinMove(theTwinMove);
                theMove.getMutator().setMoveIsTwin();

                movesForRailcar.add(theTwinMove);

                theRailcar.getMutator().setMoves(movesForRailcar);
            }

            if (railTrackIdx == 2) {
                // Track 2's single railcar at x 11; its twin move below is at x 22.
                inTrackCoord = new Coordinate(11.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(11.0, rowSpacing * (numTracks + 1));

                theRailcar = createRailcar(
                        model,
                        railTrackIdx, //assume railcar i is at bay 1 for all tracks
                        railTrackIdx, //assume all railcars are on the same train
                        atomicInteger,
                        inTrackCoord
                );

                movesForRailcar = new IndexSet<>(0);

                RgcMoveType moveType = RgcMoveType.DISCHARGEBOTTOM;
                theMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                movesForRailcar.add(theMove);

                //adds twin move
                inTrackCoord = new Coordinate(22.0, rowSpacing * railTrackIdx);
                inTzCoord = new Coordinate(22.0, rowSpacing * (numTracks + 1));

                // Twin at x 22 for track 2's railcar at 11. In scenario 6 a separate railcar at 22
                // joined row 1; here the pair is expected in row 0 under its first distance, 11.
                IRgcMove theTwinMove = createMove(
                        model,
                        moveType,
                        theRailcar,
                        atomicInteger,
                        inTrackCoord,
                        inTzCoord,
                        1
                );

                //sets twin move to twin
                theTwinMove.getMutator().setTwinMove(theMove);
                theTwinMove.getMutator().setMoveIsTwin();
                theMove.getMutator().setTwinMove(theTwinMove);
                theMove.getMutator().setMoveIsTwin();

                movesForRailcar.add(theTwinMove);

                theRailcar.getMutator().setMoves(movesForRailcar);
            }
        }

        Coordinate[] coordinates = new Coordinate[numRgcs];
        coordinates[0] = new Coordinate(11, 0);
        CoordinateSequence startPositions = new CoordinateArraySequence(coordinates);
        createWorkers(
                numRgcs,
                configOverride,
                startPositions,
                null,
                model
        );

        //setup CHE ranges
        double[][] cheZones = new double[][]{
                new double[]{0, 30},
        };

        Map<IRgcWorker, List<Double>> cheRangesForTest = setCheRangesForTest(model, cheZones);
        setCalculators(
                model,
                problemSnapshot,
                configOverride, cheRangesForTest
        );

        RgcSchedulerSolveStrategyTester schedulerTester = new RgcSchedulerSolveStrategyTester(problemSnapshot, configOverride);
        schedulerTester.runSchedulerUptoTestMethod(SolverExecutionUptoLocations.Setup);

        //test model details
        assertTrue(schedulerTester.getSolverModel().getNumActiveRows() == 2);
        // Three tracks, and two active rows (checked just above). The expected rows follow each
        // pair's first distance: 18 and 11 in row 0, 22 in row 1.
        assertTrue(schedulerTester.getSolverModel().getNumTracks() == 3);

        // The (row 0, track 0) pair has first distance 18 and second distance 29. In every pair
        // here the first distance belongs to the move created first, which also has the smaller x.
        // These assertions therefore do not show which of the two properties decides the order.
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 18.0);
        assertTrue(schedulerTester.getCompositeMove(0, 0, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackSecondMoveOnTrainInCentimeters() == 29.0);
        // The (row 0, track 2) pair has first distance 11 and second distance 22.
        assertTrue(schedulerTester.getCompositeMove(0, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 11.0);
        assertTrue(schedulerTester.getCompositeMove(0, 2, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackSecondMoveOnTrainInCentimeters() == 22.0);
        // The (row 1, track 1) pair has first distance 22 and second distance 33.
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackFirstMoveOnTrainInCentimeters() == 22.0);
        assertTrue(schedulerTester.getCompositeMove(1, 1, RgcMoveType.DISCHARGEBOTTOM).getDistanceAlongTrackSecondMoveOnTrainInCentimeters() == 33.0);

        // Actual indices 1 and 2, matching scenario 6's first two rows; no third row exists,
        // because 33 is now the second move of track 1's pair.
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(0) == 1);
        assertTrue(schedulerTester._railAlignmentCalculator.getActualRowIndex(1) == 2);


    }

    /**
     * log4j logger keyed by this class.
     */
    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerNoDbStableVirtualBaySaTestSuite.class);
    /**
     * Static and not final; `getStrategy` returns whatever this holds. It is initialised to the
     * class name of the tester nested in `BasicRgcSchedulerNoDbSaTestCase`.
     */
    private static String STRATEGY = BasicRgcSchedulerNoDbSaTestCase.RgcSchedulerSolveStrategyTester.class.getName();
}
