/*
 * Keeps one truck's changing state for the RTG model: name, pool name, position, the moves it
 * carries, and an arrival stage with its Tp and Tz times. The stage setters move the truck between
 * NOT_DISPATCHED, TRANSIT, AT_TP and IN_TZ and clear the fields that no longer apply. Carry kind
 * and road status are worked out from the linked moves, and the automation flag is kept in the
 * typed map.
 */
package com.talbero.control.portal.optimization.rtg.model.truck;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.talbero.control.portal.optimization.rtg.model.IRtgMove;
import com.talbero.framework.util.typedkey.HasTypedMap;
import com.talbero.framework.util.typedkey.TypedMap;
import com.talbero.yard.business.layout.ICoordinate;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This POJO class will encapsulate the information about each {@link ITruck} upon creating a truck in RTG Optimization
 *
 */
public class BasicTruck implements ITruck, HasTypedMap, Serializable {
    protected final TypedMap _map = TypedMap.create();
    protected String _name;
    protected Date _truckTpArrivalTime;
    protected Date _truckTzArrivalTime;
    /**
     * A linked hash set ignores a second link of an equal move and keeps insertion order, and that
     * order decides which move isRoadTruck inspects.
     */
    protected Set<IRtgMove> _moves = Sets.newLinkedHashSet();
    protected ICoordinate _truckPosition;
    protected String _chePoolName;
    // a truck is not dispatched by default.
    protected ArrivalStage _arrivalStage = ArrivalStage.NOT_DISPATCHED;

    public BasicTruck(String inName) {
        _name = inName;
    }

    @Override
    public TypedMap getTypedMap() {
        return _map;
    }

    @Override
    public void setTruckInTransit() {
        // Leaving for transit drops the position and both arrival times, the same fields
        // setTruckNotDispatched clears.
        _truckPosition = null;
        _truckTzArrivalTime = null;
        _truckTpArrivalTime = null;
        _arrivalStage = ArrivalStage.TRANSIT;
    }

    @Override
    @Nullable
    public Date getTruckTpArrivalTime() {
        return _truckTpArrivalTime;
    }

    @Override
    public void setTruckTpArrivalTime(@NotNull final Date inTruckTpArrivalTime) {
        // Reaching Tp leaves any Tz time in place, whereas setTruckTzArrivalTime clears the Tp
        // time; checkNotNull throws NullPointerException for a null date.
        _arrivalStage = ArrivalStage.AT_TP;
        _truckTpArrivalTime = Preconditions.checkNotNull(inTruckTpArrivalTime);
    }

    @Override
    @Nullable
    public Date getTruckTzArrivalTime() {
        return _truckTzArrivalTime;
    }

    @Override
    public void setTruckTzArrivalTime(@NotNull final Date inTruckTzArrivalTime) {
        // Entering Tz clears the Tp time, so after this call only the Tz time is set.
        _truckTpArrivalTime = null;
        _arrivalStage = ArrivalStage.IN_TZ;
        _truckTzArrivalTime = Preconditions.checkNotNull(inTruckTzArrivalTime);
    }

    @Override
    public void setTruckNotDispatched() {
        _arrivalStage = ArrivalStage.NOT_DISPATCHED;
        _truckPosition = null;
        _truckTpArrivalTime = null;
        _truckTzArrivalTime = null;
    }

    @Override
    public void linkTruckToMove(final IRtgMove inMove) {
        _moves.add(inMove);
    }

    @Override
    public boolean unlinkTruckToMove(final IRtgMove inMove) {
        return _moves.remove(inMove);
    }

    @Override
    public boolean isTruckTwinCarry() {
        // Only exactly two linked moves count as twin carry; with three, isTruckMultiCarry is true
        // but this is false, and with one or none both are false.
        return _moves.size() == 2;
    }

    @Override
    public boolean isTruckMultiCarry() {
        return _moves.size() >= 2;
    }

    @Override
    public Set<IRtgMove> getTruckMoves() {
        // Returns the live set, so adding or removing through it changes this truck's links
        // directly.
        return _moves;
    }

    @Override
    public ICoordinate getTruckPosition() {
        return _truckPosition;
    }

    @Override
    public void setTruckPosition(final ICoordinate inPosition) {
        _truckPosition = inPosition;
    }

    @Override
    @Nullable
    public String getTruckChePoolName() {
        return _chePoolName;
    }

    @Override
    public void setTruckChePoolName(@Nullable final String inChePoolName) {
        _chePoolName = inChePoolName;
    }

    @Override
    public String getTruckName() {
        return _name;
    }

    @Override
    public void setTruckName(final String inTruckName) {
        _name = inTruckName;
    }

    @Override
    @NotNull
    public ArrivalStage getTruckArrivalStage() {
        return _arrivalStage;
    }

    @Override
    public boolean isRoadTruck() {
        // Only the first linked move is checked; with no moves, checkState throws
        // IllegalStateException.
        final IRtgMove move = Iterables.getFirst(_moves, null);
        Preconditions.checkState(move != null, "isRoadTruck cannot be determined");
        return move.isGateMove();
    }

    @Override
    public boolean isAutoTruck() {
        // The flag is read from the typed map, the same instance getTypedMap returns, with false
        // passed as the default.
        return _map.findResource(IS_AUTOMATED, false);
    }

    @Override
    public void setIsAutoTruck(final boolean inIsAutomated) {
        _map.putValue(IS_AUTOMATED, inIsAutomated);
    }

    @Override
    public String toString() {
        // The text leaves out both arrival times and the linked moves.
        return "BasicTruck{" +
                "_name='" + _name + '\'' +
                ", _chePoolName='" + _chePoolName + '\'' +
                ", _arrivalStage=" + _arrivalStage +
                ", _truckPosition=" + _truckPosition +
                '}';
    }
}
