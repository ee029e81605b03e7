package com.talbero.control.portal.optimization.rgc.util;

import com.talbero.control.portal.optimization.rgc.snapshot.waypoint.IRgcWaypoint;
import com.talbero.spatial.util.JTSUtils;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import org.jetbrains.annotations.NotNull;

/**
 * Distances between two waypoints measured against an anchor line. Geometry is treated as
 * centimetres, and results are given in metres.
 */
public class RgcSchedulerCalculatorUtils {

    /**
     * Computes the cross track distance:
     *  The distance perpendicular to the projection line between two waypoints
     *
     * @return The distance in meters
     */
    public static double computeCrossTrackDistanceInMeters(@NotNull LineString inAnchorLineString, @NotNull IRgcWaypoint inWaypoint1, @NotNull IRgcWaypoint inWaypoint2) {
        Point projPoint1 = JTSUtils.getProjectionPoint(inAnchorLineString, inWaypoint1.getCentroid());
        Point projPoint2 = JTSUtils.getProjectionPoint(inAnchorLineString, inWaypoint2.getCentroid());

        //We want to find the cross-track distance between the railcars
        //  Railcars can be "crossed" if they are in opposite bays (resulting in additive cross track distance)
        Coordinate projToWay1Vector = new Coordinate(inWaypoint1.getCentroid().getCoordinate().x-projPoint1.getCoordinate().x,
                                                     inWaypoint1.getCentroid().getCoordinate().y-projPoint1.getCoordinate().y);
        Coordinate projToWay2Vector = new Coordinate(inWaypoint2.getCentroid().getCoordinate().x-projPoint2.getCoordinate().x,
                                                     inWaypoint2.getCentroid().getCoordinate().y-projPoint2.getCoordinate().y);

        //If the projected vectors have positive dot product, then we simply subtract the projected points;
        //  if negative, we add them (e.g. subtract and flip the sign of the vector)
        double dotProduct = projToWay1Vector.x*projToWay2Vector.x + projToWay1Vector.y*projToWay2Vector.y;
        // On the same side of the line, the offsets subtract; on opposite sides, they add. For
        // example, offsets of 300 and 100 cm give 2.0 m on the same side and 4.0 m on opposite
        // sides.
        if (dotProduct >= 0.0) {
            double inCentimeters =  Math.abs(Math.abs(projPoint1.distance(inWaypoint1.getCentroid()))-Math.abs(projPoint2.distance(inWaypoint2.getCentroid())));
            return convertToMeters(inCentimeters);
        } else {
            double inCentimeters =  Math.abs(Math.abs(projPoint1.distance(inWaypoint1.getCentroid())) + Math.abs(projPoint2.distance(inWaypoint2.getCentroid())));
            return convertToMeters(inCentimeters);
        }
    }

    /**
     * Compute the in-track distance
     * This is the distance of these waypoints along the "anchor line" (generally the side of the track)
     */
    public static double computeInTrackDistanceInMeters(@NotNull LineString inAnchorLineString, @NotNull IRgcWaypoint inWaypoint1, @NotNull IRgcWaypoint inWaypoint2) {
        // Absolute difference of the two positions along the anchor line, for example 1500 and 900
        // cm give 6.0 m.
        return convertToMeters(Math.abs(JTSUtils.getDistanceAlongLineString(inAnchorLineString, inWaypoint1.getCentroid())-JTSUtils.getDistanceAlongLineString(inAnchorLineString, inWaypoint2.getCentroid())));
    }

    /**
     * For example, 250 cm gives 2.5 m.
     */
    public static double convertToMeters(double inCentimeters) {
        return CONVERSION_FACTOR_CM_TO_M * inCentimeters;
    }

    private static final double CONVERSION_FACTOR_CM_TO_M = 0.01;

}
