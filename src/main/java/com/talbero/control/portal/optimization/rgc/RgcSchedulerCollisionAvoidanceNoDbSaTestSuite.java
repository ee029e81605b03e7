/*
 * Exercises the collision-free path generator on a subject RGC with one or two neighbouring RGCs
 * on the same track. Each test builds stopped RGC statuses that share one separation distance and
 * a zone from 0 to 100. It gives the subject a starting point and gives each neighbour a piecewise
 * path through setCurrentPosition followed by updateCurrentPosition calls. The tests then register
 * the list with updateActiveRgcList and call checkMoveLegsForCollisions for the subject and a
 * move. The nested tester subclass takes the move's least and most distances from the move's
 * optional properties. The result is read back from the subject's line list, where each segment
 * coordinate holds time in x and distance in y.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.move.RgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.unit.RgcUnit;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcWorker;
import com.vividsolutions.jts.geom.LineSegment;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Test suite for collision avoidance path generation.
 * The subject RGC is at a known distance along the track and the nearby RGCs are given known trajectories.
 * Then the request for collision avoidance is sent and the sequence of stops generated for the subject RGC is observed.
 */

public class RgcSchedulerCollisionAvoidanceNoDbSaTestSuite extends BasicRgcSchedulerNoDbSaTestCase {
    /**
     * Optional-property key for the move's least distance along the track, which the tester reads
     * back in computeLeastDistanceAlongTrackForCurrentMove.
     */
    private static final String START_DISTANCE = "StartDistance";
    /**
     * Optional-property key for the move's most distance along the track, which the tester reads
     * back in computeMostDistanceAlongTrackForCurrentMove.
     */
    private static final String END_DISTANCE = "EndDistance";
    /**
     * Constructor
     */
    public RgcSchedulerCollisionAvoidanceNoDbSaTestSuite(@NotNull String inTestName) {
        super(inTestName);
    }

    /**
     * Test that an RGC whose move starts and ends at its current distance stays at that distance
     * while the lower and upper RGCs stand still.
     *
     */
    public void testCheckMoveLegsForCollisionsDualSimple() throws Exception {
        // With the lower RGC at 0, the subject at 10 and the upper RGC at 20, a separation of 10
        // leaves the subject exactly 10 from each neighbour, so it has no room to move either way.
        double minSeparationDistance = 10.0;
        // Each test makes its own generator and statuses, so no state carries over between tests.
        RgcCollisionFreePathGeneratorTester pathGeneratorTester = new RgcCollisionFreePathGeneratorTester();
        RgcStatus upperRgc = new RgcStatus();
        upperRgc.initializeRgc(2, RgcStatus.CURRENTRGCACTION.STOPPED, RgcStatus.CURRENTACTIONCATEGORY.NOOP,
                true, new RgcWorker(0, "RGC2"), 0, minSeparationDistance);
        // The zone from 0 to 100 covers every distance used in these tests.
        upperRgc.setCheZoneStartDistanceAlongTrack(0);
        upperRgc.setCheZoneEndDistanceAlongTrack(100);
        RgcStatus lowerRgc = new RgcStatus();
        lowerRgc.initializeRgc(0, RgcStatus.CURRENTRGCACTION.STOPPED, RgcStatus.CURRENTACTIONCATEGORY.NOOP,
                true, new RgcWorker(0, "RGC0"), 0, minSeparationDistance);
        lowerRgc.setCheZoneStartDistanceAlongTrack(0);
        lowerRgc.setCheZoneEndDistanceAlongTrack(100);
        RgcStatus subjectRgc = new RgcStatus();
        subjectRgc.initializeRgc(1, RgcStatus.CURRENTRGCACTION.STOPPED, RgcStatus.CURRENTACTIONCATEGORY.NOOP,
                true, new RgcWorker(0, "RGC1"), 0, minSeparationDistance);
        subjectRgc.setCheZoneStartDistanceAlongTrack(0);
        subjectRgc.setCheZoneEndDistanceAlongTrack(100);

        // The list is ordered lower, subject, upper, which matches the first initializeRgc
        // arguments 0, 1 and 2.
        List<RgcStatus> activeRgcList = new ArrayList<RgcStatus> ();
        activeRgcList.add(lowerRgc);
        activeRgcList.add(subjectRgc);
        activeRgcList.add(upperRgc);
        RgcUnit unit = new RgcUnit(0L);
        RgcMove move = new RgcMove(unit, 0L);
        // The least and most distances are both 10, the subject's current distance, so the move
        // asks it to stay put.
        move.setOptionalProperty(START_DISTANCE, new Double(10.0));
        move.setOptionalProperty(END_DISTANCE, new Double(10.0));
        // Following the method comments, the fourth argument is a distance and the fifth a time;
        // this call places the subject at distance 10 at time 0.
        subjectRgc.setCurrentPosition(null, 0, 0, 10, 0);
        upperRgc.setCurrentPosition(null, 0, 0, 20, 0);
        // Both neighbours keep their distance from time 0 to time 10, so the subject's single
        // segment is expected to span exactly that interval.
        upperRgc.updateCurrentPosition(null, 0, 0, 20, 10.0);
        lowerRgc.setCurrentPosition(null, 0, 0, 0, 0);
        lowerRgc.updateCurrentPosition(null, 0, 0, 0, 10.0);
        // The tests register the active list before running the check, so the generator can see
        // the neighbours' paths.
        pathGeneratorTester.updateActiveRgcList(activeRgcList);
        // Writes the subject's path into its line list, which the reads below inspect.
        pathGeneratorTester.checkMoveLegsForCollisions(subjectRgc, move);
        // Coordinate 0 is the start and coordinate 1 the end of the first segment; x is time and y
        // is distance.
        double trajTime0 = subjectRgc.getLineList().get(0).getCoordinate(0).x;
        double trajTime1 = subjectRgc.getLineList().get(0).getCoordinate(1).x;
        double trajDist0 = subjectRgc.getLineList().get(0).getCoordinate(0).y;
        double trajDist1 = subjectRgc.getLineList().get(0).getCoordinate(1).y;
        this.assertTrue("Subject rgc should start at time 0", trajTime0 == 0);
        this.assertTrue("Subject rgc should start at distance 10", trajDist0 == 10);
        this.assertTrue("Subject rgc should end at time 10", trajTime1 == 10);
        this.assertTrue("Subject rgc should start at distance 10", trajDist1 == 10);
    }

    /**
     * Test that a path is generated for a subject rgc between a lower and an upper rgc.
     * Lower is at distance 0 at time 0, at distance 12 at time 10 and at distance 0 at time 20.
     * Subject is at distance 10 at time 0.
     * Upper is at distance 14 at time 0, at distance 20 at time 13, at distance 12 at time 21 and at distance 25 at time 30.
     * The subject rgc is then expected to pass these points:
     * At time 6.66 distance 12.53
     * At time 10 distance 15.3
     * At time 13 distance 14.2
     * At time 13.33 distance 13.83
     * At time 21 distance 10
     * At time 22.38 distance 12
     *
     * @throws Exception
     */

    public void testCheckMoveLegsForCollisionsDual() throws Exception {
        // A separation of 2 is what the turn points below are derived from.
        double minSeparationDistance = 2.0;
        RgcCollisionFreePathGeneratorTester pathGeneratorTester = new RgcCollisionFreePathGeneratorTester();
        RgcStatus upperRgc = new RgcStatus();
        upperRgc.initializeRgc(2, RgcStatus.CURRENTRGCACTION.STOPPED, RgcStatus.CURRENTACTIONCATEGORY.NOOP,
                true, new RgcWorker(0, "RGC2"), 0, minSeparationDistance);
        upperRgc.setCheZoneStartDistanceAlongTrack(0);
        upperRgc.setCheZoneEndDistanceAlongTrack(100);
        RgcStatus lowerRgc = new RgcStatus();
        lowerRgc.initializeRgc(0, RgcStatus.CURRENTRGCACTION.STOPPED, RgcStatus.CURRENTACTIONCATEGORY.NOOP,
                true, new RgcWorker(0, "RGC0"), 0, minSeparationDistance);
        lowerRgc.setCheZoneStartDistanceAlongTrack(0);
        lowerRgc.setCheZoneEndDistanceAlongTrack(100);
        RgcStatus subjectRgc = new RgcStatus();
        subjectRgc.initializeRgc(1, RgcStatus.CURRENTRGCACTION.STOPPED, RgcStatus.CURRENTACTIONCATEGORY.NOOP,
                true, new RgcWorker(0, "RGC1"), 0, minSeparationDistance);
        subjectRgc.setCheZoneStartDistanceAlongTrack(0);
        subjectRgc.setCheZoneEndDistanceAlongTrack(100);

        List<RgcStatus> activeRgcList = new ArrayList<RgcStatus> ();
        activeRgcList.add(lowerRgc);
        activeRgcList.add(subjectRgc);
        activeRgcList.add(upperRgc);
        RgcUnit unit = new RgcUnit(0L);
        RgcMove move = new RgcMove(unit, 0L);
        move.setOptionalProperty(START_DISTANCE, new Double(10.0));
        // The move spans 10 to 12, so the subject starts at its own position and may end two units
        // higher.
        move.setOptionalProperty(END_DISTANCE, new Double(12.0));
        subjectRgc.setCurrentPosition(null, 0, 0, 10, 0);
        upperRgc.setCurrentPosition(null, 0, 0, 14, 0);
        // The upper path rises 6 over 13 time units, falls 8 over the next 8, then rises 13 over
        // the last 9.
        upperRgc.updateCurrentPosition(null, 0, 0, 20, 13);
        upperRgc.updateCurrentPosition(null, 0, 0, 12, 21);
        upperRgc.updateCurrentPosition(null, 0, 0, 25, 30);
        lowerRgc.setCurrentPosition(null, 0, 0, 0, 0);
        // The lower path rises at 1.2 per time unit to 12 at time 10, then falls at the same rate
        // back to 0 at time 20.
        lowerRgc.updateCurrentPosition(null, 0, 0, 12, 10);
        lowerRgc.updateCurrentPosition(null, 0, 0, 0, 20);
        pathGeneratorTester.updateActiveRgcList(activeRgcList);
        pathGeneratorTester.checkMoveLegsForCollisions(subjectRgc, move);
        // Each turn is the end point (coordinate 1) of a segment. These reads assume at least six
        // segments, so with fewer, get throws before the size assertion is reached.
        double trajTime0 = subjectRgc.getLineList().get(0).getCoordinate(1).x;
        double trajTime1 = subjectRgc.getLineList().get(1).getCoordinate(1).x;
        double trajTime2 = subjectRgc.getLineList().get(2).getCoordinate(1).x;
        double trajTime3 = subjectRgc.getLineList().get(3).getCoordinate(1).x;
        double trajTime4 = subjectRgc.getLineList().get(4).getCoordinate(1).x;
        double trajTime5 = subjectRgc.getLineList().get(5).getCoordinate(1).x;
        double trajDist0 = subjectRgc.getLineList().get(0).getCoordinate(1).y;
        double trajDist1 = subjectRgc.getLineList().get(1).getCoordinate(1).y;
        double trajDist2 = subjectRgc.getLineList().get(2).getCoordinate(1).y;
        double trajDist3 = subjectRgc.getLineList().get(3).getCoordinate(1).y;
        double trajDist4 = subjectRgc.getLineList().get(4).getCoordinate(1).y;
        double trajDist5 = subjectRgc.getLineList().get(5).getCoordinate(1).y;
        // Each segment end here is a turn forced by one of the two neighbours.
        this.assertTrue("There should be six path segments generated for subject rgc", subjectRgc.getLineList().size() == 6);
        this.assertEquals("Subject rgc should be at distance 12.53 at turn 0", trajDist0, 12.53, 0.01);
        this.assertEquals("Subject rgc should be at distance 15.3 at turn 1", trajDist1, 15.3, 0.01);
        this.assertEquals("Subject rgc should be at distance 14.2 at turn 2", trajDist2, 14.2, 0.01);
        this.assertEquals("Subject rgc should be at distance 13.83 at turn 3", trajDist3, 13.83, 0.01);
        // At time 21 the upper RGC is at its low point of 12, and 12 minus the separation of 2
        // gives 10.
        this.assertEquals("Subject rgc should be at distance 10.0 at turn 4", trajDist4, 10.0, 0.01);
        // At time 22.38 the upper RGC is at about 12 + 13/9 × 1.38 ≈ 14, and 14 minus 2 gives 12,
        // the move's most distance.
        this.assertEquals("Subject rgc should be at distance 12.0 at turn 5", trajDist5, 12.0, 0.01);
        // Turn times 6.66 and 13.33 match the lower-bound test, and 21 and 22.38 match the
        // upper-bound test; the dual case combines both constraints.
        this.assertEquals("Subject rgc should be at time 6.66 at turn 0", trajTime0, 6.66, 0.01);
        this.assertEquals("Subject rgc should be at time 10.0 at turn 1", trajTime1, 10.0, 0.01);
        this.assertEquals("Subject rgc should be at time 13.0 at turn 2", trajTime2, 13, 0.01);
        this.assertEquals("Subject rgc should be at time 13.33 at turn 3", trajTime3, 13.33, 0.01);
        this.assertEquals("Subject rgc should be at time 21 at turn 4", trajTime4, 21, 0.01);
        this.assertEquals("Subject rgc should be at time 22.38 at turn 5", trajTime5, 22.38, 0.01);
    }

    /**
     * Test that a path is generated for a subject rgc that must avoid a lower rgc.
     * Lower is at distance 0 at time 0, at distance 12 at time 10 and at distance 0 at time 20.
     * Subject is at distance 10 at time 0.
     * The subject rgc is then expected to pass these points:
     * At time 6.66 distance 10
     * At time 10 distance 14
     * At time 13.33 distance 10
     * @throws Exception
     */

    public void testCheckMoveLegsForCollisionsSingleLowerBound() throws Exception {
        // A separation of 2 gives the worked turn points asserted below.
        double minSeparationDistance = 2.0;
        RgcCollisionFreePathGeneratorTester pathGeneratorTester = new RgcCollisionFreePathGeneratorTester();
        RgcStatus lowerRgc = new RgcStatus();
        lowerRgc.initializeRgc(0, RgcStatus.CURRENTRGCACTION.STOPPED,
                RgcStatus.CURRENTACTIONCATEGORY.NOOP, true, new RgcWorker(0, "RGC0"), 0,
                minSeparationDistance);
        lowerRgc.setCheZoneStartDistanceAlongTrack(0);
        lowerRgc.setCheZoneEndDistanceAlongTrack(100);
        RgcStatus subjectRgc = new RgcStatus();
        subjectRgc.initializeRgc(1, RgcStatus.CURRENTRGCACTION.STOPPED,
                RgcStatus.CURRENTACTIONCATEGORY.NOOP, true, new RgcWorker(0, "RGC1"), 0,
                minSeparationDistance);
        subjectRgc.setCheZoneStartDistanceAlongTrack(0);
        subjectRgc.setCheZoneEndDistanceAlongTrack(100);

        List<RgcStatus> activeRgcList = new ArrayList<RgcStatus> ();
        // With no upper RGC in the list, only the lower neighbour constrains the subject.
        activeRgcList.add(lowerRgc);
        activeRgcList.add(subjectRgc);
        RgcUnit unit = new RgcUnit(0L);
        RgcMove move = new RgcMove(unit, 0L);
        move.setOptionalProperty(START_DISTANCE, new Double(10.0));
        // The most distance of 8 lies below the subject's start of 10; the asserted path still
        // rises to 14 to stay ahead of the lower RGC.
        move.setOptionalProperty(END_DISTANCE, new Double(8.0));
        subjectRgc.setCurrentPosition(null, 0, 0, 10, 0);
        lowerRgc.setCurrentPosition(null, 0, 0, 0, 0);
        // The lower path climbs at 1.2 per time unit, so it passes 8 (10 minus the separation) at
        // 8 / 1.2 ≈ 6.67.
        lowerRgc.updateCurrentPosition(null, 0, 0, 12, 10);
        lowerRgc.updateCurrentPosition(null, 0, 0, 0, 20);
        pathGeneratorTester.updateActiveRgcList(activeRgcList);
        pathGeneratorTester.checkMoveLegsForCollisions(subjectRgc, move);
        double trajTime0 = subjectRgc.getLineList().get(0).getCoordinate(1).x;
        double trajTime1 = subjectRgc.getLineList().get(1).getCoordinate(1).x;
        double trajTime2 = subjectRgc.getLineList().get(2).getCoordinate(1).x;
        double trajDist0 = subjectRgc.getLineList().get(0).getCoordinate(1).y;
        double trajDist1 = subjectRgc.getLineList().get(1).getCoordinate(1).y;
        double trajDist2 = subjectRgc.getLineList().get(2).getCoordinate(1).y;
        this.assertTrue("There should be three path segments generated for subject rgc", subjectRgc.getLineList().size() == 3);
        // At about 6.67 the lower RGC reaches 8, exactly 2 below the subject at 10, so the subject
        // must begin moving up.
        this.assertEquals("Subject rgc should be at distance 10 at turn 0", trajDist0, 10.0, 0.01);
        // At time 10 the lower RGC peaks at 12, and 12 plus 2 gives 14.
        this.assertEquals("Subject rgc should be at distance 14 at turn 1", trajDist1, 14.0, 0.01);
        // At 13.33 the lower RGC is back to 12 − 1.2 × 3.33 ≈ 8, so the subject can return to 10.
        this.assertEquals("Subject rgc should be at distance 10 at turn 2", trajDist2, 10.0, 0.01);
        this.assertEquals("Subject rgc should be at time 6.66 at turn 0", trajTime0, 6.66, 0.01);
        this.assertEquals("Subject rgc should be at time 10.0 at turn 1", trajTime1, 10.0, 0.01);
        this.assertEquals("Subject rgc should be at time 13.33 at turn 2", trajTime2, 13.33, 0.01);

    }

    /**
     * Test that a path is generated for a subject rgc that must avoid an upper rgc.
     * Upper is at distance 14 at time 0, at distance 20 at time 13, at distance 12 at time 21 and at distance 25 at time 30.
     * Subject is at distance 10 at time 0.
     * @throws Exception
     */
    public void testCheckMoveLegsForCollisionsSingleUpperBound() throws Exception {
        // A separation of 2 is used for the worked turn points below.
        double minSeparationDistance = 2.0;
        RgcCollisionFreePathGeneratorTester pathGeneratorTester = new RgcCollisionFreePathGeneratorTester();
        RgcStatus upperRgc = new RgcStatus();
        upperRgc.initializeRgc(2, RgcStatus.CURRENTRGCACTION.STOPPED,
                RgcStatus.CURRENTACTIONCATEGORY.NOOP, true, new RgcWorker(0, "RGC2"), 0,
                minSeparationDistance);
        upperRgc.setCheZoneStartDistanceAlongTrack(0);
        upperRgc.setCheZoneEndDistanceAlongTrack(100);
        RgcStatus subjectRgc = new RgcStatus();
        subjectRgc.initializeRgc(1, RgcStatus.CURRENTRGCACTION.STOPPED,
                RgcStatus.CURRENTACTIONCATEGORY.NOOP, true, new RgcWorker(0, "RGC1"), 0,
                minSeparationDistance);
        subjectRgc.setCheZoneStartDistanceAlongTrack(0);
        subjectRgc.setCheZoneEndDistanceAlongTrack(100);

        List<RgcStatus> activeRgcList = new ArrayList<RgcStatus> ();
        // With no lower RGC, the list holds only the subject and the upper neighbour.
        activeRgcList.add(subjectRgc);
        activeRgcList.add(upperRgc);
        RgcUnit unit = new RgcUnit(0L);
        RgcMove move = new RgcMove(unit, 0L);
        // The move spans 11 to 12, while the subject starts at 10.
        move.setOptionalProperty(START_DISTANCE, new Double(11.0));
        move.setOptionalProperty(END_DISTANCE, new Double(12.0));
        subjectRgc.setCurrentPosition(null, 0, 0, 10, 0);
        // The upper path is the same as in the dual test: 14 at time 0, 20 at time 13, 12 at time
        // 21 and 25 at time 30.
        upperRgc.setCurrentPosition(null, 0, 0, 14, 0);
        upperRgc.updateCurrentPosition(null, 0, 0, 20, 13);
        upperRgc.updateCurrentPosition(null, 0, 0, 12, 21);
        upperRgc.updateCurrentPosition(null, 0, 0, 25, 30);
        pathGeneratorTester.updateActiveRgcList(activeRgcList);
        pathGeneratorTester.checkMoveLegsForCollisions(subjectRgc, move);
        double trajTime0 = subjectRgc.getLineList().get(0).getCoordinate(1).x;
        double trajTime1 = subjectRgc.getLineList().get(1).getCoordinate(1).x;
        double trajTime2 = subjectRgc.getLineList().get(2).getCoordinate(1).x;
        double trajDist0 = subjectRgc.getLineList().get(0).getCoordinate(1).y;
        double trajDist1 = subjectRgc.getLineList().get(1).getCoordinate(1).y;
        double trajDist2 = subjectRgc.getLineList().get(2).getCoordinate(1).y;
        this.assertTrue("There should be three path segments generated for subject rgc", subjectRgc.getLineList().size() == 3);
        // Time 13 is the upper RGC's peak at 20; after it the upper RGC falls by 1 per time unit.
        this.assertEquals("Subject rgc should be at distance 12 at turn 0", trajDist0, 12.0, 0.01);
        // At time 21 the upper RGC is at 12, so the subject may be at most 12 minus 2, which is
        // 10.
        this.assertEquals("Subject rgc should be at distance 10 at turn 1", trajDist1, 10.0, 0.01);
        // At 22.38 the upper RGC has climbed back to about 14, so 14 minus 2 returns the subject
        // to 12.
        this.assertEquals("Subject rgc should be at distance 12 at turn 2", trajDist2, 12.0, 0.01);
        this.assertEquals("Subject rgc should be at time 13.0 at turn 0",trajTime0, 13.0, 0.01);
        this.assertEquals("Subject rgc should be at time 21.0 at turn 1", trajTime1, 21.0, 0.01);
        this.assertEquals("Subject rgc should be at time 22.38 at turn 2", trajTime2, 22.38, 0.01);

    }

    /**
     * Path generator for these tests; the least and most distances along the track for a move
     * are read from the move's optional properties.
     *
     */
    class RgcCollisionFreePathGeneratorTester extends RgcCollisionFreePathGenerator {

        public RgcCollisionFreePathGeneratorTester() {
            super(null);
        }

        /**
         * Replaces the generator's own least-distance computation with the START_DISTANCE value
         * stored on the move.
         */
        @Override
        protected double computeLeastDistanceAlongTrackForCurrentMove(IRgcMove inMove) {
            // A move without this property throws NullPointerException on unboxing, and a value
            // that is not a Double throws ClassCastException.
            return ((Double)inMove.getOptionalProperty(START_DISTANCE)).doubleValue();
        }

        /**
         * Replaces the generator's own most-distance computation with the END_DISTANCE value
         * stored on the move.
         */
        @Override
        protected double computeMostDistanceAlongTrackForCurrentMove(IRgcMove inMove) {
            // Unboxing fails in the same way as the least distance if END_DISTANCE is missing or
            // is not a Double.
            return ((Double)inMove.getOptionalProperty(END_DISTANCE)).doubleValue();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RgcSchedulerCollisionAvoidanceNoDbSaTestSuite.class);
}
