package com.talbero.control.portal.optimization.asc.id.heuristic;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.io.Serializable;

/**
 * Builds a schedule by adding the chosen assignments one at a time.
 */
public interface IScheduleBuilder {

    /**
     * Adds the assignment to the schedule.
     */
    void addToScheduler(IProposedAssignment inAssignment);

    /**
     * Returns true if the move of the given gkey has been assigned.
     */
    boolean hasMoveBeenAssigned(Serializable inMoveGkey);

    /**
     * Returns the end time.
     */
    int getEndTime(Serializable inMoveGkey);

    /**
     * Returns the results model.
     */
    IAscModel getResultsModel();

    /**
     * Returns the interference model.
     */
    IInterferenceModel getInterferenceModel();

    /**
     * Returns the snapshot.
     */
    IAscProblemSnapshot getSnapshot();

}
