package com.talbero.control.business.model;

import com.talbero.optimization.portal.queueing.QueueJob;
import com.talbero.optimization.portal.queueing.QueueServerClass;
import com.talbero.optimization.portal.queueing.QueueingModel;
import com.talbero.yard.business.model.StackBlock;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Calculates the statistics of a transfer zone block.
 */
public interface ITzStatisticCalculator {
    /** Populates the tz block and fetch stat data. */
    void populateTzBlockAndFetchStatData(@NotNull StackBlock inTzBlock, @Nullable List<QueueJob> inActualJobs, @NotNull List<Serializable> inUnusableTpKeys);

    /** Calculates the statistics ahead of their use. */
    void preCalculateStatData(boolean inTransferTypesRequired);

    /** @return the stat tp usages per hour */
    double getStatTpUsagesPerHour(@NotNull QueueServerClass inQueueServerClass);

    /** @return the stat tz che arrivals per hour */
    double getStatTzCheArrivalsPerHour(@NotNull QueueServerClass inQueueServerClass);

    /** @return the stat tz che departures per hour */
    double getStatTzCheDeparturesPerHour(@NotNull QueueServerClass inQueueServerClass);

    /** @return the stat tz traffic regime */
    QueueingModel.TrafficRegime getStatTzTrafficRegime(@NotNull QueueServerClass inQueueServerClass);

    /** Sets the current time. */
    void setCurrentTime(Date inCurrentTime);
}
