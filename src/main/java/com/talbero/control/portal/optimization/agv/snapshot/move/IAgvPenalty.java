package com.talbero.control.portal.optimization.agv.snapshot.move;

import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.agv.model.IAhtSchedulerParameterProfile;

import java.util.Map;

/**
 * A penalty of an action type, weighted per scheduler parameter profile.
 */
public interface IAgvPenalty extends IIndexableObject {

    /**
     * @return the penalty per profile
     */
    Map<IAhtSchedulerParameterProfile, Double> getPriorityPenalty();
}
