package com.talbero.inventory.business.moves;

/** Stand-in for the host platform's mock handler of equipment-control messages: the switches tests set for the next message. */
public final class MockEcHandler {

    private static volatile boolean _ignoreNextCntrMove;
    private static volatile boolean _ignoreNextExchangeLaneUpdate;
    private static volatile boolean _throwXpsTpcErrorOnNextVesselDischarge;
    private static volatile Long _switchWqGkeyForNextVesselDischarge;

    private MockEcHandler() {
    }

    /** Sets whether the next container move is ignored. */
    public static void setIgnoreNextCntrMove(final boolean inIgnore) {
        _ignoreNextCntrMove = inIgnore;
    }

    /** Sets whether the next exchange-lane update is ignored. */
    public static void setIgnoreNextExchangeLaneUpdate(final boolean inIgnore) {
        _ignoreNextExchangeLaneUpdate = inIgnore;
    }

    /** Sets whether the next vessel discharge meets a planning-system error. */
    public static void setThrowXpsTpcErrorOnNextVesselDischarge(final boolean inThrow) {
        _throwXpsTpcErrorOnNextVesselDischarge = inThrow;
    }

    /** Sets the work queue the next vessel discharge switches to. */
    public static void setSwitchWqGkeyForNextVesselDischarge(final Long inWqGkey) {
        _switchWqGkeyForNextVesselDischarge = inWqGkey;
    }
}
