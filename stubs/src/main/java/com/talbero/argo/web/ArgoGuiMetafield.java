package com.talbero.argo.web;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's GUI-only field ids: only the ids this module uses. */
public class ArgoGuiMetafield {
    /** The point-of-work selection of the overview. */
    public static final MetafieldId POW_MONITOR_POW_SELECTION_FOR_OVERVIEW = MetafieldIdFactory.valueOf("powMonitorPowSelectionForOverview");
    /** The point-of-work selection of the ASC moves view. */
    public static final MetafieldId POW_MONITOR_POW_SELECTION_FOR_ASC_MOVES = MetafieldIdFactory.valueOf("powMonitorPowSelectionForAscMoves");
    /** The ASC move kinds selection. */
    public static final MetafieldId POW_MONITTOR_ASC_MOVE_KINDS = MetafieldIdFactory.valueOf("powMonittorAscMoveKinds");

    private ArgoGuiMetafield() {
    }
}
