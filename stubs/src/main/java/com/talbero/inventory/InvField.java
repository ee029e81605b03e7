package com.talbero.inventory;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its inventory entities: only the ids this module uses. */
public final class InvField {

    /** The afitemGkey field. */
    public static final MetafieldId AFITEM_GKEY = MetafieldIdFactory.valueOf("afitemGkey");
    /** The afItemAf field. */
    public static final MetafieldId AF_ITEM_AF = MetafieldIdFactory.valueOf("afItemAf");
    /** The afItemField field. */
    public static final MetafieldId AF_ITEM_FIELD = MetafieldIdFactory.valueOf("afItemField");
    /** The afItemMetafieldId field. */
    public static final MetafieldId AF_ITEM_METAFIELD_ID = MetafieldIdFactory.valueOf("afItemMetafieldId");
    /** The afItemPredicate field. */
    public static final MetafieldId AF_ITEM_PREDICATE = MetafieldIdFactory.valueOf("afItemPredicate");
    /** The afItemValue field. */
    public static final MetafieldId AF_ITEM_VALUE = MetafieldIdFactory.valueOf("afItemValue");
    /** The afItemXpsType field. */
    public static final MetafieldId AF_ITEM_XPS_TYPE = MetafieldIdFactory.valueOf("afItemXpsType");
    /** The gdsGkey field. */
    public static final MetafieldId GDS_GKEY = MetafieldIdFactory.valueOf("gdsGkey");
    /** The gdsIsHazardous field. */
    public static final MetafieldId GDS_IS_HAZARDOUS = MetafieldIdFactory.valueOf("gdsIsHazardous");
    /** The ufvArrivePosition field. */
    public static final MetafieldId UFV_ARRIVE_POSITION = MetafieldIdFactory.valueOf("ufvArrivePosition");
    /** The ufvDoorDirection field. */
    public static final MetafieldId UFV_DOOR_DIRECTION = MetafieldIdFactory.valueOf("ufvDoorDirection");
    /** The ufvEcsUnitReference field. */
    public static final MetafieldId UFV_ECS_UNIT_REFERENCE = MetafieldIdFactory.valueOf("ufvEcsUnitReference");
    /** The ufvGkey field. */
    public static final MetafieldId UFV_GKEY = MetafieldIdFactory.valueOf("ufvGkey");
    /** The ufvIsAutoCheSuitable field. */
    public static final MetafieldId UFV_IS_AUTO_CHE_SUITABLE = MetafieldIdFactory.valueOf("ufvIsAutoCheSuitable");
    /** The ufvIsRASPriority field. */
    public static final MetafieldId UFV_IS_R_A_S_PRIORITY = MetafieldIdFactory.valueOf("ufvIsRASPriority");
    /** The ufvIsSparcsStopped field. */
    public static final MetafieldId UFV_IS_SPARCS_STOPPED = MetafieldIdFactory.valueOf("ufvIsSparcsStopped");
    /** The ufvLastKnownPosition field. */
    public static final MetafieldId UFV_LAST_KNOWN_POSITION = MetafieldIdFactory.valueOf("ufvLastKnownPosition");
    /** The ufvMoveCount field. */
    public static final MetafieldId UFV_MOVE_COUNT = MetafieldIdFactory.valueOf("ufvMoveCount");
    /** The ufvStowFactor field. */
    public static final MetafieldId UFV_STOW_FACTOR = MetafieldIdFactory.valueOf("ufvStowFactor");
    /** The unitGkey field. */
    public static final MetafieldId UNIT_GKEY = MetafieldIdFactory.valueOf("unitGkey");
    /** The unitGoods field. */
    public static final MetafieldId UNIT_GOODS = MetafieldIdFactory.valueOf("unitGoods");
    /** The unitGoodsAndCtrWtKg field. */
    public static final MetafieldId UNIT_GOODS_AND_CTR_WT_KG = MetafieldIdFactory.valueOf("unitGoodsAndCtrWtKg");
    /** The unitId field. */
    public static final MetafieldId UNIT_ID = MetafieldIdFactory.valueOf("unitId");
    /** The unitIsPowered field. */
    public static final MetafieldId UNIT_IS_POWERED = MetafieldIdFactory.valueOf("unitIsPowered");
    /** The unitRequiresPower field. */
    public static final MetafieldId UNIT_REQUIRES_POWER = MetafieldIdFactory.valueOf("unitRequiresPower");
    /** The unitStoppedRail field. */
    public static final MetafieldId UNIT_STOPPED_RAIL = MetafieldIdFactory.valueOf("unitStoppedRail");
    /** The unitStoppedVessel field. */
    public static final MetafieldId UNIT_STOPPED_VESSEL = MetafieldIdFactory.valueOf("unitStoppedVessel");
    /** The unitWantPowered field. */
    public static final MetafieldId UNIT_WANT_POWERED = MetafieldIdFactory.valueOf("unitWantPowered");

    private InvField() {
    }
}
