/*
 * Lists the RGC move kinds, each with a fixed integer code from 0 to 4 that getValue returns.
 */
package com.talbero.control.portal.optimization.rgc;

public enum RgcMoveType {

    DISCHARGETOP (0),
    DISCHARGEBOTTOM (1),
    LOADBOTTOM (2),
    LOADTOP (3),
    NONE (4);

    RgcMoveType(int inID) {
        _id = inID;
    }

    public int getValue() {
        return _id;
    }

    private final int _id;
}
