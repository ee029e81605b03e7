package com.talbero.argo;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its stowage override entities: only the ids this module uses. */
public final class OverridesField {

    /** The acnskAllows20s field. */
    public static final MetafieldId ACNSK_ALLOWS20S = MetafieldIdFactory.valueOf("acnskAllows20s");
    /** The acnskAllows40s field. */
    public static final MetafieldId ACNSK_ALLOWS40S = MetafieldIdFactory.valueOf("acnskAllows40s");
    /** The acnsnDefaultDoorDirections field. */
    public static final MetafieldId ACNSN_DEFAULT_DOOR_DIRECTIONS = MetafieldIdFactory.valueOf("acnsnDefaultDoorDirections");
    /** The acnsnLengthsAllowed field. */
    public static final MetafieldId ACNSN_LENGTHS_ALLOWED = MetafieldIdFactory.valueOf("acnsnLengthsAllowed");

    private OverridesField() {
    }
}
