package com.talbero.framework.util.unit;

import com.talbero.framework.business.atoms.LengthUnitEnum;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the host platform's unit conversions: only what this module calls. */
public final class UnitUtils {
    private static final Map<String, Double> METERS_BY_LENGTH_ATOM = new HashMap<>();

    static {
        METERS_BY_LENGTH_ATOM.put("MILLIMETERS", 0.001);
        METERS_BY_LENGTH_ATOM.put("CENTIMETERS", 0.01);
        METERS_BY_LENGTH_ATOM.put("METERS", 1.0);
        METERS_BY_LENGTH_ATOM.put("FEET", 0.3048);
    }

    private UnitUtils() {
    }

    /** @return the length converted from one unit to the other */
    public static double convertTo(final double inValue, final LengthUnit inFrom, final LengthUnit inTo) {
        return inValue * inFrom.getMeters() / inTo.getMeters();
    }

    /** @return the time converted from one unit to the other */
    public static double convertTo(final double inValue, final TimeUnit inFrom, final TimeUnit inTo) {
        return inValue * inFrom.getMillis() / inTo.getMillis();
    }

    /** @return the length converted from one unit to the other */
    public static double convertTo(final double inValue, final LengthUnitEnum inFrom, final LengthUnitEnum inTo) {
        return inValue * metersOf(inFrom) / metersOf(inTo);
    }

    private static double metersOf(final LengthUnitEnum inUnit) {
        Double meters = METERS_BY_LENGTH_ATOM.get(inUnit.getKey());
        if (meters == null) {
            throw new IllegalArgumentException("unsupported length unit: " + inUnit);
        }
        return meters;
    }
}
