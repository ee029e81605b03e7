package com.talbero.yard.business.decking;

import java.util.Date;

/** Stand-in for the host platform's move-time data of a container: only what this module calls. */
public class ContainerMoveTimeData {

    private final Date _moveTime;
    private final Date _obCvETD;
    private final boolean _moveTimeBasedOnVesselTime;

    /** Creates the data. */
    public ContainerMoveTimeData(final Date inMoveTime, final Date inObCvETD, final boolean inMoveTimeBasedOnVesselTime) {
        _moveTime = inMoveTime;
        _obCvETD = inObCvETD;
        _moveTimeBasedOnVesselTime = inMoveTimeBasedOnVesselTime;
    }

    /** @return the move time */
    public Date getMoveTime() {
        return _moveTime;
    }

    /** @return the ETD of the outbound carrier visit */
    public Date getObCvETD() {
        return _obCvETD;
    }

    /** @return whether the move time comes from the vessel's time */
    public boolean isMoveTimeBasedOnVesselTime() {
        return _moveTimeBasedOnVesselTime;
    }
}
