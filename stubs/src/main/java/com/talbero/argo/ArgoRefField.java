package com.talbero.argo;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's metafield ids of its reference entities: only the ids this module uses. */
public final class ArgoRefField {

    /** The bzuLifeCycleState field. */
    public static final MetafieldId BZU_LIFE_CYCLE_STATE = MetafieldIdFactory.valueOf("bzuLifeCycleState");
    /** The eqtypBasicLength field. */
    public static final MetafieldId EQTYP_BASIC_LENGTH = MetafieldIdFactory.valueOf("eqtypBasicLength");
    /** The eqtypClass field. */
    public static final MetafieldId EQTYP_CLASS = MetafieldIdFactory.valueOf("eqtypClass");
    /** The eqtypFits20 field. */
    public static final MetafieldId EQTYP_FITS20 = MetafieldIdFactory.valueOf("eqtypFits20");
    /** The eqtypFits40 field. */
    public static final MetafieldId EQTYP_FITS40 = MetafieldIdFactory.valueOf("eqtypFits40");
    /** The eqtypHeightMm field. */
    public static final MetafieldId EQTYP_HEIGHT_MM = MetafieldIdFactory.valueOf("eqtypHeightMm");
    /** The eqtypId field. */
    public static final MetafieldId EQTYP_ID = MetafieldIdFactory.valueOf("eqtypId");
    /** The eqtypIsoGroup field. */
    public static final MetafieldId EQTYP_ISO_GROUP = MetafieldIdFactory.valueOf("eqtypIsoGroup");
    /** The eqtypIsChassisBombCart field. */
    public static final MetafieldId EQTYP_IS_CHASSIS_BOMB_CART = MetafieldIdFactory.valueOf("eqtypIsChassisBombCart");
    /** The eqtypLengthMm field. */
    public static final MetafieldId EQTYP_LENGTH_MM = MetafieldIdFactory.valueOf("eqtypLengthMm");
    /** The eqtypNominalLength field. */
    public static final MetafieldId EQTYP_NOMINAL_LENGTH = MetafieldIdFactory.valueOf("eqtypNominalLength");
    /** The eqtypRfrType field. */
    public static final MetafieldId EQTYP_RFR_TYPE = MetafieldIdFactory.valueOf("eqtypRfrType");
    /** The eqEquipType field. */
    public static final MetafieldId EQ_EQUIP_TYPE = MetafieldIdFactory.valueOf("eqEquipType");
    /** The eqIdFull field. */
    public static final MetafieldId EQ_ID_FULL = MetafieldIdFactory.valueOf("eqIdFull");
    /** The eqTankRails field. */
    public static final MetafieldId EQ_TANK_RAILS = MetafieldIdFactory.valueOf("eqTankRails");

    private ArgoRefField() {
    }
}
