package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;

/**
 * A period of the scheduling horizon. The names declared here are the valid ones.
 */
public interface IPeriod extends IIndexableObject {

    /** The period of imminent work. */
    String IMMINENT = "Imminent"; //$NON-NLS-1$
    /** The period of planned work after the imminent one. */
    String PLANNED = "Planned"; //$NON-NLS-1$
}
