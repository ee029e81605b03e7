package com.talbero.control.business.agv.tcm.model;

/**
 * The dispatch request of a transfer and the claim that conflicts with it.
 */
public interface ITransferClaimsModel {
    /** @return the dispatch request */
    ITcmDispatchRequest getDispatchRequest();

    /** @return the conflicting claim */
    IClaim getConflictingClaim();
}
