package com.talbero.vessel.api;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's VesselVisitField field ids: the ones this module uses. */
public final class VesselVisitField {

    /** The vvdATA field. */
    public static final MetafieldId VVD_A_T_A = MetafieldIdFactory.valueOf("vvdATA");

    /** The vvdATD field. */
    public static final MetafieldId VVD_A_T_D = MetafieldIdFactory.valueOf("vvdATD");

    /** The vvdETA field. */
    public static final MetafieldId VVD_E_T_A = MetafieldIdFactory.valueOf("vvdETA");

    /** The vvdETD field. */
    public static final MetafieldId VVD_E_T_D = MetafieldIdFactory.valueOf("vvdETD");

    /** The vvdTimeEndWork field. */
    public static final MetafieldId VVD_TIME_END_WORK = MetafieldIdFactory.valueOf("vvdTimeEndWork");

    /** The vvdTimeStartWork field. */
    public static final MetafieldId VVD_TIME_START_WORK = MetafieldIdFactory.valueOf("vvdTimeStartWork");

    /** The vvdVisitPhase field. */
    public static final MetafieldId VVD_VISIT_PHASE = MetafieldIdFactory.valueOf("vvdVisitPhase");

    private VesselVisitField() {
    }
}
