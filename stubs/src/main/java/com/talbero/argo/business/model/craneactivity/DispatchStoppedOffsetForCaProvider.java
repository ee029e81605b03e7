package com.talbero.argo.business.model.craneactivity;

import com.google.common.collect.RangeSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host platform's provider of dispatch-stopped offsets from crane activities: only what this module calls. */
public class DispatchStoppedOffsetForCaProvider {

    private final List<Long> _workShiftPkeys;
    private final Map<Long, Long> _wqPowMap;

    /**
     * @param inWorkShiftPkeys the work shifts whose crane activities count
     * @param inWqPowMap the point of work of each work queue
     */
    public DispatchStoppedOffsetForCaProvider(final List<Long> inWorkShiftPkeys, final Map<Long, Long> inWqPowMap) {
        _workShiftPkeys = new ArrayList<>(inWorkShiftPkeys);
        _wqPowMap = new HashMap<>(inWqPowMap);
    }

    /** Not available outside the host platform. */
    public Long getPreWqDispatchStoppedSecs(final Long inWqPkey) {
        throw new UnsupportedOperationException("getPreWqDispatchStoppedSecs needs the host platform");
    }

    /** Not available outside the host platform. */
    public Long getPostWqDispatchStoppedSecs(final Long inWqPkey) {
        throw new UnsupportedOperationException("getPostWqDispatchStoppedSecs needs the host platform");
    }

    /** Not available outside the host platform. */
    public Long getPreWqDispatchStoppedSecondsForPreviousWq(final Long inWqPkey) {
        throw new UnsupportedOperationException("getPreWqDispatchStoppedSecondsForPreviousWq needs the host platform");
    }

    /** Not available outside the host platform. */
    public Long getPostWqDispatchStoppedSecondsForPreviousWq(final Long inWqPkey) {
        throw new UnsupportedOperationException("getPostWqDispatchStoppedSecondsForPreviousWq needs the host platform");
    }

    /** Not available outside the host platform. */
    public Map<Long, RangeSet<Long>> getFixedOffsetInSecsBlockedForDispatch(final Date inReferenceDate) {
        throw new UnsupportedOperationException("getFixedOffsetInSecsBlockedForDispatch needs the host platform");
    }
}
