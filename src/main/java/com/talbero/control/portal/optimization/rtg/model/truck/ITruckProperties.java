/*
 * Holds what the RTG scheduler knows of a move's truck: its arrival stage, its arrival times at
 * the transfer point and in the transfer zone, its position, CHE pool, name, and whether it
 * carries twins or several units. The arrival stage is the one value behind every default check
 * below, and each check compares getTruckArrivalStage with one ArrivalStage constant. An
 * implementer therefore supplies the stage, and all four checks follow from it. The stage changes
 * through the marking setters: setTruckNotDispatched, setTruckInTransit and the two arrival-time
 * setters.
 */
package com.talbero.control.portal.optimization.rtg.model.truck;

import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the RTG scheduler knows of the truck of a move: where it is on its way to the transfer zone, when it arrived,
 * its position, pool and name, and what it carries.
 */
public interface ITruckProperties {

    /**
     * How far a truck has come on its way to the crane.
     */
    enum ArrivalStage {
        /** The truck has not been dispatched to the move yet. */
        NOT_DISPATCHED,
        /** The truck is on its way. */
        TRANSIT,
        /** The truck has arrived at the transfer point. */
        AT_TP,
        /** The truck is in the transfer zone. */
        IN_TZ
    }

    /**
     * Returns whether the truck is on its way.
     */
    default boolean isTruckArrivalStageTransit() {
        // Uses == safely because enum constants are single instances, and getTruckArrivalStage is
        // declared @NotNull, so no null check is made here.
        return getTruckArrivalStage() == ArrivalStage.TRANSIT;
    }

    /**
     * Marks the truck as on its way; position and arrival times are cleared.
     */
    void setTruckInTransit();

    /**
     * Returns whether the truck is at the transfer point.
     */
    default boolean isTruckArrivalStageAtTp() {
        // Stages are exclusive rather than cumulative: a truck that has moved on to IN_TZ returns
        // false here, even though it passed the transfer point.
        return getTruckArrivalStage() == ArrivalStage.AT_TP;
    }

    /**
     * Returns whether the truck is in the transfer zone.
     */
    default boolean isTruckArrivalStageInTz() {
        // IN_TZ is the last stage, so this is the only check that stays true once the truck is in
        // the transfer zone.
        return getTruckArrivalStage() == ArrivalStage.IN_TZ;
    }

    /**
     * Returns whether the truck has been dispatched, whatever stage it has reached since.
     */
    default boolean isTruckDispatched() {
        // True for TRANSIT, AT_TP and IN_TZ alike. For example, a truck at AT_TP counts as
        // dispatched although isTruckArrivalStageTransit returns false for it.
        return getTruckArrivalStage() != ArrivalStage.NOT_DISPATCHED;
    }

    /**
     * Returns the time the truck arrived at the transfer point, or null.
     */
    @Nullable
    Date getTruckTpArrivalTime();

    /**
     * Marks the truck as arrived at the transfer point at the given time.
     */
    void setTruckTpArrivalTime(@NotNull Date inTruckTpArrivalTime);

    /**
     * Returns how far the truck has come.
     */
    @NotNull
    ArrivalStage getTruckArrivalStage();

    /**
     * Returns the time the truck arrived in the transfer zone, or null.
     */
    Date getTruckTzArrivalTime();

    /**
     * Marks the truck as arrived in the transfer zone at the given time.
     */
    void setTruckTzArrivalTime(@NotNull Date inTruckTzArrivalTime);

    /**
     * Returns whether the truck carries two units as twins.
     */
    boolean isTruckTwinCarry();

    /**
     * Returns the position of the truck.
     */
    ICoordinate getTruckPosition();

    /**
     * Sets the position of the truck.
     */
    void setTruckPosition(ICoordinate inPosition);

    /**
     * Returns the name of the CHE pool of the truck, or null.
     */
    @Nullable
    String getTruckChePoolName();

    /**
     * Sets the name of the CHE pool of the truck.
     */
    void setTruckChePoolName(@Nullable String inChePoolName);

    /**
     * Returns whether the truck carries more than one unit.
     */
    boolean isTruckMultiCarry();

    /**
     * Returns the name of the truck.
     */
    String getTruckName();

    /**
     * Sets the name of the truck.
     */
    void setTruckName(String inTruckName);

    /**
     * Returns whether the truck is an automated one.
     */
    boolean isAutoTruck();

    /**
     * Sets whether the truck is an automated one.
     */
    void setIsAutoTruck(boolean inIsAutomated);

    /**
     * Marks the truck as not dispatched; position and arrival times are cleared.
     */
    void setTruckNotDispatched();

}
