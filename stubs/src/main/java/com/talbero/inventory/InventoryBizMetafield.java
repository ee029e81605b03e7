package com.talbero.inventory;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its inventory business (non-persisted) fields: only the ids this module uses. */
public final class InventoryBizMetafield {

    /** The estimatedMoveTimeUpdate field. */
    public static final MetafieldId ESTIMATED_MOVE_TIME_UPDATE = MetafieldIdFactory.valueOf("estimatedMoveTimeUpdate");
    /** The ufvDwellDays field. */
    public static final MetafieldId UFV_DWELL_DAYS = MetafieldIdFactory.valueOf("ufvDwellDays");
    /** The ufvSlotOnCarriage field. */
    public static final MetafieldId UFV_SLOT_ON_CARRIAGE = MetafieldIdFactory.valueOf("ufvSlotOnCarriage");
    /** The wiFromPosBin field. */
    public static final MetafieldId WI_FROM_POS_BIN = MetafieldIdFactory.valueOf("wiFromPosBin");
    /** The wiFromPosSlot field. */
    public static final MetafieldId WI_FROM_POS_SLOT = MetafieldIdFactory.valueOf("wiFromPosSlot");
    /** The wiToPosSlot field. */
    public static final MetafieldId WI_TO_POS_SLOT = MetafieldIdFactory.valueOf("wiToPosSlot");

    private InventoryBizMetafield() {
    }
}
