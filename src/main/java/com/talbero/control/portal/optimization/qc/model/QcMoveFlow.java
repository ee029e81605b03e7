/*
 * Defines each way a move can travel as a fixed ordered list of QcMoveStates and answers questions
 * on that list: which states are trolleys, which trolley serves transport, the direction, and
 * whether one state comes before another. Each constant is also an indexable object with a 1-based
 * index from its ordinal and itself as gkey.
 */
package com.talbero.control.portal.optimization.qc.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.argo.business.atoms.WiMoveKindEnum;
import com.talbero.control.portal.optimization.IIndexableObject;
import com.talbero.control.portal.optimization.IndexSet;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Every constant holds at least one trolley, and each is exactly one of load or discharge: load
 * flows start at TZ or end at MAIN, discharge flows start at MAIN or end at TZ.
 */
public enum QcMoveFlow implements IIndexableObject, Iterable<QcMoveState> {

    LOAD_TO_PLATFORM(QcMoveState.TZ, QcMoveState.PORTAL, QcMoveState.PLATFORM),
    DSCH_FROM_PLATFORM(QcMoveState.PLATFORM, QcMoveState.PORTAL, QcMoveState.TZ),
    DIRECT_LOAD(QcMoveState.TZ, QcMoveState.MAIN),
    DIRECT_DSCH(QcMoveState.MAIN, QcMoveState.TZ),
    LOAD_FROM_PLATFORM(QcMoveState.PLATFORM, QcMoveState.MAIN),
    DSCH_TO_PLATFORM(QcMoveState.MAIN, QcMoveState.PLATFORM),
    LOAD_THROUGH_PLATFORM(QcMoveState.TZ, QcMoveState.PORTAL, QcMoveState.PLATFORM, QcMoveState.MAIN),
    DSCH_THROUGH_PLATFORM(QcMoveState.MAIN, QcMoveState.PLATFORM, QcMoveState.PORTAL, QcMoveState.TZ);
    /**
     * Immutable copy of the constructor's states, in travel order.
     */
    private final List<QcMoveState> _states;

    /**
     * A new set on each call, with base index 1, to match getIndex and setIndex.
     */
    public static IndexSet<QcMoveFlow> createIndexSet() {
        IndexSet<QcMoveFlow> indexSet = new IndexSet<QcMoveFlow>(1);
        indexSet.setName("QcMoveFlows");
        indexSet.addAll(Arrays.asList(QcMoveFlow.values()));
        return indexSet;
    }

    /**
     * A flow without states is rejected, which keeps first and last from failing on an empty list.
     */
    QcMoveFlow(QcMoveState... inStates) {
        _states = ImmutableList.copyOf(inStates);
        checkArgument(!_states.isEmpty());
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

    @NotNull
    public List<QcMoveState> getStates() {
        return _states;
    }

    @NotNull
    public Iterable<QcMoveState> trolleys() {
        // Keeps only MAIN and PORTAL, in flow order; LOAD_THROUGH_PLATFORM yields PORTAL then
        // MAIN.
        return Iterables.filter(_states, QcMoveState.predIsTrolley());
    }

    /**
     * For example 2 for both through-platform flows and 1 for every other constant.
     */
    public int trolleyCount() {
        return Iterables.size(trolleys());
    }

    /**
     * PORTAL wins when present, else a flow touching TZ uses MAIN; LOAD_TO_PLATFORM gives PORTAL,
     * DIRECT_DSCH gives MAIN, and LOAD_FROM_PLATFORM, which touches neither PORTAL nor TZ, gives
     * null.
     */
    @Nullable
    public QcMoveState getTransportTrolley() {
        if (contains(QcMoveState.PORTAL)) {
            return QcMoveState.PORTAL;
        } else if (contains(QcMoveState.TZ)) {
            return QcMoveState.MAIN;
        } else {
            return null;
        }
    }

    @Override
    public Iterator<QcMoveState> iterator() {
        return _states.iterator();
    }

    @NotNull
    public QcMoveState first() {
        return _states.get(0);
    }

    @NotNull
    public QcMoveState last() {
        return _states.get(_states.size() - 1);
    }

    /**
     * Falls back to null if there were no trolleys, whereas lastTrolley uses getLast, which throws
     * on an empty list; no constant here has zero trolleys.
     */
    public QcMoveState firstTrolley() {
        return Iterables.getFirst(trolleys(), null);
    }

    public QcMoveState lastTrolley() {
        return Iterables.getLast(trolleys());
    }

    /**
     * LOAD_FROM_PLATFORM counts as a load through its last state MAIN, and LOAD_TO_PLATFORM
     * through its first state TZ.
     */
    public boolean isLoad() {
        return first() == QcMoveState.TZ || last() == QcMoveState.MAIN;
    }

    /**
     * DSCH_TO_PLATFORM counts through its first state MAIN, and DSCH_FROM_PLATFORM through its
     * last state TZ.
     */
    public boolean isDischarge() {
        return first() == QcMoveState.MAIN || last() == QcMoveState.TZ;
    }

    /**
     * Get fully-simple moves, one crane and trolley travel directly between two locations.
     */
    public static List<QcMoveFlow> getSingleTrolleyCraneFlows() {
        return Arrays.asList(DIRECT_LOAD, DIRECT_DSCH);
    }

    /**
     * Returns true if {@code inBefore} is found before {@code inAfter} in this flow.
     */
    public boolean isBefore(QcMoveState inBefore, QcMoveState inAfter) {
        // indexOf finds the first occurrence; if both arguments name the same state the result is
        // false.
        int index1 = _states.indexOf(inBefore);
        int index2 = _states.indexOf(inAfter);
        // A state missing from the flow throws rather than returning false, so callers must only
        // ask about states the flow contains.
        if (index1 < 0) {
            throw new IllegalStateException(this+ " does not contain " + inBefore);
        }
        if (index2 < 0) {
            throw new IllegalStateException(this+ " does not contain " + inAfter);
        }
        return index1 < index2;
    }

    /**
     * Returns true if {@code inState} is present in this flow
     */
    public boolean contains(QcMoveState inState) {
        return _states.contains(inState);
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
        // relative index 3 passes only for DIRECT_LOAD, whose ordinal is 2.
        checkArgument(inBaseIndex == 1, "unexpected base index");
        checkArgument(inRelativeIndex - inBaseIndex == ordinal(), "unexpected relative index");
    }

    /**
     * Relies on every constant being exactly one of load or discharge, so the non-discharge branch
     * can test inOther.isLoad directly.
     */
    public boolean isSameDirection(QcMoveFlow inOther) {
        if (isDischarge()) {
            return inOther.isDischarge();
        }
        return inOther.isLoad();
    }

    /**
     * The four flows that have PLATFORM at one end and do not run the whole way between MAIN and
     * TZ.
     */
    public boolean isHalfMove() {
        return (this == DSCH_FROM_PLATFORM || this == DSCH_TO_PLATFORM || this == LOAD_FROM_PLATFORM || this == LOAD_TO_PLATFORM);
    }

    public boolean isDirectFullMove() {
        return (this == DIRECT_LOAD || this == DIRECT_DSCH);
    }

    /**
     * Since every constant is one of the two directions, the fallback VeslLoad is only reached by
     * load flows.
     */
    public WiMoveKindEnum getWiMoveKindEnum() {
        return isDischarge() ? WiMoveKindEnum.VeslDisch : WiMoveKindEnum.VeslLoad;
    }

}
