package com.talbero.vessel.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's VesselCompoundField compound field ids (paths through related entities): the ones this module uses. */
public final class VesselCompoundField {

    /** The path to the orientation of the berthing's position. */
    public static final MetafieldId BRTHG_POS_ORIENTATION = MetafieldIdFactory.valueOf("brthgPosition.posOrientation");

    private VesselCompoundField() {
    }
}
