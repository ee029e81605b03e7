package com.talbero.inventory.util;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import com.talbero.inventory.business.atoms.DoorDirectionEnum;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's door-direction helpers: only what this module calls. */
public final class DoorDirectionUtils {

    private DoorDirectionUtils() {
    }

    /** @return the door direction facing the compass direction; unknown for another */
    public static DoorDirectionEnum getDoorDirFromCompassDir(@Nullable final CompassDirectionEnum inCompassDirection) {
        if (CompassDirectionEnum.NORTH.equals(inCompassDirection)) {
            return DoorDirectionEnum.NORTH;
        }
        if (CompassDirectionEnum.SOUTH.equals(inCompassDirection)) {
            return DoorDirectionEnum.SOUTH;
        }
        if (CompassDirectionEnum.EAST.equals(inCompassDirection)) {
            return DoorDirectionEnum.EAST;
        }
        if (CompassDirectionEnum.WEST.equals(inCompassDirection)) {
            return DoorDirectionEnum.WEST;
        }
        return DoorDirectionEnum.UNKNOWN;
    }

    /** @return the door direction facing away from the compass direction; unknown for another */
    public static DoorDirectionEnum getOppositeDoorDirFromCompassDir(@Nullable final CompassDirectionEnum inCompassDirection) {
        return getOppositeDoorDirection(getDoorDirFromCompassDir(inCompassDirection));
    }

    /** @return the opposite door direction: forward and aft, north and south, east and west swap; another stays */
    public static DoorDirectionEnum getOppositeDoorDirection(@Nullable final DoorDirectionEnum inDoorDirection) {
        if (DoorDirectionEnum.FWD.equals(inDoorDirection)) {
            return DoorDirectionEnum.AFT;
        }
        if (DoorDirectionEnum.AFT.equals(inDoorDirection)) {
            return DoorDirectionEnum.FWD;
        }
        if (DoorDirectionEnum.NORTH.equals(inDoorDirection)) {
            return DoorDirectionEnum.SOUTH;
        }
        if (DoorDirectionEnum.SOUTH.equals(inDoorDirection)) {
            return DoorDirectionEnum.NORTH;
        }
        if (DoorDirectionEnum.EAST.equals(inDoorDirection)) {
            return DoorDirectionEnum.WEST;
        }
        if (DoorDirectionEnum.WEST.equals(inDoorDirection)) {
            return DoorDirectionEnum.EAST;
        }
        return inDoorDirection;
    }
}
