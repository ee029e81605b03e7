/*
 * Builds the full-move timeline of one ASC, with one state handler per move purpose. A move opens
 * on a DSPT event carrying that purpose and closes on CMPL or on an abnormal termination.
 * Abnormally ended moves are retyped UNKNOWN and then dropped by addIntervalToTimeline, so only
 * moves ending normally reach the timeline.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.talbero.argo.business.atoms.WaMovePurposeEnum;
import com.talbero.control.timelines.events.IEvent;

/**
 * Timeline Building for ASC Moves
 */
public class AscFullMoveTimelineBuilder extends StateBasedTimelineBuilder {

    public AscFullMoveTimelineBuilder(String inAscName) {
        // For an ASC named X the timeline is named X_ASC_FULL_MOVES, while the equipment id stays
        // the bare name.
        super(inAscName + "_" + TimelineType.ASC_FULL_MOVES.name(), TimelineType.ASC_FULL_MOVES);
        _timeline.setEquipmentId(inAscName);
        add(IntervalType.ASC_HOUSEKEEPING, WaMovePurposeEnum.HOUSEKEEPING);
        add(IntervalType.ASC_TRANSFER_IN, WaMovePurposeEnum.TRANSFER_IN);
        add(IntervalType.ASC_TRANSFER_OUT, WaMovePurposeEnum.TRANSFER_OUT);
        add(IntervalType.ASC_PREPOSITION, WaMovePurposeEnum.PREPOSITION);
        add(IntervalType.ASC_REHANDLE, WaMovePurposeEnum.REHANDLE);
        add(IntervalType.ASC_INTRASTACK, WaMovePurposeEnum.INTRASTACK);
        add(IntervalType.ASC_SPLIT_INTRASTACK, WaMovePurposeEnum.SPLIT_INTRASTACK);
        add(IntervalType.ASC_LADEN_REDIRECT,WaMovePurposeEnum.LADEN_REDIRECT);
        add(IntervalType.ASC_UNORDERED, WaMovePurposeEnum.ASC_UNORDERED);
    }

    private void add(IntervalType inIntervalType, WaMovePurposeEnum inWaMovePurposeEnum) {
        // Requiring the purpose as well as the DSPT code keeps the nine handlers from opening on
        // each other's dispatches. Abnormal endings both close the move and retype it, which marks
        // it for dropping.
        addState(new StateHandler(inIntervalType)
                .startsWith(Predicates.and(eventIs("DSPT"), matchesMovePurpose(inWaMovePurposeEnum)))
                .endsWith(Predicates.or(eventIs("CMPL"), isAbnormalTermination()))
                .reviseIfEndsWith(isAbnormalTermination(), IntervalType.UNKNOWN));
    }

    @Override
    protected void addIntervalToTimeline(IInterval inInterval, ITimeline inTimeline) {

        //ignore UNKNOWN intervals since these represent moves ended by an abnormal termination
        if (!IntervalType.UNKNOWN.equals(inInterval.getIntervalType())) {
            super.addIntervalToTimeline(inInterval, inTimeline);
        }
    }

    /**
     * Matches an event denoting an abnormal termination
     */
    private Predicate<IEvent> isAbnormalTermination() {
        // Any code beginning with AB counts, which covers codes such as ABCN or ABLA, plus the two
        // exact codes listed.
        return Predicates.or(eventStartsWith("AB"), eventIs("SUOF"), eventIs("SUBD"));
    }

    /**
     * An event which matches a certain {@link WaMovePurposeEnum}
     */
    private Predicate<IEvent> matchesMovePurpose(final WaMovePurposeEnum inPurposeEnum) {
        // Calling equals on the given purpose means an event whose purpose is null simply does not
        // match.
        return e -> inPurposeEnum.equals(e.getWaMovePurpose());
    }
}
