package com.talbero.control.business.agv.tcm.model;

/**
 * The Transfer Claims Model is a aggregate of objects used by the TCM Validator
 * to validate if a claim has priority or not. The data in it is not immutable and gets changes while processing
 * the dispatch.
 *
 */
public class TransferClaimsModel implements ITransferClaimsModel {

    /**
     * Both stay null when the data provider returns early. A null claim means the validator
     * reports no violation.
     */
    private ITcmDispatchRequest _dispatchRequest;
    private IClaim _conflictingClaims;

    @Override
    public ITcmDispatchRequest getDispatchRequest() {
        return _dispatchRequest;
    }

    public void setDispatchRequest(ITcmDispatchRequest inDispatchRequest) {
        _dispatchRequest = inDispatchRequest;
    }

    @Override
    public IClaim getConflictingClaim() {
        return _conflictingClaims;
    }

    public void setConflictingClaim(IClaim inConflictingClaims) {
        _conflictingClaims = inConflictingClaims;
    }

}
