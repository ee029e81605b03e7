package com.talbero.spatial;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/** Stand-in for the host platform's GraphField field ids: the ones this module uses. */
public final class GraphField {

    /** The greDirectDistanceM field. */
    public static final MetafieldId GRE_DIRECT_DISTANCE_M = MetafieldIdFactory.valueOf("greDirectDistanceM");

    /** The greFromVertex field. */
    public static final MetafieldId GRE_FROM_VERTEX = MetafieldIdFactory.valueOf("greFromVertex");

    /** The greOwningGraph field. */
    public static final MetafieldId GRE_OWNING_GRAPH = MetafieldIdFactory.valueOf("greOwningGraph");

    /** The greToVertex field. */
    public static final MetafieldId GRE_TO_VERTEX = MetafieldIdFactory.valueOf("greToVertex");

    /** The grgGkey field. */
    public static final MetafieldId GRG_GKEY = MetafieldIdFactory.valueOf("grgGkey");

    /** The grgLifeCycleState field. */
    public static final MetafieldId GRG_LIFE_CYCLE_STATE = MetafieldIdFactory.valueOf("grgLifeCycleState");

    /** The grgOwningBin field. */
    public static final MetafieldId GRG_OWNING_BIN = MetafieldIdFactory.valueOf("grgOwningBin");

    private GraphField() {
    }
}
