package com.talbero.vessel;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's VesselField field ids: the ones this module uses. */
public final class VesselField {

    /** The brthgAbsBollardAft field. */
    public static final MetafieldId BRTHG_ABS_BOLLARD_AFT = MetafieldIdFactory.valueOf("brthgAbsBollardAft");

    /** The brthgAbsBollardAftOffset field. */
    public static final MetafieldId BRTHG_ABS_BOLLARD_AFT_OFFSET = MetafieldIdFactory.valueOf("brthgAbsBollardAftOffset");

    /** The brthgAbsBollardFore field. */
    public static final MetafieldId BRTHG_ABS_BOLLARD_FORE = MetafieldIdFactory.valueOf("brthgAbsBollardFore");

    /** The brthgAbsBollardForeOffset field. */
    public static final MetafieldId BRTHG_ABS_BOLLARD_FORE_OFFSET = MetafieldIdFactory.valueOf("brthgAbsBollardForeOffset");

    /** The brthgDistanceFromDockCm field. */
    public static final MetafieldId BRTHG_DISTANCE_FROM_DOCK_CM = MetafieldIdFactory.valueOf("brthgDistanceFromDockCm");

    /** The brthgGkey field. */
    public static final MetafieldId BRTHG_GKEY = MetafieldIdFactory.valueOf("brthgGkey");

    /** The brthgQuay field. */
    public static final MetafieldId BRTHG_QUAY = MetafieldIdFactory.valueOf("brthgQuay");

    /** The brthgShipSideTo field. */
    public static final MetafieldId BRTHG_SHIP_SIDE_TO = MetafieldIdFactory.valueOf("brthgShipSideTo");

    /** The brthgVvd field. */
    public static final MetafieldId BRTHG_VVD = MetafieldIdFactory.valueOf("brthgVvd");

    /** The lcgModeEnum field. */
    public static final MetafieldId LCG_MODE_ENUM = MetafieldIdFactory.valueOf("lcgModeEnum");

    /** The vesclassBinModel field. */
    public static final MetafieldId VESCLASS_BIN_MODEL = MetafieldIdFactory.valueOf("vesclassBinModel");

    /** The vesStowageScheme field. */
    public static final MetafieldId VES_STOWAGE_SCHEME = MetafieldIdFactory.valueOf("vesStowageScheme");

    /** The vesVesselClass field. */
    public static final MetafieldId VES_VESSEL_CLASS = MetafieldIdFactory.valueOf("vesVesselClass");

    /** The vvdClassification field. */
    public static final MetafieldId VVD_CLASSIFICATION = MetafieldIdFactory.valueOf("vvdClassification");

    /** The vvdTimeStartWork field. */
    public static final MetafieldId VVD_TIME_START_WORK = MetafieldIdFactory.valueOf("vvdTimeStartWork");

    private VesselField() {
    }
}
