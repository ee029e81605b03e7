/*
 * Mutable holder for the dispatch facts that claim components test: CHE kind, move purpose,
 * synchronous-exchange flag and transfer point. Each is stored through a setter and read back
 * through its getter.
 */
package com.talbero.control.business.agv.tcm.model;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.argo.business.atoms.WiMoveKindEnum;

public class TcmDispatchRequest implements ITcmDispatchRequestMutator {

    private ITransferPoint _transferPoint;
    /**
     * Null until setCheKind runs; UnitPresentOnRackComponent compares with
     * CheKindEnum.ASC.equals(...), so a null kind matches neither case.
     */
    private CheKindEnum _cheKind;
    private WaMovePurposeEnum _movePurpose;
    /**
     * Defaults to false, so a request whose flag was never set counts as asynchronous.
     */
    private boolean _isSynchronousExchange;
    private WiMoveKindEnum _wiMoveKind;

    @Override
    public ITransferPoint getTransferPoint() {
        return _transferPoint;
    }

    @Override
    public void setTransferPoint(ITransferPoint inTransferPoint) {
        _transferPoint = inTransferPoint;
    }

    @Override
    public CheKindEnum getCheKind() {
        return _cheKind;
    }

    @Override
    public WaMovePurposeEnum getWaMovePurpose() {
        return _movePurpose;
    }

    @Override
    public void setCheKind(CheKindEnum inCheKind) {
        _cheKind = inCheKind;
    }

    public WiMoveKindEnum getWiMoveKind() {
        return _wiMoveKind;
    }

    @Override
    public void setWaMovePurpose(WaMovePurposeEnum inMovePurpose) {
        _movePurpose = inMovePurpose;
    }

    @Override
    public boolean isSynchronousExchange() {
        return _isSynchronousExchange;
    }

    @Override
    public void setIsSynchronousExchange(boolean inSynchronousExchange) {
        _isSynchronousExchange = inSynchronousExchange;
    }
}
