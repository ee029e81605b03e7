package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A stage of a horizontal transport move's drive. The names declared here are the valid ones.
 */
public interface IAhtDriveStage extends IIndexableObject {

    /** The drive to fetch the container. */
    String FETCH = "Fetch"; //$NON-NLS-1$
    /** The drive to put the container down. */
    String PUT = "Put"; //$NON-NLS-1$
}
