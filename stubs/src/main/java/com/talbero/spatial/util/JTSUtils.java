package com.talbero.spatial.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.linearref.LengthIndexedLine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's geometry helpers (on JTS): only what this module calls, as plain geometry. */
public final class JTSUtils {

    private static final GeometryFactory FACTORY = new GeometryFactory();

    private JTSUtils() {
    }

    /** @return the geometry the well-known text describes */
    @NotNull
    public static Geometry getGeometryFromWkt(@NotNull final String inWkt) {
        try {
            return new WKTReader(FACTORY).read(inWkt);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a geometry: " + inWkt, e);
        }
    }

    /** @return the distance from the start of the line to the point's projection onto it */
    public static double getDistanceAlongLineString(@NotNull final LineString inLine, @NotNull final Point inPoint) {
        return new LengthIndexedLine(inLine).project(inPoint.getCoordinate());
    }

    /** @return the point of the line nearest the given point */
    @NotNull
    public static Point getProjectionPoint(@NotNull final LineString inLine, @NotNull final Point inPoint) {
        LengthIndexedLine indexedLine = new LengthIndexedLine(inLine);
        return FACTORY.createPoint(indexedLine.extractPoint(indexedLine.project(inPoint.getCoordinate())));
    }

    /** @return the point of the line the given distance along it from the projection of the given point onto it */
    @NotNull
    public static Point pointAlongLineString(@NotNull final LineString inLine, @NotNull final Point inFrom, final double inDistance) {
        LengthIndexedLine indexedLine = new LengthIndexedLine(inLine);
        return FACTORY.createPoint(indexedLine.extractPoint(indexedLine.project(inFrom.getCoordinate()) + inDistance));
    }

    /** @return whether the point is there, not empty and has finite coordinates */
    public static boolean isValidPoint(@Nullable final Point inPoint) {
        return inPoint != null && !inPoint.isEmpty() && !Double.isNaN(inPoint.getX()) && !Double.isNaN(inPoint.getY())
               && !Double.isInfinite(inPoint.getX()) && !Double.isInfinite(inPoint.getY());
    }

    /** @return the slope (change in y over change in x) of the line through the two coordinates; infinite when it is vertical */
    @NotNull
    public static Double calculateSlopeForCoordPair(@NotNull final Coordinate inFirst, @NotNull final Coordinate inSecond) {
        return (inSecond.y - inFirst.y) / (inSecond.x - inFirst.x);
    }

    /** @return a circle (as a polygon) of the given radius around the point */
    @NotNull
    public static Geometry createCircle(@NotNull final Point inCentre, final double inRadius) {
        return inCentre.buffer(inRadius);
    }

    /**
     * @param inAnchor the lower left corner
     * @param inExtentY the extent along y
     * @param inExtentX the extent along x
     * @return the axis-parallel rectangle with the given corner and extents
     */
    @NotNull
    public static Geometry createRectangle(@NotNull final Coordinate inAnchor, final double inExtentY, final double inExtentX) {
        return FACTORY.toGeometry(new Envelope(inAnchor.x, inAnchor.x + inExtentX, inAnchor.y, inAnchor.y + inExtentY));
    }

    /**
     * @return the polygon grown by the given distances: each vertex moves away from the centroid by the x distance along x and
     * the y distance along y
     */
    @NotNull
    public static Polygon createOutsetPolygon(@NotNull final Polygon inPolygon, final double inOutsetX, final double inOutsetY) {
        Coordinate centre = inPolygon.getCentroid().getCoordinate();
        Coordinate[] shell = inPolygon.getExteriorRing().getCoordinates();
        Coordinate[] grown = new Coordinate[shell.length];
        for (int i = 0; i < shell.length; i++) {
            grown[i] = new Coordinate(shell[i].x + Math.signum(shell[i].x - centre.x) * inOutsetX,
                                      shell[i].y + Math.signum(shell[i].y - centre.y) * inOutsetY);
        }
        return FACTORY.createPolygon(FACTORY.createLinearRing(grown), null);
    }

    /** @return the longest side of the polygon's outer ring */
    @NotNull
    public static LineString getLongestSideOfPolygon(@NotNull final Polygon inPolygon) {
        Coordinate[] shell = inPolygon.getExteriorRing().getCoordinates();
        int longest = 0;
        for (int i = 1; i < shell.length - 1; i++) {
            if (shell[i].distance(shell[i + 1]) > shell[longest].distance(shell[longest + 1])) {
                longest = i;
            }
        }
        return FACTORY.createLineString(new Coordinate[]{new Coordinate(shell[longest]), new Coordinate(shell[longest + 1])});
    }
}
