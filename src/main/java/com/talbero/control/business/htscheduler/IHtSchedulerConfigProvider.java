/*
 * Configuration read by the HT scheduler: the data provider and solution handler components to
 * run, switches for schedule-to-busy, rack support and backreach adjustment, the supported CHE
 * kinds, per-POW limits and a set of timing values. It only declares getters, so every value and
 * default comes from the implementing class.
 */
package com.talbero.control.business.htscheduler;

import com.talbero.argo.business.atoms.CheKindEnum;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderComponent;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;

/**
 * IHtSchedulerConfigProvider provides configuration to the scheduler such
 * as solution handler components attached to this configuration.
 */
public interface IHtSchedulerConfigProvider extends IConfigurationProvider {
    List<IHtSchedulerDataProviderComponent> getDataProviderComponents();

    List<IHtSchedulerSolutionHandlerComponent> getSolutionHandlerComponents();

    boolean scheduleToBusyEnabled();

    int getScheduleAheadTimeInSeconds();

    int getQcActivityTimeoutInSeconds();

    int getTimeHorizonInSeconds();

    int getMaxWiCountPerPow();

    int getDefaultMaxPmPerPow();

    /**
     * Unlike most of its neighbours this name carries no unit, so check the implementation before
     * combining it with the seconds values.
     */
    int getOngoingMoveCompletionTimeOffset();

    int getDefaultSecondsUntilLateHtFinishesMove();

    int getSecondsUntilOngoingMoveConsideredLate();

    int getCantileverCollectTimeInSeconds();

    int getAscSetTimeInSeconds();

    int getMinDriveTimeInSeconds();

    int getItvEvictFromPbCutoffTimeInSeconds();

    List<CheKindEnum> getSupportedCheKinds();

    boolean shouldAdjustBackreachAvailability();

    boolean haveRacks();

    int getStraddleLeadTimeAtQuayInSeconds();

    int getStraddleLeadTimeAtWatersideInSeconds();
}
