package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IEnumIndexableObject;

/**
 * A kind of move, wrapping the work instruction move kind. Each constant's field name is also the
 * field name of the job step model context that serves the move kind.
 */
public interface IMoveKind extends IEnumIndexableObject {

    /** A vessel load. */
    String VESSEL_LOAD = "LOAD"; //$NON-NLS-1$
    /** A vessel discharge. */
    String VESSEL_DISCHARGE = "DSCH"; //$NON-NLS-1$
    /** A yard move. */
    String YARD_MOVE = "YARD"; //$NON-NLS-1$
    /** A rail load. */
    String RAIL_LOAD = "RLOD"; //$NON-NLS-1$
    /** A rail discharge. */
    String RAIL_DISCHARGE = "RDSC"; //$NON-NLS-1$
}
