/*
 * Names the kinds of timeline interval recorded for QC, AGV, ASC and rack work, plus dispatch and
 * full-cycle kinds. Each constant is also a Guava predicate that matches intervals of exactly its
 * own type. Two static sets sort QC kinds into laden and unladen for the isQcLaden and isQcUnladen
 * checks. getRelated links a base kind to its suffixed variants by name prefix, so constant names
 * carry meaning.
 */
package com.talbero.control.timelines.model;

import com.google.common.base.Predicate;

import java.util.EnumSet;

/**
 * Interval types.
 */
public enum IntervalType implements Predicate<IInterval>{

    QCDSCH_PLATFORM,
    QCDSCH_DIRECT,
    QCDSCH_UNLADEN,

    QCLOAD_PLATFORM,
    QCLOAD_DIRECT,
    QCLOAD_UNLADEN,

    QCLOAD_ATTEMPTED,
    QCDSCH_ATTEMPTED,
    REMOVED_FROM_PLATFORM,
    PLACED_ON_PLATFORM,

    QC_IDLE,
    QC_OPERATION,

    QC_DELAY_UNLADEN_DSCH, // QC delay
    QC_DELAY_UNLADEN_LOAD,
    QC_DELAY_LADEN_LOAD_DIRECT,
    QC_DELAY_LADEN_DSCH_DIRECT,
    QC_DELAY_LADEN_LOAD_PLATFORM,
    QC_DELAY_LADEN_DSCH_PLATFORM,
    QC_DELAY_CONTAINER_READY_ON_PLATFORM,
    QC_DELAY_CONTAINER_READY_ON_AGV,
    QC_WAIT_FOR_CONTAINER_ON_PLATFORM,
    QC_WAIT_FOR_LADEN_AGV,
    QC_WAIT_FOR_UNLADEN_AGV,
    QC_WAIT_FOR_PLATFORM_SPACE,

    /**
     * getRelated(AGV_TO_VESSEL_TO_DELIVER) returns this constant plus its _ABORTED, _CANCELLED and
     * _INCOMPLETE variants, because their names begin with its name. Any new variant must keep the
     * base name as its prefix to be grouped with it.
     */
    AGV_TO_VESSEL_TO_DELIVER,
    AGV_TO_VESSEL_TO_DELIVER_ABORTED,
    AGV_TO_VESSEL_TO_DELIVER_CANCELLED,
    AGV_TO_VESSEL_TO_DELIVER_INCOMPLETE,

    AGV_AT_VESSEL_TO_DROP,
    AGV_AT_VESSEL_TO_DROP_ABORTED,
    AGV_AT_VESSEL_TO_DROP_CANCELLED,
    AGV_AT_VESSEL_TO_DROP_INCOMPLETE,

    AGV_AT_VESSEL_TO_COLLECT,
    AGV_AT_VESSEL_TO_COLLECT_ABORTED,
    AGV_AT_VESSEL_TO_COLLECT_CANCELLED,
    AGV_AT_VESSEL_TO_COLLECT_INCOMPLETE,

    AGV_TO_VESSEL_TO_COLLECT,
    AGV_TO_VESSEL_TO_COLLECT_ABORTED,
    AGV_TO_VESSEL_TO_COLLECT_CANCELLED,
    AGV_TO_VESSEL_TO_COLLECT_INCOMPLETE,

    AGV_TO_YARD_TO_DELIVER,
    AGV_TO_YARD_TO_DELIVER_ABORTED,
    AGV_TO_YARD_TO_DELIVER_CANCELLED,
    AGV_TO_YARD_TO_DELIVER_INCOMPLETE,

    AGV_AT_YARD_TO_DELIVER,
    AGV_AT_YARD_TO_DELIVER_ABORTED,
    AGV_AT_YARD_TO_DELIVER_CANCELLED,
    AGV_AT_YARD_TO_DELIVER_INCOMPLETE,

    AGV_TO_YARD_TO_COLLECT,
    AGV_TO_YARD_TO_COLLECT_ABORTED,
    AGV_TO_YARD_TO_COLLECT_CANCELLED,
    AGV_TO_YARD_TO_COLLECT_INCOMPLETE,

    AGV_AT_YARD_TO_COLLECT,
    AGV_AT_YARD_TO_COLLECT_ABORTED,
    AGV_AT_YARD_TO_COLLECT_CANCELLED,
    AGV_AT_YARD_TO_COLLECT_INCOMPLETE,

    AGV_REPOSITION,

    AGV_STATUS_LADEN_DRIVING,
    AGV_STATUS_LADEN_WITHOUT_JOB,
    AGV_STATUS_LADEN_WAITING_AFTER_DISPATCH,
    AGV_STATUS_LADEN_WAITING_AT_ASC,
    AGV_STATUS_LADEN_WAITING_AT_QC,
    AGV_STATUS_LADEN_WAITING_AT_PB,
    AGV_STATUS_LADEN_WAITING_AT_RAIL,

    AGV_STATUS_UNLADEN_DRIVING,
    AGV_STATUS_UNLADEN_WAITING_AFTER_DISPATCH,
    AGV_STATUS_UNLADEN_WAITING_AT_QC,
    AGV_STATUS_UNLADEN_WAITING_AT_ASC,
    AGV_STATUS_UNLADEN_WAITING_AT_PB,
    AGV_STATUS_UNLADEN_WAITING_AT_RAIL,

    AGV_STATUS_STALLED,
    AGV_STATUS_LADEN_UNAVAILABLE,
    AGV_STATUS_UNLADEN_UNAVAILABLE,
    AGV_STATUS_SERVICING,
    AGV_STATUS_RECHARGE,
    OUT_OF_SERVICE,

    /**
     * The same prefix rule pairs each ASC kind with its _INCOMPLETE form, so
     * getRelated(ASC_EMPTY_TO_CARRY_CHE) yields both constants.
     */
    ASC_EMPTY_TO_CARRY_CHE,
    ASC_EMPTY_TO_CARRY_CHE_INCOMPLETE,

    ASC_EMPTY_AT_CARRY_CHE,
    ASC_EMPTY_AT_CARRY_CHE_INCOMPLETE,

    ASC_EMPTY_TO_POSITION,
    ASC_EMPTY_TO_POSITION_INCOMPLETE,

    ASC_EMPTY_AT_POSITION,
    ASC_EMPTY_AT_POSITION_INCOMPLETE,

    ASC_LADEN_TO_CARRY_CHE,
    ASC_LADEN_TO_CARRY_CHE_INCOMPLETE,

    ASC_LADEN_AT_CARRY_CHE,
    ASC_LADEN_AT_CARRY_CHE_INCOMPLETE,

    ASC_LADEN_TO_POSITION,
    ASC_LADEN_TO_POSITION_INCOMPLETE,

    ASC_LADEN_AT_POSITION,
    ASC_LADEN_AT_POSITION_INCOMPLETE,

    ASC_OFFLINE,
    ASC_BREAKDOWN,
    ASC_HOUSEKEEPING,
    ASC_TRANSFER_IN,
    ASC_TRANSFER_OUT,
    ASC_REHANDLE,
    ASC_PREPOSITION,
    ASC_UNORDERED,
    ASC_LADEN_REDIRECT,
    ASC_INTRASTACK,
    ASC_SPLIT_INTRASTACK,

    RACK_TRANSFER_OUT,
    RACK_TRANSFER_IN,

    DISPATCH,

    FULL_CYCLE_DSCH_PLATFORM,
    FULL_CYCLE_DSCH_DIRECT,
    FULL_CYCLE_LOAD_PLATFORM,
    FULL_CYCLE_LOAD_DIRECT,

    UNKNOWN;


    /**
     * The eight laden QC kinds. QC_DELAY_CONTAINER_READY_ON_AGV, QC_WAIT_FOR_UNLADEN_AGV and
     * QC_WAIT_FOR_PLATFORM_SPACE are in neither this set nor QC_UNLADEN, so both checks return
     * false for them.
     */
    private static final EnumSet<IntervalType> QC_LADEN = EnumSet.of(
            QC_DELAY_LADEN_DSCH_DIRECT,
            QC_DELAY_LADEN_DSCH_PLATFORM,
            QC_DELAY_LADEN_LOAD_DIRECT,
            QC_DELAY_LADEN_LOAD_PLATFORM,
            QCDSCH_DIRECT,
            QCLOAD_DIRECT,
            QCDSCH_PLATFORM,
            QCLOAD_PLATFORM
    );

    private static final EnumSet<IntervalType> QC_UNLADEN = EnumSet.of(
            QC_DELAY_UNLADEN_DSCH,
            QC_DELAY_UNLADEN_LOAD,
            QC_DELAY_CONTAINER_READY_ON_PLATFORM,
            QC_WAIT_FOR_CONTAINER_ON_PLATFORM,
            QC_WAIT_FOR_LADEN_AGV,
            QCDSCH_UNLADEN,
            QCLOAD_UNLADEN
    );

    /**
     * Reads the interval's type and looks it up in QC_LADEN. A null interval throws
     * NullPointerException, while a null type gives false, since EnumSet.contains returns false
     * for null.
     */
    public static boolean isQcLaden(IInterval inInterval) {
        return QC_LADEN.contains(inInterval.getIntervalType());
    }

    public static boolean isQcUnladen(IInterval inInterval) {
        return QC_UNLADEN.contains(inInterval.getIntervalType());
    }

    /**
     * Walks every constant in declaration order and keeps those whose name starts with the given
     * name, so the result always contains inType itself. For example, QC_IDLE yields only
     * {QC_IDLE}. A new mutable set is built on each call.
     */
    public static EnumSet<IntervalType> getRelated(final IntervalType inType) {
        EnumSet<IntervalType> aSet = EnumSet.noneOf(IntervalType.class);
        for (IntervalType type : values()) {
            if (type.name().startsWith(inType.name())) {
                aSet.add(type);
            }
        }
        return aSet;
    }

    /**
     * Matches when the interval's type is this exact constant; QC_IDLE.apply(x) is true only for
     * QC_IDLE intervals. A null type gives false, and a null interval throws NullPointerException.
     */
    @Override
    public boolean apply(IInterval inInterval) {
        return equals(inInterval.getIntervalType());
    }
}
