package com.talbero.control.portal.parking;

import com.talbero.optimization.portal.api.IConfigurationProvider;

/**
 * Settings of the parking decker: prepositioning at transfer points and parallel buffers, and the
 * limits of charging and stowage block jobs.
 */
public interface IParkingDeckerConfigurationProvider extends IConfigurationProvider {

    /**
     * @return the transfer zone charging ranges, as text
     */
    String getTzChargingRanges();

    /**
     * @return whether AHTs are prepositioned at transfer points
     */
    boolean isTransferPointPrepositioningOn();

    /**
     * @return whether AHTs are prepositioned in parallel buffers
     */
    boolean isParallelBufferPrepositioningOn();

    /**
     * @return the most stowage block jobs allowed
     */
    long getMaximumAllowedStowageBlockJobCount();

    /**
     * @return the most charging transfer points in one transfer zone charging range
     */
    int getMaximumNumberOfChargingTpsInTzChargingRange();
}
