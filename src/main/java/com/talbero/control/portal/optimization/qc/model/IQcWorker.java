package com.talbero.control.portal.optimization.qc.model;

import com.talbero.control.portal.optimization.IWorker;

import java.util.List;

/**
 * A QC of the QC model with its moves, type and push rate.
 */
public interface IQcWorker extends IWorker {

    /**
     * Sets the push rate.
     */
    void setPushRate(Long inPushRate);

    /**
     * Returns the moves.
     */
    List<IQcMove> getMoves();

    /**
     * Returns the type.
     */
    IQcWorkerType getType();

    /**
     * Returns the push rate.
     */
    Long getPushRate();

}
