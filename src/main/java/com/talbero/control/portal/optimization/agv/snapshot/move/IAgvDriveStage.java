/*
 * Drive stage of an AGV move, named by one of the two constants FETCH and PUT.
 */
package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;

public interface IAgvDriveStage extends IIndexableObject {

    public static final String FETCH = "Fetch";//$NON-NLS-1$
    public static final String PUT = "Put";//$NON-NLS-1$

}
