package com.talbero.control.portal.stat;

/**
 * Parameters of the transfer zone statistics: the traffic thresholds and how recorded, future and
 * supplemental data are weighted.
 */
public interface ITzStatisticParamsProvider {

    /**
     * @return the offered load per transfer point above which traffic is heavy
     */
    double getHeavyTrafficThreshold();

    /**
     * @return the offered load per transfer point above which traffic is medium
     */
    double getMediumTrafficThreshold();

    /**
     * @return the weight of a statistic record of future data
     */
    double getFutureDataStatisticWeight();

    /**
     * @return the fewest records a statistic needs before supplemental data is no longer added
     */
    int getMinimalStatisticVolume();

    /**
     * @return the weight of a supplemental data record
     */
    double getWeightForSupplementalData();
}
