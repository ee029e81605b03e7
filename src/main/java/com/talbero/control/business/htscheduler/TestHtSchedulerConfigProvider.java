/*
 * Wraps another scheduler config provider so a test can override chosen settings and still get the
 * wrapped provider's value for everything else. Each getter first checks whether its key is
 * present in _overrides and otherwise forwards to _delegate. The no-argument constructor builds
 * the wrapped provider by loading a Groovy script, and both constructors read the data provider
 * component list once. Setters store into the shared override map and return this so calls can be
 * chained. Nothing in this class removes an override, so one that is set stays for the life of the
 * object.
 */
package com.talbero.control.business.htscheduler;

import com.google.common.base.Throwables;
import com.talbero.argo.test.ArgoTestUtil;
import com.talbero.control.business.htscheduler.reader.IHtSchedulerDataProviderComponent;
import com.talbero.framework.util.BizViolation;
import com.talbero.framework.util.typedkey.TypedKey;
import com.talbero.framework.util.typedkey.TypedMap;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Allows selectively overriding configuration properties while using the default provider implementation.
 */
public class TestHtSchedulerConfigProvider extends BaseHtSchedulerConfigProvider {

    /**
     * Supplies every setting that has no override, and the solution handler components on each
     * request; the constructors require it to be non-null.
     */
    private IHtSchedulerConfigProvider _delegate;
    /**
     * Fetched from the delegate once in the constructor, so later calls return this captured
     * reference instead of asking the delegate again.
     */
    private List<IHtSchedulerDataProviderComponent> _dataProviderComponents;

    /**
     * Holds only the settings a test has set explicitly; whether a key is present, not what value
     * it holds, decides whether the delegate is bypassed.
     */
    private final TypedMap _overrides = TypedMap.create();

    /**
     * Each key names one overridable setting; the keys are static and shared, but the values live
     * in each instance's own _overrides.
     */
    private static final TypedKey<Boolean> SCHEDULE_TO_BUSY = TypedKey.booleanKey("SCHEDULE_TO_BUSY");
    private static final TypedKey<Integer> SCHEDULE_AHEAD_TIME = TypedKey.integerKey("SCHEDULE_AHEAD_TIME");
    private static final TypedKey<Integer> QC_ACTIVITY_TIMEOUT = TypedKey.integerKey("QC_ACTIVITY_TIMEOUT");
    private static final TypedKey<Integer> TIME_HORIZON = TypedKey.integerKey("TIME_HORIZON");
    private static final TypedKey<Integer> MAX_WI_COUNT_PER_POW = TypedKey.integerKey("MAX_WI_COUNT_PER_POW");
    private static final TypedKey<Integer> MAX_PM_PER_POW = TypedKey.integerKey("MAX_PM_PER_POW");
    private static final TypedKey<Integer> ONGOING_MOVE_COMPLETION_TIME = TypedKey.integerKey("ONGOING_MOVE_COMPLETION_TIME");
    private static final TypedKey<Integer> CANTILEVER_COLLECT_TIME = TypedKey.integerKey("CANTILEVER_COLLECT_TIME");
    private static final TypedKey<Integer> ASC_SET_TIME = TypedKey.integerKey("ASC_SET_TIME");
    private static final TypedKey<Integer> MIN_DRIVE_TIME = TypedKey.integerKey("MIN_DRIVE_TIME");

    /**
     * Uses the system Groovy configuration as the delegate, so a failure to load that script
     * surfaces here as an unchecked exception.
     */
    public TestHtSchedulerConfigProvider() {
        this(getSystemConfigProvider());
    }

    public TestHtSchedulerConfigProvider(IHtSchedulerConfigProvider inDelegate) {
        _delegate = inDelegate;
        // The component list is read once here, so the delegate is not consulted for it again.
        _dataProviderComponents = inDelegate.getDataProviderComponents();
    }

    public static IHtSchedulerConfigProvider getSystemConfigProvider() {
        try {
            // The cast fails with ClassCastException if the script's class does not implement
            // IHtSchedulerConfigProvider.
            return (IHtSchedulerConfigProvider) ArgoTestUtil.createGroovyClassInstance("extension/system/htscheduler/HtSchedulerConfigProvider.groovy");
        } catch (IOException | BizViolation ex) {
            // Guava's propagate wraps the checked IOException or BizViolation in a
            // RuntimeException, so callers and the no-argument constructor need no throws clause.
            throw Throwables.propagate(ex);
        }
    }

    @Override
    public List<IHtSchedulerDataProviderComponent> getDataProviderComponents() {
        // Returns a read-only view, so callers cannot add or remove components through it; a null
        // list from the delegate makes this throw NullPointerException.
        return Collections.unmodifiableList(_dataProviderComponents);
    }

    @Override
    public List<IHtSchedulerSolutionHandlerComponent> getSolutionHandlerComponents() {
        // Solution handlers cannot be overridden and are forwarded on every call.
        return _delegate.getSolutionHandlerComponents();
    }

    /**
     * Overrides whether scheduling to busy equipment is enabled.
     */
    public TestHtSchedulerConfigProvider setScheduleToBusy(boolean inScheduleToBusy) {
        // Returns this so overrides chain, for example new
        // TestHtSchedulerConfigProvider().setScheduleToBusy(false).setTimeHorizonInSeconds(600).
        _overrides.putValue(SCHEDULE_TO_BUSY, inScheduleToBusy);
        return this;
    }

    @Override
    public boolean scheduleToBusyEnabled() {
        // Testing for the key rather than the value lets an override of false win: after
        // setScheduleToBusy(false) this returns false even when the delegate returns true.
        if (_overrides.containsKey(SCHEDULE_TO_BUSY)) {
            return _overrides.getValue(SCHEDULE_TO_BUSY);
        } else {
            return _delegate.scheduleToBusyEnabled();
        }
    }

    /**
     * Overrides the schedule-ahead time; the value is returned as given, without range checks.
     */
    public TestHtSchedulerConfigProvider setScheduleAheadTimeInSeconds(int inScheduleAheadTime) {
        _overrides.putValue(SCHEDULE_AHEAD_TIME, inScheduleAheadTime);
        return this;
    }

    @Override
    public int getScheduleAheadTimeInSeconds() {
        // The override value is stored as an autoboxed int from the setter, so unboxing it here
        // never meets null.
        if (_overrides.containsKey(SCHEDULE_AHEAD_TIME)) {
            return _overrides.getValue(SCHEDULE_AHEAD_TIME);
        } else {
            return _delegate.getScheduleAheadTimeInSeconds();
        }
    }

    @Override
    public int getQcActivityTimeoutInSeconds() {
        // Same override-or-delegate rule as the other getters; with no
        // setQcActivityTimeoutInSeconds call, the delegate's value is returned unchanged.
        if (_overrides.containsKey(QC_ACTIVITY_TIMEOUT)) {
            return _overrides.getValue(QC_ACTIVITY_TIMEOUT);
        } else {
            return _delegate.getQcActivityTimeoutInSeconds();
        }
    }
    /**
     * Sets the number of seconds beyond which a QC activity will be terminated.
     */
    public TestHtSchedulerConfigProvider setQcActivityTimeoutInSeconds(int inQcActivityTimeoutInSeconds) {
        _overrides.putValue(QC_ACTIVITY_TIMEOUT, inQcActivityTimeoutInSeconds);
        return this;
    }

    @Override
    public int getTimeHorizonInSeconds() {
        // After setTimeHorizonInSeconds(600) this returns 600 whatever the delegate is configured
        // with.
        if (_overrides.containsKey(TIME_HORIZON)) {
            return _overrides.getValue(TIME_HORIZON);
        } else {
            return _delegate.getTimeHorizonInSeconds();
        }
    }
    /**
     * Set the amount of time into the future moves will be included.
     */
    public TestHtSchedulerConfigProvider setTimeHorizonInSeconds(int inTimeHorizonInSeconds) {
        _overrides.putValue(TIME_HORIZON, inTimeHorizonInSeconds);
        return this;
    }

    @Override
    public int getMaxWiCountPerPow() {
        // Falls back to the delegate until setMaxWiCountPerPow has been called on this instance.
        if (_overrides.containsKey(MAX_WI_COUNT_PER_POW)) {
            return _overrides.getValue(MAX_WI_COUNT_PER_POW);
        } else {
            return _delegate.getMaxWiCountPerPow();
        }
    }

    /**
     * Set the maximum number of work instructions a work queue can contain before being considered nearly full.
     */
    public TestHtSchedulerConfigProvider setMaxWiCountPerPow(int inMaxWiCountPerPow) {
        _overrides.putValue(MAX_WI_COUNT_PER_POW, inMaxWiCountPerPow);
        return this;
    }

    @Override
    public int getDefaultMaxPmPerPow() {
        // The override for this default is set through setMaxPmPerPow, whose name differs from
        // this getter's.
        if (_overrides.containsKey(MAX_PM_PER_POW)) {
            return _overrides.getValue(MAX_PM_PER_POW);
        } else {
            return _delegate.getDefaultMaxPmPerPow();
        }
    }

    /**
     * Overrides the default maximum number of PMs per POW.
     */
    public TestHtSchedulerConfigProvider setMaxPmPerPow(int inMaxPmPerPow) {
        _overrides.putValue(MAX_PM_PER_POW, inMaxPmPerPow);
        return this;
    }

    @Override
    public int getOngoingMoveCompletionTimeOffset() {
        // The offset is stored under ONGOING_MOVE_COMPLETION_TIME, the key name without the word
        // offset.
        if (_overrides.containsKey(ONGOING_MOVE_COMPLETION_TIME)) {
            return _overrides.getValue(ONGOING_MOVE_COMPLETION_TIME);
        } else {
            return _delegate.getOngoingMoveCompletionTimeOffset();
        }
    }
    /**
     * Overrides the completion time offset for ongoing moves.
     */
    public TestHtSchedulerConfigProvider setOngoingMoveCompletionTimeOffset(int inOffset) {
        _overrides.putValue(ONGOING_MOVE_COMPLETION_TIME, inOffset);
        return this;
    }

    @Override
    public int getCantileverCollectTimeInSeconds() {
        if (_overrides.containsKey(CANTILEVER_COLLECT_TIME)) {
            // Same override-or-delegate rule, here for the cantilever collect time in seconds.
            return _overrides.getValue(CANTILEVER_COLLECT_TIME);
        } else {
            return _delegate.getCantileverCollectTimeInSeconds();
        }
    }

    /**
     * Overrides the time to collect a container using the cantilever.
     */
    public TestHtSchedulerConfigProvider setCantileverCollectTimeInSeconds(int inCollectTimeInSeconds) {
        _overrides.putValue(CANTILEVER_COLLECT_TIME, inCollectTimeInSeconds);
        return this;
    }

    @Override
    public int getAscSetTimeInSeconds() {
        // Returns the ASC set time from the override if present, else from the delegate.
        if (_overrides.containsKey(ASC_SET_TIME)) {
            return _overrides.getValue(ASC_SET_TIME);
        } else {
            return _delegate.getAscSetTimeInSeconds();
        }
    }

    /**
     * Overrides the ASC set time.
     */
    public TestHtSchedulerConfigProvider setAscSetTimeInSeconds(int inAscSetTimeInSeconds) {
        _overrides.putValue(ASC_SET_TIME, inAscSetTimeInSeconds);
        return this;
    }

    @Override
    public int getMinDriveTimeInSeconds() {
        // Last of the overridable settings; it follows the same rule as the others.
        if (_overrides.containsKey(MIN_DRIVE_TIME)) {
            return _overrides.getValue(MIN_DRIVE_TIME);
        } else {
            return _delegate.getMinDriveTimeInSeconds();
        }
    }

    /**
     * Overrides the minimum drive time.
     */
    public TestHtSchedulerConfigProvider setMinDriveTimeInSeconds(int inMinDriveTimeInSeconds) {
        _overrides.putValue(MIN_DRIVE_TIME, inMinDriveTimeInSeconds);
        return this;
    }

    private static final Logger LOGGER = Logger.getLogger(TestHtSchedulerConfigProvider.class);

}
