package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A type of zone. The names declared here are the valid ones.
 */
public interface IZoneType extends IIndexableObject {

    /** The ASC area. */
    String ASC = "ASC";
    /** The quay. */
    String QUAY = "Quay";
    /** The rail area. */
    String RAIL = "Rail";
}
