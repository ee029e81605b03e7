package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

/**
 * Stand-in for the host platform's helpers that code inventory values for the planning system: a location type's
 * qualifier is the first letter of its key; the suspend-state codes belong to the host platform.
 */
public final class SparcsInventoryUtils {

    private SparcsInventoryUtils() {
    }

    /** @return the planning system's qualifier of the location type: the first letter of the type's key */
    public static char getXpsLocationQualifier(final LocTypeEnum inLocType) {
        return inLocType.getKey().charAt(0);
    }

    /** Not available: the planning system's suspend-state codes belong to the host platform. */
    public static Character getXpsWiSuspendState(final WiSuspendStateEnum inSuspendState) {
        // Always throws in this stub and never reads its argument, while the host platform returns
        // the suspend-state code.
        throw new UnsupportedOperationException("suspend-state codes need the host platform");
    }
}
