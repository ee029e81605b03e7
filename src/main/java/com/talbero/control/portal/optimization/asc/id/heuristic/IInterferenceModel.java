package com.talbero.control.portal.optimization.asc.id.heuristic;

import java.util.Collection;

/**
 * Keeps the cranes of a heuristic schedule from getting in each other's way.
 */
public interface IInterferenceModel {

    /**
     * Finds times for the assignment at which it does not interfere with other workers, from the given time on.
     */
    void findNonInterferingTimes(IProposedAssignment inAssignment, int inStartHere);

    /**
     * Sets the workers.
     */
    void setWorkers(Collection<ISimWorker> inWorkers);

    /**
     * Reserves the space the assignment needs while it runs.
     */
    void reserveSpace(IProposedAssignment inAssignment);

}
