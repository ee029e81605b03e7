/*
 * Lets any entity that holds an ITruckProperties present the full property API itself by
 * forwarding each call to the instance from getTruckProperties(). No state is kept here: each
 * default calls getTruckProperties() afresh. Implementers therefore supply only that method,
 * returning a different instance redirects all later reads and writes, and any single default can
 * still be overridden.
 */
package com.talbero.control.portal.optimization.rtg.model.truck;

import com.talbero.yard.business.layout.ICoordinate;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface should be implemented by any rtg entity that has access to an {@link ITruckProperties}.
 * <p>
 * It provides a series of default method implementations dealing with delegation to the underlying truck
 * properties instance.
 * </p>
 */
public interface IHasTruckProperties extends ITruckProperties {
    /**
     * Returns the truck properties instance used by the object.
     *
     * @return -- the truck properties for this instance
     */
    ITruckProperties getTruckProperties();

    @Override
    default boolean isTruckArrivalStageTransit() {
        // Stage tests and the dispatched check are answered wholly by the delegate; none is worked
        // out here from getTruckArrivalStage().
        return getTruckProperties().isTruckArrivalStageTransit();
    }

    @Override
    default void setTruckInTransit() {
        getTruckProperties().setTruckInTransit();
    }

    @Override
    default boolean isTruckArrivalStageAtTp() {
        return getTruckProperties().isTruckArrivalStageAtTp();
    }

    @Override
    default boolean isTruckArrivalStageInTz() {
        return getTruckProperties().isTruckArrivalStageInTz();
    }


    @Override
    default boolean isTruckDispatched() {
        return getTruckProperties().isTruckDispatched();
    }

    @Nullable
    @Override
    default Date getTruckTpArrivalTime() {
        return getTruckProperties().getTruckTpArrivalTime();
    }

    @Override
    default void setTruckTpArrivalTime(@NotNull final Date inTruckTpArrivalTime) {
        // No null check happens here; the @NotNull contract is left to the delegate, which for
        // BasicTruck throws NullPointerException on null and for NoTruck throws
        // UnsupportedOperationException for any argument.
        getTruckProperties().setTruckTpArrivalTime(inTruckTpArrivalTime);
    }

    @NotNull
    @Override
    default ArrivalStage getTruckArrivalStage() {
        return getTruckProperties().getTruckArrivalStage();
    }

    @Override
    default Date getTruckTzArrivalTime() {
        return getTruckProperties().getTruckTzArrivalTime();
    }

    @Override
    default void setTruckTzArrivalTime(@NotNull final Date inTruckTzArrivalTime) {
        getTruckProperties().setTruckTzArrivalTime(inTruckTzArrivalTime);
    }

    @Override
    default boolean isTruckTwinCarry() {
        // Twin and multi carry are separate delegate queries, so a delegate with two moves may
        // answer true to both; in BasicTruck three moves give multi carry but not twin carry.
        return getTruckProperties().isTruckTwinCarry();
    }

    @Override
    default ICoordinate getTruckPosition() {
        return getTruckProperties().getTruckPosition();
    }

    @Override
    default void setTruckPosition(final ICoordinate inPosition) {
        // Writes go straight through, so two entities that return the same properties instance see
        // each other's changes.
        getTruckProperties().setTruckPosition(inPosition);
    }

    @Nullable
    @Override
    default String getTruckChePoolName() {
        return getTruckProperties().getTruckChePoolName();
    }

    @Override
    default void setTruckChePoolName(@Nullable final String inChePoolName) {
        getTruckProperties().setTruckChePoolName(inChePoolName);
    }

    @Override
    default boolean isTruckMultiCarry() {
        return getTruckProperties().isTruckMultiCarry();
    }

    @Override
    default String getTruckName() {
        return getTruckProperties().getTruckName();
    }

    @Override
    default void setTruckName(final String inTruckName) {
        getTruckProperties().setTruckName(inTruckName);
    }

    @Override
    default boolean isAutoTruck() {
        return getTruckProperties().isAutoTruck();
    }

    @Override
    default void setIsAutoTruck(final boolean inIsAutomated) {
        getTruckProperties().setIsAutoTruck(inIsAutomated);
    }

    @Override
    default void setTruckNotDispatched() {
        // Like every mutator here, this adds no behaviour of its own, and any exception comes from
        // the delegate, such as the UnsupportedOperationException NoTruck throws.
        getTruckProperties().setTruckNotDispatched();
    }
}
