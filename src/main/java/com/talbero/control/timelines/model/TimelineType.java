/*
 * Lists the kinds of timeline, and each constant also acts as a predicate that matches timelines
 * of its own kind.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Predicate;

public enum TimelineType implements Predicate<ITimeline> {

    QC_MAIN_CRANE, QC_PORTAL_CRANE, QC_PLATFORM_CAPACITY, QC_MAIN_DELAY, QC_PORTAL_DELAY, QC_MAIN_FULL_CYCLES, QC_PORTAL_FULL_CYCLES,

    AGV,
    DSCH_AGVS_ENROUTE_TO_PB, LOAD_AGVS_ENROUTE_TO_PB, DSCH_AGVS_IN_PB, LOAD_AGVS_IN_PB, DSCH_AGVS_ENROUTE_TO_QC, LOAD_AGVS_ENROUTE_TO_QC, DSCH_AGVS_AT_QC, LOAD_AGVS_AT_QC,
    DSCH_AGVS_AT_ASC, LOAD_AGVS_AT_ASC, DSCH_AGVS_ENROUTE_TO_ASC, LOAD_AGVS_ENROUTE_TO_ASC, AGV_STATUS,

    ASC_FULL_MOVES, CONTAINER, ASC, TP, TP_RACK,

    UNKNOWN;

    @Override
    public boolean apply(ITimeline inHasTimelineType) {
        // Matches by equality with the timeline's reported type, so, for example, AGV.apply
        // accepts only timelines whose getTimelineType returns AGV.
        return equals(inHasTimelineType.getTimelineType());
    }

}
