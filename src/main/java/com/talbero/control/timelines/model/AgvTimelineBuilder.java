/*
 * Builds an AGV job timeline from event codes by registering one state handler per job phase. Each
 * handler opens an interval on its start code with an INCOMPLETE type. reviseIfEndsWith then maps
 * the code that ends the interval to a completed, cancelled or aborted type. The phases chain: the
 * code that completes a travel phase (AVDR, AVCO, AYCO, AYDR) is also the start code of the
 * matching at-location phase, which in turn completes on CMPL.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Predicates;

public class AgvTimelineBuilder extends StateBasedTimelineBuilder {

    @SuppressWarnings({"ThisEscapedInObjectConstruction", "NestedMethodCall"})
    public AgvTimelineBuilder(String inAgvName) {
        super(inAgvName, TimelineType.AGV);
        // The timeline's name and its equipment id are both the AGV name.
        _timeline.setEquipmentId(inAgvName);
        // Deliver phases treat ABLA as aborted and collect phases treat ABUL as aborted. For the
        // vessel phases ABRJ also counts as aborted, while ABCN counts as cancelled.
        addState(new StateHandler(IntervalType.AGV_TO_VESSEL_TO_DELIVER_INCOMPLETE)
                .startsWith(eventIs("TVDR"))
                .reviseIfEndsWith(eventIs("AVDR"), IntervalType.AGV_TO_VESSEL_TO_DELIVER)
                .reviseIfEndsWith(eventIs("ABCN"), IntervalType.AGV_TO_VESSEL_TO_DELIVER_CANCELLED)
                .reviseIfEndsWith(eventIsOneOf("ABLA", "ABRJ"), IntervalType.AGV_TO_VESSEL_TO_DELIVER_ABORTED));

        addState(new StateHandler(IntervalType.AGV_AT_VESSEL_TO_DROP_INCOMPLETE)
                .startsWith(eventIs("AVDR"))
                .reviseIfEndsWith(eventIs("CMPL"), IntervalType.AGV_AT_VESSEL_TO_DROP)
                .reviseIfEndsWith(eventIs("ABCN"), IntervalType.AGV_AT_VESSEL_TO_DROP_CANCELLED)
                .reviseIfEndsWith(eventIsOneOf("ABLA", "ABRJ"), IntervalType.AGV_AT_VESSEL_TO_DROP_ABORTED));

        addState(new StateHandler(IntervalType.AGV_AT_VESSEL_TO_COLLECT_INCOMPLETE)
                .startsWith(eventIs("AVCO"))
                .reviseIfEndsWith(eventIs("CMPL"), IntervalType.AGV_AT_VESSEL_TO_COLLECT)
                .reviseIfEndsWith(eventIs("ABCN"), IntervalType.AGV_AT_VESSEL_TO_COLLECT_CANCELLED)
                .reviseIfEndsWith(eventIsOneOf("ABUL", "ABRJ"), IntervalType.AGV_AT_VESSEL_TO_COLLECT_ABORTED));

        addState(new StateHandler(IntervalType.AGV_TO_VESSEL_TO_COLLECT_INCOMPLETE)
                .startsWith(eventIs("TVCO"))
                .reviseIfEndsWith(eventIs("AVCO"), IntervalType.AGV_TO_VESSEL_TO_COLLECT)
                .reviseIfEndsWith(eventIs("ABCN"), IntervalType.AGV_TO_VESSEL_TO_COLLECT_CANCELLED)
                .reviseIfEndsWith(eventIsOneOf("ABUL", "ABRJ"), IntervalType.AGV_TO_VESSEL_TO_COLLECT_ABORTED));

        // Yard phases differ from vessel phases here: ABRJ is grouped with ABCN as cancelled, not
        // with the abort code.
        addState(new StateHandler(IntervalType.AGV_TO_YARD_TO_COLLECT_INCOMPLETE)
                .startsWith(eventIs("TYCO"))
                .reviseIfEndsWith(eventIs("AYCO"), IntervalType.AGV_TO_YARD_TO_COLLECT)
                .reviseIfEndsWith(eventIs("ABUL"), IntervalType.AGV_TO_YARD_TO_COLLECT_ABORTED)
                .reviseIfEndsWith(eventIsOneOf("ABCN", "ABRJ"), IntervalType.AGV_TO_YARD_TO_COLLECT_CANCELLED));

        addState(new StateHandler(IntervalType.AGV_AT_YARD_TO_COLLECT_INCOMPLETE)
                .startsWith(eventIs("AYCO"))
                .reviseIfEndsWith(eventIs("CMPL"), IntervalType.AGV_AT_YARD_TO_COLLECT)
                .reviseIfEndsWith(eventIs("ABUL"), IntervalType.AGV_AT_YARD_TO_COLLECT_ABORTED)
                .reviseIfEndsWith(eventIsOneOf("ABCN", "ABRJ"), IntervalType.AGV_AT_YARD_TO_COLLECT_CANCELLED));

        addState(new StateHandler(IntervalType.AGV_TO_YARD_TO_DELIVER_INCOMPLETE)
                .startsWith(eventIs("TYDR"))
                .reviseIfEndsWith(eventIs("AYDR"), IntervalType.AGV_TO_YARD_TO_DELIVER)
                .reviseIfEndsWith(eventIs("ABLA"), IntervalType.AGV_TO_YARD_TO_DELIVER_ABORTED)
                .reviseIfEndsWith(eventIsOneOf("ABCN", "ABRJ"), IntervalType.AGV_TO_YARD_TO_DELIVER_CANCELLED));

        addState(new StateHandler(IntervalType.AGV_AT_YARD_TO_DELIVER_INCOMPLETE)
                .startsWith(eventIs("AYDR"))
                .reviseIfEndsWith(eventIs("CMPL"), IntervalType.AGV_AT_YARD_TO_DELIVER)
                .reviseIfEndsWith(eventIs("ABLA"), IntervalType.AGV_AT_YARD_TO_DELIVER_ABORTED)
                .reviseIfEndsWith(eventIsOneOf("ABCN", "ABRJ"), IntervalType.AGV_AT_YARD_TO_DELIVER_CANCELLED));

        // Repositioning has no revised outcomes; its only end code is CMPL and it keeps the
        // AGV_REPOSITION type.
        addState(new StateHandler(IntervalType.AGV_REPOSITION)
                .startsWith(eventIs("RPSN"))
                .endsWith(eventIsOneOf("CMPL")));

        // The end predicate matches every event, so a dispatch interval can be closed by whatever
        // event follows DSPT on this timeline.
        addState(new StateHandler(IntervalType.DISPATCH)
                .startsWith(eventIs("DSPT"))
                .endsWith(Predicates.alwaysTrue()));
    }
}
