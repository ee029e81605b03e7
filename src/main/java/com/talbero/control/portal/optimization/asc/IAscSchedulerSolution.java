package com.talbero.control.portal.optimization.asc;

import com.talbero.control.portal.optimization.asc.snapshot.IAscModel;
import com.talbero.control.portal.optimization.asc.snapshot.IAscProblemSnapshot;

import java.util.Date;

/**
 * The outcome of an ASC scheduler run: the model before and after, and the snapshot it started from.
 */
public interface IAscSchedulerSolution {

    /**
     * Returns the snapshot time.
     */
    Date getSnapshotTime();

    /**
     * Returns the original model.
     */
    IAscModel getOriginalModel();

    /**
     * Returns the original snapshot.
     */
    IAscProblemSnapshot getOriginalSnapshot();

    /**
     * Returns the results model.
     */
    IAscModel getResultsModel();

    /**
     * Returns true if scheduling is required.
     */
    boolean isSchedulingRequired();

}
