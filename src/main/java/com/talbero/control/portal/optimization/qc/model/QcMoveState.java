/*
 * Names the four states a move passes through, two of them trolleys (MAIN and PORTAL), each tied
 * to a job step state except TZ. Like QcMoveFlow, each constant is an indexable object with a
 * 1-based index from its ordinal and itself as gkey, and the static helpers build an index set,
 * list the trolleys and give a trolley predicate for filtering, which QcMoveFlow.trolleys uses.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.talbero.argo.business.atoms.CheJobStepStateEnum;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * QC move state: a trolley or a location a move passes through, with its matching job step state.
 */
public enum QcMoveState implements IIndexableObject {
    MAIN(CheJobStepStateEnum.MAINTROLLEYPUT),
    PORTAL(CheJobStepStateEnum.PORTALTROLLEYPUT),
    /**
     * TZ is the only state without a job step state, so getJobStepStateEnum returns null only for
     * it.
     */
    TZ(null),
    PLATFORM(CheJobStepStateEnum.ATPLATFORM);

    private final CheJobStepStateEnum _jobStepState;

    /**
     * A new set on each call, with base index 1: MAIN gets 1 and PLATFORM gets 4.
     */
    public static IndexSet<QcMoveState> createIndexSet() {
        IndexSet<QcMoveState> indexSet = new IndexSet<>(1);
        indexSet.setName("QcMoveStates");
        indexSet.addAll(Arrays.asList(QcMoveState.values()));
        return indexSet;
    }

    /**
     * Holds the same two states that isTrolley accepts; a new trolley state would have to be added
     * to both.
     */
    public static List<QcMoveState> getTrolleyStates() {
        return ImmutableList.of(MAIN, PORTAL);
    }

    public boolean isTrolley() {
        return this == MAIN || this == PORTAL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getIndex() {
        return ordinal() + 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getZeroBasedIndex() {
        return ordinal();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setIndex(int inRelativeIndex, int inBaseIndex) {
        // The index of an enum constant cannot change, so this only checks agreement; base 1 with
        // relative index 4 passes only for TZ, whose ordinal is 3.
        checkArgument(inBaseIndex == 1, "unexpected base index");
        checkArgument(inRelativeIndex - inBaseIndex == ordinal(), "unexpected relative index");
    }

    @NotNull
    @Override
    public Serializable getGkey() {
        return this;
    }

    @NotNull
    @Override
    public String getNameKey() {
        return name();
    }

    @Nullable
    public CheJobStepStateEnum getJobStepStateEnum() {
        return _jobStepState;
    }

    /**
     * Returns a new anonymous predicate on each call; it delegates to isTrolley, and a null
     * element would throw a NullPointerException.
     */
    public static Predicate<QcMoveState> predIsTrolley() {
        return new Predicate<QcMoveState>() {
            @Override
            public boolean apply(QcMoveState inQcMoveState) {
                return inQcMoveState.isTrolley();
            }
        };
    }

    /**
     * Enum constructors are private, so the job step states are fixed by the constant declarations
     * above.
     */
    QcMoveState(CheJobStepStateEnum inJobStepState) {
        _jobStepState = inJobStepState;
    }

}
