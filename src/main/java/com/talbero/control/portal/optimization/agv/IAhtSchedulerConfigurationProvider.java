package com.talbero.control.portal.optimization.agv;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.talbero.control.business.agv.IAgvMaxPmModifier;
import com.talbero.control.business.swap.itvatyc.IItvSwapAtYcConfig;
import com.talbero.control.portal.optimization.agv.calculators.IAhtInputCalculator;
import com.talbero.control.portal.optimization.agv.calculators.IAhtSolutionCalculator;
import com.talbero.control.portal.optimization.agv.model.AhtDispatchToBusyConfiguration;
import com.talbero.control.portal.optimization.agv.model.AhtSchedulerTypeEnum;
import com.talbero.control.portal.optimization.agv.model.IAhtDispatchToBusyConfiguration;
import com.talbero.control.portal.parking.IParkingDeckerConfigurationProvider;
import com.talbero.inventory.business.moves.movetime.IWiMoveTimeSourceProvider;
import com.talbero.optimization.portal.api.IConfigurationProvider;

import java.util.List;

/**
 * Configuration for the AHT scheduler. Every member has a default, so an implementation only
 * overrides what differs; isAhtSwapAtYcEnabled comes from IItvSwapAtYcConfig.
 */
public interface IAhtSchedulerConfigurationProvider extends IConfigurationProvider, IWiMoveTimeSourceProvider, IItvSwapAtYcConfig {

    /**
     * Has no usable default: any caller reaches an UnsupportedOperationException unless the
     * implementation overrides this.
     */
    default List<IAhtInputCalculator> getInputCalculators() {
        throw new UnsupportedOperationException();
    }

    /**
     * Has no usable default: any caller reaches an UnsupportedOperationException unless the
     * implementation overrides this.
     */
    default List<IAhtSolutionCalculator> getSolutionCalculators() {
        throw new UnsupportedOperationException();
    }


    /**
     * Default max pm to use for all move kinds
     */
    default long getDefaultMaxPm() {
        return 6;
    }



    /**
     * Enable/disable using push rate for the crane emt
     */
    default boolean usePushRateForCraneEmt() {
        return false;
    }

    /**
     * Default push rate factor (used to compute the quay crane emt)
     */
    default double getPushRateFactor() {
        return DEFAULT_PUSH_RATE_FACTOR;
    }

    /*
     * Threshold for the interval of time between a point in time and the last quay access time for a given PoW.
     */

    default int getLastQuayAccessTimeThresholdInMinutes() {
        return DEFAULT_LAST_QUAY_ACCESS_TIME_THRESHOLD; // 0 minutes
    }

    /**
     * Period duration for the given period name and move kind.
     *
     * <p>If inPeriodName and inMoveKind are specified, the corresponding period duration will be returned,
     * otherwise a default period duration is returned (DEFAULT_PERIOD_DURATION)</p>
     */
    default int getPeriodDuration(final String inPeriodName, final String inMoveKindName) {
        // A pair with no entry in TABLE_OF_PERIODS falls back to DEFAULT_PERIOD_DURATION, so this
        // never returns null. For example, ("Planned", "DSCH") gives 400, while ("Planned",
        // "OTHER") gives 300.
        return TABLE_OF_PERIODS.get(inPeriodName, inMoveKindName) != null ? TABLE_OF_PERIODS.get(inPeriodName, inMoveKindName) : DEFAULT_PERIOD_DURATION;
    }

    default int getTotalPeriodDurationForMoveKind(final String inMoveKindName) {
        // Sums the two named periods, e.g. DSCH gives 300 + 400 = 700 seconds, and a kind missing
        // from the table gives 300 + 300 = 600.
        return getPeriodDuration("Imminent", inMoveKindName) + getPeriodDuration("Planned", inMoveKindName);
    }

    int DEFAULT_PERIOD_DURATION = 300; // in seconds (default 5min)

    static Table<String, String, Integer> getPeriods() {
        Table<String, String, Integer> tableOfPeriods = HashBasedTable.create();
        tableOfPeriods.put("Imminent", "DSCH", 300);
        tableOfPeriods.put("Imminent", "LOAD", 300);
        tableOfPeriods.put("Imminent", "YARD", 300);
        tableOfPeriods.put("Planned", "DSCH", 400);
        tableOfPeriods.put("Planned", "LOAD", 400);
        tableOfPeriods.put("Planned", "YARD", 400);
        return tableOfPeriods;
    }

    /**
     * Built once when the interface is initialised and shared by every implementation.
     * getPeriodDuration reads only this table, so overriding getPeriods has no effect.
     */
    Table<String, String, Integer> TABLE_OF_PERIODS = getPeriods();

    default boolean getCompleteCurrentWqBeforeStartingNext() {
        return false;
    }

    /**
     * Get interface to modify MaxPms for workers
     */
    default IAgvMaxPmModifier getMaxPmModifier() {
        // Identity modifier: the max pm passed in is returned unchanged for every move kind.
        return (inMoveKind, inOriginalMaxPm) -> inOriginalMaxPm;
    }


    /**
     *  Time threshold in seconds for an AHT considered stuck at a job step at the AVDR.
     */
    default int getStuckAhtAtJobStepAvdrTimeThreshold() {
        return 120;
    }

    double DEFAULT_PUSH_RATE_FACTOR = 1.0;

    int DEFAULT_LAST_QUAY_ACCESS_TIME_THRESHOLD = 0;

    /**
     * Provide a dispatch-to-busy configuration.
     * Specific business logic can be enacted in a provided implementation of the
     * {@link IAhtDispatchToBusyConfiguration}.
     *
     * @return A default configuration is returned by base interface, override to provide specific business logic
     *
     *  @see IAhtDispatchToBusyConfiguration
     */
    default IAhtDispatchToBusyConfiguration getDispatchToBusyConfiguration(){
        return new AhtDispatchToBusyConfiguration();
    }

    int IDLE_WORKER_IN_LIMBO_THRESHOLD = 600;

    /**
     *  Prohibit an assignment cancellation until dispatched command has
     *  been running for this many seconds.
     */
    default int getDispatchedCancelProhibitedPeriodInSeconds() {
        return 30;
    }

    default IParkingDeckerConfigurationProvider getParkingDeckerConfigurationProviderOverride() {
        // Returns null unless overridden, so callers must handle the absence of an override.
        return null;
    }

    /**
     * Determine dynamically whether swap at ASC is allowed.
     *
     * @return isAhtSwapAtYcEnabled() as default. Implementers need to override for dynamic consideration
     */
    default boolean isAgvLoadSwapAtAscAllowed() {
        // By default this follows the static swap flag, so the answer does not change at runtime
        // unless overridden.
        return isAhtSwapAtYcEnabled();
    }

    /**
     * Returns true if the estimate for the sequential job dispatch should ignore any additional potential fetch
     * time for the ASC
     * @return True means ignore, False means include the fetch time at ASC if needed
     */
    default boolean ignoreAscFetchTimeBeforeAhtAssignment() {
        return false;
    }

    /**
     * Multiplier for the push rate used for the tandem second job.
     * By default a multiplier value of 1 is used.
     */
    default double  getTandemPushRateMultiplier() {
        return 1.0;
    }

    /**
     * Threshold for an idle worker in limbo.
     */
    default int getIdleWorkerInLimboThreshold() {
        return IDLE_WORKER_IN_LIMBO_THRESHOLD;
    }

    default AhtSchedulerTypeEnum getSchedulerType() {
        return AhtSchedulerTypeEnum.AGV_ADVANCED;
    }

    default boolean getUsePushrateOffset() {
        return false;
    }

    default boolean isPushrateOffsetUsedToCalculateStartTime() {
        return true;
    }
}
