package com.talbero.control.business.agv.tcm.model;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;

/**
 * The dispatch that the transfer claims manager checks: its transfer point, CHE kind and move purpose.
 */
public interface ITcmDispatchRequest {
    /** @return the transfer point */
    ITransferPoint getTransferPoint();

    /** @return the che kind */
    CheKindEnum getCheKind();

    /** @return the wa move purpose */
    WaMovePurposeEnum getWaMovePurpose();

    /** @return whether it is synchronous exchange */
    boolean isSynchronousExchange();
}
