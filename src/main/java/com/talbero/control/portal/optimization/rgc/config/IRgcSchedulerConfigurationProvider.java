package com.talbero.control.portal.optimization.rgc.config;

import com.talbero.control.business.rgc.reader.IRgcModelReaderComponent;
import com.talbero.control.portal.optimization.rgc.calculators.IRgcCalculators;
import com.talbero.control.portal.optimization.rgc.snapshot.worker.IRgcKinematicConstants;
import com.talbero.optimization.portal.api.IConfigurationProvider;
import com.talbero.services.business.rules.EventType;

import java.util.List;
import java.util.Map;

/**
 * The settings of the RGC scheduler: reader components, calculators, crane kinematics, separation, locking, rebalancing and priorities.
 */
public interface IRgcSchedulerConfigurationProvider extends IConfigurationProvider {

    /**
     * Returns the difference in work tolerance.
     */
    double getDifferenceInWorkTolerance();

    /**
     * Returns the output path.
     */
    String getOutputPath();

    /**
     * Returns the model reader components.
     */
    List<IRgcModelReaderComponent> getModelReaderComponents();

    /**
     * Returns the calculators.
     */
    IRgcCalculators getCalculators();

    /**
     * Returns the model logging enabled flag.
     */
    boolean isModelLoggingEnabled();

    /**
     * Returns the kinematics for RGC.
     */
    IRgcKinematicConstants getKinematicsForRgc();

    /**
     * Returns the wait time in seconds.
     */
    double getWaitTimeInSeconds();

    /**
     * Returns the largest difference between estimated move times for moves to be locked, in seconds.
     */
    double getMaxTimeDifferenceBetweenEMTsToLockInSeconds();

    /**
     * Returns the min separation distance in centimeters.
     */
    double getMinSeparationDistanceInCentimeters();

    /**
     * Returns the bounding box width in centimeters.
     */
    double getBoundingBoxWidthInCentimeters();

    /**
     * Returns the load event types for hold validation.
     */
    List<EventType> getLoadEventTypesForHoldValidation();

    /**
     * Returns the discharge event types for hold validation.
     */
    List<EventType> getDischargeEventTypesForHoldValidation();

    /**
     * Returns the dual cycling for high priority moves enabled flag.
     */
    boolean isDualCyclingForHighPriorityMovesEnabled();

    /**
     * Returns the high priority track names.
     */
    List<String> getHighPriorityTrackNames();

    /**
     * Returns the track completion times.
     */
    Map<String, String> getTrackCompletionTimes();

    /**
     * Returns the min tct slack time.
     */
    double getMinTctSlackTime();

    /**
     * Returns the WI sequencing enabled flag.
     */
    boolean isWiSequencingEnabled();

    /**
     * Returns the threshold rebalancing enabled flag.
     */
    boolean isThresholdRebalancingEnabled();

    /**
     * Returns the rebalance percentage.
     */
    double getRebalancePercentage();

    /**
     * Returns the numberof existing moves to lock.
     */
    long getNumberofExistingMovesToLock();

    /**
     * Returns the zone extending enabled flag.
     */
    boolean isZoneExtendingEnabled();

    /**
     * Returns the RGC required to be online for scheduling flag.
     */
    boolean isRgcRequiredToBeOnlineForScheduling();

    /**
     * Returns whether the crude assignment uses a variable delta.
     */
    boolean useVariableDeltaInCrudeAssignment();

}
