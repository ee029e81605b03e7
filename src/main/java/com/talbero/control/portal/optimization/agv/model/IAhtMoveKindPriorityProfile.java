package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

/**
 * The scheduler parameter profile a move kind is given.
 */
public interface IAhtMoveKindPriorityProfile extends IIndexableObject {

    /**
     * @return the move kind
     */
    IMoveKind getMoveKind();

    /**
     * @return the profile of the move kind
     */
    IAhtSchedulerParameterProfile getPriority();
}
