package com.talbero.control.portal.optimization.agv.model;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.snapshot.move.IMoveKind;

/**
 * The interface Agv move kind priority profile.
 */
public interface IAgvMoveKindPriorityProfile extends IIndexableObject {


    /**
     * Gets move kind.
     *
     * @return the move kind
     */
    IMoveKind getMoveKind();

    /**
     * Gets priority.
     *
     * @return the priority
     */
    IAgvSchedulerParameterProfile getPriority();
}
