package com.talbero.external.control.dtm;

import org.jetbrains.annotations.NotNull;

/**
 * Extension that refines a drive time: the time is put in a short, medium or long range and multiplied by that
 * range's multiplier.
 */
public interface EDriveTimeRefinementHandler {

    /**
     * @return the name of the drive time manager bean to use
     */
    String getDriveTimeManagerBean();

    /**
     * @return the refined drive time for the given context
     */
    Double getRefinedDriveTime(@NotNull DriveTimeRefinementContext inContext);

    /**
     * @return the upper limit of short drive times
     */
    double getShortDriveTimeRangeLimit();

    /**
     * @return the upper limit of medium drive times
     */
    double getMediumDriveTimeRangeLimit();

    /**
     * @return the multiplier of short drive times
     */
    double getShortDriveTimeMultiplier();

    /**
     * @return the multiplier of medium drive times
     */
    double getMediumDriveTimeMultiplier();

    /**
     * @return the multiplier of long drive times
     */
    double getLongDriveTimeMultiplier();

    /**
     * @return the multiplier of drive times to cantilever positions
     */
    double getCantileverDriveTimeMultiplier();
}
