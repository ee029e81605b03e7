package com.talbero.argo.business.util;

import com.talbero.argo.business.atoms.CompassDirectionEnum;
import org.jetbrains.annotations.Nullable;

/** Stand-in for the host platform's compass direction helpers: only what this module calls. */
public final class CompassDirectionUtils {

    private CompassDirectionUtils() {
    }

    /**
     * @param inDirection a compass direction
     * @return the opposite direction (north and south, east and west); any other value is returned as it is
     */
    @Nullable
    public static CompassDirectionEnum getOppositeDirection(@Nullable final CompassDirectionEnum inDirection) {
        if (inDirection == CompassDirectionEnum.NORTH) {
            return CompassDirectionEnum.SOUTH;
        }
        if (inDirection == CompassDirectionEnum.SOUTH) {
            return CompassDirectionEnum.NORTH;
        }
        if (inDirection == CompassDirectionEnum.EAST) {
            return CompassDirectionEnum.WEST;
        }
        if (inDirection == CompassDirectionEnum.WEST) {
            return CompassDirectionEnum.EAST;
        }
        return inDirection;
    }
}
