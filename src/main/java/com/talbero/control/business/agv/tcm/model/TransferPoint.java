/*
 * Holds a transfer point's type, which stays null until setTransfetPointType stores one.
 */
package com.talbero.control.business.agv.tcm.model;

public class TransferPoint implements ITransferPoint {

    private TransferPointTypeEnum _transferPointType;

    @Override
    public TransferPointTypeEnum getTransferPointType() {
        return _transferPointType;
    }

    @Override
    public void setTransfetPointType(TransferPointTypeEnum inTransferPointTypeEnum) {
        _transferPointType = inTransferPointTypeEnum;
    }
}
