package com.talbero.control.business.agv.tcm.model;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;

/**
 * Sets the values of a transfer claims dispatch request.
 */
public interface ITcmDispatchRequestMutator extends ITcmDispatchRequest {
    /** Sets the transfer point. */
    void setTransferPoint(ITransferPoint inTransferPoint);

    /** Sets the che kind. */
    void setCheKind(CheKindEnum inCheKind);

    /** Sets the wa move purpose. */
    void setWaMovePurpose(WaMovePurposeEnum inMovePurpose);

    /** Sets the is synchronous exchange. */
    void setIsSynchronousExchange(boolean inSynchronousExchange);
}
