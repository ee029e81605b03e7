/*
 * Declares the QC scheduler's settings: model reader components, calculators, a candidate move
 * factory, search engine limits, synthetic crane activity durations, stuck and inactive
 * thresholds, and default transport arrival times. BaseQcSchedulerConfigurationProvider supplies
 * fixed defaults for these. QcSchedulerTestConfigurationProvider wraps another implementation and
 * lets some of the values be overridden.
 */
package com.talbero.control.portal.optimization.qc.config;

import com.talbero.control.business.qc.candidate.IQcCandidateMove;
import com.talbero.control.business.qc.reader.IQcModelReaderComponent;
import com.talbero.control.portal.optimization.ICalculators;
import com.talbero.control.portal.optimization.qc.calculator.IQcCalculator;
import com.talbero.control.portal.optimization.qc.model.ITransportArrival;
import com.talbero.control.portal.optimization.qc.model.QcMoveState;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IQcSchedulerConfigurationProvider extends IConfigurationProvider {

    List<IQcModelReaderComponent> getModelReaderComponents();

    ICalculators<IQcCalculator> getCalculators();

    <T> T getComponent(Class<T> inClass);

    IQcCandidateMove createCandidateMove();

    String getOutputPath();

    int getSearchEngineTimeLimitSeconds();

    int getSearchEngineNumWorkers();

    int getMaxNumberOfVisibleMoves();

    int getMinPlatformTransitionTime();

    int getSyntheticCraneActivityDurationForBypassedMoves();

    int getThresholdTimeForStuckMoves(@NotNull QcMoveState inMoveState);

    /**
     * The base implementation derives this from getThresholdTimeForStuckMoves on itself, so the
     * two values are linked.
     */
    int getSyntheticCraneActivityDurationForStuckMoves(@NotNull QcMoveState inMoveState, int inTimeSpentStuck);

    int getThresholdTimeForInactiveTrolley(boolean inIsPortalTrolley);

    int getSyntheticCraneActivityDurationForInactiveCrane();

    int getSyntheticCraneActivityDurationForWqTransition();

    boolean isFlexSequencingEnabled();

    int getModelHorizon();

    boolean ignoreEstimatedMoveTimes(boolean inIsDoubleBankingMode);

    int getDefaultIdleQueueStartTime(boolean inIsDoubleBankingMode);

    int getDefaultDispatchedTransportArrivalTime(ITransportArrival.ArrivalState inArrivalState, boolean inIsDischarge);

    int getDefaultUndispatchedTransportArrivalTime(boolean inIsDischarge);

    int getDefaultTransportArrivalTimeForStuckMoves(boolean inIsDischarge);
}
