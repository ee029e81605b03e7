package com.talbero.control.portal.optimization.asc.snapshot.bucket;

import com.talbero.control.business.atoms.ControlAscTimeHorizonEnum;
import com.talbero.control.portal.optimization.asc.snapshot.move.IAscMove;

import java.util.Date;

/**
 * Changes an ASC time bucket while the model is read or scheduled.
 */
public interface IAscTimeBucketMutator extends IAscTimeBucket {

    /**
     * Sets the start date.
     */
    void setStartDate(Date inStartDate);

    /**
     * Sets the end date.
     */
    void setEndDate(Date inEndDate);

    /**
     * Adds a move to the bucket.
     */
    void addMove(IAscMove inMove);

    /**
     * Removes a move from the bucket.
     */
    void removeMove(IAscMove inMove);

    /**
     * Sets the horizon enum.
     */
    void setHorizonEnum(ControlAscTimeHorizonEnum inHorizonEnum);

    /**
     * Removes all moves from the bucket.
     */
    void clear();

}
