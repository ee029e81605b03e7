package com.talbero.inventory.business.units;

import com.talbero.argo.business.atoms.LocTypeEnum;
import com.talbero.inventory.business.atoms.WiSuspendStateEnum;

/** Stand-in for the host platform's helpers that code inventory values for the planning system; the codes belong to the host platform. */
public final class SparcsInventoryUtils {

    private SparcsInventoryUtils() {
    }

    /** Not available: the planning system's location qualifiers belong to the host platform. */
    public static char getXpsLocationQualifier(final LocTypeEnum inLocType) {
        throw new UnsupportedOperationException("location qualifiers need the host platform");
    }

    /** Not available: the planning system's suspend-state codes belong to the host platform. */
    public static Character getXpsWiSuspendState(final WiSuspendStateEnum inSuspendState) {
        throw new UnsupportedOperationException("suspend-state codes need the host platform");
    }
}
