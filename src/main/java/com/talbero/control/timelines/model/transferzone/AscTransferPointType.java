package com.talbero.control.timelines.model.transferzone;

/**
 * AscTransferPointType.
 */
public enum AscTransferPointType {

    ;
}
