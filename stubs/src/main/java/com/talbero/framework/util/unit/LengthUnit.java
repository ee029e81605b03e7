package com.talbero.framework.util.unit;

/** Stand-in for the host platform's length units: only the ones this module uses. */
public enum LengthUnit {
    /** Millimetres. */
    MILLIMETERS(0.001),
    /** Centimetres. */
    CENTIMETERS(0.01);

    private final double _meters;

    LengthUnit(final double inMeters) {
        _meters = inMeters;
    }

    /** @return the length of one unit in metres */
    public double getMeters() {
        return _meters;
    }
}
