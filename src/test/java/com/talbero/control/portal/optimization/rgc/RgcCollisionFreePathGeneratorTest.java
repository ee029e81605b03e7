/*
 * Checks that the collision-free path generator holds the upper RGC back only while the lower
 * RGC's buffered path reaches the upper one's position. The lower RGC gets a path of time-distance
 * segments, and the upper RGC stays at 1000. The move span methods are overridden so the upper
 * RGC's own move covers only distance 1000. The test expects the upper RGC to move on at the point
 * where the buffered path drops back below 1000.
 */
package com.talbero.control.portal.optimization.rgc;

import com.talbero.control.portal.optimization.rgc.snapshot.move.IRgcMove;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.RgcWorker;
import com.vividsolutions.jts.geom.LineSegment;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Collision avoidance against the RGC below on the track.
 */
public class RgcCollisionFreePathGeneratorTest {

    /**
     * RGC1, buffered by 100, comes over RGC2's distance of 1000, stays there, and moves back below it at time 25
     * before idling below it. RGC2 keeps to RGC1's buffered path only until 25.
     */
    @Test
    public void rgcPeelsOffWhenTheOtherHasMovedAway() {
        RgcStatus lower = rgc(1, 0);
        // Each segment runs from (time, distance) to (time, distance). The path is 800 to 950 over
        // times 0 to 10, holds 950 until 20, falls to 850 at 30, then holds.
        lower.addToLineList(new LineSegment(0, 800, 10, 950));
        lower.addToLineList(new LineSegment(10, 950, 20, 950));
        // Raised by the buffer of 100, this leg goes from 1050 at time 20 to 950 at time 30. It
        // crosses 1000 at 20 + 10 × 50 / 100 = 25, the time asserted below.
        lower.addToLineList(new LineSegment(20, 950, 30, 850));
        lower.addToLineList(new LineSegment(30, 850, 40, 850));
        RgcStatus upper = rgc(2, 1000);
        // The move reaches no further than 1000 in either direction, so the upper RGC never needs
        // to leave its place.
        RgcCollisionFreePathGenerator generator = new RgcCollisionFreePathGenerator(null) {
            @Override
            protected double computeMostDistanceAlongTrackForCurrentMove(final IRgcMove inMove) {
                return 1000;
            }

            @Override
            protected double computeLeastDistanceAlongTrackForCurrentMove(final IRgcMove inMove) {
                return 1000;
            }
        };
        generator.updateActiveRgcList(Arrays.asList(lower, upper));

        // The move is a proxy that returns null from every method, so only the overridden span
        // methods give it any shape.
        generator.checkMoveLegsForCollisions(upper, (IRgcMove) Proxy.newProxyInstance(IRgcMove.class.getClassLoader(),
                new Class<?>[]{IRgcMove.class}, (inProxy, inMethod, inArgs) -> null));

        // The upper RGC's time is 25, the time the buffered path leaves 1000 as traced above, not
        // 40, the end of the lower RGC's path.
        assertEquals(25, upper.getCurrentTime(), 1e-6);
        assertEquals(1000, upper.getCurrentDistAlongTrack(), 1e-6);
    }

    /**
     * Builds an RGC with a zone of 0 to 10000 and places it at the given distance along the track.
     */
    private static RgcStatus rgc(final int inId, final double inDistance) {
        RgcStatus rgc = new RgcStatus();
        rgc.initializeRgc(inId, null, null, true, new RgcWorker((long) inId, "RGC" + inId), 1, 100);
        rgc.setOriginalCheZoneStartDistanceAlongTrack(0);
        rgc.setOriginalCheZoneEndDistanceAlongTrack(10000);
        rgc.setCurrentPosition(null, -1, -1, inDistance, 0);
        return rgc;
    }
}
