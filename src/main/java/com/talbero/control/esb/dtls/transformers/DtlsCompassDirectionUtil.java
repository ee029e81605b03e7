/*
 * Converts directions between CompassDirectionEnum and the DTLS CardinalDirectionEnum, and turns a
 * unit's door direction into a cardinal direction. Both converters map NORTH, EAST, SOUTH and WEST
 * one to one and send null or any other value to UNKNOWN. The door conversion gets a compass
 * direction from the inherited getCompassDirection, then goes through convertCompass2Cardinal.
 */
package com.talbero.control.esb.dtls.transformers;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.argo.business.model.LocPosition;
import com.talbero.control.beans.dtls.CardinalDirectionEnum;
import com.talbero.control.esb.basetls.transformers.BaseTlsCompassDirectionUtil;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.units.UnitFacilityVisit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DtlsCompassDirectionUtil extends BaseTlsCompassDirectionUtil {

    /**
     * Never returns null: a null input and any compass value other than the four cardinal points
     * both become UNKNOWN.
     */
    @SuppressWarnings({"ConstantConditions"})
    @NotNull
    public static CardinalDirectionEnum convertCompass2Cardinal(@Nullable final CompassDirectionEnum inCompassDir) {
        if (inCompassDir == null) {
            return CardinalDirectionEnum.UNKNOWN;
        } else if (CompassDirectionEnum.NORTH.equals(inCompassDir)) {
            return CardinalDirectionEnum.NORTH;
        } else if (CompassDirectionEnum.EAST.equals(inCompassDir)) {
            return CardinalDirectionEnum.EAST;
        } else if (CompassDirectionEnum.SOUTH.equals(inCompassDir)) {
            return CardinalDirectionEnum.SOUTH;
        } else if (CompassDirectionEnum.WEST.equals(inCompassDir)) {
            return CardinalDirectionEnum.WEST;
        } else {
            return CardinalDirectionEnum.UNKNOWN;
        }
    }

    /**
     * Inverse of convertCompass2Cardinal with the same UNKNOWN fallback, so a round trip keeps the
     * four points and turns anything else into UNKNOWN.
     */
    @SuppressWarnings({"ConstantConditions"})
    @NotNull
    public static CompassDirectionEnum convertCardinal2Compass(@Nullable final CardinalDirectionEnum inOrientation) {
        if (inOrientation == null) {
            return CompassDirectionEnum.UNKNOWN;
        }  else if (CardinalDirectionEnum.NORTH.equals(inOrientation)) {
            return CompassDirectionEnum.NORTH;
        } else if (CardinalDirectionEnum.EAST.equals(inOrientation)) {
            return CompassDirectionEnum.EAST;
        } else if (CardinalDirectionEnum.SOUTH.equals(inOrientation)) {
            return CompassDirectionEnum.SOUTH;
        } else if (CardinalDirectionEnum.WEST.equals(inOrientation)) {
            return CompassDirectionEnum.WEST;
        } else {
            return CompassDirectionEnum.UNKNOWN;
        }
    }

    /**
     * Reads the visit's door direction and last known position and delegates to
     * convertDoor2CardinalDirection.
     */
    public static CardinalDirectionEnum convertUfvDoor2CardinalDirection(@NotNull final UnitFacilityVisit inUfv) {
        return convertDoor2CardinalDirection(inUfv.getUfvDoorDirection(), inUfv.getUfvLastKnownPosition());
    }

    public static CardinalDirectionEnum convertDoor2CardinalDirection(@NotNull final DoorDirectionEnum inDoorDir,
                                                                      @Nullable final LocPosition inLocPos) {
        // The position may be null; it is passed unchanged to getCompassDirection.
        return convertCompass2Cardinal(getCompassDirection(inDoorDir, inLocPos));
    }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private DtlsCompassDirectionUtil() {}
}
