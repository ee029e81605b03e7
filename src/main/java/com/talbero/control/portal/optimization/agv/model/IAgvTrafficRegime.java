/*
 * Names three traffic regimes as string constants whose values contain spaces, such as "Light
 * traffic".
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * The interface Agv traffic regime.
 */
public interface IAgvTrafficRegime extends IIndexableObject {

    String LIGHT_TRAFFIC = "Light traffic";
    String MEDIUM_TRAFFIC = "Medium traffic";
    String HEAVY_TRAFFIC = "Heavy traffic";
}
