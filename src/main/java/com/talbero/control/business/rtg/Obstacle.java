/*
 * Holds an obstacle of one of three types in a yard block. It takes the block name and x position
 * from a coordinate and stores a non-negative radius. The constructor precomputes the lower and
 * upper bounds as center minus and plus radius. All fields are final and there are no setters.
 */
package com.talbero.control.business.rtg;

import com.google.common.base.Preconditions;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;

public class Obstacle implements Serializable {

    protected final ObstacleType _type;
    protected final String _blockName;
    protected final double _center;
    protected final double _radius;
    protected final double _lowerBound;
    protected final double _upperBound;

    /**
     * Uses radius 0, so the lower bound, upper bound and center are all equal.
     */
    public Obstacle(ICoordinate inCoordinate, ObstacleType inType) {
        this(inCoordinate, inType, 0);
    }

    public Obstacle(ICoordinate inCoordinate, ObstacleType inType, double inRadius) {
        // A negative radius makes Guava's checkArgument throw IllegalArgumentException before any
        // field is set.
        Preconditions.checkArgument(inRadius >= 0);
        _type = inType;
        _blockName = inCoordinate.getBlockName();
        _center = inCoordinate.getXCoord();
        _radius = inRadius;
        // For example, center 390.44 and radius 12 give a lower bound of 378.44 and an upper bound
        // of 402.44.
        _upperBound = _center + _radius;
        _lowerBound = _center - _radius;
    }

    public ObstacleType getType() {
        return _type;
    }

    public double getCenter() {
        return _center;
    }

    public double getRadius() {
        return _radius;
    }

    public double getUpperBound() {
        return _upperBound;
    }

    public double getLowerBound() {
        return _lowerBound;
    }

    public String getBlockName() {
        return _blockName;
    }

    @Override
    public String toString() {
        return "Obstacle{" +
                "_type=" + _type +
                ", _blockName='" + _blockName + '\'' +
                ", _center=" + _center +
                ", _radius=" + _radius +
                '}';
    }

    public enum ObstacleType {
        MEN_WORKING, OFFLINE_CRANE, USER_DEFINED
    }
}
