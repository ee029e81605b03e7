package com.talbero.control.esb.tls.transformers;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.control.beans.tls.CardinalDirectionEnum;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides access to some CompassDirectionEnum-utility functions.
 *
 */
public final class TlsCompassDirectionUtil extends BaseTlsCompassDirectionUtil {

    /**
     * Return CardinalDirectionEnum for the given CompassDirectionEnum. The
     * CompassDirectionEnum is a TOS-bean while CardinalDirectionEnum is a
     * TLS-bean.
     *
     * @param inCompassDir The compass direction to convert. May be null.
     * @return Corresponding CardinalDirectionEnum. Never null. If
     *         inCompassDir == null then UNKNOWN returned.
     * @see CompassDirectionEnum
     * @see CardinalDirectionEnum
     */
    @NotNull
    public static CardinalDirectionEnum convertCompass2Orientation(
            @Nullable final CompassDirectionEnum inCompassDir) {
        // A null direction maps to UNKNOWN, so callers never receive null.
        if (inCompassDir == null) {
            return CardinalDirectionEnum.UNKNOWN;
        }
        // Only the four main directions have a counterpart. Each check calls equals on the
        // constant, so any input value is accepted.
        if (CompassDirectionEnum.NORTH.equals(inCompassDir)) {
            return CardinalDirectionEnum.NORTH;
        }
        if (CompassDirectionEnum.EAST.equals(inCompassDir)) {
            return CardinalDirectionEnum.EAST;
        }
        if (CompassDirectionEnum.SOUTH.equals(inCompassDir)) {
            return CardinalDirectionEnum.SOUTH;
        }
        if (CompassDirectionEnum.WEST.equals(inCompassDir)) {
            return CardinalDirectionEnum.WEST;
        }
        // Any other CompassDirectionEnum value, including UNKNOWN itself, maps to UNKNOWN rather
        // than failing.
        return CardinalDirectionEnum.UNKNOWN;
    }

    /**
     * Return CompassDirectionEnum for the given CardinalDirectionEnum. The
     * CompassDirectionEnum is a TOS-bean while CardinalDirectionEnum is a
     * TLS-bean.
     *
     * @param inOrientation The Orientation to convert. May be null.
     * @return Corresponding CompassDirectionEnum. Never null.
     * @see CardinalDirectionEnum
     * @see CompassDirectionEnum
     */
    @NotNull
    public static CompassDirectionEnum convertOrientation2Compass(
            @Nullable final CardinalDirectionEnum inOrientation) {
        // This mirrors convertCompass2Orientation: a null orientation gives UNKNOWN, never null.
        if (inOrientation == null) {
            return CompassDirectionEnum.UNKNOWN;
        }
        if (CardinalDirectionEnum.NORTH.equals(inOrientation)) {
            return CompassDirectionEnum.NORTH;
        }
        if (CardinalDirectionEnum.EAST.equals(inOrientation)) {
            return CompassDirectionEnum.EAST;
        }
        if (CardinalDirectionEnum.SOUTH.equals(inOrientation)) {
            return CompassDirectionEnum.SOUTH;
        }
        if (CardinalDirectionEnum.WEST.equals(inOrientation)) {
            return CompassDirectionEnum.WEST;
        }
        // Any other CardinalDirectionEnum value falls through to UNKNOWN, so an unmapped direction
        // is never an error here.
        return CompassDirectionEnum.UNKNOWN;
    }

    /**
     * Constructor is private for utility class.
     */
    private TlsCompassDirectionUtil() {
        // no-op
    }

}
