package com.talbero.rail;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's RailField field ids: the ones this module uses. */
public final class RailField {

    /** The rcarplfRailcar field. */
    public static final MetafieldId RCARPLF_RAILCAR = MetafieldIdFactory.valueOf("rcarplfRailcar");

    /** The rcarvId field. */
    public static final MetafieldId RCARV_ID = MetafieldIdFactory.valueOf("rcarvId");

    /** The rcarvTrainVisitOutbound field. */
    public static final MetafieldId RCARV_TRAIN_VISIT_OUTBOUND = MetafieldIdFactory.valueOf("rcarvTrainVisitOutbound");

    /** The rcarPlatforms field. */
    public static final MetafieldId RCAR_PLATFORMS = MetafieldIdFactory.valueOf("rcarPlatforms");

    /** The rcarRailcarTemplateType field. */
    public static final MetafieldId RCAR_RAILCAR_TEMPLATE_TYPE = MetafieldIdFactory.valueOf("rcarRailcarTemplateType");

    /** The routresHubA field. */
    public static final MetafieldId ROUTRES_HUB_A = MetafieldIdFactory.valueOf("routresHubA");

    /** The routresHubB field. */
    public static final MetafieldId ROUTRES_HUB_B = MetafieldIdFactory.valueOf("routresHubB");

    /** The routresOwnerService field. */
    public static final MetafieldId ROUTRES_OWNER_SERVICE = MetafieldIdFactory.valueOf("routresOwnerService");

    /** The rvdtlsdDirection field. */
    public static final MetafieldId RVDTLSD_DIRECTION = MetafieldIdFactory.valueOf("rvdtlsdDirection");

    /** The rvdtlsId field. */
    public static final MetafieldId RVDTLS_ID = MetafieldIdFactory.valueOf("rvdtlsId");

    /** The rvdtlsRR field. */
    public static final MetafieldId RVDTLS_R_R = MetafieldIdFactory.valueOf("rvdtlsRR");

    private RailField() {
    }
}
