package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A traffic regime. The names declared here are the valid ones.
 */
public interface IAhtTrafficRegime extends IIndexableObject {

    /** Light traffic. */
    String LIGHT_TRAFFIC = "Light traffic";
    /** Medium traffic. */
    String MEDIUM_TRAFFIC = "Medium traffic";
    /** Heavy traffic. */
    String HEAVY_TRAFFIC = "Heavy traffic";
}
