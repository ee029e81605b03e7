package com.talbero.yard.business.decking;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import com.talbero.inventory.business.moves.WorkInstruction;
import com.talbero.yard.business.model.StackBlock;

/** Stand-in for the host platform's door-orientation helpers of decking: only what this module calls. They read the host's work instructions and units, which are not here; those fail with UnsupportedOperationException. */
public final class DeckingDoorOrientationUtils {

    private DeckingDoorOrientationUtils() {
    }

    /** How the doors of twins are to face. */
    public enum DoorConfigurationForTwins {
        /** Not worked out. */
        UNDEFINED,
        /** Doors face each other. */
        INWARD,
        /** Doors face away from each other. */
        OUTWARD,
        /** A discharge whose doors are not known yet. */
        DISCHARGE_UNDETERMINED,
        /** The twins need a synchronous transfer. */
        REQUIRES_SYNCHRONOUS_TRANSFER_TYPE
    }

    /** Not available here: doTwinDoorDirectionsCorrespond needs the host platform. */
    public static boolean doTwinDoorDirectionsCorrespond(final WorkInstruction inWi1, final WorkInstruction inWi2) {
        throw new UnsupportedOperationException("doTwinDoorDirectionsCorrespond needs the host platform's services");
    }

    /** Not available here: getYardDoorDirectionForWi needs the host platform. */
    public static DoorDirectionEnum getYardDoorDirectionForWi(final WorkInstruction inWi) {
        throw new UnsupportedOperationException("getYardDoorDirectionForWi needs the host platform's services");
    }

    /** Not available here: doorDirectionMatchesCompassDirection needs the host platform. */
    public static boolean doorDirectionMatchesCompassDirection(final DoorDirectionEnum inDoorDirection, final CompassDirectionEnum inCompassDirection) {
        throw new UnsupportedOperationException("doorDirectionMatchesCompassDirection needs the host platform's services");
    }

    /** Not available here: isDoorDirFacingTZ needs the host platform. */
    public static boolean isDoorDirFacingTZ(final StackBlock inBlock, final StackBlock inTz, final DoorDirectionEnum inDoorDirection) {
        throw new UnsupportedOperationException("isDoorDirFacingTZ needs the host platform's services");
    }
}
