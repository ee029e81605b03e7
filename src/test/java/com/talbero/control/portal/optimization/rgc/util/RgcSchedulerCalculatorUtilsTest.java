/*
 * Calls the static cross track distance helper with the same bent anchor line and proxy waypoints
 * used against the RGC move time calculator, and expects the same 1 m.
 */
package com.talbero.control.portal.optimization.rgc.util;

import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.lang.reflect.Proxy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Cross track distance between waypoints on an anchor line that bends.
 */
public class RgcSchedulerCalculatorUtilsTest {

    private static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * The line runs along y = 1000 to x = 1000, then bends to (1300, 1400). The first waypoint lies 50 cm to the
     * left of the first leg, the second 50 cm to the right of the second leg, so the offsets add up to 1 m.
     */
    @Test
    public void offsetsOnOppositeSidesOfABentLineAdd() {
        // Coordinates are in centimetres: the first leg runs 1000 along y = 1000, and the second
        // rises 400 over 300 to a length of 500.
        LineString anchor = FACTORY.createLineString(new Coordinate[]{
                new Coordinate(0, 1000), new Coordinate(1000, 1000), new Coordinate(1300, 1400)});

        // Each point projects inside its own leg. The first falls at x = 500 on the first leg. The
        // second falls 0.6·190 + 0.8·170 = 250 along the second leg, where it sits 50 cm to the
        // right.
        double meters = RgcSchedulerCalculatorUtils.computeCrossTrackDistanceInMeters(anchor,
                waypoint(500, 1050), waypoint(1190, 1170));

        // The tolerance of 1e-9 absorbs floating point error from the projection and the square
        // root of the leg length.
        assertEquals(1.0, meters, 1e-9);
    }

    private static IRgcWaypoint waypoint(double inX, double inY) {
        Point centroid = FACTORY.createPoint(new Coordinate(inX, inY));
        // The proxy answers getCentroid with the point and every other method with null.
        return (IRgcWaypoint) Proxy.newProxyInstance(IRgcWaypoint.class.getClassLoader(), new Class<?>[]{IRgcWaypoint.class},
                (inProxy, inMethod, inArgs) -> "getCentroid".equals(inMethod.getName()) ? centroid : null);
    }
}
