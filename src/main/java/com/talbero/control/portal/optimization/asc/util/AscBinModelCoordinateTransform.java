/*
 * Builds a JTS affine transform from two distinct points, mapping the first to the origin and the
 * second onto the positive x axis at its original distance. The result is a local frame made of
 * rotation and translation with a scale of one. Geometries and coordinates are mapped through it,
 * and the inverse maps local points back.
 */
package com.talbero.control.portal.optimization.asc.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.geom.util.AffineTransformationFactory;
import com.vividsolutions.jts.geom.util.NoninvertibleTransformationException;

public class AscBinModelCoordinateTransform {
  public AscBinModelCoordinateTransform(Coordinate inCoordA, Coordinate inCoordB) {
    // Equal points give no direction for the x axis, so they are rejected.
    if (inCoordA.equals(inCoordB)) {
      throw new IllegalArgumentException("points for the coordinate transform cannot be the same");
    }
    // map point A to the origin and point B onto the positive x axis
    double length = inCoordA.distance(inCoordB);
    // Example: A=(10,10) and B=(13,14) give length 5, so A maps to (0,0) and B maps to (5,0).
    Coordinate imageA = new Coordinate(0.0, 0.0);
    Coordinate imageB = new Coordinate(length, 0.0);

    _affineTransformation = AffineTransformationFactory.createFromBaseLines(inCoordA, inCoordB, imageA, imageB);
  }

  public Geometry transform(Geometry inGeometry) {
    return _affineTransformation.transform(inGeometry);
  }

  public Coordinate transform(Coordinate inSource, Coordinate inDest) {
    return _affineTransformation.transform(inSource, inDest);
  }

  public AffineTransformation getAffineTransformation() {
    // Returns a copy, so callers cannot change the transform this object uses.
    return new AffineTransformation(_affineTransformation);
  }

  public AffineTransformation getInverse() {
    try {
      return _affineTransformation.getInverse();
    } catch (NoninvertibleTransformationException e) {
      // The checked exception is rethrown unchecked, so callers need no try block.
      throw new IllegalStateException(e);
    }
  }

  private final AffineTransformation _affineTransformation;
}
