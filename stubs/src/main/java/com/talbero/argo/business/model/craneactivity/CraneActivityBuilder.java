package com.talbero.argo.business.model.craneactivity;

import com.talbero.argo.business.atoms.CaPlanStatusEnum;
import com.talbero.argo.business.xps.model.CraneActivity;

import java.util.Date;

/** Stand-in for the host platform's test builder of one crane activity: only what this module calls. */
public class CraneActivityBuilder {

    private final Long _workShiftPkey;
    private final Long _workQueuePkey;
    private String _delayType;
    private CaPlanStatusEnum _status;
    private Date _startTime;
    private Long _durationMins;
    private Long _craneActivityGkey;

    private CraneActivityBuilder(final Long inWorkShiftPkey, final Long inWorkQueuePkey) {
        _workShiftPkey = inWorkShiftPkey;
        _workQueuePkey = inWorkQueuePkey;
    }

    static CraneActivityBuilder forWorkShift(final Long inWorkShiftPkey) {
        return new CraneActivityBuilder(inWorkShiftPkey, null);
    }

    static CraneActivityBuilder forWorkQueue(final Long inWorkQueuePkey) {
        return new CraneActivityBuilder(null, inWorkQueuePkey);
    }

    /** Keeps the crane delay type; returns this builder. */
    public CraneActivityBuilder ofDelayType(final String inDelayType) {
        _delayType = inDelayType;
        return this;
    }

    /** Keeps the plan status; returns this builder. */
    public CraneActivityBuilder withStatus(final CaPlanStatusEnum inStatus) {
        _status = inStatus;
        return this;
    }

    /** Keeps the start time; returns this builder. */
    public CraneActivityBuilder startingAt(final Date inStartTime) {
        _startTime = inStartTime;
        return this;
    }

    /** Keeps the duration in minutes; returns this builder. */
    public CraneActivityBuilder withDurationMins(final Long inDurationMins) {
        _durationMins = inDurationMins;
        return this;
    }

    /** @return the gkey of the activity written, or null before it is written */
    public Long getCraneActivityGkey() {
        return _craneActivityGkey;
    }

    /** Writes the activity; not available outside the host platform. */
    public CraneActivity build() {
        throw new UnsupportedOperationException("build needs the host platform");
    }
}
