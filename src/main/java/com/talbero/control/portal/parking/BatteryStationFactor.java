/*
 * Immutable, serializable pairing of a stack key with an integer factor, plus a comparator that
 * sorts instances by factor from highest to lowest.
 */
package com.talbero.control.portal.parking;

import java.io.Serializable;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class BatteryStationFactor implements Serializable {

    public BatteryStationFactor(@NotNull Serializable inStackGkey, @NotNull Integer inFactor) {
        _stackGkey = inStackGkey;
        _factor = inFactor;
    }

    @NotNull
    public Serializable getStackGkey() {
        return _stackGkey;
    }

    @NotNull
    public Integer getFactor() {
        return _factor;
    }

    @Override
    public String toString() {
        return "BatteryStationFactor{ _stackGkey=" + _stackGkey + " _factor=" + _factor + "}";
    }

    private final Serializable _stackGkey;
    private final Integer _factor;

    /**
     * The Integer factor is unboxed and widened to long, and reversed() puts larger factors first:
     * factors 3 and 7 sort as 7, 3.
     */
    public static final Comparator<BatteryStationFactor> STATION_FACTOR_COMPARATOR = Comparator.comparingLong(
            BatteryStationFactor::getFactor).reversed();
}
