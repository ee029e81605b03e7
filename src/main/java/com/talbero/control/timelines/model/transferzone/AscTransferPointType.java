package com.talbero.control.timelines.model.transferzone;

/**
 * The kinds of transfer points of an ASC block.
 */
public enum AscTransferPointType {
    /** A waterside transfer point. */
    WSTP,
    /** A landside transfer point. */
    LSTP,
    /** A cantilever transfer point. */
    CLTP
}
