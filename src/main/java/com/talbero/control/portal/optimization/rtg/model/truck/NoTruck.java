/*
 * Stands in for a truck when a move has none, so callers can query truck state without null
 * checks. Every query returns false, null, an empty set, NOT_DISPATCHED or the fixed name
 * "NO_TRUCK". Every mutator throws UnsupportedOperationException with one shared message, except
 * unlinkTruckToMove, which just reports false.
 */
package com.talbero.control.portal.optimization.rtg.model.truck;

import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Null object implementation of {@link ITruck}, used when no truck is configured for a move.
 *
 */
public class NoTruck implements ITruck, HasTypedMap, Serializable {

    private static final String MESSAGE = "no truck is configured for this move";
    /**
     * The typed map is built from an empty map, so it starts with no entries; isAutoTruck answers
     * false directly rather than reading it.
     */
    private final TypedMap _map = TypedMap.create(Collections.emptyMap());

    /**
     * The constructor is package-private, so only code in this package can create instances.
     */
    NoTruck() {
    }

    @Override
    public TypedMap getTypedMap() {
        return _map;
    }

    @Override
    public void linkTruckToMove(final IRtgMove inMove) {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public boolean unlinkTruckToMove(final IRtgMove inMove) {
        // Nothing can ever be linked, so removal always finds nothing; returning false rather than
        // throwing lets callers detach moves without first testing for this type.
        return false;
    }

    @Override
    public boolean isTruckArrivalStageTransit() {
        return false;
    }

    @Override
    public void setTruckInTransit() {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Nullable
    @Override
    public Date getTruckTpArrivalTime() {
        return null;
    }

    @Override
    public void setTruckTpArrivalTime(@NotNull final Date inTruckTzArrivalTime) {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public boolean isTruckTwinCarry() {
        return false;
    }

    @Override
    public Set<IRtgMove> getTruckMoves() {
        // Collections.emptySet is immutable, so adding through the returned set throws
        // UnsupportedOperationException, just as linkTruckToMove does.
        return Collections.emptySet();
    }

    @Override
    public ICoordinate getTruckPosition() {
        return null;
    }

    @Override
    public void setTruckPosition(final ICoordinate inPosition) {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Nullable
    @Override
    public String getTruckChePoolName() {
        return null;
    }

    @Override
    public void setTruckChePoolName(@Nullable final String inChePoolName) {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public boolean isTruckMultiCarry() {
        return false;
    }

    @Override
    public String getTruckName() {
        return "NO_TRUCK";
    }

    @Override
    public void setTruckName(final String inTruckName) {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public String toString() {
        return "NoTruck";
    }

    @Override
    @NotNull
    public ArrivalStage getTruckArrivalStage() {
        return ArrivalStage.NOT_DISPATCHED;
    }

    @Override
    public Date getTruckTzArrivalTime() {
        return null;
    }

    @Override
    public void setTruckTzArrivalTime(@NotNull final Date inTruckTzArrivalTime) {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public boolean isRoadTruck() {
        // Unlike BasicTruck, which throws IllegalStateException on an empty move set, this answers
        // false.
        return false;
    }

    @Override
    public boolean isAutoTruck() {
        return false;
    }

    @Override
    public void setIsAutoTruck(final boolean inIsAutomated) {
        throw new UnsupportedOperationException(MESSAGE);
    }

    @Override
    public void setTruckNotDispatched() {
        // It throws even though the reported stage is already NOT_DISPATCHED.
        throw new UnsupportedOperationException(MESSAGE);
    }

}
