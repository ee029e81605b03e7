package com.talbero.control.portal.dtm.models;

import com.talbero.control.business.dtm.providers.IParallelBufferDataProvider.ParallelBufferRangeType;
import com.talbero.optimization.portal.queueing.QueueingModel;

/**
 * Settings of the parallel buffers, supplied by a configuration extension.
 */
public interface IParallelBufferConfig {

    /**
     * @param inRangeType the type of parallel buffer range
     * @param inTrafficRegime the traffic regime
     * @return the number of free slots at or below which a range of the type is in the regime
     */
    int getOccupancyLevelThreshold(ParallelBufferRangeType inRangeType, QueueingModel.TrafficRegime inTrafficRegime);
}
