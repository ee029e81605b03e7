/*
 * Wraps another parking decker configuration provider so tests can override three settings: TZ
 * charging ranges, transfer point prepositioning and parallel buffer prepositioning. Setters store
 * overrides in a local optional-properties holder and log them. Each getter for those settings
 * returns the override when one of the expected type is present, and otherwise asks the backing
 * provider. Two limits are fixed constants here rather than delegated. All other calls, including
 * setting the problem solver, pass straight to the backing provider.
 */
package com.talbero.control.portal.parking;

import com.talbero.framework.configuration.Config;
import com.talbero.optimization.portal.api.ilog.IOptionalProperties;
import com.talbero.optimization.portal.solver.IProblemSolver;
import com.talbero.optimization.portal.solver.ilog.BasicOptionalProperties;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParkingDeckerTestConfigurationProvider  implements IParkingDeckerConfigurationProvider {

    /**
     * The backing provider must not be null, because every delegated call and every non-overridden
     * getter dereferences it.
     */
    public ParkingDeckerTestConfigurationProvider(IParkingDeckerConfigurationProvider inBacking) {
        _backing = inBacking;
    }

    @Override
    public String getConfigValue(String inConfigGroup) {
        return _backing.getConfigValue(inConfigGroup);
    }

    @Override
    public String getConfigValue(Config inConfigKey) {
        return _backing.getConfigValue(inConfigKey);
    }

    @Override
    public String getTzChargingRanges() {
        // Only an override stored as a String counts; with none set, the backing provider's ranges
        // are returned.
        if (_overrideProperties.containsOptionalProperty(TZ_CHARGING_RANGES, String.class)) {
            return (String)_overrideProperties.getOptionalProperty(TZ_CHARGING_RANGES);
        }
        return _backing.getTzChargingRanges();
    }

    @Override
    public boolean isTransferPointPrepositioningOn() {
        // The setter autoboxes its boolean to Boolean, so this type check matches values set
        // there, and the cast unboxes it back.
        if (_overrideProperties.containsOptionalProperty(TRANSFER_POINT_PREPOSITIONING, Boolean.class)) {
            return (Boolean)_overrideProperties.getOptionalProperty(TRANSFER_POINT_PREPOSITIONING);
        }
        return _backing.isTransferPointPrepositioningOn();
    }

    @Override
    public boolean isParallelBufferPrepositioningOn() {
        if (_overrideProperties.containsOptionalProperty(PARALLEL_BUFFER_PREPOSITIONING, Boolean.class)) {
            return (Boolean)_overrideProperties.getOptionalProperty(PARALLEL_BUFFER_PREPOSITIONING);
        }
        return _backing.isParallelBufferPrepositioningOn();
    }

    @Override
    public boolean isTransactionRequired() {
        return _backing.isTransactionRequired();
    }

    @Override
    public IProblemSolver getProblemSolver() {
        return _backing.getProblemSolver();
    }

    @Override
    @Nullable
    public String getComponentName() {
        return _backing.getComponentName();
    }

    @Override
    public long getMaximumAllowedStowageBlockJobCount() {
        // Fixed at 5 whatever the backing provider would say, so tests run against a known job
        // limit.
        return 5L;
    }

    public void setTzChargingRanges(@NotNull String inTzChargingRanges) {
        setOverrideProperty(TZ_CHARGING_RANGES, inTzChargingRanges);
    }

    @Override
    public int getMaximumNumberOfChargingTpsInTzChargingRange() {
        // Fixed at 3 rather than delegated, like the stowage block job limit.
        return 3;
    }

    public void setTransferPointPrepositioning(boolean inIsTransferPointPrepositioningValue) {
        setOverrideProperty(TRANSFER_POINT_PREPOSITIONING, inIsTransferPointPrepositioningValue);
    }

    public void setParallelBufferPrepositioning(boolean inIsParallelBufferPrepositioningValue) {
        setOverrideProperty(PARALLEL_BUFFER_PREPOSITIONING, inIsParallelBufferPrepositioningValue);
    }

    @Override
    public void setProblemSolver(IProblemSolver inProblemSolver) {
        // The solver is stored on the backing provider, and getProblemSolver reads from the same
        // backing provider.
        _backing.setProblemSolver(inProblemSolver);
    }

    /**
     * Every override is logged at info level with its key and value, so test logs show which
     * settings differ from the backing provider.
     */
    private void setOverrideProperty(String inKey, Object inValue) {
        _overrideProperties.setOptionalProperty(inKey, inValue);
        LOGGER.info("override property " + inKey + ": " + inValue);
    }

    @Override
    public String toString() {
        // Shows only the override properties, not the backing provider's values.
        return "ParkingDeckerTestConfigurationProvider{" +
                "_overrideProperties=" + _overrideProperties +
                '}';
    }

    /**
     * Holds overrides for the life of this instance; the class has no method that removes one.
     */
    private final IOptionalProperties _overrideProperties = new BasicOptionalProperties();
    private final IParkingDeckerConfigurationProvider _backing;
    private static final String TZ_CHARGING_RANGES = "TZ_CHARGING_RANGES";
    private static final String TRANSFER_POINT_PREPOSITIONING = "TRANSFER_POINT_PREPOSITIONING";
    private static final String PARALLEL_BUFFER_PREPOSITIONING = "PARALLEL_BUFFER_PREPOSITIONING";
    private static final Logger LOGGER = Logger.getLogger(ParkingDeckerTestConfigurationProvider.class);
}
