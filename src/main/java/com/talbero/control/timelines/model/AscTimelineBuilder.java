/*
 * Declares the state handlers from which the base state-based builder derives an ASC timeline; the
 * given name also becomes the timeline's equipment id. Six working handlers each open on one event
 * code and close on a normal end code or an abnormal one. Each declares a revision from its
 * INCOMPLETE interval type to the complete type, which applies only when the normal code closes
 * it. The offline and breakdown handlers are not closed by repeats of their own code, and the
 * dispatch handler's end predicate accepts every event.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.talbero.control.timelines.events.IEvent;

/**
 * ASC Timeline includes all "Laden" and "Unladen" states
 */
public class AscTimelineBuilder extends StateBasedTimelineBuilder {

  public AscTimelineBuilder(String inAscName) {
    super(inAscName, TimelineType.ASC);
    _timeline.setEquipmentId(inAscName);

    addState(new StateHandler(IntervalType.ASC_EMPTY_TO_CARRY_CHE_INCOMPLETE)
        .startsWith(eventIs("ERTC"))
        .endsWith(Predicates.or(eventIs("ERAC"), isAbnormalTermination()))
        .reviseIfEndsWith(eventIs("ERAC"), IntervalType.ASC_EMPTY_TO_CARRY_CHE));

    addState(new StateHandler(IntervalType.ASC_EMPTY_AT_CARRY_CHE_INCOMPLETE)
        .startsWith(eventIs("ERAC"))
        .endsWith(Predicates.or(eventIs("LRTP"), isAbnormalTermination()))
        .reviseIfEndsWith(eventIs("LRTP"), IntervalType.ASC_EMPTY_AT_CARRY_CHE));

    // Either LRTP or LRTC closes this interval normally, and each of those codes also opens one of
    // the two laden handlers below.
    addState(new StateHandler(IntervalType.ASC_EMPTY_TO_POSITION_INCOMPLETE)
        .startsWith(eventIs("ERTP"))
        .endsWith(Predicates.or(eventIsOneOf("LRTP", "LRTC"), isAbnormalTermination()))
        .reviseIfEndsWith(eventIsOneOf("LRTP", "LRTC"), IntervalType.ASC_EMPTY_TO_POSITION));

    addState(new StateHandler(IntervalType.ASC_LADEN_TO_POSITION_INCOMPLETE)
        .startsWith(eventIs("LRTP"))
        .endsWith(Predicates.or(eventIs("CMPL"), isAbnormalTermination()))
        .reviseIfEndsWith(eventIs("CMPL"), IntervalType.ASC_LADEN_TO_POSITION));

    addState(new StateHandler(IntervalType.ASC_LADEN_TO_CARRY_CHE_INCOMPLETE)
        .startsWith(eventIs("LRTC"))
        .endsWith(Predicates.or(eventIs("LRAC"), isAbnormalTermination()))
        .reviseIfEndsWith(eventIs("LRAC"), IntervalType.ASC_LADEN_TO_CARRY_CHE));

    addState(new StateHandler(IntervalType.ASC_LADEN_AT_CARRY_CHE_INCOMPLETE)
        .startsWith(eventIs("LRAC"))
        .endsWith(Predicates.or(eventIs("CMPL"), isAbnormalTermination()))
        .reviseIfEndsWith(eventIs("CMPL"), IntervalType.ASC_LADEN_AT_CARRY_CHE));

    // The end predicate rejects only SUOF itself, so a run of SUOF events does not close this
    // interval.
    addState(new StateHandler(IntervalType.ASC_OFFLINE)
        .startsWith(eventIs("SUOF")).endsWith(Predicates.not(eventIs("SUOF"))));

    addState(new StateHandler(IntervalType.ASC_BREAKDOWN)
        .startsWith(eventIs("SUBD")).endsWith(Predicates.not(eventIs("SUBD"))));

    addState(new StateHandler(IntervalType.DISPATCH)
        .startsWith(eventIs("DSPT")).endsWith(Predicates.alwaysTrue()));
  }

  /**
   * Matches any code starting with "AB", plus SUOF and SUBD; none of these matches a revise
   * predicate, so a working interval they close gets no revision.
   */
  private Predicate<IEvent> isAbnormalTermination() {
    return Predicates.or(eventStartsWith("AB"), eventIs("SUOF"), eventIs("SUBD"));
  }
}
