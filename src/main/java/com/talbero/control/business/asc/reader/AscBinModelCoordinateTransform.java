package com.talbero.control.business.asc.reader;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.geom.util.AffineTransformationFactory;
import com.vividsolutions.jts.geom.util.NoninvertibleTransformationException;

/**
 * This maps coordinates into a frame anchored on two reference points. The frame is a rotation
 * plus translation, with no scaling.
 */
public class AscBinModelCoordinateTransform {

    private final AffineTransformation _affineTransformation;


    public AscBinModelCoordinateTransform(final Coordinate inCoordA, final Coordinate inCoordB) {
        _affineTransformation = createTransformation(inCoordA, inCoordB);
    }

    /**
     * Return a transformation that maps the first reference point to the origin and the
     * second reference point onto the positive x axis, at its distance from the first.
     *
     * @param inReferencePointA
     * @param inReferencePointB
     */
    public static AffineTransformation createTransformation(final  Coordinate inReferencePointA, final  Coordinate inReferencePointB) {
        // Make sure we aren't given the same point for the two reference points.
        if (inReferencePointA.equals(inReferencePointB)) {
            // Equal points give zero length and no direction for the x axis.
            throw new IllegalArgumentException("points for the coordinate transform cannot be the same");
        }
        double length = inReferencePointA.distance(inReferencePointB);
        Coordinate imageA = new Coordinate(0.0,0.0);
        // Example: A=(10,20) and B=(13,24) give length 5, so A maps to (0,0) and B maps to (5,0).
        Coordinate imageB = new Coordinate(length,0.0);
        return AffineTransformationFactory.createFromBaseLines(inReferencePointA, inReferencePointB, imageA, imageB);
    }

    /**
     * Return a copy of the specified geometry with its internal coordinates transformed.
     */
    public Geometry transform(final Geometry inGeometry) {
        return _affineTransformation.transform(inGeometry);
    }

    public Coordinate transform(final Coordinate inSource, final Coordinate inDest) {
        // The result is written into inDest, and inDest is returned.
        return _affineTransformation.transform(inSource, inDest);
    }

    public AffineTransformation getAffineTransformation() {
        // A copy is returned so callers cannot alter the internal transformation.
        return new AffineTransformation(_affineTransformation);
    }

    public AffineTransformation getInverse() {
        try {
            return _affineTransformation.getInverse();
        } catch (NoninvertibleTransformationException e) {
            // A distance-preserving map from two distinct points is invertible, so this is
            // reported as unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "AscBinModelCoordinateTransform{" +
                "_affineTransformation=" + _affineTransformation +
                '}';
    }
}
