/*
 * Checks that setting a parking move's end waypoint replaces only the end. Two distinct proxy
 * waypoints are used. The start is set first so that a setter which also overwrote the start would
 * show up.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.dtm.waypoints.IAgvWaypoint;
import com.talbero.control.portal.optimization.agv.snapshot.calculators.config.AgvSpecialActionRecord;

import java.lang.reflect.Proxy;

import org.junit.Test;

import static org.junit.Assert.assertSame;

/**
 * Waypoints of a parking move.
 */
public class AgvParkingMoveTest {

    /**
     * Setting the end waypoint changes the end and keeps the start.
     */
    @Test
    public void setEndWaypointSetsEndAndKeepsStart() {
        // The parking move is built from a special action record of three strings.
        AgvParkingMove move = new AgvParkingMove(new AgvSpecialActionRecord("Park", "Q1", "YARD"));
        IAgvWaypoint start = waypoint();
        IAgvWaypoint end = waypoint();
        move.setStartWaypoint(start);

        move.setEndWaypoint(end);

        assertSame(start, move.getStartWaypoint());
        assertSame(end, move.getEndWaypoint());
    }

    /**
     * Each call creates a new proxy whose methods all return null. The instances are distinct, so
     * assertSame tells start and end apart.
     */
    private static IAgvWaypoint waypoint() {
        return (IAgvWaypoint) Proxy.newProxyInstance(IAgvWaypoint.class.getClassLoader(), new Class<?>[] {IAgvWaypoint.class},
                (inProxy, inMethod, inArgs) -> null);
    }
}
