/*
 * Names move statuses as string constants. Several values differ from their constant names, such
 * as PLANNED being "NotDispatched".
 */
package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * The interface Agv move status.
 */
public interface IAgvMoveStatus extends IIndexableObject {

    String PLANNED = "NotDispatched";
    String BLOCKED = "Suspended";
    String DISPATCHED = "Dispatched";
    String CARRIED = "Carried";
    String COMPLETED = "Complete";


}
