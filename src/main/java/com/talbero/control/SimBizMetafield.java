/*
 * Holds the metafield ids for a simulation run's elapsed time, model and time. Each id is built
 * once from its name through MetafieldIdFactory when the class loads.
 */
package com.talbero.control;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * Metafield ids of the fields a simulation run shows.
 */
public final class SimBizMetafield {

    /** The simElapsedTime field. */
    public static final MetafieldId SIM_ELAPSED_TIME = MetafieldIdFactory.valueOf("simElapsedTime");
    /** The simModel field. */
    public static final MetafieldId SIM_MODEL = MetafieldIdFactory.valueOf("simModel");
    /** The simTime field. */
    public static final MetafieldId SIM_TIME = MetafieldIdFactory.valueOf("simTime");

    /**
     * Private so the class is never instantiated; callers read the static ids directly.
     */
    private SimBizMetafield() {
    }
}
