/*
 * Maps a number to the straight line through two points, holding the end values constant outside
 * the x-range between them.
 */
package com.talbero.control.portal.optimization.qc.calculator;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

public class LinearFunction implements Function<Number, Number> {

    /**
     * Requires x1 < x2 with a gap over 0.001, which keeps the slope finite. Example: points (0,0)
     * and (10,100) give slope 10 and intercept 0.
     */
    public LinearFunction(double inX1, double inY1, double inX2, double inY2) {
        Preconditions.checkArgument(inX1 < inX2, "first x-coordinate must be less than second x-coordinate");
        double deltaX = inX2 - inX1;

        Preconditions.checkArgument(deltaX > 0.001, "x-coordinates are too close to each other");
        double deltaY = inY2 - inY1;

        _x1 = inX1;
        _y1 = inY1;

        _x2 = inX2;
        _y2 = inY2;

        _slope = deltaY / deltaX;
        _intercept = _y1 - (_slope * _x1);
    }

    public Number apply(Number inNumber) {
        return evaluate(inNumber.doubleValue());
    }

    /**
     * Clamps outside the range: with (0,0) and (10,100), the input -3 gives 0, the input 20 gives
     * 100, and the input 5 gives 50 from the slope and intercept.
     */
    public double evaluate(double inValue) {
        if (inValue <= _x1) {
            return _y1;
        } else if (inValue >= _x2) {
            return _y2;
        }

        return (inValue * _slope) + _intercept;
    }

    @Override
    public String toString() {
        return "LinearFunction{" +
               "_x1=" + _x1 +
               ", _y1=" + _y1 +
               ", _x2=" + _x2 +
               ", _y2=" + _y2 +
               '}';
    }

    private final double _x1;
    private final double _y1;
    private final double _x2;
    private final double _y2;
    private final double _slope;
    private final double _intercept;
}
