package com.talbero.control.business.agv.tcm.model;

/**
 * A transfer point and its type.
 */
public interface ITransferPoint {
    /** @return the transfer point type */
    TransferPointTypeEnum getTransferPointType();

    /** Sets the transfet point type. */
    void setTransfetPointType(TransferPointTypeEnum inTransferPointTypeEnum);
}
