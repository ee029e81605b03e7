/*
 * Gives the RGC move time calculator a bent anchor line and two proxy waypoints that answer only
 * getCentroid, then checks the cross track distance between them in meters.
 */
package com.talbero.control.portal.optimization.rgc.calculators;

import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.lang.reflect.Proxy;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Cross track distance of the RGC move time calculator between waypoints on either side of the anchor line.
 */
public class DistanceBasedMoveTimeCalculatorTest {

    /**
     * One factory builds both the line and the centroid points, so they share its precision model.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory();

    /**
     * The line runs along y = 1000 to x = 1000, then bends to (1300, 1400). The first waypoint lies 50 cm to the
     * left of the first leg, the second 50 cm to the right of the second leg, so the offsets add up to 1 m.
     */
    @Test
    public void offsetsOnOppositeSidesOfTheAnchorLineAdd() {
        DistanceBasedMoveTimeCalculator calculator = new DistanceBasedMoveTimeCalculator();
        // Coordinates are in centimetres. The legs are 1000 long and 500 long (a 300-400-500
        // triangle), and the 50 offsets come out as 0.5 m each.
        calculator.setAnchorLineString(FACTORY.createLineString(new Coordinate[]{
                new Coordinate(0, 1000), new Coordinate(1000, 1000), new Coordinate(1300, 1400)}));

        // (500, 1050) lies +50 to the left of the first leg, which runs along x. (1190, 1170) lies
        // (190, 170) from the bend, and with that leg's direction (0.6, 0.8) its side is 0.6·170 −
        // 0.8·190 = −50. So 50 − (−50) = 100 cm, which is 1 m.
        assertEquals(1.0, calculator.computeCrossTrackDistanceInMeters(waypoint(500, 1050), waypoint(1190, 1170)), 1e-9);
    }

    private static IRgcWaypoint waypoint(double inX, double inY) {
        Point centroid = FACTORY.createPoint(new Coordinate(inX, inY));
        // Every other waypoint method returns null, so the distance has to rest on the centroid
        // alone.
        return (IRgcWaypoint) Proxy.newProxyInstance(IRgcWaypoint.class.getClassLoader(), new Class<?>[]{IRgcWaypoint.class},
                (inProxy, inMethod, inArgs) -> "getCentroid".equals(inMethod.getName()) ? centroid : null);
    }
}
